package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.WindowsDirs;
import com.valbeza.ui.DirectorySelectionDialog;
import com.valbeza.util.PropertyList;

import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;

/*
 * Check the user input for a valid directory name.
 * Verify that the directory can be created and files created in it.
 */
public class VerifyDirectory implements InstallPropertyNames, JExpressConstants {

    private static boolean warnedUser = false;
    private static Log log = null;

    public static boolean isOk(String dirName, String component, PropertyList properties) {

        warnedUser = false;

        File newDir = dirNameTestOk(dirName, properties);
        boolean ok = false;
        if (newDir != null)
            ok = true;

        if (ok) {
            // Testing removes any directory it created, so create it now
            // and set the app dir.
            newDir.mkdirs();
            properties.setProperty("applicationDirectory", newDir.getPath());

            if (CustomInstaller.multipleDirInstall() || CustomInstaller.multipleComponents()) {
                properties.setProperty("applicationDirectory"+component, newDir.getPath());
                logMessage(component +": "+ newDir.getPath());
            }
            else {
                logMessage("got a good install dir: "+ newDir.getPath());
            }

            setJvmInstallDir(component, newDir, properties);
        }
        else {
            boolean silentInstall = properties.getBooleanProperty("silentInstall", false);
            if (silentInstall) {
                String errorMessage = CustomInstaller.getLocalizedString("WriteProtected");
                CustomInstaller.logError(errorMessage);
                logMessage(errorMessage);
            }
            else if (!warnedUser) {
                InstallerPopups.noteError(CustomInstaller.getLocalizedString("WriteProtected"));
                logMessage("unable to create a file in "+ dirName);
            }
        }

        return ok;
    }

    /**
     * Get the default application install destination directory.
     */
    public static String getInitialDir(String component, PropertyList properties) {

        String dirPath = null;
        boolean dirPredefined = false;

        logMessage("getting initial install dir");

        // If we already have a directory name get it.
        if (CustomInstaller.multipleDirInstall()) {
            dirPath = properties.getProperty("applicationDirectory"+component);
            logMessage("trying applicationDirectory"+ component +": "+ dirPath);
        }
        else {
            dirPath = properties.getProperty("applicationDirectory");
            logMessage("trying applicationDirectory: "+ dirPath);
        }

        // If we don't have the current app dir then this may be an upgrade.
        // Check if we already have an old directory name.
        if (dirPath == null) {
            dirPath = properties.getProperty("oldApplicationDirectory");
            logMessage("trying oldApplicationDirectory: "+ dirPath);
        }

        if (dirPath != null)
            dirPredefined = true;

        logMessage("dir predefined: "+ dirPredefined);

        // If we don't have the current app dir then add the app path to
        // an application default destination directory.  Use "defaultApplicationDirectory" if we can.
        if (dirPath == null) {
            String defaultDir = properties.getProperty("defaultApplicationDirectory");
            dirPath = getDirPath(defaultDir);
        }

        // If we don't have the current app dir then add the app path to
        // an application default destination directory.  Use "safePackageName".
        if (dirPath == null) {
            String packageName = properties.getProperty("safePackageName");
            dirPath = getDirPath(packageName);
        }

        // Try the user's home directory.
        if (dirPath == null) {
            dirPath = getDirPath(System.getProperty("user.home"));
        }

        // Try the current directory.
        if (dirPath == null) {
            dirPath = getDirPath(System.getProperty("user.dir"));
        }

        if (dirPath != null) {

            logMessage("initial dir: "+ dirPath);

            // If we don't have a custom directory to install to, then also add the component.
            if (!dirPredefined) {

                if (CustomInstaller.multipleDirInstall() || CustomInstaller.multipleComponents()) {

                    File subdir = new File(dirPath, component);
                    if (testDir(subdir)) {
                        // If we can add the component to the directory, then do so.
                        // This is a guess for multiple directories.  We'll still test it later.
                        dirPath = subdir.getPath();
                        logMessage("adding component to dir: "+ dirPath);
                    }
                    else {
                        logMessage("unable to add "+ component +" to dir name");
                    }
                }
            }
        }
        else {
            logMessage("unknown initial dir");
        }

        return dirPath;
    }


    public static File browse(Container parent, File defaultDirectory, PropertyList properties) {

        logMessage("browsing for directory");

        // Get a directory name from the user.
        DirectorySelectionDialog fileDialog = new DirectorySelectionDialog(parent);
        DirectorySelectionDialog.setDefaultDirectory(defaultDirectory);
        fileDialog.setPrompt(CustomInstaller.getLocalizedString("SelectDir"));

        File newDir = fileDialog.getSelection();
        if (newDir != null) {

            String defaultDirName = getDefaultSubdir(properties);
            String newDirName = newDir.getPath().toLowerCase();

            logMessage("defaultDirName: "+ defaultDirName);
            logMessage("newDirName: "+ newDirName);

            if (defaultDirName != null && !newDirName.endsWith(defaultDirName.toLowerCase())) {
                logMessage("newDirName doesn't end with defaultDirName");
                newDirName = parentDirOk(newDir, defaultDirName);
                if (newDirName == null || newDirName.length() <= 0) {
                    logMessage("new directory name is not ok");
                }
                else {
                    newDir = new File(newDir, defaultDirName);
                    logMessage("added defaultDirName to newDirName: "+ newDir.getPath());
                }
            }

        }

        return newDir;
    }

    public static File dirNameTestOk(String dirName, PropertyList properties) {
        boolean SilentlyOverwrite = false;
        return dirNameTestOk(dirName, SilentlyOverwrite, properties);
    }

    public static File dirNameTestOk(String dirName, boolean overwriteSilently, PropertyList properties) {

        boolean ok = false;
        File newDir = null;
        File dir = null;

        if (dirName != null) {

            final int WindowsMaxLength = 260;
            final int UnixMaxLength = 255; // This can be different among unix systems.
            final int maxLength = OS.isWindows() ? WindowsMaxLength : UnixMaxLength;

            boolean lengthOk = false;
            if (dirName.length() < maxLength)
                lengthOk = true;
            ok = lengthOk;
        }

        if (ok) {
            // If a drive spec was not included, then also not that assume the user probably wants the
            // current drive, rather than the current directory.  This could be a user error.
            // Do this by requiring that names start with a path separator.
            if (OS.isWindows()) {
                if (!dirName.startsWith(File.separator) && dirName.indexOf(":") < 0) {
                    ok = false;
                    logMessage(dirName + " doesn't include a drive spec or leading file separator");
                }
                else {
                    ok = true;
                }
            }
            else if (OS.isUnix()) {
                // If this doesn't start with a path separator, then it does not start with the root folder.
                if (!dirName.startsWith(File.separator)) {
                    ok = false;
                    logMessage(dirName + " doesn't start with a " + File.separator);
                }
            }
        }

        if (ok) {
            dir = new File(dirName.trim());
            // testDir() should only return true if everything works out.
            ok = testDir(dir);
        }

        if (ok) {
            ok = dirOk(dir, overwriteSilently, properties);
        }

        if (ok) {
            newDir = dir;
            logMessage(newDir.getPath() +" ok: "+ ok);
        }

        return newDir;
    }

    // If the directory already exists, get permission to overwrite the contents.
    // Otherwise try to determine if we're allowed to create the directory.
    final private static boolean dirOk(File newDir, boolean overwriteSilently, PropertyList properties) {
        boolean ok = false;

        if (newDir.exists() && newDir.isDirectory()) {

            ok = existingDirOk(newDir, overwriteSilently, properties);
        }
        else {
            // Remember whether it existed so a directory created by the test can be removed again.
            boolean existed = newDir.exists();

            // Try to create the directory.
            try {
                newDir.mkdirs();
                if (newDir.exists() && newDir.isDirectory()) {
                    ok = true;
                    logMessage("created "+ newDir.getPath());
                }
                else {
                    ok = false;
                    logMessage("unable to create "+ newDir.getPath());
                }
            }
            catch (Exception e) {
                ok = false;
                logMessage("invalid directory name "+ newDir.getPath());
            }

            if (!existed && newDir != null) {
                newDir.delete();
            }
        }

        return ok;
    }

    // We already determined that the file already exists
    private static final boolean existingDirOk(File newDir, boolean overwriteSilently, PropertyList properties) {

        boolean ok = false;

        if (newDir.isDirectory()) {

            logMessage(newDir.getPath() +" already exists");

            if (overwriteSilently) {
                ok = true;
                logMessage("silently overwrite it");
            }
            else {
                boolean silentInstall = properties.getBooleanProperty("silentInstall", false);

                if (silentInstall) {
                    ok = true;
                }
                else {
                    String dir = newDir.getPath();
                    String question = CustomInstaller.getLocalizedString("DirectoryExists", dir);
                    ok = InstallerPopups.ask(question);
                    logMessage("overwrite: "+ String.valueOf(ok));

                    warnedUser = true;
                }
            }
        }
        else {
            // This isn't a directory
            ok = false;
            logMessage(newDir.getPath() + " exists, but it's not a directory");
        }

        return ok;
    }

    /**
     * Make sure the defaultDir is actually a directory name,
     * and then turn it into a valid name for the current platform.
     */
    final private static String getDirPath(String defaultDir) {
        String dirPath = null;
        if (defaultDir != null && defaultDir.length() > 0) {

            boolean done = false;
            final String colon = ":";
            File newDirectory = null;

            // Normalize separators
            defaultDir = defaultDir.replace('/', File.separatorChar);
            defaultDir = defaultDir.replace('\\', File.separatorChar);

            // If the default directory already included a drive specification, then use it.
            // If we're on Unix then skip the drive spec, and append the rest.
            if (defaultDir.length() >= 2 && colon.equals(defaultDir.substring(1, 2))) {

                if (OS.isWindows()) {
                    // If there's a file separator after the drive spec we're fine.
                    // Otherwise assume there should have been one and fix it.
                    if (defaultDir.length() >= 3 && !File.separator.equals(defaultDir.substring(2, 3))) {
                        String newDir = defaultDir.substring(0, 2) + File.separator + defaultDir.substring(2);
                        defaultDir = newDir;
                    }
                    else if (defaultDir.length() == 2) {
                        defaultDir += File.separator;
                    }

                    File dir = new File(defaultDir);
                    if (testDir(dir)) {
                        done = true;
                        newDirectory = dir;
                    }
                }
                else { // Unix
                    if (defaultDir.length() > 3)
                        defaultDir = defaultDir.substring(2); // ignore the drive spec
                    else
                        defaultDir = "";
                }
            }

            if (!done) {
                // If the directory name begins with a path separator
                // (e.g. "\My Application"), the user doesn't want to use the
                // normal parent directory. In Windows they probably want the
                // current drive, rather than the current directory.
                if (defaultDir.startsWith(File.separator)) {

                    if (OS.isWindows()) {
                        // Get the drive spec so that we can add it to the app name.
                        File newDir = new File(System.getProperty("user.dir"));
                        String newDirName;
                        try {
                            newDirName = newDir.getCanonicalPath();
                        }
                        catch (Exception e) {
                            newDirName = newDir.getAbsolutePath();
                        }

                        if (newDirName.length() >= 2 && colon.equals(newDirName.substring(1,2))) {
                            defaultDir = newDirName.substring(0,2) + defaultDir;
                        }

                        File dir = new File(defaultDir);
                        if (testDir(dir)) {
                            done = true;
                            newDirectory = dir;
                        }
                    }
                    else {
                        // Unix just uses "/" as the root directory name.
                        File dir = new File(defaultDir);
                        if (testDir(dir)) {
                            done = true;
                            newDirectory = dir;
                        }
                    }
                }
                else {
                    // Add the directory name to the default directory name.
                    newDirectory = addParentDir(defaultDir);
                }
            }

            if (newDirectory != null) {
                dirPath = newDirectory.getPath();
                logMessage("possible new directory: "+ dirPath);
            }
            else {
                logMessage("unable to get a possible directory name for defaultDir: "+ defaultDir);
            }

        }
        else {
            logMessage("bad defaultDir name");
        }

        return dirPath;
    }

    /**
     * Find a writable parent directory for the app directory name
     * and return the combined directory.
     */
    final private static File addParentDir(String defaultDir) {

        File rootDirectory = null;

        logMessage("adding a parent directory to "+ defaultDir);

        if (OS.isWindows()) {
            String parentDir = null;

            // On Windows start with the program files directory.
            try {
                parentDir = WindowsDirs.getProgramManagerDirectory();
                logMessage("windows dir: "+ parentDir);
            }
            catch (Exception e) {
                logMessage("unable to get windows dir from registry");
            }

            if (parentDir == null || parentDir.length() <= 0) {
                parentDir = "C:\\Program Files";
                logMessage("trying standard program files directory "+ parentDir);
            }

            parentDir = parentDirOk(parentDir, defaultDir);

            // Try the user's home directory.
            if (parentDir == null) {
                File homeDir = new File(System.getProperty("user.home", File.separator));
                parentDir = parentDirOk(homeDir, defaultDir);
            }

            // Just use the current directory.
            if (parentDir == null) {
                File dir = new File(System.getProperty("user.dir", File.separator));
                parentDir = parentDirOk(dir, defaultDir);
            }

            if (parentDir != null)
                rootDirectory = new File(parentDir);
        }

        else if (OS.isUnix()) {

            String parentDir = null;

            String homeDir = System.getProperty("user.home", File.separator);

            // On Mac OS X we always have standard directories.
            if (OS.isMacOsX()) {
                // Check the main applications directory.
                final String AppDirName = "Applications";
                parentDir = parentDirOk(File.separator + AppDirName, defaultDir);

                // Check the user's "Applications" directory.
                if (parentDir == null) {
                    File dir = new File(homeDir, AppDirName);
                    parentDir = parentDirOk(dir, defaultDir);
                }
            }

            // Get some other standard install directory.
            if (parentDir == null) {
                File installDir = getUnixInstallRootDir(defaultDir);
                if (installDir != null) {
                    parentDir = parentDirOk(installDir, defaultDir);
                }
            }

            // Use the user's home directory
            if (parentDir == null) {
                parentDir = parentDirOk(System.getProperty("user.home", File.separator), defaultDir);
            }

            // Just use the current directory
            if (parentDir == null) {
                parentDir = parentDirOk(System.getProperty("user.dir", File.separator), defaultDir);
            }

            if (parentDir != null)
                rootDirectory = new File(parentDir);
        }
        else {
            String dirName = System.getProperty("user.dir", File.separator);
            rootDirectory = new File(dirName);
        }

        return rootDirectory != null ? new File(rootDirectory, defaultDir) : null;
    }


    /**
     * Find a usable root parent directory, trying "/usr/local", "/opt",
     * "/usr/local/bin" and the user's home directory in that order.
     */
    final private static File getUnixInstallRootDir(String defaultDir) {

        final String Dir1 = "/usr/local";
        final String Dir2 = "/opt";
        final String Dir3 = "/usr/local/bin";
        File dir = null;
        String parentDir = null;

        if (parentDir == null) {
            parentDir = parentDirOk(Dir1, defaultDir);
        }

        if (parentDir == null) {
            parentDir = parentDirOk(Dir2, defaultDir);
        }

        if (parentDir == null) {
            File dir3 = new File(Dir3);
            if (dir3.exists()) {
                parentDir = parentDirOk(dir3, defaultDir);
            }
        }

        if (parentDir == null) {
            String homeDir = System.getProperty("user.home");
            if (homeDir != null && homeDir.length() > 0) {
                parentDir = parentDirOk(homeDir, defaultDir);
            }
        }

        if (parentDir != null) {
            dir = new File(parentDir);
        }

        return dir;
    }

    final private static String parentDirOk(File parentDir, String defaultDir) {

        String parentDirName;

        try {
            parentDirName = parentDir.getCanonicalPath();
        }
        catch (Exception e) {
            parentDirName = parentDir.getAbsolutePath();
        }

        return parentDirOk(parentDirName, defaultDir);
    }

    final private static String parentDirOk(String parentDir, String defaultDir) {

        String dirName = null;

        logMessage("testing parent dir: "+ parentDir);

        File dir = new File(parentDir, defaultDir);
        if (testDir(dir)) {
            dirName = parentDir;
        }

        boolean ok = false;
        if (dirName != null) {
            ok = true;
        }
        logMessage("parent dir ok: "+ ok);

        return dirName;
    }

    /**
     * Creates the directory and tries to write to it.
     * Deletes any new directories.
     */
    final private static boolean testDir(File newDir) {
        boolean ok = false;

        boolean dirExists = newDir.exists();

        logMessage("testing dir: "+ newDir.getPath());
        logMessage("dir exists: "+ dirExists);

        File dir = new File(newDir, "zosJexTest");
        dir.mkdirs();

        if (dir.exists() && dir.isDirectory()) {

            dir.delete();  // Clean up
            logMessage("created/deleted subdirectory");

            ok = testFile(newDir);
        }
        else {
            ok = false;
            logMessage("tested creating new directory ok: "+ ok);
        }

        if (!dirExists && newDir.exists()) {
            newDir.delete(); // Clean up.
            logMessage("deleted "+ newDir.getPath());
        }

        logMessage(newDir.getPath() +" ok: "+ ok);

        return ok;
    }

    /**
     * Tests access to the specified directory.
     */
    final private static boolean testFile(File dir) {

        boolean ok = false;

        logMessage("test creating a file in: "+ dir.getPath());

        File testFile = new File(dir, "zosJexTest.txt");
        try {
            testFile.delete();
            if (testFile.exists()) {
                ok = false;
                logMessage("unable to delete test file");
            }
            else {
                int testData = 999;

                FileOutputStream out = new FileOutputStream(testFile);
                out.write(testData);
                out.close();

                boolean written = false;
                if (testFile.exists() && testFile.length() > 0)
                    written = true;
                ok = written;

                logMessage("wrote file: "+ ok);

                if (ok) {
                    testFile.delete();  // Clean up
                    ok = !testFile.exists();
                    logMessage("deleted file: "+ ok);
                }
            }
        }
        catch (Exception e) {
            ok = false;
            logMessage("unexpected error testing file");

        }

        return ok;
    }

    /**
     * Get a default subdirectory name.
     */
    final private static String getDefaultSubdir(PropertyList properties) {

        String defaultDirName = properties.getProperty("defaultApplicationDirectory");
        String defaultSubdirName = null;

        if (defaultDirName != null && defaultDirName.length() > 0) {

            final String colon = ":";

            // Normalize separators
            defaultDirName = defaultDirName.replace('/', File.separatorChar);
            defaultDirName = defaultDirName.replace('\\', File.separatorChar);

            if (OS.isWindows() && defaultDirName.length() >= 2 && colon.equals(defaultDirName.substring(1, 2))) {
                defaultSubdirName = null;
                logMessage("default directory name starts with drive spec");
            }
            else if (defaultDirName.startsWith(File.separator)) {
                defaultSubdirName = null;
                logMessage("default directory name starts with file separator");
            }
            else {
                defaultSubdirName = defaultDirName;
                logMessage("default directory name: "+ defaultSubdirName);
            }
        }
        else {
            logMessage("no default directory name defined");
        }

        return defaultSubdirName;
    }

    /**
     * If the native JVM is installed to a temp directory and there are multiple
     * components, resolve the "[$AppDir]" part of the predefined JVM install
     * directory against the application directory chosen for the component.
     */
    private final static void setJvmInstallDir(String component, File newDir, PropertyList properties) {

        boolean jvmInstalledInTempDir = properties.getBooleanProperty("nativeJvmInstalledInTemp", false);

        if (jvmInstalledInTempDir && CustomInstaller.multipleComponents()) {

            String appDir = newDir.getPath();
            // The selected directory ends in the component, which we strip off to get the application directory.
            int index = appDir.lastIndexOf(File.separator + component);
            if (index != -1) {
                appDir = appDir.substring(0, index);
                String predefinedJvmDir = properties.getProperty("predefinedJvmInstallDir", "");
                index = predefinedJvmDir.indexOf("[$AppDir]");
                if (index >= 0) {
                    index += "[$AppDir]".length();
                    String subdir = predefinedJvmDir.substring(index);
                    File newJvmDir = new File(appDir, subdir);
                    properties.setProperty("predefinedJvmInstallDir", newJvmDir.getPath());
                }
            }
        }
    }

    private static final void logMessage(String message) {
        if (log == null)
            log = new Log("directory");
        log.write(message);
    }

}
