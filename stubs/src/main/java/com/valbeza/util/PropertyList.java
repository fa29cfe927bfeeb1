/*
 * Stand-in for com.valbeza.util.PropertyList (outside code, not served): a list of named
 * string properties in the java.util.Properties format. Nested lists are stored as the
 * string form of a PropertyList.
 */
package com.valbeza.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Properties;

public class PropertyList {
    private final Properties properties = new Properties();

    public String getProperty(String name) {
        return properties.getProperty(name);
    }

    public String getProperty(String name, String defaultValue) {
        return properties.getProperty(name, defaultValue);
    }

    public void setProperty(String name, String value) {
        if (value == null) {
            properties.remove(name);
        } else {
            properties.setProperty(name, value);
        }
    }

    public boolean getBooleanProperty(String name, boolean defaultValue) {
        String value = getProperty(name);
        return value == null ? defaultValue : Boolean.valueOf(value.trim()).booleanValue();
    }

    public void setBooleanProperty(String name, boolean value) {
        setProperty(name, String.valueOf(value));
    }

    public PropertyList getPropertyListProperty(String name) {
        String value = getProperty(name);
        if (value == null) {
            return null;
        }
        PropertyList list = new PropertyList();
        list.fromString(value);
        return list;
    }

    public void setPropertyListProperty(String name, PropertyList list) {
        setProperty(name, list == null ? null : list.toString());
    }

    public Enumeration propertyNames() {
        return properties.propertyNames();
    }

    public Properties getProperties() {
        return properties;
    }

    public PropertyList getPropertyList() {
        return this;
    }

    public boolean load(File file) {
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void fromString(String text) {
        properties.clear();
        try {
            properties.load(new StringReader(text == null ? "" : text));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String toString() {
        StringWriter out = new StringWriter();
        try {
            properties.store(out, null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // drop the date comment that Properties.store writes first
        String text = out.toString();
        return text.startsWith("#") ? text.substring(text.indexOf('\n') + 1) : text;
    }
}
