package net.sourceforge.talmetix.taskdefs;

import java.io.File;

import net.sourceforge.talmetix.typedefs.PropertyType;
import net.sourceforge.talmetix.typedefs.SizeComparison;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Copy;
import org.apache.tools.ant.taskdefs.Mkdir;
import org.apache.tools.ant.taskdefs.Move;
import org.apache.tools.ant.taskdefs.XSLTProcess;
import org.apache.tools.ant.taskdefs.XmlProperty;

/** Given results from a tool, check we haven't gone backwards since the previous build */
public final class CheckPrevious extends CheckBase {
    /** The task that does the xslt transformation. */
    private XSLTProcess xslt = new XSLTProcess();
    /** The task that makes the store dir (if needed). */
    private Mkdir mkdir = new Mkdir();
    /** The task that reads a property file containing the results of the latest check. */
    private XmlProperty xmlProperty = new XmlProperty();
    private Copy copy = new Copy();
    private Move move = new Move();

    /**
     * Order matters: outXml must be resolved before the temp file and the previous file are named,
     * and mkdir runs before any copy into storeDir.
     */
    public void execute() {
        parseConfig();
        fixPropertyTypes();
        outXml();
        setClasspath();
        performMkdir(mkdir);
        // The temp file has the same name as the baseline in storeDir, so copying it there
        // replaces the baseline used by the next build.
        File out = new File(System.getProperty("java.io.tmpdir"), outXml);
        logger.log("Temporary file " + out.getAbsolutePath(), Project.MSG_VERBOSE);
        performXslt(xslt, out);
        performXmlProperty(xmlProperty, out, "");
        // Current results are loaded unprefixed and the previous ones with prefix previous, since
        // Ant properties already set cannot be replaced.
        File previous = new File(storeDir, outXml);
        if (previous.exists()) {
            // loads the previous results as previous.(tool name).(property to compare)
            performXmlProperty(xmlProperty, previous, "previous");
            boolean improved = handleNestedElements();
            // The baseline only advances when nothing stayed level or got worse, so a value within
            // leeway passes without becoming the new baseline.
            if (improved) {
                if (backup) {
                    // Keeps the old baseline under a timestamped name before the copy overwrites
                    // it.
                    performMove(move, out);
                }
                performCopy(copy, out);
            }
        } else {
            logger.log("Result from previous build not found at " + storeDir + "/" + outXml + ". No check made.",
                    Project.MSG_WARN);
            // make sure we have a base line to compare subsequent builds against
            performCopy(copy, out);
        }
    }

    /**
     * @return true if every compared property improved on the previous results
     */
    private boolean handleNestedElements() {
        boolean improved = true;
        for (PropertyType propertyType : propertyTypes) {
            checkNestedElement(propertyType, false);
            String property = getProject().getProperty(tool + "." + propertyType.getName());
            logger.log(propertyType.getName() + " " + " " + property, Project.MSG_VERBOSE);
            String previousProperty = getProject().getProperty("previous." + tool + "." + propertyType.getName());
            logger.log("previous." + tool + "." + propertyType.getName() + " " + previousProperty, Project.MSG_VERBOSE);
            SizeComparison sizeComparison = chooseComparison(propertyType);
            // A property missing from the previous results is skipped and leaves improved
            // unchanged.
            if (previousProperty == null) {
                logger.log("Result from previous build not found for " + propertyType.getName() + ". No check made.",
                        Project.MSG_WARN);
                continue;
            }
            setComparisonArguments(propertyType, property, new Double(previousProperty), sizeComparison);
            if (sizeComparison.eval()) {
                failure(propertyType, sizeComparison);
                continue;
            }
            success(propertyType, sizeComparison);
            // copy only if no compared property stayed the same or got worse
            improved = shouldCopyToPrevious(improved, sizeComparison);
        }
        return improved;
    }

    /** If the output file name hasn't been set use a default instead. */
    public void outXml() {
        if (outXml == null) {
            outXml = getDefaultName() + ".xml";
        }
        logger.log("outXml " + outXml, Project.MSG_VERBOSE);
    }

    /**
     * @param improved previous value of improved flag
     * @param sizeComparison the comparison to check without leeway
     * @return false if sizeComparison says this is no improvement on previous results, else improved
     */
    boolean shouldCopyToPrevious(boolean improved, SizeComparison sizeComparison) {
        // Re-evaluates without leeway, so a result that only passed thanks to leeway counts as no
        // improvement. This changes the comparison passed in.
        sizeComparison.setLeeway(0);
        if (sizeComparison.eval()) {
            logger.log("No improvement: " + sizeComparison.toString(), Project.MSG_VERBOSE);
            improved = false;
        } else {
            logger.log("Improvement: " + sizeComparison.toString(), Project.MSG_VERBOSE);
        }
        return improved;
    }

    /**
     * @param xslt this tasks does the xsl transformation
     */
    public void setXslt(XSLTProcess xslt) {
        this.xslt = xslt;
    }

    /**
     * Make the storeDir directory.
     * @param mkdir such as used by ant
     */
    public void setMkdir(Mkdir mkdir) {
        this.mkdir = mkdir;
    }

    /**
     * Do the property load
     * @param xmlProperty the XmlPropertyTask
     */
    public void setXmlProperty(XmlProperty xmlProperty) {
        this.xmlProperty = xmlProperty;
    }

    public void setCopy(Copy copy) {
        this.copy = copy;
    }

    public void setMove(Move move) {
        this.move = move;
    }
}
