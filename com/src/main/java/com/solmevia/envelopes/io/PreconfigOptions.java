package com.solmevia.envelopes.io;

import com.valbeza.io.FileSystem;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.UnixCommands;
import com.valbeza.runtime.WindowsCommands;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.io.Pathname;

import java.io.File;

public final class PreconfigOptions implements com.solmevia.envelopes.server.Constants {


    // class global variables:
    private static final Log log = new LogFile();




    // Class constants:

    private static final String BlankString = " ";

    private static final String TemplatesDirectoryName = "templates";










    // Singleton
    private static PreconfigOptions instance = null;








    // Class global variables:

    private static String javaBinDirname = null;


    private static String oldOptionsFilename = null;


    private static boolean overwroteOldOptions = false;








    // Static Methods:

    public static final synchronized PreconfigOptions getInstance() {
        if (instance == null) {
            instance = new PreconfigOptions();
        }
        return instance;
    }







    // Instance Methods:


    public final boolean overwroteOptions() {
        return overwroteOldOptions;
    }


    public final String getOldOptionsFilename() {
        return oldOptionsFilename;
    }









    /**
     * Save any existing options file under a versioned name,
     * then copy the options template into the data directory.
     *
     * @return true if the template was copied successfully.
     */
    public final boolean copyOptionsTemplate(String fromFilename, String toDirname, String version) {
        boolean ok = false;

        String oldVersion = version;
        if (oldVersion == null || oldVersion.length() <= 0) {
            oldVersion = "bak";
        }

        File newOptionsFile = new File(fromFilename);
        File oldOptionsFile = new File(fromFilename+'.'+oldVersion);
        String toFilename = newOptionsFile.getName();

        if (newOptionsFile.exists()) {
            if (oldOptionsFile.exists()) {
                oldOptionsFile.delete();
                log.println("removed old options file");
            }
            if (!newOptionsFile.renameTo(oldOptionsFile)) {
                log.println("Unable to save outdated options file " + com.solmevia.io.Pathname.getPathname(newOptionsFile));
                return false;
            }
            oldOptionsFilename = oldOptionsFile.getName();
            log.println("saved outdated options file in " + com.solmevia.io.Pathname.getPathname(oldOptionsFile));
            overwroteOldOptions = true;
        }

        ok = copyTemplate(toDirname, toFilename);

        return ok;
    } // end copyOptionsTemplate



    /**
     * Copy the installation directory's
     * options file into the data directory.
     *
     * @param applicationDirectory the application home
     * @param templateFilename the name of the file template
     * @return true if the copy was successful, otherwise, false
     */
    public final boolean copyTemplate(String applicationDirectory, String templateFilename) {
        boolean ok = true;

        String appDir = applicationDirectory;

        // Make sure that we have a data directory...
        EnvelopesOptions.createDataDir();



        // Ignore an appDir which doesn't exist.
        if (appDir != null && appDir.length() > 0) {
            File f = new File(appDir);
            if (!f.exists()) {
                log.println(appDir + " doesn't exist");
                appDir = "";
            }
        }

        // Make sure we have an appDir.
        if (appDir == null || appDir.length() <= 0) {
            // Use the java command's current directory
            appDir = System.getProperty("user.dir");
        }


        if (appDir == null) {
            ok = false;
            log.println("The installation directory is not defined. Unable to copy " + templateFilename);
        } else {
            ok = copyXmlTemplate(appDir, templateFilename);
            log.println("Copied " + templateFilename + " ok: " + ok);
        }

        return ok;
    } // end copyTemplate








        /**
        * Get the subdirectory containing
        * the options templates.
        *
        * Looks in a /control subdirectory first,
        * then in the application directory itself.
        *
        * @param applicationDirectory the directory into which the application is being installed or installed and configured
        * @return the subdirectory containing the options templates
        */
        public final File getTemplateSubdirectory(String applicationDirectory) {
            // Use a client option subdirectory
            // as the first place to look for the
            // options system defaults.
            File controlDir = new File(applicationDirectory, "control");

            // If we don't have that, use the application directory.
            if (!controlDir.exists()) {
                controlDir = new File(applicationDirectory);
            }

            // Define the templates subdirectory
            File templateDir = new File(controlDir, TemplatesDirectoryName);


            log.println("template subdirectory " + templateDir.getPath());


            return templateDir;
        } // end getTemplateSubdirectory







        /**
        * Configure and quote the indicated filename
        *
        * On Windows the short filename version is used.
        * Filenames having spaces are put in double quotes.
        *
        * @return the configured filename
        */
        public final String getQuotedFilename(String filename) {
            String quotedFilename = filename;
            if (OS.isWindows()) {
                log.println("getting shortname for: " + quotedFilename);
                String shortName = WindowsCommands.getAncientShortPath(quotedFilename);
                if (shortName != null && shortName.length() > 0) {
                    quotedFilename = shortName;
                    log.println("shortname: " + quotedFilename);
                }
            }

            // Manually configure the program pathname's quotes.
            if (quotedFilename.indexOf(' ') != -1) {
                quotedFilename = '"' + quotedFilename + '"';
            }

            return quotedFilename;
        } // end getQuotedFilename









   /**
     * Return the java home bin directory.
     *
     * @return the pathname of java's bin directory
     */
    public final String getJavaHomeDirname() {

        if (javaBinDirname == null) {
            javaBinDirname = System.getProperty("java.home");
            if (javaBinDirname == null) {
                javaBinDirname = "";
                log.println("Unable to get java.home property");
            }
            javaBinDirname += File.separator;
            javaBinDirname += "bin";
            log.println("java's bin directory: " + javaBinDirname);
        }

        return javaBinDirname;
    } // end getJavaHomeDirname










    /**
    * Create an options file from a template.
    *
    * @param applicationDirectory the name of the directory into which the application is being installed or installed and configured
    * @return true if the copy was successful, otherwise, false
    */
    private final boolean copyXmlTemplate(String applicationDirectory, String optionsFilename) {
        boolean ok = true;

        File optionsFile = new File(EnvelopesOptions.getEnvelopesDataDir(), optionsFilename);

        File templateDir = getTemplateSubdirectory(applicationDirectory);

        if (templateDir.exists()) {
            File templateFile = new File(templateDir, optionsFilename);
            if (templateFile.exists()) {
                if (optionsFile.exists()) {
                    optionsFile.delete();
                    log.println("removed old copy of  " + Pathname.getPathname(optionsFile));
                }

                try {
                        FileSystem.copyFile(templateFile, optionsFile);
                        log.println("copied " + Pathname.getPathname(templateFile) + " to " + Pathname.getPathname(EnvelopesOptions.getEnvelopesDataDir()));

                        if (OS.isUnix()) {
                            String Permissions = "0600";
                            UnixCommands.chmod(Permissions, optionsFile.getPath());
                            log.println("changed the permissions for " + optionsFile.getPath() + " to " + Permissions);
                        }
                } catch (Exception e) {
                    ok = false;
                    log.println("Unable to create " + Pathname.getPathname(optionsFile));
                    log.print(e);
                }
            } else {
                ok = false;
        log.println(Pathname.getPathname(templateFile) + " does not exist. Unable to configure " + optionsFilename);
            }
        } else {
            ok = false;
        log.println(Pathname.getPathname(templateDir) + " does not exist. Unable to configure " + optionsFilename);
    }

return ok;
        } // end copyXmlTemplate








        // Constructors

        private PreconfigOptions() {
        } // end PreconfigOptions




    } // end PreconfigOptions
