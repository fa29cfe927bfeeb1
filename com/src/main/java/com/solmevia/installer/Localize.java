/*
 * Gives every installer class one shared, lazily created LocalizeString for the ".installer.res"
 * resources.
 */
package com.solmevia.installer;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.util.LocalizeString;

public final class Localize
{
    private static final String InstallerResources = ".installer.res";

    private static final Log log = new LogFile();

    private static LocalizeString localizeString = null;

    private Localize() { }

    /**
     * Synchronized, so concurrent first calls from panel threads create only one instance.
     */
    public static final synchronized LocalizeString strings()
    {
        if (localizeString == null)
        {
            localizeString = new LocalizeString(".installer.res");
            log.println("getting localized strings from "+InstallerResources);
            log.println("see com.solmevia.util.LocalizeString for errors");
        }
        return localizeString;
    }
}
