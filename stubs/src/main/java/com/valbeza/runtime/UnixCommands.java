/*
 * Stand-in for com.valbeza.runtime.UnixCommands (outside code, not served).
 */
package com.valbeza.runtime;

public class UnixCommands {
    /** Run chmod; true when it succeeds. */
    public static boolean chmod(String permissions, String path) {
        try {
            return Exec.runCommand(new String[] { "chmod", permissions, path }) == 0;
        } catch (Exception e) {
            return false;
        }
    }
}
