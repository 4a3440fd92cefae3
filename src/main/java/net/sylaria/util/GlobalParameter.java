/*
 * Loads key-value settings from a flat XML file, where each element directly under the root
 * becomes a parameter named by its tag and valued by its first child's text. One shared instance
 * is built when the class loads, from parameters.xml found beside the class path root, and refresh
 * re-reads that file while holding a lock on the instance. Lookups ignore case because names are
 * lower-cased when stored and when fetched, while getParameterNames keeps the names as spelled, in
 * document order. getConfigFromFile builds a separate instance from a file path instead.
 */
package net.sylaria.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class GlobalParameter implements Serializable {

    static final private long serialVersionUID = 1L;
    private static GlobalParameter conf = new GlobalParameter();
    private HashMap parameters = null;
    private ArrayList parameterNames = null;

    public static void refresh() {
        synchronized (conf) {
            conf.init();
        }
    }

    private GlobalParameter(String fileName) throws Exception {

        FileInputStream cFile = null;

        cFile = new FileInputStream(fileName);

        // init is not called here, so both collections start null; readConfiguration creates the
        // names list lazily.
        if (parameters == null) {
            parameters = new HashMap();
        }
        this.readConfiguration(cFile);
    }


    private GlobalParameter() {
        init();
    }

    private void init() {
        try {
            // Fresh collections mean a refresh drops entries no longer in the file; on failure
            // they stay empty.
            parameters = new HashMap();
            parameterNames = new ArrayList();
            readConfiguration(getConfigurationFile(this, "parameters.xml"));
        }
        catch (Exception ex) {
            System.out.println("Error：未能找到配置文件parameters.xml");
            ex.printStackTrace();
        }
    }

    public String getParameter(String name) {
        // Null or blank names give null, and any other name is lower-cased, so "Port" and "PORT"
        // both find "port".
        if (name == null || name.trim().equals("")) {
            return null;
        }
        else {
            return (String) parameters.get(name.toLowerCase());
        }
    }

    public static GlobalParameter getConfigFromFile(String file) throws
            Exception {
        return new GlobalParameter(file);
    }

    private void readConfiguration(InputStream stream) {

        try {
            InputSource xmlInp = new InputSource(stream);

            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.
                    newInstance();
            // 禁止解析外部实体
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            docBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder parser = docBuilderFactory.newDocumentBuilder();

            Document doc = parser.parse(xmlInp);
            Element root = doc.getDocumentElement();
            // Merging adjacent text nodes lets the first child below carry an element's whole
            // text.
            root.normalize();
            NodeList allNodes = root.getChildNodes();

            Node tempNode = null;
            for (int x = 0; x < allNodes.getLength(); x++) {
                tempNode = allNodes.item(x);
                if (tempNode.getNodeType() == Node.ELEMENT_NODE) {
                    String name = tempNode.getNodeName();

                    // Only the first child counts: for an element whose first child is another
                    // element, getNodeValue gives null, stored as "".
                    Node firstChild = tempNode.getChildNodes().item(0);
                    String value = firstChild == null ? null : firstChild.
                                   getNodeValue();
                    if (value == null) {
                        value = "";
                    }

                    if (parameterNames == null) {
                        parameterNames = new ArrayList();
                    }
                    // A repeated tag is listed twice among the names, but the map keeps only its
                    // last value.
                    parameterNames.add(name);
                    parameters.put(name.toLowerCase(), value);
                }
            }
        }
        catch (Exception ex) {
            // Errors are printed and swallowed; since parsing ends before the loop starts, a
            // malformed file adds nothing.
            ex.printStackTrace();
        }
    }

    public ArrayList getParameterNames() {
        return parameterNames;
    }

    public static GlobalParameter getInstance() {
        return conf;
    }

    /**
     * Adds to the current entries without clearing them, overwriting values whose lower-cased
     * names match.
     */
    public void Load(InputStream stream) {
        readConfiguration(stream);
    }

    public static InputStream getConfigurationFile(Object obj, String fileName) throws Exception {
        String rootClassPath = null;
        try {
            // When no root resource is found, toString throws, and the catch falls back to the
            // working directory.
            rootClassPath = obj.getClass().getClassLoader().getResource("/").
                            toString();
            int pos = -1;
            if ( (pos = rootClassPath.indexOf("/classes")) != -1) {
                // For example, "file:/app/WEB-INF/classes/" is cut to "file:/app/WEB-INF/", so the
                // file is read from the directory above classes.
                rootClassPath = rootClassPath.substring(0, pos + 1);
            } else rootClassPath = new StringBuffer("file:///").append(System.
                getProperty("user.dir").replaceAll("\\\\", "/")).toString();

        } catch (Exception ex) {
            rootClassPath = new StringBuffer("file:///").append(System.
                getProperty("user.dir").replaceAll("\\\\", "/")).toString();

        }

        if (rootClassPath.length() > 0 && !rootClassPath.endsWith("/")) {
            rootClassPath = new StringBuffer(rootClassPath
                                             .toString()).append("/").toString();
        }

        rootClassPath = new StringBuffer(rootClassPath).append(fileName).
                        toString();

        // The stream is handed back open; readers get it already positioned at the file's start.
        URL url = new URL(rootClassPath);
        return url.openStream();
    }
}
