package com.solmevia.envelopes.control;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.util.LocalizeString;

/**
 * The control panel's strings, from the language's ".control.res" file.
 *
 * See com.solmevia.util.LocalizeString for details.
 */
public final class Localize {

    // Determines the extension used for the language resources files
    private static final String ControlResources = ".control.res";

    private static final Log log = new LogFile();

    private static LocalizeString localizeString = null;

    // Define localizeString and set the resource extension
    public static final synchronized LocalizeString strings() {
        if ( localizeString == null ) {
            localizeString = new LocalizeString( ControlResources );
            log.println( "getting localized strings from " + ControlResources );
            log.println( "see com.solmevia.util.LocalizeString for errors" );
        }
        return localizeString;
    }

    private Localize() {
    }
}
