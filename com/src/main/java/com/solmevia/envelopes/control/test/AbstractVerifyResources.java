/*
 * Checks a source tree against its localized resource files in two passes. The first pass walks
 * the tree and looks at every Java line that calls getString. It checks that each literal key
 * exists in the resource set chosen for that line, and that arguments are passed exactly when the
 * translated value has %VARIABLE% placeholders. Each key it finds is recorded. In the same pass,
 * each resources directory has its translations compared against the English file for missing
 * keys. The second pass reports resource keys that no scanned line recorded, so it depends on the
 * first pass having filled the active-key lists.
 */
package com.solmevia.envelopes.control.test;

import com.valbeza.util.PropertyList;
import com.solmevia.io.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public abstract class AbstractVerifyResources
{
    /**
     * Call prefix up to and including the opening quote, so the text after it starts with the key
     * literal.
     */
    private static final String LocalizedString = "Localize.strings().getString(\"";
    private static final String FullGetString = "getString(\"";
    /**
     * Matches any getString call, including ones whose argument is not a literal; it is tested
     * last in examineLine because the other two patterns also contain it.
     */
    private static final String StartGetString = "getString(";
    private static final String OtherGetString = "getString()";

    /**
     * Each occurrence in a translated value counts as one argument the caller must pass.
     */
    private static final String VariableString = "%VARIABLE%";
    private static final String DoubleQuote = "\"";
    /**
     * A closing quote followed by a comma, which shows the call passes arguments after the literal
     * key.
     */
    private static final String VariableSeparator = "\",";

    // tiger package stuff
    private static final String TigerPackage = "com.solmevia.";

    private static final String EnglishPrefix = "english.";
    private static final String ResourceSuffix = ".res";

    private static final String ResourcesDir = "resources";
    private static final String InMsg = " in ";

    // which set of resources the current file is checked against
    private boolean useControlResources;
    private boolean useServerResources;
    private boolean useInstallerResources;

    // keep track of active translated strings
    private List activeControlStrings;
    private List activeInstallerStrings;
    private List activeServerStrings;


    /**
     * Entry point: a directory starts both passes, and any other path only logs an error to both
     * logs.
     */
    public void examineResources(String dirname)
    {
        try
        {
            File dir = new File(dirname);
            if (dir.isDirectory())
            {
                activeControlStrings = new Vector();
                activeInstallerStrings = new Vector();
                // The lists are created fresh on each call, so unused-key results never carry over
                // from an earlier run.
                activeServerStrings = new Vector();

                checkResources(dir);
                // Must run after checkResources, because the active lists are only filled while
                // Java files are scanned.
                checkUnusedStrings(dir);
            }
            else
            {
                getLog().println("Error: not a directory " + dir.getPath());
                getErrorLog().println("Error: not a directory " + dir.getPath());
            }
        }
        catch (Exception e)
        {
            getLog().print(e);
        }
    }


    protected abstract Log getLog();
    protected abstract Log getErrorLog();

    /**
     * Implementations return the translated value, or null when the key is absent; a null or blank
     * result is reported as a missing key.
     */
    protected abstract String getControlResource(String key);
    protected abstract String getServerResource(String key);
    protected abstract String getInstallerResource(String key);


    /**
     * After the active strings are found, look for translation strings
     * that are defined but not used. Called after checkResources().
     */
    private final void checkUnusedStrings(File dir)
    {
        String filename;
        String[] filenames = dir.list();
        File f;
        for (int i=0; i<filenames.length; i++)
        {
            filename = filenames[i];
            f = new File(dir, filename);
            if (f.isDirectory())
            {
                // Unlike examineFile, this walk does not skip "unused" or "thirdparty", so
                // resources directories inside them are still checked for unused keys.
                if (filename.equalsIgnoreCase(ResourcesDir))
                {
                    findUnusedStrings(f);
                }
                else
                {
                    checkUnusedStrings(f);
                }
            }
        }
    }


    /**
     * Chooses the active-key list from the file name. For example, both english.control.res and
     * french.control.res are checked against activeControlStrings, so every language of one set
     * shares the same list.
     */
    private final void findUnusedStrings(File dir)
    {
        String filename;
        String[] filenames = dir.list();
        File f;
        for (int i=0; i<filenames.length; i++)
        {
            filename = filenames[i];
            f = new File(dir, filename);
            if (filename.endsWith(ResourceSuffix))
            {
                List activeStrings = null;
                if (filename.indexOf(".control.res") >= 0)
                {
                    activeStrings = activeControlStrings;
                }
                else if (filename.indexOf(".installer.res") >= 0)
                {
                    activeStrings = activeInstallerStrings;
                }
                else if (filename.indexOf(".server.res") >= 0)
                {
                    activeStrings = activeServerStrings;
                }

                if (activeStrings == null)
                {
                    getLog().println("unable to find active strings for: " + filename);
                }
                else
                {
                    findUnusedStrings(f, activeStrings);
                }
            }
        }
    }


    /**
     * Reports every key defined in the file that no scanned source line used, with its key=value
     * line, to both logs. The lookup is a linear contains on the list.
     */
    private final void findUnusedStrings(File resourcesFile, List activeStrings)
    {
        getLog().println("finding unused strings in: " + resourcesFile.getPath());
        getLog().println("activeStrings: " + activeStrings.size());

        PropertyList resources = new PropertyList();
        resources.load(resourcesFile);

        Enumeration resEnumeration = resources.getProperties().propertyNames();
        while (resEnumeration.hasMoreElements())
        {
            String attribute = (String)resEnumeration.nextElement();
            if (!activeStrings.contains(attribute))
            {
                String error = "Error: Unused attribute: " + attribute + InMsg + resourcesFile.getPath();
                getLog().println(error);
                getErrorLog().println(error);

                // line containing attribute
                String value = resources.getProperty(attribute);
                error = "      line: " + attribute + '=' + value;
                getLog().println(error);
                getErrorLog().println(error);
            }
        }
    }


    /**
     * Recursive first pass; each directory entry goes to examineFile.
     */
    private final void checkResources(File dir)
    {
        String[] filenames = dir.list();
        for (int i=0; i<filenames.length; i++)
        {
            String filename = filenames[i];
            examineFile(dir, filename);
        }
    }


    /**
     * Sends a directory named "resources" (any case) to the English comparison, skips "unused" and
     * "thirdparty", and recurses into all other directories. Java files are scanned line by line.
     */
    private final void examineFile(File dir, String filename)
    {
        File f = new File(dir, filename);
        if (f.isDirectory())
        {
            if (filename.equalsIgnoreCase(ResourcesDir))
            {
                getLog().println("Comparing resources in " + f.getPath());
                compareResources(f);
            }
            else if (filename.equalsIgnoreCase("unused") ||
                     filename.equalsIgnoreCase("thirdparty"))
            {
                // nothing to do
            }
            else
            {
                getLog().println("Checking resources in " + f.getPath());
                checkResources(f);
            }
        }
        else
        {
            // Skips this class's own source, whose constants hold the same patterns the scan looks
            // for, and LocalizeString.java.
            if (filename.endsWith(".java") &&
                !filename.equalsIgnoreCase("AbstractVerifyResources.java") &&
                !filename.equalsIgnoreCase("LocalizeString.java"))
            {
                examineJavaFile(dir, filename);
            }
        }
    }


    //////////////////////////////////
    //
    // compare resources
    //
    /////////////////////////////////


    private final void compareResources(File dir)
    {
        String englishFilename = null;
        List files = new Vector();

        String filename;
        String[] filenames = dir.list();
        for (int i=0; i<filenames.length; i++)
        {
            filename = filenames[i];
            if (filename.startsWith(EnglishPrefix) &&
                filename.endsWith(ResourceSuffix))
            {
                // If several English files are listed, the last one in list order is kept.
                englishFilename = filename;
            }
            else if (filename.endsWith(ResourceSuffix))
            {
                files.add(filename);
            }
        }

        if (englishFilename != null &&
            !files.isEmpty())
        {
            compareResources(englishFilename, dir, files);
        }
    }


    /**
     * Loads the English file once and checks each translation file whose name ends with the same
     * suffix. Errors are logged, not rethrown.
     */
    private final void compareResources(String englishFilename, File dir, List files)
    {

        try
        {
            // get rest of filename: english.control.res -> control.res
            String extension = englishFilename;
            int index = englishFilename.indexOf(EnglishPrefix);
            if (index != -1)
            {
                extension = englishFilename.substring(index + EnglishPrefix.length());
            }

            File f = new File(dir, englishFilename);

            PropertyList resources = new PropertyList();
            resources.load(f);

            String filename;
            for (Iterator i=files.iterator(); i.hasNext(); )
            {
                filename = (String)i.next();
                if (filename.endsWith(extension))
                {
                    getLog().println("comparing " + filename + " to " + englishFilename);
                    // A fresh Enumeration is taken for each file because compareResource uses it
                    // up.
                    Enumeration attributes = resources.getProperties().propertyNames();

                    File resourceFile = new File(dir, filename);
                    compareResource(attributes, resourceFile);

                }
            }
        }
        catch (Exception e)
        {
            getLog().print(e);
        }
    }


    /**
     * Reports each English key that the translation file lacks. Keys present only in the
     * translation are not reported here.
     */
    private final void compareResource(Enumeration englishAttributes, File resourceFile)
    {
        PropertyList resources = new PropertyList();
        resources.load(resourceFile);

        while (englishAttributes.hasMoreElements())
        {
            String englishAttribute = (String)englishAttributes.nextElement();
            String value = resources.getProperty(englishAttribute);
            if (value == null)
            {
                String error = "Error: Missing attribute: " + englishAttribute + InMsg + resourceFile.getPath();
                getLog().println(error);
                getErrorLog().println(error);
            }
        }
    }


    //////////////////////////////////
    //
    // verify resources system
    //
    /////////////////////////////////


    private final void examineJavaFile(File dir, final String filename)
    {
        try
        {
            // Must happen before reading, since getValue uses these flags for every key in the
            // file.
            setActiveResources(dir.getPath());

            File inFile = new File(dir, filename);
            FileInputStream fin = new FileInputStream(inFile);
            DataInputStream in = new DataInputStream(fin);
            try
            {
                examineJavaFile(inFile.getPath(), in);
            }
            catch (Exception e)
            {
                getLog().print(e);
            }

            if (in != null)
            {
                in.close();
            }
            if (fin != null)
            {
                fin.close();
            }
        }
        catch (Exception e)
        {
            getLog().print(e);
        }
    }


    /**
     * Reads the file line by line and checks each line.
     */
    private final void examineJavaFile(String inFilename, DataInputStream in)
    {
        String line;
        String count;

        try
        {
            int iterations = 0;
            int count1 = 0;
            line = in.readLine();
            while (line != null)
            {
                count1++;
                // Line numbers start at 1 and are passed on as strings for the messages.
                count = String.valueOf(count1);
                examineLine(inFilename, line, count);

                // Yields roughly every hundred lines to give other threads a turn during long
                // scans.
                if (iterations > 100)
                {
                    Thread.yield();
                    iterations = 0;
                }
                iterations++;

                line = in.readLine();
            }
        }
        catch (Exception e)
        {
            // Any exception stops the scan of the rest of this file and is printed to standard
            // output, not to the log.
            System.out.print(e);
        }
    }


    /**
     * Tries the most specific pattern first. A line with Localize.strings().getString(" is
     * verified with its package qualifier when one is present. A plain getString(" literal is
     * verified against the directory's resource set. getString() is only queried, and any other
     * getString( is reported as unverifiable.
     */
    private final void examineLine(String inFilename, String line, String count)
    {
        int localizedIndex = line.indexOf(LocalizedString);
        if (stringContains(line, LocalizedString))
        {
            int packageIndex = line.indexOf(TigerPackage);
            if (stringContains(line, TigerPackage))
            {
                // For example, 'com.solmevia.envelopes.control.Localize.strings().getString("k")'
                // gives "envelopes.control"; the -1 drops the dot before Localize.
                String packageName = line.substring(packageIndex + TigerPackage.length(), localizedIndex - 1);
                verifyResource(inFilename,
                               packageName,
                               line.substring(localizedIndex + LocalizedString.length()),
                               count);
            }
            else
            {
                verifyResource(inFilename,
                               line.substring(localizedIndex + LocalizedString.length()),
                               count);
            }
        }
        else
        {
            localizedIndex = line.indexOf(FullGetString);
            if (stringContains(line, FullGetString))
            {
                verifyResource(inFilename,
                               line.substring(localizedIndex + FullGetString.length()),
                               count);
            }
            else if (stringContains(line, OtherGetString))
            {
                getLog().println("is this line ok? " + line);
            }
            else if (stringContains(line, StartGetString))
            {
                getLog().println("Error? Unable to verify key in line: " + count + InMsg + inFilename);
                getErrorLog().println("Error? Unable to verify key in line: " + count + InMsg + inFilename);
            }
        }
    }


    /**
     * Switches the resource set for one line from its package qualifier ("envelopes.control" uses
     * control, "installer" uses installer, "util" uses server), then restores the previous flags.
     */
    private final void verifyResource(String inFilename, String resourceType, String line, String count)
    {
        String ControlPackage = "envelopes.control";
        String InstallerPackage = "installer";
        String UtilPackage = "util";

        // hang onto the original values
        boolean oldControlResources = useControlResources;
        boolean oldServerResources = useServerResources;
        boolean oldInstallerResources = useInstallerResources;

        if (ControlPackage.equals(resourceType))
        {
            useControlResources = true;
            useServerResources = false;
            useInstallerResources = false;
        }
        else if (InstallerPackage.equals(resourceType))
        {
            useInstallerResources = true;
            useControlResources = false;
            useServerResources = false;
        }
        else if (UtilPackage.equals(resourceType))
        {
            useServerResources = true;
            useControlResources = false;
            useInstallerResources = false;
        }
        else
        {
            getLog().println("unknown resources need: " + resourceType);
        }

        verifyResource(inFilename, line, count);

        // restore original usage values
        useControlResources = oldControlResources;
        useServerResources = oldServerResources;
        useInstallerResources = oldInstallerResources;
    }


    /**
     * The key is the text up to the next double quote. A line with no quote is flagged for manual
     * review instead.
     */
    private final void verifyResource(String inFilename, String line, String count)
    {
        int index = line.indexOf(DoubleQuote);
        if (index == -1)
        {
            getLog().println("Error? Examine line " + count + InMsg + inFilename);
            getErrorLog().println("Error? Examine line " + count + InMsg + inFilename);
        }
        else
        {
            // examine single gettext line
            String key = line.substring(0, index);
            String value = getValue(key);
            // getValue trims the value, so one that is only whitespace also counts as missing.
            if (value == null ||
                value.length() <= 0)
            {
                getLog().println("Error: Missing key in line " + count + InMsg + inFilename);
                getErrorLog().println("Error: Missing key in line " + count + InMsg + inFilename);
            }
            else
            {
                checkVariables(inFilename, line, value, count);
            }
        }
    }


    /**
     * Compares the placeholder count with whether the rest of the line has the '",' separator. It
     * checks only whether arguments are present, not how many.
     */
    private final void checkVariables(String inFilename, String line, String value, String count)
    {
        int qty = getVariablesNeeded(value);
        if (qty > 0)
        {
            // For example, a value "Saved %VARIABLE% files" needs arguments, so 'k", n)' passes
            // and 'k")' is reported. The separator must come after at least one character.
            if (line.indexOf(VariableSeparator) <= 0)
            {
                getLog().println("Error: Missing variables at line " + count + InMsg + inFilename);
                getErrorLog().println("Error: Missing variables at line " + count + InMsg + inFilename);
            }
        }
        else if (line.indexOf(VariableSeparator) >= 0)
        {
            getLog().println("Error: Passing unneeded variables at line " + count + InMsg + inFilename);
            getErrorLog().println("Error: Passing unneeded variables at line " + count + InMsg + inFilename);
        }
    }


    /**
     * Counts non-overlapping placeholders by cutting off the text up to each match. For example,
     * "a %VARIABLE% b %VARIABLE%" gives 2, and a value without one gives 0.
     */
    private final int getVariablesNeeded(String value)
    {
        int variables = 0;
        String partial = value;
        int index = partial.indexOf(VariableString);
        while (index != -1)
        {
            variables++;
            partial = partial.substring(index + VariableString.length());
            index = partial.indexOf(VariableString);
        }
        return(variables);
    }


    /**
     * Picks the resource set from substrings of the directory path, testing control first. This
     * matters because a path like ".../main/java/com/solmevia/envelopes/control/..." also contains
     * the server pattern. The patterns use '/' separators.
     */
    private final void setActiveResources(String dirname)
    {
        if (stringContains(dirname, "control/src") ||
            stringContains(dirname, "control/test") ||
            stringContains(dirname, "com/solmevia/envelopes/control"))
        {
            useControlResources = true;
            useServerResources = false;
            useInstallerResources = false;
        }
        else if (stringContains(dirname, "tools/installer/src") ||
                 stringContains(dirname, "tools/distribution") ||
                 stringContains(dirname, "tools/uninstaller") ||
                 stringContains(dirname, "com/solmevia/installer"))
        {
            useInstallerResources = true;
            useControlResources = false;
            useServerResources = false;
        }
        else if (stringContains(dirname, "server/src") ||
                 stringContains(dirname, "main/java/com/solmevia"))
        {
            useServerResources = true;
            useControlResources = false;
            useInstallerResources = false;
        }
        else
        {
            // don't know about this one
            useControlResources = false;
            useServerResources = false;
            useInstallerResources = false;
        }
    }


    private final boolean stringContains(String s, String substring)
    {
        boolean found = false;
        if (s.indexOf(substring) != -1)
        {
            found = true;
        }
        return found;
    }


    /**
     * Looks up the key in the active resource set and records a found key once in that set's list.
     * It returns the trimmed value, or null for a null key, an absent key, or when no set is
     * active.
     */
    private final String getValue(String key)
    {
        String value = null;

        if (key != null)
        {
            if (useControlResources)
            {
                value = getControlResource(key);
                if (value != null &&
                    !activeControlStrings.contains(key))
                {
                    activeControlStrings.add(key);
                }
            }
            else if (useInstallerResources)
            {
                value = getInstallerResource(key);
                if (value != null &&
                    !activeInstallerStrings.contains(key))
                {
                    activeInstallerStrings.add(key);
                }
            }
            else if (useServerResources)
            {
                value = getServerResource(key);
                if (value != null &&
                    !activeServerStrings.contains(key))
                {
                    activeServerStrings.add(key);
                }
            }
            else
            {
                getLog().println("Error: unknown resources to use");
                getErrorLog().println("Error: unknown resources to use");
            }

            if (value != null)
            {
                value = value.trim();
            }
        }

        return value;
    }


    //////////////////////////////////
    //
    // constructors
    //
    /////////////////////////////////


    private final void resetState()
    {
        useControlResources = false;
        useServerResources = false;
        useInstallerResources = false;

        activeControlStrings = null;
        activeInstallerStrings = null;
        activeServerStrings = null;
    }


    public AbstractVerifyResources()
    {
        resetState();
    }

}
