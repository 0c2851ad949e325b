/*
 * Runs the comparisons target before each test, then reads the properties set by its condition
 * tasks. A null property means that condition was false, because Ant's condition task sets nothing
 * in that case.
 */
package net.sourceforge.talmetix.typedefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.apache.tools.ant.BuildFileRule;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/** The comparison conditions inside Ant's condition task. */
public class ComparisonTest {
    @Rule
    public BuildFileRule buildRule = new BuildFileRule();

    @Before
    public void setUp() {
        buildRule.configureProject("src/test/resources/build.xml");
        buildRule.executeTarget("comparisons");
    }

    /** 25 passes 20 + 10 %, but 11 stays within 10 + 2. */
    @Test
    public void downwardComparison() {
        assertEquals("true", buildRule.getProject().getProperty("downward.percent"));
        // Stays unset because 11 does not exceed 10 plus the absolute margin of 2.
        assertNull(buildRule.getProject().getProperty("downward.absolute"));
    }

    /** 17 falls below 20 - 10 %, but 9 stays within 10 - 2. */
    @Test
    public void upwardComparison() {
        assertEquals("true", buildRule.getProject().getProperty("upward.percent"));
        assertNull(buildRule.getProject().getProperty("upward.absolute"));
    }
}
