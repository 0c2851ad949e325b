package net.sourceforge.talmetix.taskdefs;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import net.sourceforge.talmetix.TaskParser;
import net.sourceforge.talmetix.typedefs.DownwardComparison;
import net.sourceforge.talmetix.typedefs.PropertyType;
import net.sourceforge.talmetix.typedefs.SizeComparison;
import net.sourceforge.talmetix.typedefs.Trend;
import net.sourceforge.talmetix.typedefs.UpwardComparison;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Copy;
import org.apache.tools.ant.taskdefs.Mkdir;
import org.apache.tools.ant.taskdefs.Move;
import org.apache.tools.ant.taskdefs.XSLTProcess;
import org.apache.tools.ant.taskdefs.XmlProperty;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Resource;
import org.apache.tools.ant.types.ResourceCollection;
import org.apache.tools.ant.types.XMLCatalog;
import org.apache.tools.ant.types.resources.JavaResource;

/**
 * Shared setup for the check tasks: loads the tool's allowed property types, runs the stylesheet
 * over the tool's results, loads them as Ant properties and compares them. allowedPropertyTypes
 * stays null until parseConfig or setAllowedPropertyTypes runs.
 */
public abstract class CheckBase extends Task {
    /** The tool to check, this is passed to names of tasks. */
    protected String tool;
    /** The jars required for the stylesheet transformation. */
    protected String classpath;
    /** The place to store results from which the next check can be based. */
    protected String storeDir = "previous";
    /** The name of the xml document containing data collected from the tool. */
    protected String inXml;
    /** The name of the xml document produced by the stylesheet. */
    protected String outXml;
    /** A fixed name used to store and load xslt stylesheets (optional). */
    protected String defaultName;
    /** Take a copy of the file containing results. */
    protected boolean backup = true;
    /** Should the task halt when a test fails. */
    protected boolean haltOnFailure = true;
    /** Task like logging interface. */
    protected Log logger = new Log(this);
    /** This is where the task looks for the tools configuration. */
    public static final String TOOLS_CONFIG = "/tools_config.xml";
    /** The property types configured for this tool. */
    protected Map<String, PropertyType> allowedPropertyTypes;
    /** Where to find schemas and stylesheets. */
    protected XMLCatalog xmlCatalog = new XMLCatalog();
    /** Optionally used when moving the xml file to make a backup. */
    private final SimpleDateFormat sdf = new SimpleDateFormat("_yyyy-MM-dd_HH.mm.ss.S");
    /** The property types given as nested elements. */
    List<PropertyType> propertyTypes = new ArrayList<PropertyType>();

    /**
     * Get the default name for the stylesheet.
     * @return the rigid name used by the stylesheet, its schemas and its tests.
     */
    public String getDefaultName() {
        // Computed once and cached, so tool must be set before the first call. For tool pmd this
        // gives talmetix_pmd, and the stylesheet is talmetix_pmd.xsl.
        if (defaultName == null) {
            defaultName = "talmetix_" + tool;
        }
        return defaultName;
    }

    /**
     * Set the classpath for the stylesheet tranformation.
     */
    void setClasspath() {
        if (classpath == null) {
            // With ant.home at /opt/ant this gives /opt/ant/lib/talmetix.jar, where performXslt
            // looks for the stylesheet.
            classpath = this.getProject().getProperty("ant.home") + "/lib/" + "talmetix.jar";
        }
        logger.log("Classpath for xsl " + classpath, Project.MSG_VERBOSE);
    }

    /**
     * Set criteria for comparison.
     * @param propertyType options like downward or upward trend
     * @param property value of property
     * @param limit the anchor against which results are measured
     * @param sizeComparison allow configuration of this object
     */
    void setComparisonArguments(PropertyType propertyType, String property, Double limit, SizeComparison sizeComparison) {
        // Throws NumberFormatException when the loaded property is not a number, and
        // NullPointerException when it was never set.
        sizeComparison.setOperandOne(new Double(property));
        sizeComparison.setOperandTwo(limit);
        sizeComparison.setLeeway(propertyType.getLeeway());
        sizeComparison.setAbsolute(propertyType.isAbsolute());
    }

    /**
     * @param propertyType check this configuration
     * @param allowLimit true if the limit attribute may be present
     */
    void checkNestedElement(PropertyType propertyType, boolean allowLimit) {
        // A limit of 0 counts as no limit, so only a non-zero limit is rejected.
        if (!allowLimit && propertyType.getLimit() != 0d) {
            throw new BuildException("limit attribute cannot be used when comparing to previous values");
        }
    }

    /**
     * @param propertyType the sought property type
     * @return true if propertyType is always successful or exists in allowedPropertyTypes
     */
    boolean allowedPropertyType(PropertyType propertyType) {
        // Always-successful types pass even when the tool config does not list them.
        if (propertyType.isAlwaysSuccessful()) {
            return true;
        }
        if (allowedPropertyTypes.containsKey(propertyType.getName())) {
            return true;
        }
        return false;
    }

    /**
     * Do a copy of a file to (storeDir)
     * @param task perform this copy
     * @param out file to copy
     */
    void performCopy(Copy task, File out) {
        init(task);
        task.setFile(out);
        // The copy keeps the file name, so the result becomes the baseline the next run reads from
        // storeDir.
        task.setTodir(new File(storeDir));
        task.perform();
    }

    /**
     * Do a move
     * @param task do this move
     * @param out file to move
     */
    void performMove(Move task, File out) {
        init(task);
        // Renames the existing baseline in storeDir, which has the same name as out, by appending
        // a suffix in the form _yyyy-MM-dd_HH.mm.ss.S, so earlier baselines are kept. This must
        // run before performCopy overwrites the baseline.
        task.setFile(new File(storeDir, out.getName()));
        Calendar cal = Calendar.getInstance();
        task.setTofile(new File(storeDir, out.getName() + sdf.format(cal.getTime())));
        task.perform();
    }

    /**
     * Load properties from a file.
     * @param task to do the property setting
     * @param src where to load the properties from
     * @param prefix string prepending the keys
     */
    void performXmlProperty(XmlProperty task, File src, String prefix) {
        init(task);
        // The catalog lets schemas and stylesheets referenced by the xml resolve through the
        // configured entries.
        task.addConfiguredXMLCatalog(xmlCatalog);
        task.setFile(src);
        // Ant properties cannot be overwritten once set, so loading an older result needs a
        // different prefix from the current one.
        task.setPrefix(prefix);
        task.perform();
    }

    /**
     * Do an XSL transformation of the tool results.
     * @param task do the transformation
     * @param outFile where to write the result
     */
    void performXslt(XSLTProcess task, File outFile) {
        File inFile = new File(inXml);
        init(task);
        task.addConfiguredXMLCatalog(xmlCatalog);
        task.setIn(inFile);
        task.setOut(outFile);
        // Forces the transformation even when the output looks newer than the input, since the
        // output file is reused between runs.
        task.setForce(true);
        // The stylesheet is looked up as a class path resource named after getDefaultName, so
        // classpath must be set first.
        ResourceCollection resourceCollection = new JavaResource(getDefaultName() + ".xsl", new Path(getProject(), classpath));
        Path path = new Path(getProject(), classpath);
        Resource resource = new JavaResource(getDefaultName() + ".xsl", path);
        resource.setProject(getProject());
        task.setXslResource(resource);
        task.add(resourceCollection);
        task.perform();
    }

    /**
     * Make a directory
     * @param task mkdir task
     */
    void performMkdir(Mkdir task) {
        init(task);
        task.setDir(new File(storeDir));
        task.perform();
    }

    /**
     * Do some minimum configuration.
     * @param task the task
     * @see Task#init()
     */
    void init(Task task) {
        // Binding gives the nested task this task's project, target and location, so its logging
        // and property access go through the same project. init follows the Ant task life cycle
        // before the setters are used.
        task.bindToOwner(this);
        task.init();
    }

    public void setClasspath(String classpath) {
        this.classpath = classpath;
    }

    public void setStoreDir(String storeDir) {
        this.storeDir = storeDir;
    }

    public void setInXml(String inXml) {
        this.inXml = inXml;
    }

    public void setOutXml(String outXml) {
        this.outXml = outXml;
    }

    /**
     * @return the xml file produced by the stylesheet
     */
    public String getOutXml() {
        return outXml;
    }

    public void addConfigured(PropertyType propertyType) {
        logger.log("Adding " + propertyType.getName(), Project.MSG_VERBOSE);
        propertyTypes.add(propertyType);
    }

    /**
     * Choose which trend we're interested in.
     * @param propertyType which is configured
     * @return SizeComparison helper object to check the results of the operation
     */
    SizeComparison chooseComparison(PropertyType propertyType) {
        SizeComparison sizeComparison = new DownwardComparison();
        // Any trend other than upward gets a DownwardComparison. The trend must be set, which
        // fixPropertyTypes ensures where the config defines one.
        if (Trend.valueOf(propertyType.getDesiredTrend()).equals(Trend.upward)) {
            logger.log("Using UpwardComparison", Project.MSG_VERBOSE);
            sizeComparison = new UpwardComparison();
        }
        return sizeComparison;
    }

    /**
     * @param catalog add this catalog to the catalog used by the nested tasks
     */
    public void addConfiguredXMLCatalog(XMLCatalog catalog) {
        xmlCatalog.addConfiguredXMLCatalog(catalog);
    }

    public void setAllowedPropertyTypes(Map<String, PropertyType> allowedPropertyTypes) {
        this.allowedPropertyTypes = allowedPropertyTypes;
    }

    public Map<String, PropertyType> getAllowedPropertyTypes() {
        return allowedPropertyTypes;
    }

    public void setBackup(boolean backup) {
        this.backup = backup;
    }

    public void setHaltOnFailure(boolean haltOnFailure) {
        this.haltOnFailure = haltOnFailure;
    }

    /**
     * @param propertyType was involved in the comparison
     * @param sizeComparison used to calculate the result
     */
    protected void failure(PropertyType propertyType, SizeComparison sizeComparison) {
        String message = propertyType.getName() + ": " + "Comparison to previous result FAILED: "
                + sizeComparison.failedMessage();
        // When haltOnFailure is false, the failure is only logged at error level and the build
        // continues.
        if (haltOnFailure) {
            throw new BuildException(message);
        }
        logger.log(message, Project.MSG_ERR);
    }

    /**
     * @param propertyType was involved in the comparison
     * @param sizeComparison used to calculate the result
     */
    protected void success(PropertyType propertyType, SizeComparison sizeComparison) {
        String message = propertyType.getName() + ": " + "Comparison to limit OK: " + sizeComparison.toString();
        logger.log(message, Project.MSG_VERBOSE);
    }

    /** Report a property type that is always successful. */
    protected void success() {
        logger.log("always successful comparison OK", Project.MSG_VERBOSE);
    }

    public void setTool(String tool) {
        this.tool = tool;
    }

    /**
     * Use TOOLS_CONFIG to load the tool and property configurations.
     */
    public void parseConfig() {
        // A missing config resource gives a null stream, and parsing it fails.
        TaskParser parser = new TaskParser(CheckBase.class.getResourceAsStream(TOOLS_CONFIG),
                DocumentBuilderFactory.newInstance());
        setAllowedPropertyTypes(parser.getPropertyTypes(parser.parse(), tool));
    }

    /**
     * Check property types exist and if no trend is specified add trend (implements default trend)
     */
    public void fixPropertyTypes() {
        for (PropertyType property : propertyTypes) {
            logger.log("fixing " + property.getName(), Project.MSG_VERBOSE);
            // May be null for an always-successful type that the config does not list, hence the
            // null check below.
            PropertyType propertyType = allowedPropertyTypes.get(property.getName());
            // The first unknown property name stops the build.
            if (!allowedPropertyType(property)) {
                String message = "property " + property.getName() + " not defined";
                throw new BuildException(message);
            }
            // Only fills a trend left unset on the nested element. An explicit trend wins over the
            // configured default.
            if (property.getDesiredTrend() == null && propertyType != null) {
                logger.log("setting trend " + property.getName() + " " + propertyType.getDesiredTrend(),
                        Project.MSG_VERBOSE);
                property.setDesiredTrend(propertyType.getDesiredTrend());
            }
        }
    }

    /**
     * @param log inject this log
     */
    public void setLog(Log log) {
        logger = log;
    }
}
