/*
 * A Log whose output is discarded: getPrintStream hands Log's print methods a PrintStream wrapped
 * around NullOutputStream, whose write does nothing, so entries are still formatted with
 * timestamp, thread and caller, then thrown away.
 */
package com.solmevia.io;

import java.io.OutputStream;
import java.io.PrintStream;

public class NullLog extends Log
{
    /**
     * Shared default instance.
     */
    private static Log log = new NullLog();


    //  ----------------------------------------------------------
    public PrintStream getPrintStream() {
        return logStream;
    }

    
    //  ==========================================================
    //  Static methods
    //  ==========================================================
    
    //  ----------------------------------------------------------
    public static Log getLog() {
        // Returns the one instance created when the class loads; every call gets the same object.
        return log;
    }


    //  ==========================================================
    //  Members
    //  ==========================================================
    
    private OutputStream outStream;
    private PrintStream  logStream;


    //  ----------------------------------------------------------
    private final void init() {
        outStream  = NullOutputStream.getStream();
        // Each NullLog gets its own PrintStream, but all of them wrap the single shared
        // NullOutputStream.
        logStream  = new PrintStream( outStream );
    }


    //  ==========================================================
    //  Constructors
    //  ==========================================================
    
    //  ----------------------------------------------------------
    public NullLog() {
        init();
    }

} // End NullLog
