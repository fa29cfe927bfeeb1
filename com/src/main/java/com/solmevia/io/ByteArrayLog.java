package com.solmevia.io;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Log into memory, to get the log entries as a String.
 */
public class ByteArrayLog extends Log
{
    //  ----------------------------------------------------------
    public PrintStream getPrintStream() {
        return logStream;
    }


    //  ----------------------------------------------------------
    /**
     *  Return everything logged so far.
     */
    public String getString() {
        logStream.flush();
        return outStream.toString();
    }


    //  ----------------------------------------------------------
    /**
     *  Close only the memory stream, never the inherited System.err.
     */
    public void close() {
        logStream.close();
    }


    //  ==========================================================
    //  Members
    //  ==========================================================

    private ByteArrayOutputStream outStream;
    private PrintStream           logStream;


    //  ==========================================================
    //  Constructors
    //  ==========================================================

    //  ----------------------------------------------------------
    public ByteArrayLog() {
        outStream = new ByteArrayOutputStream();
        logStream = new PrintStream( outStream );
    }

} // End ByteArrayLog
