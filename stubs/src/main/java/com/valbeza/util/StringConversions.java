/*
 * Stand-in for com.valbeza.util.StringConversions (outside code, not served).
 */
package com.valbeza.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class StringConversions {
    /** Split a blank separated string into a mutable list, or null for null. */
    public static List toList(String text) {
        if (text == null) {
            return null;
        }
        List list = new ArrayList();
        StringTokenizer tokens = new StringTokenizer(text);
        while (tokens.hasMoreTokens()) {
            list.add(tokens.nextToken());
        }
        return list;
    }

    /** Split a string at each separator, leaving out empty parts. */
    public static String[] splitString(String text, String separator) {
        List parts = new ArrayList();
        if (text != null) {
            int start = 0;
            while (start <= text.length()) {
                int end = text.indexOf(separator, start);
                if (end < 0) {
                    end = text.length();
                }
                if (end > start) {
                    parts.add(text.substring(start, end));
                }
                start = end + separator.length();
            }
        }
        return (String[]) parts.toArray(new String[0]);
    }
}
