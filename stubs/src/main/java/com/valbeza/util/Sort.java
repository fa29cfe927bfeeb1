/*
 * Stand-in for com.valbeza.util.Sort (outside code, not served): in-place sorts.
 */
package com.valbeza.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Sort {
    public static void list(List list) {
        if (list != null) {
            Collections.sort(list, (a, b) -> String.valueOf(a).compareTo(String.valueOf(b)));
        }
    }

    public static void strings(String[] strings) {
        if (strings != null) {
            Arrays.sort(strings);
        }
    }
}
