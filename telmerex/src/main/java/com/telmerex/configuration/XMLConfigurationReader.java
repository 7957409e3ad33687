/*
 * Builds a Configuration tree from an XML document, found first as a classpath resource and
 * otherwise as a file. readConfiguration opens and parses the stream, then toConfiguration copies
 * each element's tag name and attributes and recurses into its child elements in document order.
 */
package com.telmerex.configuration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads an XML file into a tree of Configuration elements.
 */
public class XMLConfigurationReader {

    /**
     * @param name a classpath resource name, or else a file path
     * @return the root element of the document
     * @throws ConfigurationException when neither can be found or the XML cannot be parsed
     */
    public Configuration readConfiguration(String name) throws ConfigurationException {
        // The classpath is tried first, so a resource with the same name takes precedence over a
        // file.
        InputStream input = getClass().getClassLoader().getResourceAsStream(name);
        try {
            if (input == null) {
                File file = new File(name);
                if (!file.isFile()) {
                    throw new ConfigurationException("Configuration not found as resource or file: " + name);
                }
                input = Files.newInputStream(file.toPath());
            }
            // Try-with-resources closes the stream whichever source it came from.
            try (InputStream in = input) {
                return toConfiguration(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
            }
        } catch (IOException | SAXException | ParserConfigurationException e) {
            // The not-found ConfigurationException thrown above is not in this catch and reaches
            // the caller unwrapped.
            throw new ConfigurationException("Unable to read configuration " + name, e);
        }
    }

    private Configuration toConfiguration(Element element) {
        Configuration result = new Configuration(element.getTagName());
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attribute = (Attr) attributes.item(i);
            result.setAttribute(attribute.getName(), attribute.getValue());
        }
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            // Only element nodes become children; text, comments and other nodes are dropped, so
            // element text content is not kept.
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                result.addChild(toConfiguration((Element) children.item(i)));
            }
        }
        return result;
    }
}
