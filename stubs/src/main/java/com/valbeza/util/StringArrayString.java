/*
 * Stand-in for com.valbeza.util.StringArrayString (outside code, not served): an array of strings
 * that can also be read as a Vector.
 */
package com.valbeza.util;

import java.util.Arrays;
import java.util.Vector;

public class StringArrayString {
    private String[] strings = new String[0];

    public void setStrings(String[] newStrings) {
        strings = newStrings == null ? new String[0] : newStrings.clone();
    }

    public String[] getStrings() {
        return strings.clone();
    }

    public int getCount() {
        return strings.length;
    }

    public Vector getVector() {
        return new Vector(Arrays.asList(strings));
    }

    public String toString() {
        return Arrays.asList(strings).toString();
    }
}
