/*
 * Stand-in for com.valbeza.io.Zipper (outside code, not served): zips the files of a directory.
 */
package com.valbeza.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Zipper {
    /** Zip every file under dir, with paths relative to dir. */
    public static void zipFilesFromDirectory(String zipPath, File dir) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath))) {
            add(zip, dir, "", new File(zipPath).getCanonicalFile());
        }
    }

    private static void add(ZipOutputStream zip, File dir, String prefix, File zipFile) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            String name = prefix + files[i].getName();
            if (files[i].isDirectory()) {
                add(zip, files[i], name + "/", zipFile);
            } else if (!files[i].getCanonicalFile().equals(zipFile)) {
                zip.putNextEntry(new ZipEntry(name));
                Files.copy(files[i].toPath(), zip);
                zip.closeEntry();
            }
        }
    }
}
