package com.solmevia.crypto;

/**
 * Reports an unanticipated error, and stops the program through
 * the current {@link FatalErrorHandler}.
 */
public class FatalError
{
    /** The exit code used for an unanticipated error. */
    private static final int ExitCode = 1;

    private static FatalErrorHandler handler = new FatalErrorHandler();


    //  ----------------------------------------------------------
    /**
     *  Set the handler that decides what a fatal error does.
     */
    public static synchronized void setHandler( FatalErrorHandler newHandler ) {
        if ( newHandler != null ) {
            handler = newHandler;
        }
    }


    //  ----------------------------------------------------------
    /**
     *  Return the current handler.
     */
    private static synchronized FatalErrorHandler getHandler() {
        return handler;
    }


    //  ----------------------------------------------------------
    /**
     *  Log the error, then stop the program.
     */
    public static void stopProgram( Throwable t ) {
        FatalErrorHandler current = getHandler();

        current.getLog().print( t );
        current.getFatalErrorLog().println( "fatal error: " + t );
        current.getFatalErrorLog().print( t );
        current.stopProgram( ExitCode );
    }


    //  ==========================================================
    //  Constructors
    //  ==========================================================

    //  ----------------------------------------------------------
    private FatalError() {
    }

} // End FatalError
