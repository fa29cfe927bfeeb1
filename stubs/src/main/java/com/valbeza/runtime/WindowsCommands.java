/*
 * Stand-in for com.valbeza.runtime.WindowsCommands (outside code, not served).
 */
package com.valbeza.runtime;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WindowsCommands {
    /** There are no 8.3 short names here: the path itself. */
    public static String getAncientShortPath(String path) {
        return path;
    }

    /** The environment as NAME=value strings. */
    public static String[] getEnvironment() {
        List list = new ArrayList();
        for (Iterator it = System.getenv().entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            list.add(entry.getKey() + "=" + entry.getValue());
        }
        return (String[]) list.toArray(new String[0]);
    }

    public static String getSystemPath() {
        return OS.getSystemPath();
    }
}
