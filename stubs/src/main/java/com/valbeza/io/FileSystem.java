/*
 * Stand-in for com.valbeza.io.FileSystem (outside code, not served): file copies and removals.
 */
package com.valbeza.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileSystem {
    /** Copy a file; a directory as the target receives a file of the same name. */
    public static void copyFile(File from, File to) throws IOException {
        File target = to.isDirectory() ? new File(to, from.getName()) : to;
        Files.copy(from.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Remove a directory and everything in it. */
    public static boolean removeDirectory(File dir) {
        removeDirectoryContents(dir);
        return dir.delete();
    }

    /** Remove everything in a directory, keeping the directory. */
    public static boolean removeDirectoryContents(File dir) {
        boolean ok = true;
        File[] files = dir.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory() && !Files.isSymbolicLink(files[i].toPath())) {
                    ok &= removeDirectory(files[i]);
                } else {
                    ok &= files[i].delete();
                }
            }
        }
        return ok;
    }
}
