/*
 * Ant task that parses the bundled tools configuration and logs, at info level, each configured
 * tool with its property types and trends; setParser replaces the parser used.
 */
package net.sourceforge.talmetix.taskdefs;

import javax.xml.parsers.DocumentBuilderFactory;

import net.sourceforge.talmetix.TaskParser;

import org.apache.tools.ant.Project;
import org.w3c.dom.Document;

public class Info extends CheckBase {
    /**
     * The configuration resource stream is opened when this task is constructed, not when execute
     * runs.
     */
    private TaskParser parser = new TaskParser(CheckBase.class.getResourceAsStream(TOOLS_CONFIG),
            DocumentBuilderFactory.newInstance());

    /**
     * Print some information from the talmetix settings
     */
    public void execute() {
        Document doc = parser.parse();
        logger.log(parser.print(doc), Project.MSG_INFO);
    }

    public void setParser(TaskParser parser) {
        this.parser = parser;
    }
}
