/*
 * Stand-in for com.valbeza.ui.LocaleTranslator (outside code, not served): reads the string
 * table <language><extension> (properties format) from the "resources" folder on the class
 * path, for the default locale's language and else English, and fills %VARIABLE% markers.
 */
package com.valbeza.ui;

import java.awt.Font;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;

import javax.swing.JLabel;

public class LocaleTranslator {
    private static final String Variable = "%VARIABLE%";
    private static final String DefaultLanguage = "english";
    private static final String Folder = "resources/";

    private final Properties strings = new Properties();
    private String activeLanguage;

    public static void setFont(JLabel label, Font font) {
        if (label != null && font != null) {
            label.setFont(font);
        }
    }

    public LocaleTranslator(String extension) {
        String language = Locale.getDefault().getDisplayLanguage(Locale.ENGLISH).toLowerCase(Locale.ENGLISH);
        if (!load(language, extension)) {
            load(DefaultLanguage, extension);
        }
    }

    private boolean load(String language, String extension) {
        InputStream in = LocaleTranslator.class.getClassLoader().getResourceAsStream(Folder + language + extension);
        if (in == null) {
            return false;
        }
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            strings.load(reader);
            activeLanguage = language;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public String getActiveLanguage() {
        return activeLanguage;
    }

    /** The string for key, or null when the table has none. */
    public String getString(String key) {
        return strings.getProperty(key);
    }

    /** The string with every %VARIABLE% replaced by the value. */
    public String getString(String key, String variable) {
        String value = getString(key);
        return value == null || variable == null ? value : value.replace(Variable, variable);
    }

    /** The string with each %VARIABLE% in turn replaced by the next value. */
    public String getString(String key, String[] variables) {
        String value = getString(key);
        if (value == null || variables == null) {
            return value;
        }
        StringBuilder result = new StringBuilder();
        int start = 0;
        for (int i = 0; i < variables.length; i++) {
            int at = value.indexOf(Variable, start);
            if (at < 0) {
                break;
            }
            result.append(value, start, at).append(variables[i]);
            start = at + Variable.length();
        }
        return result.append(value.substring(start)).toString();
    }
}
