package com.solmevia.envelopes.io;

import com.valbeza.runtime.OS;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.io.Pathname;

import java.io.File;

/**
 * Finds the client options file inside a per-user data directory. The data and home directories
 * are static and shared by every instance. The options filename and the resolved file belong to
 * each instance.
 */
final class OptionsFileIO implements com.solmevia.envelopes.server.Constants {


    // Initialize the class global variables.
    private static final void init() {
        // Every constructor call replaces the shared log. Static messages written before the first
        // instance exists are dropped, because logStaticMessage skips while log is null.
        log = new LogFile();
    }


    // class global variables:
    private static Log log;


    // Our data directory.
    private static File envelopesDataDir = null;


    // The user's home directory
    private static String homeDirectory = null;


    // Instance variables:


    // The client settings file
    private File optionsFile;


    // The full pathname of the client settings file.
    private String optionsPathname;


    // The name of the client settings file, without a directory path.
    private String optionsFilename;



    // Instance methods:

    public final String getOptionsFilename() {
        return optionsFilename;
    }


    /**
     * Worked out once and cached. When Pathname gives no name for user.home, the cache holds the
     * empty string rather than null.
     */
    public static final synchronized String getHomeDirname() {
        if (homeDirectory == null) {
            homeDirectory = com.solmevia.io.Pathname.getPathname(System.getProperty("user.home"));
            if (homeDirectory == null) {
                homeDirectory = "";
            }
            logStaticMessage("user's home directory: " + homeDirectory);
        }

        return homeDirectory;
    }




    /**
     * Return the envelopesDataDir.
     * Create it if it is null.
     *
     * @return the data directory
     */
    public static final synchronized File getEnvelopesDataDirectory() {
        // Worked out once and cached until initDataDir replaces it. On macOS and Windows the new
        // name and the old "Envelopes" name are the same path, so the rename step only fires on
        // other systems, where "Envelopes" is moved to ".envelopes".
        if (envelopesDataDir == null) {
            String subDir;
            if (OS.isMacOsX()) {
                subDir = "Envelopes";
            } else if (OS.isWindows()) {
                subDir = "Envelopes";
            } else {
                subDir = ".envelopes";
            }
            // Example: with a home of /home/user on Linux, this gives /home/user/.envelopes.
            envelopesDataDir = new File(getHomeDirname(), subDir);

            if (!envelopesDataDir.exists()) {
                // Check for an older data directory
                File oldDataDir = new File(getHomeDirname(), "Envelopes");
                if (oldDataDir.exists()) {
                    // Rename it to our newer data directory
                    oldDataDir.renameTo(envelopesDataDir);
                    logStaticMessage("renamed " + oldDataDir.getPath());
                    logStaticMessage("     to " + envelopesDataDir.getPath());
                    // The outcome of renameTo is judged only by whether the new directory now
                    // exists, and that result is only logged.
                    logStaticMessage("rename ok: " + envelopesDataDir.exists());
                } // end if old exists
            } // end if new doesn't exist
        } // end if null

        return envelopesDataDir;
    } // end getEnvelopesDataDirectory






    /**
     * Returns true when the data directory exists after the call, whether it was already there or
     * was just made.
     */
    public static final boolean createDataDirectory() {
        boolean ok = true;

        File dataDir = getEnvelopesDataDirectory();
        String dataDirname = com.solmevia.io.Pathname.getPathname(dataDir);

        if (dataDir.exists()) {
            logStaticMessage(dataDirname + " already exists");
        } else {
            // Create the data directory.
            String Permissions = "7700";
            OS.mkdirs(dataDir, Permissions);
            logStaticMessage("created " + dataDir.getPath() + " with " + Permissions + " permissions");
        }

        // The result comes from checking the filesystem again, not from OS.mkdirs, so a failed
        // create returns false.
        ok = dataDir.exists();

        return ok;
    }









    /**
     * Does nothing when the name is unchanged. A directory part in the argument replaces the
     * shared data directory for all instances, and only the last path element is kept as the
     * filename. Example: "/tmp/x/opts.xml" sets the data dir to /tmp/x if that exists, and the
     * filename to opts.xml.
     */
    public final void initOptionsFilename(String filename) {
        if (!optionsFilename.equals(filename)) {
            log.println("set options filename: " + filename);

            File f = new File(filename);

            String pathname = f.getParent();
            if (pathname != null && pathname.length() > 0) {
                initDataDir(pathname);
            }

            optionsFilename = f.getName();
            resetOptionsPathname();
        }
    }







    /**
     * @param generalOptions
     * @return the installation directory pathname
     */
    public final String getInstallDir(GeneralInfo generalOptions) {
        String installDirname = null;
        if (generalOptions != null) {
            installDirname = generalOptions.getInstallationDirname();
        }

        // Falls back to the working directory only when it holds lib/envelopes.jar. Otherwise the
        // result is the empty string, never null.
        if (installDirname == null || installDirname.length() <= 0) {
            // Use the java command's current directory
            installDirname = System.getProperty("user.dir");

            File libDir = new File(installDirname, "lib");
            File envelopesJar = new File(libDir, "envelopes.jar");
            if (!envelopesJar.exists()) {
                // Unable to find our installation directory.
                installDirname = "";
            }
        }
        return installDirname;
    }





    /**
     * @param generalOptions
     * @return the data directory pathname
     */
    public final String getDataDir(GeneralInfo generalOptions) {
        String dataDir = null;
        if (generalOptions != null) {
            dataDir = generalOptions.getDataDirname();
        }

        // An empty or missing setting falls back to the default data directory pathname.
        if (dataDir == null || dataDir.length() <= 0) {
            // Use the default data directory
            dataDir = getEnvelopesDataName();
        }
        return dataDir;
    }























    public final String getOptionsPath() {
        // Computed lazily. It is not refreshed when the data directory or filename changes;
        // resetOptionsPathname must be called for that.
        if (optionsPathname == null) {
            resetOptionsPathname();
        }
        return optionsPathname;
    }


    /**
     * Reset the full pathname of this file.
     *
     * Note: this method does not change either the containing directory or the filename.
     * Care should be taken with this method.
     *
     */
    public final void resetOptionsPathname() {
        // Rebuilds the file first so the pathname reflects the current data directory and
        // filename.
        setOptionsFile();
        optionsPathname = Pathname.getPathname(getOptionsFile());

        log.println("reset options pathname: " + optionsPathname);
    }


    public final boolean optionsFileExists() {
        boolean exists = false;

        File f = getOptionsFile();
        if (f == null) {
            log.println("unable to get options file");
        } else if (f.exists()) {
            exists = true;
            log.println(f.getPath() + " exists: " + exists);
        } else {
            log.println(f.getPath() + " does not exist");
        }

        return exists;
    }



        /**
        * Get the options file
        *
        * @return the options file
        */
        public final File getOptionsFile() {
                if (optionsFile == null) {
                    setOptionsFile();
                }
                return optionsFile;
        } // end getOptionsFile




        /**
        * Set the options file from the data directory and the options filename
        */
        public final void setOptionsFile() {
            // Reads the shared data directory, so a change made by initDataDir through any
            // instance affects files built afterwards.
            optionsFile = new File(getEnvelopesDataDirectory(), optionsFilename);

            log.println("set options file: " + optionsFile.getPath());
        } // end setOptionsFile





    public final String getEnvelopesDataName() {
        return com.solmevia.io.Pathname.getPathname(getEnvelopesDataDirectory().getPath());
    } // end getEnvelopesDataName











    /**
     * Log a message from a static method.
     *
     * Skips logging when the static init() has not yet been called.
     *
     * @param message the message to log
     */
    private static final void logStaticMessage(String message) {
        if (log != null) {
            log.println(message);
        }
    } // end logStaticMessage







    /**
     * An empty path, or one that does not exist, falls back to the cached data directory, which
     * may itself be an earlier override.
     */
    private final void initDataDir(String pathname) {
        String path = pathname;
        if (path == null || path.length() <= 0) {
            path = getEnvelopesDataDirectory().getPath();
            log.println("using default data directory: " + path);
        }

        File f = new File(path);
        if (!f.exists()) {
            // Not found so use the default
            path = getEnvelopesDataDirectory().getPath();
            log.println("optionsPath doesn't exist so using default data dir: " + path);
        }


        if (path != null && path.length() > 0) {
            envelopesDataDir = new File(path);
            log.println("set envelopesDataDir: " + path);
        }

        log.println("set options path: " + envelopesDataDir.getPath());
    } // end initDataDir







        /**
        * Initialize this object.
        */
        private final void this_() {
                optionsFile = null;
                optionsPathname = null;
                // Default filename until initOptionsFilename is given a different one.
                optionsFilename = "options.xml";
        } // end this_




        // Constructors

        public OptionsFileIO() {
                this_();

                // Runs after this_ on every construction, so each new instance installs a new
                // shared log.
                init();    // Initialize the class global variables.
        } // end OptionsFileIO


} // end OptionsFileIO
