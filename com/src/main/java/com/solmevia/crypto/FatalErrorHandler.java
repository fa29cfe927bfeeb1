package com.solmevia.crypto;

import com.solmevia.io.ExceptionLog;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

/**
 * Handles an unanticipated error by stopping the program.
 * <p>
 * Subclasses, such as one for tests, may log the error and
 * carry on instead.
 */
public class FatalErrorHandler
{
    private static Log log = new LogFile();


    //  ----------------------------------------------------------
    /**
     *  Stop the program.
     *
     *  @param exitCode code identifying where the error was raised
     */
    public void stopProgram( int exitCode ) {
        getFatalErrorLog().println( "stopping program with exit code " + exitCode );
        System.exit( exitCode );
    }


    //  ----------------------------------------------------------
    /**
     *  Return this class' log.
     */
    public Log getLog() {
        return log;
    }


    //  ----------------------------------------------------------
    /**
     *  Return the log the fatal errors are written to.
     */
    public Log getFatalErrorLog() {
        return ExceptionLog.getLog();
    }

} // End FatalErrorHandler
