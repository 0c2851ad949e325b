/*
 * Runs targets of a shared Ant build file through BuildFileRule, then checks the log, a project
 * property or the message of the BuildException a target throws. Each test gets a freshly
 * configured project whose store property points at its own temporary folder. Tests that run
 * checkprevious more than once reconfigure the project between runs, while the stored files stay
 * in that folder.
 */
package net.sourceforge.talmetix.taskdefs;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildFileRule;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The tasks info, check and checkprevious, run through a build file. */
public class TasksTest {
    @Rule
    public BuildFileRule buildRule = new BuildFileRule();
    @Rule
    public TemporaryFolder store = new TemporaryFolder();

    /** Set up a new project, as a new build does. */
    @Before
    public void setUp() {
        buildRule.configureProject("src/test/resources/build.xml");
        // The property is set after configureProject because configuring creates a new project,
        // and the folder is new for each test.
        buildRule.getProject().setProperty("store", store.getRoot().getPath());
    }

    private String failure(String target) {
        // Requires the target to throw BuildException and returns its message; a target that
        // succeeds fails the test.
        return assertThrows(BuildException.class, () -> buildRule.executeTarget(target)).getMessage();
    }

    private void checkPrevious(String report) {
        // Starts from a fresh project so only this report property applies, while files already
        // written to the store folder remain for the next run.
        setUp();
        buildRule.getProject().setProperty("report", report);
        buildRule.executeTarget("checkprevious");
    }

    @Test
    public void infoListsToolsAndTrends() {
        buildRule.executeTarget("info");
        String log = buildRule.getLog();
        assertThat(log, containsString("<checkprevious tool='pmd'>"));
        assertThat(log, containsString("<propertytype name='violations' trend='downward'/>"));
        assertThat(log, containsString("<checkprevious tool='junit'>"));
        assertThat(log, containsString("<propertytype name='tests' trend='upward'/>"));
        assertThat(log, containsString("<propertytype name='errors' trend='downward'/>"));
    }

    @Test
    public void checkComparesToLimit() {
        buildRule.executeTarget("check-within");
        // The property holds the count taken from the report, here 3, which check-above then finds
        // not below 2.
        assertEquals("3", buildRule.getProject().getProperty("pmd.violations"));
        assertThat(failure("check-above"),
                containsString("violations: Comparison to previous result FAILED: Expected value to be less than 2.0"));
    }

    @Test
    public void checkOnlyLogsWithoutHaltOnFailure() {
        buildRule.executeTarget("check-log");
        assertThat(buildRule.getLog(), containsString("FAILED: Expected value to be less than 2.0"));
    }

    /** tests takes the upward trend from the configuration, summed over the suites. */
    @Test
    public void checkJunitReportTakesConfiguredTrend() {
        // The suites sum to 10 tests against 12 with a 0 % margin, and an upward trend needs more
        // than 12.0, so the target fails.
        assertThat(failure("check-junit"), containsString("Expected value to be greater than 12.0 - 0 % (12.0) but was 10.0"));
    }

    /** A snippet as info prints it: trend='upward' turns the comparison round. */
    @Test
    public void trendAttributeSetsDesiredTrend() {
        assertThat(failure("check-trend"), containsString("Expected value to be greater than 5.0"));
    }

    @Test
    public void checkPassesOnAlwaysSuccessful() {
        buildRule.executeTarget("check-always-successful");
        assertEquals("3", buildRule.getProject().getProperty("pmd.violations"));
    }

    @Test
    public void checkPreviousStoresBaselineKeepsImprovementAndFailsOnRegression() throws Exception {
        // The first run finds nothing stored, so it checks nothing and writes 3 to
        // talmetix_pmd.xml.
        checkPrevious("pmd.xml");
        assertThat(buildRule.getLog(), containsString("No check made"));
        File stored = new File(store.getRoot(), "talmetix_pmd.xml");
        assertThat(new String(Files.readAllBytes(stored.toPath())), containsString(">3<"));

        // A result of 2 improves on the stored 3, so it replaces the baseline, and the store
        // folder then holds exactly two entries.
        checkPrevious("pmd-old.xml");
        assertThat(new String(Files.readAllBytes(stored.toPath())), containsString(">2<"));
        assertEquals(2, store.getRoot().list().length);

        // Running pmd.xml again gives 3 against the stored 2, a regression under the downward
        // trend.
        setUp();
        buildRule.getProject().setProperty("report", "pmd.xml");
        assertThat(failure("checkprevious"), containsString("Expected value to be less than 2.0"));
    }

    @Test
    public void errors() {
        assertThat(failure("check-unknown-tool"), containsString("findbugs not configured"));
        assertThat(failure("check-unknown-property"), containsString("property bugs not defined"));
        checkPrevious("pmd.xml");
        setUp();
        assertThat(failure("checkprevious-limit"), containsString("limit attribute cannot be used"));
    }
}
