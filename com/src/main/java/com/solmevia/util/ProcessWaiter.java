/*
 * Thread that blocks until a Process exits, then records its exit code and sets a done flag. run
 * only calls waitFor, so it can be started as a thread or called directly.
 */
package com.solmevia.util;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

public class ProcessWaiter extends Thread {
    /**
     * Held in resultCode until waitFor finishes.
     */
    static final int NoResultCode = 9999;

    private static Log log = new LogFile();

    private Process process;

    private boolean done;
    private int resultCode;


    public void run() {
	waitFor();
    }

    public int waitFor() {
	ThreadDeath savedTde = null;

	try {
	    resultCode = process.waitFor();
	} catch ( InterruptedException ie ) {
	    log.print( ie );
	    resultCode = Subprogram.InterruptedResultCode;
	} catch ( ThreadDeath tde ) {
	    resultCode = Subprogram.ThreadDeathResultCode;
	    // TDE is always rethrown to allow thread death.
	    savedTde = tde;
	} finally {
	    // Runs on every path. A ThreadDeath is rethrown only after the flag and its result code
	    // are recorded, so the thread can still die.
	    done = true;
	    log.println( "result is " + resultCode );

	    if ( savedTde != null ) {
		throw savedTde;
	    }
	}

	return getResultCode();
    }

    public boolean isDone() {
	return done;
    }

    public void setDone( boolean done ) {
	this.done = done;
    }

    public int getResultCode() {
	return resultCode;
    }

    private final void initFields() {
	this.done = false;
	resultCode = NoResultCode;
    }

    public ProcessWaiter( Process process ) {
	initFields();

	this.process = process;
    }
}
