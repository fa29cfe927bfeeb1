/*
 * Stand-in for com.valbeza.runtime.Exec (outside code, not served): runs programs.
 */
package com.valbeza.runtime;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Exec {
    /** Run a command line in a directory and wait for it; returns its exit code. */
    public static int runCommand(String command, String directory) throws IOException, InterruptedException {
        return run(getCommandAsStringArray(command), directory == null ? null : new File(directory));
    }

    /** Run a command and wait for it; returns its exit code. */
    public static int runCommand(String[] command) throws IOException, InterruptedException {
        return run(command, null);
    }

    private static int run(String[] command, File directory) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).directory(directory).inheritIO().start();
        return process.waitFor();
    }

    /** Start a command line and return at once. */
    public static Process startAppWithoutWaiting(String command) throws IOException {
        return new ProcessBuilder(getCommandAsStringArray(command)).inheritIO().start();
    }

    /** Quote an argument that holds blanks. */
    public static String quoteArg(String arg) {
        if (arg != null && arg.indexOf(' ') >= 0 && !arg.startsWith("\"")) {
            return '"' + arg + '"';
        }
        return arg;
    }

    /** Split a command line at blanks, keeping double-quoted parts together; a leading ~ is the user's home. */
    public static String[] getCommandAsStringArray(String command) {
        List args = new ArrayList();
        StringBuilder arg = new StringBuilder();
        boolean quoted = false;
        boolean inArg = false;
        for (int i = 0; i < command.length(); i++) {
            char c = command.charAt(i);
            if (c == '"') {
                quoted = !quoted;
                inArg = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (inArg) {
                    args.add(expandHome(arg.toString()));
                    arg.setLength(0);
                    inArg = false;
                }
            } else {
                arg.append(c);
                inArg = true;
            }
        }
        if (inArg) {
            args.add(expandHome(arg.toString()));
        }
        return (String[]) args.toArray(new String[0]);
    }

    private static String expandHome(String arg) {
        if (arg.equals("~") || arg.startsWith("~/")) {
            return System.getProperty("user.home") + arg.substring(1);
        }
        return arg;
    }
}
