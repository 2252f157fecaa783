/*
 * Stand-in for the maker's XML configuration library, which can't be had: an XML document read
 * with the JDK's parser, whose properties are the texts of its elements.
 */
package com.siemens.idm.jini.util.xml;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class XmlConfiguration {
    private final Document document;

    /**
     * @param file the XML file to read
     */
    public XmlConfiguration(File file) throws Exception {
        this.document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    }

    /**
     * @return the trimmed text of the first element with that tag name, or null
     */
    public String getProperty(String tag) {
        NodeList nodes = document.getElementsByTagName(tag);
        return (nodes.getLength() > 0) ? nodes.item(0).getTextContent().trim() : null;
    }

    public String getProperty(String tag, String defaultValue) {
        String value = getProperty(tag);
        return (value != null) ? value : defaultValue;
    }

    public int getPropertyInt(String tag, int defaultValue) {
        String value = getProperty(tag);
        try {
            return (value != null) ? Integer.parseInt(value) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean getPropertyBoolean(String tag, boolean defaultValue) {
        String value = getProperty(tag);
        return (value != null) ? Boolean.parseBoolean(value) : defaultValue;
    }
}
