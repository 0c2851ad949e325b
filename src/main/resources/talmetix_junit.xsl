<?xml version="1.0"?>
<!-- Sums tests, failures and errors over the test suites of a JUnit XML report. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="/">
        <junit>
            <tests><xsl:value-of select="sum(//testsuite/@tests)"/></tests>
            <failures><xsl:value-of select="sum(//testsuite/@failures)"/></failures>
            <errors><xsl:value-of select="sum(//testsuite/@errors)"/></errors>
        </junit>
    </xsl:template>
</xsl:stylesheet>
