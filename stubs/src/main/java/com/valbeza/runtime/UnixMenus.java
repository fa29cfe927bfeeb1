/*
 * Stand-in for com.valbeza.runtime.UnixMenus (outside code, not served): finds KDE's menu and
 * autostart folders in the user's home; null when KDE is not there.
 */
package com.valbeza.runtime;

import java.io.File;

public class UnixMenus {
    private String existing(String path) {
        File dir = new File(System.getProperty("user.home"), path);
        return dir.isDirectory() ? dir.getPath() : null;
    }

    public String getKdeMenuDir() {
        return existing(".kde/share/applnk");
    }

    public String getKdeAutostartDir() {
        return existing(".kde/Autostart");
    }
}
