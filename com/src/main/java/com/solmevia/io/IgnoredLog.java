package com.solmevia.io;

/**
 * The shared log for exceptions that are expected and ignored,
 * such as a closed connection. Its entries are not copied to the
 * master log.
 */
public class IgnoredLog extends LogFile
{
    private static final String LogName = "ignored";

    private static Log log;


    //  ----------------------------------------------------------
    public static synchronized Log getLog() {
        if ( log == null ) {
            log = new IgnoredLog();
        }

        return log;
    }


    //  ==========================================================
    //  Constructors
    //  ==========================================================

    //  ----------------------------------------------------------
    private IgnoredLog() {
        super( LogName );
    }

} // End IgnoredLog
