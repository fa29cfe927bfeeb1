package com.solmevia.envelopes.control;

import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.envelopes.io.OptionsException;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

/**
 * The control panel's options, shared by all its classes.
 * The options are loaded the first time they are asked for, from
 * the pathname given on the command line or else from the default
 * options file in the data directory.
 */
public final class ControlOptions {

    private static final Log log = new LogFile();

    /** path to the options file; null or empty for the default */
    private static String pathname = null;

    private static EnvelopesOptions envelopesOptions = null;

    /**
     * Get the control panel's options, loading them if needed.
     * @return the options, or null if they can't be loaded
     */
    public static final synchronized EnvelopesOptions get() {
        if ( envelopesOptions == null ) {
            try {
                if ( pathname == null || pathname.length() <= 0 ) {
                    envelopesOptions = new EnvelopesOptions();
                } else {
                    envelopesOptions = new EnvelopesOptions( pathname );
                }
                log.println( "loaded options from " + envelopesOptions.getOptionsPathname() );
            } catch ( OptionsException e ) {
                log.println( "unable to load options" );
                log.print( e );
            }
        }
        return envelopesOptions;
    }

    /**
     * Set the options file the control panel uses and saves.
     * Options loaded from another file are dropped.
     * @param newPathname path to the options file; null or empty for the default
     */
    public static final synchronized void setPathname( String newPathname ) {
        if ( newPathname == null ? pathname != null : !newPathname.equals( pathname ) ) {
            envelopesOptions = null;
        }
        pathname = newPathname;
        log.println( "options pathname: " + pathname );
    }

    private ControlOptions() {
    }
}
