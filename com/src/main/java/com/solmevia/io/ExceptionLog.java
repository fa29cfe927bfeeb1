package com.solmevia.io;

/**
 * The shared log for exceptions and other unexpected events,
 * wherever they happen.
 */
public class ExceptionLog extends LogFile
{
    private static final String LogName = "exceptions";

    private static Log log;


    //  ----------------------------------------------------------
    public static synchronized Log getLog() {
        if ( log == null ) {
            log = new ExceptionLog();
        }

        return log;
    }


    //  ==========================================================
    //  Constructors
    //  ==========================================================

    //  ----------------------------------------------------------
    private ExceptionLog() {
        super( LogName );
    }

} // End ExceptionLog
