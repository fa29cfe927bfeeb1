package com.solmevia.envelopes.io;

import com.valbeza.runtime.OS;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.io.File;
import java.util.regex.Matcher;

/**
 * Singleton that checks whether names could be used for files or directories on the current OS.
 * Null or empty input counts as valid in every public check.
 */
public final class ValidateFiles implements Constants, OptionsPatterns {


    // class global variables:
    private static final Log log = new LogFile();



    // Singleton instance
    private static ValidateFiles instance = null;








    // Instance methods

    /**
     * Get the singleton instance
     *
     * @return the object
     */
    public static final synchronized ValidateFiles getInstance() {
    if (instance == null) {
        instance = new ValidateFiles();
    }
    return instance;
    } // end getInstance






    /**
     * Return true if this pathname can be used to create a new file
     */
    public final boolean isPathnameValid(String pathname) {
        boolean valid = true;

        // Example: on Windows "C:\data\a?b" fails because of the '?'. On Unix only '/' inside a
        // single name is rejected.
        if (pathname != null && pathname.length() > 0) {
            File f = new File(pathname);
            String parent = f.getParent();
            String filename = f.getName();

            valid = isDirNameValid(parent);
            if (valid) {
                valid = isFilenameValid(filename);
            } // end if directory is valid
            if (!valid) {
                log.println("pathname invalid");
            }
        } // end if we have a pathname

        return valid;
    } // end isPathnameValid












    /**
     * Return true if this filename can be used to create a new directory,
     * or it can be included in a filename's pathname.
     */
    public final boolean isDirNameValid(String dirname) {
        boolean valid = true;

        if (dirname != null && dirname.length() > 0) {
            // The limit applies to the whole directory string: 255 characters, or 260 on Windows.
            int maxLength = 255;
            if (OS.isWindows()) {
                maxLength = 260;
            }

            if (dirname.length() > maxLength) {
                valid = false;
                log.println("dirname too long (" + dirname.length() + ')');
            } else {
                valid = isSubdirectoryValid(dirname);
            } // end if the name is too long
        } // end if we have a directory name

        return valid;
    } // end isDirNameValid




    /**
     * Return true if this name can be used as the name
     * of a file or a single directory.
     */
    public final boolean isFilenameValid(String filename) {
        boolean valid = true;

        if (filename != null && filename.length() > 0) {
            int maxLength = 255;
            if (OS.isWindows()) {
                maxLength = 260;
            }

            if (filename.length() > maxLength) {
                valid = false;
                log.println("filaname too long (" + filename.length() + ')');
            } else {

                // On Windows any character matched by WinBadFilenamePattern rejects the name.
                // Elsewhere only '/' does.
                if (OS.isWindows()) {
                    Matcher matcher = WinBadFilenamePattern.matcher(filename);

                    valid = !matcher.find();
                } else {

                    boolean noSlash = false;
                    if (filename.indexOf('/') < 0) {
                        noSlash = true;
                    }

                    valid = noSlash;
                } // end if Windows vs Unix

                if (!valid) {
                    log.println("filename contains bad characters");
                }
            } // end if the name is too long
        } // end if we have a filename

        return valid;
    } // end isFilenameValid








    /**
     * All subdirectories must be valid filenames.
     */
    private final boolean isSubdirectoryValid(String dirname) {
        boolean valid = true;

        File dir = new File(dirname);
        String subDirname = dir.getName();
        // Walks from the last element up toward the root, checking each as a filename, and stops
        // at the first invalid one. Example on Unix: "/usr/local" checks "local", then "usr", and
        // the root gives an empty name that ends the loop.
        while (subDirname != null && subDirname.length() > 0 && valid) {
            String parent = dir.getParent();
            if (parent == null || parent.length() <= 0) {
                // The topmost element of a relative path is only checked when it is a Windows
                // drive such as "C:".
                valid = isDirValid(subDirname);
                subDirname = "";
            } else {
                valid = isFilenameValid(subDirname);
                subDirname = getSubDirname(parent);
                dir = new File(parent);
            } // end if there are more subdirectories to be validated
        } // end loop through subdirectories

        return valid;
    } // end isSubdirectoryValid





    private final String getSubDirname(String parent) {
        String subDirname;

        // The Unix root gives an empty name, which ends the walk in isSubdirectoryValid.
        if (OS.isUnix()
        && "/".equals(parent)) {
            subDirname = "";
        } else {
            File dir = new File(parent);
            subDirname = dir.getName();
        } // end if doing unix and have the root directory

        return subDirname;
    } // end getSubDirname






    /**
     * Return true if this is a valid basedir
     * of a windows drive pathname.
     */
    private final boolean isDirValid(String subDirname) {
        boolean valid = true;

        String dirname = subDirname;
        // Example: "C:" has its colon removed, and "C" is then checked as a filename.
        if (OS.isWindows()
        && dirname.endsWith(":")) {
            int length = dirname.length() - 1;
            if (length >= 0) {
                dirname = dirname.substring(0, length);
            }
            valid = isFilenameValid(dirname);
        } // end if Windows and may have a filename

        return valid;
    } // end isDirValid








    // Constructors


    /**
     * Instantiate the singleton object
     */
    private ValidateFiles() {
    } // end ValidateFiles




} // end ValidateFiles
