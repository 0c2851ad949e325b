package net.sourceforge.talmetix;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.sourceforge.talmetix.typedefs.PropertyType;

import org.apache.tools.ant.BuildException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the bundled tools configuration. Each child of a tool element is one tool, and the
 * children of its nestedproperties elements name the property types that tool may check.
 */
public class TaskParser {
    private final InputStream stream;
    private final DocumentBuilderFactory factory;

    /**
     * Configure this object.
     * @param stream use this stream to read an xml file containing properties
     * @param factory to be used to parse the input stream into a document
     */
    public TaskParser(InputStream stream, DocumentBuilderFactory factory) {
        super();
        this.stream = stream;
        this.factory = factory;
    }

    /**
     * Parse the input stream into a Document
     * <p>Subclass this to do specialized parsing</p>
     * @return the Document representing the tools configuration
     */
    public Document parse() {
        // Exceptions from building or parsing are rethrown unchecked, so a caller gets either a
        // Document or an exception.
        Document dom = null;
        try {
            // Using factory get an instance of document builder
            DocumentBuilder builder = factory.newDocumentBuilder();
            // parse using builder to get DOM representation of the XML file
            dom = builder.parse(stream);
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        } catch (SAXException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return dom;
    }

    /**
     * Get a list of nodes representing tools
     * @param doc a Document representing a tool configuration file
     * @return a List of Element objects representing the tools
     */
    protected List<Element> getTools(Document doc) {
        Element root = doc.getDocumentElement();
        List<Element> toolsList = new ArrayList<Element>();
        // Matches tool elements at any depth, in document order.
        NodeList tools = root.getElementsByTagName("tool");
        for (int j = 0; j < tools.getLength(); j++) {
            NodeList nodes = tools.item(j).getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                try {
                    // Whitespace text and comments between tools are not Elements. The failed cast
                    // skips them, so only element children are returned.
                    toolsList.add((Element) nodes.item(i));
                } catch (ClassCastException e) {
                    continue;
                }
            }
        }
        return toolsList;
    }

    /**
     * Get a configuration for a tool
     * @param toolName look for a tool with this name
     * @param doc a Document representing a tool configuration file
     * @return an Element representing a tool
     * @throws BuildException when the referenced tool cannot be found
     */
    public Element getTool(String toolName, Document doc) {
        Element root = doc.getDocumentElement();
        // Takes the first element with this tag name anywhere in the document, not only direct
        // children of a tool element.
        NodeList toolNodes = root.getElementsByTagName(toolName);
        Element tool = (Element) toolNodes.item(0);
        if (tool != null) {
            return tool;
        } else {
            throw new BuildException(toolName + " not configured");
        }
    }

    /**
     * From a tool name, get the name of the xsl used to generate properties
     * @param toolName the name of the tool
     * @return the name of the stylesheet to use
     * the name by convention is that the xsl has the same name as the tool with talmetix_ prepended
     */
    public String getXsl(String toolName) {
        // For example, tool pmd gives talmetix_pmd.xsl, the same prefix CheckBase.getDefaultName
        // uses.
        return "talmetix_" + toolName + ".xsl";
    }

    /**
     * Get the property types the user may choose from
     * @param tool representing the tool of interest
     * @return a map of property names to property types, read from elements like
     * <pre>&lt;nestedproperties&gt;&lt;pmd trend="downward"/&gt;&lt;/nestedproperties&gt;</pre>
     */
    protected Map<String, PropertyType> getPropertyTypes(Element tool) {
        Map<String, PropertyType> allowedPropertyTypes = new HashMap<String, PropertyType>();
        // Every nestedproperties block inside the tool, at any depth, is merged into one map.
        NodeList nestedProperties = tool.getElementsByTagName("nestedproperties");
        for (int i = 0; i < nestedProperties.getLength(); i++) {
            NodeList propertyTypes = nestedProperties.item(i).getChildNodes();
            for (int j = 0; j < propertyTypes.getLength(); j++) {
                try {
                    // Non-element children fail the cast and are skipped.
                    Element element = (Element) propertyTypes.item(j);
                    PropertyType propertyType = new PropertyType();
                    propertyType.setName(element.getNodeName());
                    propertyType.setDesiredTrend(element.getAttribute("trend"));
                    // Keyed by element name, so a name repeated later replaces the earlier entry
                    // and its trend.
                    allowedPropertyTypes.put(element.getNodeName(), propertyType);
                } catch (ClassCastException e) {
                    continue;
                }
            }
        }
        return allowedPropertyTypes;
    }

    /**
     * Print information about the tool configuration to a String
     * the result is a concatenation of configurations of each tool
     * each configuration looks like:
     * <pre>&lt;checkprevious tool='pmd'&gt;
     *     &lt;propertytype name='...' trend='downward'/&gt;
     * &lt;/checkprevious&gt;</pre>
     * @param doc a tool configuration
     * @return the String
     * @see #getPropertyTypes(Element)
     * @see #getPropertyTypes(Document, String)
     */
    public String print(Document doc) {
        StringBuffer buffer = new StringBuffer(100);
        List<Element> tools = getTools(doc);
        for (Element t : tools) {
            String toolName = t.getNodeName();
            buffer.append("<checkprevious tool='" + toolName + "'>\n");
            // Looked up again by name through getTool, so if two elements share a tool's name, the
            // property types of the first one are printed.
            Map<String, PropertyType> pts = getPropertyTypes(doc, toolName);
            Collection<PropertyType> values = pts.values();
            // This is HashMap order, so the propertytype lines can come out in any order.
            for (PropertyType v : values) {
                buffer.append("\t<propertytype name='" + v.getName() + "' trend='" + v.getDesiredTrend() + "'/>\n");
            }
            buffer.append("</checkprevious>\n\n");
        }
        return buffer.toString();
    }

    /**
     * @param tool a tool name
     * @param doc a tool configuration
     * @return the property types configured for this tool
     * @see #getPropertyTypes(Element)
     */
    public Map<String, PropertyType> getPropertyTypes(Document doc, String tool) {
        // Throws BuildException through getTool when the tool is not configured.
        return getPropertyTypes(getTool(tool, doc));
    }
}
