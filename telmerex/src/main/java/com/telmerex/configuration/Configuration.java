package com.telmerex.configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One configuration element: its name, its attributes and its child elements in document order.
 */
public class Configuration {

    private final String name;
    private final Map<String, String> attributes = new HashMap<String, String>();
    private final List<Configuration> children = new ArrayList<Configuration>();

    public Configuration(String name) {
        this.name = name;
    }

    public void setAttribute(String attributeName, String value) {
        attributes.put(attributeName, value);
    }

    public void addChild(Configuration child) {
        children.add(child);
    }

    /**
     * @throws ConfigurationException when the attribute is missing
     */
    public String getAttribute(String attributeName) throws ConfigurationException {
        String value = attributes.get(attributeName);
        if (value == null) {
            throw new ConfigurationException("Attribute " + attributeName + " is missing on element " + name);
        }
        return value;
    }

    public String getAttribute(String attributeName, String defaultValue) {
        String value = attributes.get(attributeName);
        return (value == null) ? defaultValue : value;
    }

    /**
     * Reads the attribute as a boolean; only "true" in any letter case is true.
     */
    public boolean getBooleanValue(String attributeName, boolean defaultValue) {
        String value = attributes.get(attributeName);
        return (value == null) ? defaultValue : Boolean.parseBoolean(value);
    }

    public boolean hasChild(String childName) {
        return getChild(childName) != null;
    }

    /**
     * @return the first child with this name, or null when there is none
     */
    public Configuration getChild(String childName) {
        for (Configuration child : children) {
            if (child.name.equals(childName)) {
                return child;
            }
        }
        return null;
    }

    public List<Configuration> getChildrenByName(String childName) {
        List<Configuration> result = new ArrayList<Configuration>();
        for (Configuration child : children) {
            if (child.name.equals(childName)) {
                result.add(child);
            }
        }
        return result;
    }
}
