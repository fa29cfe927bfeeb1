package com.solmevia.util;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.test.TestException;

import java.util.Date;

/**
   Waits for a service, such as the Tor, Privoxy, or Java Tor.

   Use waitForService to test that the service is ready.

   Use waitForServiceDown to test that the service
   is stopped, or is at least not still running.
 */
public abstract class ServiceWaiter {
    /*
        Default time between checks, in milliseconds.
     */
    public static final int DefaultTimeBetweenChecks = 100;

    private static final boolean DebuggingTimeout = false;

    private static Log log = new LogFile();


    // When waiting started; the timeLimit is measured from here.
    private long startTime;


    // Sleep between checking to see if the service is up.
    private int timeBetweenChecks;

    private String name;


    // Records where this waiter was created.
    private Throwable caller;


    // If timeLimit is 0, then never times out (wait forever).
    private long timeLimit;

    public boolean waitForService()
    {
	boolean up = false;
	boolean saidWaiting = false;

	// Tested before each attempt. With a limit of 0, this loops until isUp returns true.
	while ( isWaiting() && !up ) {
	    try {
		// Any Throwable from isUp or from the sleep, interrupts included, is caught. The loop then
		// retries without sleeping, and the wait ends only through isUp or isWaiting.
		up = isUp();
		if ( !up ) {
		    // Logged once per call, so a long wait does not flood the log.
		    if ( !saidWaiting ) {
			getLog().println( "Waiting for " + name );
			saidWaiting = true;
		    }

		    Thread.sleep( timeBetweenChecks );
		}
	    } catch ( Throwable e ) {
		if ( !saidWaiting ) {
		    getLog().println( "Waiting for " + name
				      + ". Exception: " + e.toString() );
		    getLog().print( e );
		    saidWaiting = true;
		}
	    }
	}

	if ( up ) {
	    getLog().println( name + " is ready" );
	} else {
	    getLog().println( name + " is not ready, but not waiting any more" );
	}

	return up;
    }

    public boolean waitForServiceDown()
    {
	boolean down = false;
	boolean saidWaiting = false;

	while ( isWaiting() && !down ) {
	    try {
		down = isDown();
		if ( !down ) {
		    if ( !saidWaiting ) {
			getLog().println( "Waiting for " + name + " to go down" );
			saidWaiting = true;
		    }

		    Thread.sleep( timeBetweenChecks );
		}
	    } catch ( Throwable e ) {
		if ( !saidWaiting ) {
		    getLog().println( "Waiting for " + name + ". Exception: "
				      + e.toString() );
		    getLog().print( e );
		    saidWaiting = true;
		}
	    }
	}

	if ( down ) {
	    getLog().println( name + " is down" );
	} else {
	    getLog().println( name + " is not down, but not waiting any more" );
	}

	return down;
    }

    public String getName() {
	return name;
    }

    public long getTimeLimit() {
	return timeLimit;
    }

    /**
     * Passed straight to Thread.sleep in milliseconds. A negative value makes sleep throw, and the
     * loop then repeats without pausing.
     */
    public void setTimeBetweenChecks( int timeBetweenChecks ) {
	this.timeBetweenChecks = timeBetweenChecks;
    }

    public int getTimeBetweenChecks() {
	return timeBetweenChecks;
    }

    /**
       This method must be overridden to use the class.
     */
    protected  abstract boolean isUp();

    /**
       Alternate implementations can use service status commands.
     */
    protected boolean isDown() {
	// Treats "not up" as down. Override this where a service can be neither.
	return !isUp();
    }

    /**
        If the timelimit is not 0, then the timeLimit restricts
	how long the service waits or loops waiting for the service.

	Override isWaiting() to set something besides the timer as a limit.
     */
    protected boolean isWaiting() {
	boolean timedOut = false;

	// The limit counts from construction, not from the call. A 5000 ms waiter created 3000 ms
	// before waitForService has about 2000 ms left, and a second call shares the same clock.
	if ( timeLimit > 0 ) {
	    long now = (new Date()).getTime();
	    long elapsedTime = now - startTime;

	    // Strictly greater, so exactly timeLimit ms elapsed still allows one more check.
	    timedOut = elapsedTime > timeLimit;

	    if ( timedOut ) {
		getLog().println( name + " timed out." );
	    }
	}

	return !timedOut;
    }

    protected Log getLog() {
	return log;
    }

    /**
     * Static, so this replaces the log for every waiter.
     */
    protected static void setLog( Log l ) {
	log = l;
    }

    private final void initFields() {
	startTime = (new Date()).getTime();
	timeBetweenChecks = DefaultTimeBetweenChecks;
    }


    /**
       Create a ServiceWaiter that does not time out
       (infinite wait timeout).
     */
    public ServiceWaiter( String name )
    {
	// 0 means no limit. A negative limit acts the same, since only values above 0 are checked.
	this( name, 0 );
    }

    /**
       Create a ServiceWaiter with a timeoutLimit.

       @param timeoutLimit how long (in milliseconds)
       to wait before giving up
     */
    public ServiceWaiter( String name, long timeoutLimit )
    {
	initFields();
	this.name = name;
	this.timeLimit = timeoutLimit;

	caller = new TestException();
    }
}
