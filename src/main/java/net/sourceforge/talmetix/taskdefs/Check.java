package net.sourceforge.talmetix.taskdefs;

import java.io.File;

import net.sourceforge.talmetix.typedefs.PropertyType;
import net.sourceforge.talmetix.typedefs.SizeComparison;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.XSLTProcess;
import org.apache.tools.ant.taskdefs.XmlProperty;
import org.apache.tools.ant.util.FileUtils;

/** Checks the results of a tool against the configured limits. */
public final class Check extends CheckBase {
    /** The task that does the xslt transformation. */
    private XSLTProcess xsltProcess = new XSLTProcess();
    /** The task that reads a property file containing the results of the given tool. */
    private XmlProperty xmlProperty = new XmlProperty();
    /** An xml intermediate file used to store the results from the given tool. */
    private File out = FileUtils.getFileUtils().createTempFile("", ".xml", null, true);

    /**
     * Execute this Task. Run the methods that will do the stylesheet transformation, read the xml and
     * check the results.
     */
    public void execute() {
        // parseConfig must come first, because fixPropertyTypes reads the allowed types it loads.
        // setClasspath must run before performXslt, which builds the stylesheet path from
        // classpath. The stylesheet writes out, and the property load reads it back with an empty
        // prefix so results appear as (tool).(property).
        parseConfig();
        logger.log("Temporary file " + out.getAbsolutePath(), Project.MSG_VERBOSE);
        fixPropertyTypes();
        setClasspath();
        performXslt(xsltProcess, out);
        performXmlProperty(xmlProperty, out, "");
        handleNestedElements();
    }

    private void handleNestedElements() {
        for (PropertyType pt : propertyTypes) {
            // Always-successful types skip the limit check entirely and need no property value.
            if (pt.isAlwaysSuccessful()) {
                success();
                continue;
            }
            checkNestedElement(pt, true);
            String property = getProject().getProperty(tool + "." + pt.getName());
            logger.log(pt.getName() + " " + property, Project.MSG_VERBOSE);
            Double limit = pt.getLimit();
            SizeComparison sizeComparison = chooseComparison(pt);
            // Operand one is the tool's current value and operand two the configured limit. An
            // eval returning true counts as a failure.
            setComparisonArguments(pt, property, limit, sizeComparison);
            if (sizeComparison.eval()) {
                // With haltOnFailure this throws, and no later property type is checked.
                failure(pt, sizeComparison);
                continue;
            }
            success(pt, sizeComparison);
        }
    }

    /**
     * Which task reads the xml produced by the xslt transformation?
     * @param xmlProperty set this property to reflect the value in xlst
     */
    public void setXmlProperty(XmlProperty xmlProperty) {
        this.xmlProperty = xmlProperty;
    }

    /**
     * What task should do the stylesheet tranformation?
     * @param xsltProcess send results to this task
     */
    public void setXsltProcess(XSLTProcess xsltProcess) {
        this.xsltProcess = xsltProcess;
    }

    /**
     * Where should the temp file be?
     * @param out store xslt result at this location.
     */
    public void setOut(File out) {
        this.out = out;
    }
}
