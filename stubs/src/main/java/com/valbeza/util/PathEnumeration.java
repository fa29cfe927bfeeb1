/*
 * Stand-in for com.valbeza.util.PathEnumeration (outside code, not served): the entries of a
 * path list such as a class path.
 */
package com.valbeza.util;

import java.io.File;
import java.util.Enumeration;
import java.util.StringTokenizer;

public class PathEnumeration implements Enumeration {
    private final StringTokenizer tokens;

    public PathEnumeration(String path) {
        tokens = new StringTokenizer(path == null ? "" : path, File.pathSeparator);
    }

    public boolean hasMoreElements() {
        return tokens.hasMoreTokens();
    }

    public Object nextElement() {
        return tokens.nextToken();
    }
}
