package com.solmevia.util;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

/**
   Eventually, this class should move to its own package.
   This class manages all the strings returned to the client,
   including warning messages and the welcome message.

   See com.solmevia.util.LocalizeString for details.
 */
public class Localize {
    private static LocalizeString localizeString = null;
    private static Log log = new LogFile();

    // Determines the extension used for the language resources files
    private static final String ServerResources = ".server.res";

    // Define localizeString and set the resource extension 
    public static synchronized LocalizeString strings() {
	// Synchronized, so concurrent first calls share one instance. Its translator is still built
	// lazily, on the first string lookup.
	if (localizeString == null) {
	    localizeString = new LocalizeString(ServerResources);
	    log.println("getting localized strings from " +
			ServerResources);
	    log.println("see com.solmevia.util.LocalizeString " +
			"for errors");
	}

	return localizeString;
    }

}
