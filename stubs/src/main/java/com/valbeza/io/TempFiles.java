/*
 * Stand-in for com.valbeza.io.TempFiles (outside code, not served).
 */
package com.valbeza.io;

import java.io.File;

public class TempFiles {
    public static File getDefaultDirectory() {
        return new File(System.getProperty("java.io.tmpdir"));
    }
}
