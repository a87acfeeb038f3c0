/*
 * Loads an XML file with JDOM, edits the node elements directly under its root, and writes the
 * whole document back out. The constructor parses the file and keeps its root and child list.
 * addChild appends a node with a computed id under a parent id, and removeNode drops the first
 * node with a given name. Edits stay in memory until save or saveAsGbk writes the document to a
 * path.
 */
package com.evvodex.jmx;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

class JDomTree {
    SAXBuilder builder = null;
    Document document = null;
    Element rootElement = null;

    /**
     * Child elements of the root taken at load time; addChild and removeNode scan this list.
     */
    List children = null;

    XMLOutputter outputter = null;

    /**
     * Prepended to the object name in the link text of each inserted node.
     */
    String linkPrefix = "../mbean?objectname=";

    String path = null;

    private static final int DEFAULT_LIMIT = 1000;

    public JDomTree(String path) throws JDOMException, IOException {
        load(path);
    }

    /**
     * Parses without validation; a malformed file raises JDOMException and a read failure
     * IOException, both passed on to the constructor.
     */
    private void load(String path) throws JDOMException, IOException {
        this.path = path;
        builder = new SAXBuilder(false);
        document = builder.build(this.path);
        rootElement = document.getRootElement();
        children = rootElement.getChildren();

        outputter = null;
    }

    /**
     * Pretty-prints with a GBK encoding declaration, replacing any file at xmlPath; the finally
     * block closes the stream even if writing fails.
     */
    public void saveAsGbk(String xmlPath) throws IOException {
        outputter = new XMLOutputter(Format.getPrettyFormat().setEncoding(
                "GBK"));
        FileOutputStream out = new FileOutputStream(xmlPath);
        try {
            outputter.output(document, out);
        } finally {
            out.close();
        }
    }

    public void save(String xmlPath) throws IOException {
        outputter = new XMLOutputter(Format.getPrettyFormat());
        FileOutputStream out = new FileOutputStream(xmlPath);
        try {
            outputter.output(document, out);
        } finally {
            out.close();
        }
    }

    /**
     * The new id is one more than the largest of the parent id and the ids of nodes whose parentid
     * equals pname, compared as text ignoring case. Example: pname "30" with children 31 and 32
     * gives 33, and with none gives 31. A non-numeric pname, or a matching node without a numeric
     * id, throws NumberFormatException.
     */
    public void addChild(String name, String pname) throws IOException {
        int id = Integer.parseInt(pname);

        for (Iterator iter = children.iterator(); iter.hasNext();) {
            Element element = (Element) iter.next();
            String cid = element.getAttributeValue("id");
            String cpid = element.getAttributeValue("parentid");

            if (cpid != null && pname.equalsIgnoreCase(cpid)) {
                if (Integer.parseInt(cid) > id) {
                    id = Integer.parseInt(cid);
                }
            }
        }

        insertNode(name, id + 1, pname);
    }

    private void insertNode(String name, int id, String pid) {
        Element nElement = new Element("node");
        nElement.setAttribute("id", Integer.toString(id));
        nElement.setAttribute("parentid", pid);
        addTextElement(nElement, "name", name);
        addTextElement(nElement, "template", "attrlist_no_op_refresh_no_write");
        addTextElement(nElement, "target", "Status");
        addTextElement(nElement, "link", (new StringBuffer()).append(linkPrefix)
                .append("ServerMonitor:name=").append(name).toString());

        // Appended at the end of the root, not next to its siblings.
        rootElement.addContent(nElement);
    }

    private void addTextElement(Element elementroot, String name, String text) {
        Element element = new Element(name);
        element.setText(text);
        elementroot.addContent(element);
    }

    /**
     * Compares the trimmed text of each node's name child, ignoring case, so every child needs a
     * name element. Removal waits until after the loop so the list is not changed while it is
     * iterated.
     */
    public void removeNode(String name) throws IOException {
        Element toDelete = null;
        for (Iterator iter = children.iterator(); iter.hasNext();) {
            Element element = (Element) iter.next();
            if (element.getChildTextTrim("name").equalsIgnoreCase(name)) {
                toDelete = element;
                break;
            }
        }

        if (toDelete != null) {
            rootElement.removeContent(toDelete);
        }
    }
}
