package com.solmevia.crypto.test;

import com.solmevia.crypto.FatalError;
import com.solmevia.crypto.FatalErrorHandler;
import com.solmevia.io.ExceptionLog;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

/**
 * Logs unanticipated errors, but does not stop execution.
 *
 */
public class TestErrorHandler extends FatalErrorHandler {
    private static final boolean PrintToStderr = false;
    private static Log log = new LogFile();
                                                                                
    /**
     * Logs an unanticipated error instead of halting, since this is
     * only a test.
     *
     * @param  exitCode  code identifying where the error was raised;
     *                     written to the logs
     */
    public void stopProgram(int exitCode) {
        // Logs the error instead of exiting, so code that calls FatalError goes on running after
        // this returns.
        String message = "Unanticipated error. Since this is just a test, don't stop. Exit code: " + exitCode;
                                                                                
        log.println(message);
        ExceptionLog.getLog().println(message);
                                                                                
        ExceptionLog.getLog().printStackTrace();
    }
                                                                                
    /**
     * A single shared instance. makeDefault installs it globally, and each new AllTests installs
     * it again.
     */
    private static TestErrorHandler defaultHandler =
        new TestErrorHandler();
                                                                                
    public static void makeDefault() {
        FatalError.setHandler(defaultHandler);
    }
                                                                                
    /**
     * Gets this class' Log instance.
     *
     * @return  this class' Log instance
     */
    public Log getLog() {
        return log;
    }
                                                                                
    /**
     * Gets the Log instance used for fatal error output.
     *
     * @return  fatal error log
     */
    public Log getFatalErrorLog() {
        // Fatal error output goes to the same log as getLog.
        return log;
    }
}
