/*
 * Stand-in for com.valbeza.runtime.MacOS (outside code, not served).
 */
package com.valbeza.runtime;

import java.io.File;

public class MacOS {
    public static String getDesktopDirectory() {
        return new File(System.getProperty("user.home"), "Desktop").getPath();
    }
}
