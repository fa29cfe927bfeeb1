package com.solmevia.envelopes.control;

import com.solmevia.crypto.FatalErrorHandler;
import com.solmevia.io.ExceptionLog;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.util.List;
import java.util.Vector;

/**
 * Traps an unanticipated error in the control panel: the error is
 * logged and the user is told where the logs are, but the control
 * panel keeps running so the user's work is not lost.
 */
public class TrapFatalError extends FatalErrorHandler {

    private static final Log log = new LogFile();

    /**
     * Logs the error and tells the user instead of stopping the program.
     *
     * @param exitCode code identifying where the error was raised;
     *                 written to the logs
     */
    public void stopProgram( int exitCode ) {
        String message = "Unanticipated error trapped. Exit code: " + exitCode;
        log.println( message );
        ExceptionLog.getLog().println( message );

        String title = Localize.strings().getString( "FatalErrorTitle" );
        String header = Localize.strings().getString( "FatalError" );
        List notes = new Vector();
        notes.add( Localize.strings().getString( "FatalErrorLogs",
                                                 DirFilesUtil.getInstance().getControlLogDirname() ) );
        ControlUtil.getInstance().noteError( title, header, notes );
    }

    /**
     * Gets this class' Log instance.
     *
     * @return this class' Log instance
     */
    public Log getLog() {
        return log;
    }
}
