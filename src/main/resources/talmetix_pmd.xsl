<?xml version="1.0"?>
<!-- Counts the violations in a PMD XML report, with or without PMD's namespace. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="/">
        <pmd>
            <violations><xsl:value-of select="count(//*[local-name()='violation'])"/></violations>
        </pmd>
    </xsl:template>
</xsl:stylesheet>
