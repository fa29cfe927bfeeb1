/*
 * Stand-in for com.valbeza.runtime.WindowsDirs (outside code, not served): the Windows folders,
 * from the environment where it names them, else under the user's home.
 */
package com.valbeza.runtime;

import java.io.File;

public class WindowsDirs {
    public static String getAppDataDirectory() {
        String dir = System.getenv("APPDATA");
        return dir != null ? dir : new File(System.getProperty("user.home"), "Application Data").getPath();
    }

    public static String getProgramManagerDirectory() {
        String dir = System.getenv("ProgramFiles");
        return dir != null ? dir : new File(System.getProperty("user.home"), "Program Files").getPath();
    }
}
