/*
 * Stand-in for com.valbeza.runtime.OS (outside code, not served): answers from os.name.
 */
package com.valbeza.runtime;

import java.io.File;

public class OS {
    private static String name() {
        return System.getProperty("os.name", "").toLowerCase();
    }

    public static boolean isWindows() {
        return name().startsWith("windows");
    }

    public static boolean isMacOsX() {
        return name().startsWith("mac os x");
    }

    /** Mac OS X is a Unix too. */
    public static boolean isUnix() {
        return !isWindows();
    }

    public static boolean isLinux() {
        return name().startsWith("linux");
    }

    public static String getSystemPath() {
        return System.getenv("PATH");
    }

    public static boolean mkdirs(File dir, String permissions) {
        boolean ok = dir.isDirectory() || dir.mkdirs();
        if (ok && isUnix()) {
            UnixCommands.chmod(permissions, dir.getPath());
        }
        return ok;
    }

    public static boolean mkdirs(String dir, String permissions) {
        return mkdirs(new File(dir), permissions);
    }
}
