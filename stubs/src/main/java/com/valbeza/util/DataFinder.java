/*
 * Stand-in for com.valbeza.util.DataFinder (outside code, not served): finds data on the
 * class path, then in the file system.
 */
package com.valbeza.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DataFinder {
    public static InputStream getStream(String name) {
        InputStream in = DataFinder.class.getClassLoader().getResourceAsStream(name);
        if (in == null && new File(name).isFile()) {
            try {
                in = new FileInputStream(name);
            } catch (IOException e) {
                in = null;
            }
        }
        return in;
    }
}
