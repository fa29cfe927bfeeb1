/*
 * Measures heap use against a baseline taken when the instance is created, and formats byte counts
 * for the log.
 */
package com.solmevia.util;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

public class HeapCheck {
    private static Log log = new LogFile();
    private long initialMemoryInUse;

    public HeapCheck() {
	initialMemoryInUse = getMemoryInUse();
    }

    public static String toString( long memory )
    {
	String memString;

	final int OneK = 1024;
	final long OneHundredK = OneK * 100;

	// Comparisons are strict and values are truncated. For example, 1,536,000 bytes is 15
	// hundred-K units, giving "1.5M"; 2048 gives "2K"; exactly 1024 gives "1024 bytes".
	if ( memory > OneHundredK ) {
	    long hundredKs = memory / OneHundredK;
	    long megs = hundredKs / 10;
	    long tenths = hundredKs % 10;
	    memString = String.valueOf( megs );
	    if ( tenths > 0 ) {
		memString = memString + '.' + String.valueOf( tenths );
	    }
	    memString = memString + 'M';
	} else if ( memory > OneK ) {
	    memString = String.valueOf( memory / OneK ) + 'K';
	} else {
	    memString = String.valueOf( memory ) + " bytes";
	}

	return memString;
    }

    public final long getMemoryInUse() {
	// get rid of as much garbage as possible
	Runtime.getRuntime().gc();

	return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
    }

    public long getMemoryLeaked() {
	long leak = getMemoryInUse() - initialMemoryInUse;
	// A negative difference is clamped to 0, so the reported leak is never negative.
	if ( leak < 0 ) {  // the java runtime can use a lot of memory
	    leak = 0;
	}

	log.println( "leaked: " + toString( leak ) );

	return leak;
    }

    public long getMemoryAllocated() {
	return Runtime.getRuntime().totalMemory();
    }

    public String toString() {
	return "Memory leaked: " + toString( getMemoryLeaked() ) +
	       ", in use: " + toString( getMemoryInUse() ) +
	       ", allocated: " + toString( getMemoryAllocated() );
    }
}
