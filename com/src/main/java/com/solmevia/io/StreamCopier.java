/*
 * A Thread that, once started, copies the input stream to the output stream with Streamer.copy,
 * closes the output and then the input, and sets done, which isDone exposes for polling. An
 * IOException from any of these steps skips the remaining closes and, unless isClosedException
 * matches it, is logged with both streams, the exception and the construction-time stack trace.
 */
package com.solmevia.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Thread that copies an input stream to an output stream,
 * then closes both.
 */
public class StreamCopier extends Thread
{
    private static Log log = new LogFile();


    //  ----------------------------------------------------------
    public void run() {
        try {
            Streamer.copy( in, out );
            out.close();
            in.close();
        }
        catch ( IOException e ) {
            if ( !isClosedException( e ) ) {
                log.print( "in is " + in + ", out is " + out );
                log.print( e );
                log.print( caller );
            }
        }

        // Reached after failure too, so isDone only says the thread finished, not that the copy
        // succeeded.
        done = true;
    }


    //  ----------------------------------------------------------
    public boolean isDone() {
        return done;
    }


    //  ==========================================================
    //  Members
    //  ==========================================================
    
    private Throwable    caller;
    private InputStream  in;
    private OutputStream out;
    private boolean      done;


    //  ----------------------------------------------------------
    private final boolean isClosedException( Throwable e ) {
        boolean result = false;

        if ( e instanceof IOException
             && ( e.toString().trim().equals( "Stream closed" ) ) ) {
            result = true;
        }

        return result;
    }


    //  ----------------------------------------------------------
    private final void init() {
        done = false;
    }


    //  ==========================================================
    //  Constructors
    //  ==========================================================

    //  ----------------------------------------------------------
    public StreamCopier( InputStream in, OutputStream out ) {
        init();

        // Created in the constructor, so its stack trace shows the thread and code that built the
        // copier rather than run().
        caller = new Throwable( "Called from:" );

        this.in  = in;
        this.out = out;
    }


} // End StreamCopier
