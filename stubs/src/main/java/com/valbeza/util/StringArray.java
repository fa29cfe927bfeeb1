/*
 * Stand-in for com.valbeza.util.StringArray (outside code, not served): a growable list of strings.
 */
package com.valbeza.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StringArray {
    private final List strings = new ArrayList();

    public void addItem(String item) {
        strings.add(item);
    }

    public String[] getStrings() {
        return (String[]) strings.toArray(new String[0]);
    }

    public void setStrings(String[] newStrings) {
        strings.clear();
        if (newStrings != null) {
            strings.addAll(Arrays.asList(newStrings));
        }
    }

    public List getList() {
        return new ArrayList(strings);
    }
}
