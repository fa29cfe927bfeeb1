package com.solmevia.io;

import com.valbeza.runtime.OS;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

/**
 * Log data to a file, also copying entries to a master log,
 * and filter duplicate logs when possible.
 */
public class LogFile extends LogNoiseFilter
{
    private static final boolean TooManyOpenFilesBug = false;

    private static final boolean AlwaysWriteLogs = true;

    private static final String  DefaultLogsSubdirectory = "logs";

    private static final String  LogSuffix = ".log";

    private static final String  StartSessionMessage = "start session ---------------------------";

    // By default, open a master log file and write log entries into it as well.
    private static final boolean WriteMasterLog = true;

    private static final String  MasterLogFilename = "master";

    private static final PrintStream DefaultOutStream = System.err;

    //  ----------------------------------------------------------
    private static boolean appendingDefault        = true;

    /**
     * Allow override of logs directory path.
     */
    private static String logsDirectory;

	/**
	 * Our log directory will be inside this parent directory.
	 */
	private static String logsParentDirectory;

    /**
     *  A list of all opened LogFiles.
     *  <p>
     *  LogFiles add themselves to this list in open();
     *  closeAll() clears it.
     */
    private static List logFiles = new Vector();


    //  ----------------------------------------------------------
    public static void setAppendingDefault( boolean newAppendingDefault ) {
        appendingDefault = newAppendingDefault;
    }


    //  ----------------------------------------------------------
    public static void setLogsDirectory( String newLogsDirectory ) {
        logsDirectory = newLogsDirectory;
    }


	//  ----------------------------------------------------------
	/**
	 * @see setLogsDirectory
	 * @param newlogsParentDirectory Set an alternate location for the log directory
	 */
	public static void setLogsParentDirectory( String newlogsParentDirectory ) {
		logsParentDirectory = newlogsParentDirectory;
		// This will cause a new default to be calculated.
		setLogsDirectory( null );
	}


	//  ----------------------------------------------------------
	/**
	 * Returns the logs directory. Unless overridden with
	 * setLogsDirectory(), this is the "logs" subdirectory of
	 * the logs parent directory.
	 */
	public synchronized static String getLogsDirectory() {
	    if ( logsDirectory == null ) {
		    File dir = new File( getLogsParentDirectory(), 
				    DefaultLogsSubdirectory );
		    logsDirectory = Pathname.getPathname( dir );
	    }
	    
	    return logsDirectory;
	}


	//  ----------------------------------------------------------
	/**
	 * Returns the parent of the logs directory, by default
	 * the user's home directory.
	 */
	public synchronized static String getLogsParentDirectory() {
	    if ( logsParentDirectory == null ) {
		    logsParentDirectory = System.getProperty( "user.home" );
	    }
	    
	    return logsParentDirectory;
	}


    //  ----------------------------------------------------------
    public static boolean isAppendingDefault() {
        return appendingDefault;
    }


    //  ----------------------------------------------------------
    /**
     *  Close all LogFiles managed by the LogFile class.
     *  <p>
     *  The master log is closed last, so it can record the
     *  closing of the other logs.
     */
    public synchronized static void closeAll() {
        if ( logFiles.size() > 0 ) {
            if ( masterLog != null ) {
                masterLog.println( "closing all log files" );
            }
            ListIterator logs = logFiles.listIterator();
            LogFile      logFile;

            while ( logs.hasNext() ) {
                logFile = (LogFile) logs.next();

                if ( !logFile.getLogName().equals( MasterLogFilename ) ) {
                    logFile.close();
                }
            }

            if ( masterLog != null ) {
                masterLog.println( "closing master log file" );
                masterLog.close();
            }

            // use System.out.println because masterLog should be closed
            System.out.println( "clearing logFiles" );
            logFiles.clear();
        }
    } // closeAll()


    //  ----------------------------------------------------------
    public void setAppending( boolean newAppending ) {
        appending = newAppending;
    }


    //  ----------------------------------------------------------
    public String getLogName() {
        return name;
    }


    //  ----------------------------------------------------------
    public String getLogPathname() {
        return Pathname.getPathname(
            new File( getLogsDirectory(),
                   getLogName() + LogSuffix ) );
    }


    //  ----------------------------------------------------------
    public synchronized PrintStream getPrintStream() {
        if ( outStream == null && isActive() ) {
            open();
        }

        return outStream;
    }


    //  ----------------------------------------------------------
    public boolean isAppending() {
        return appending;
    }


    //  ----------------------------------------------------------
    /**
     * Also copies the message to the master log.
     *
     * @see getPrintStream
     */
    public synchronized void print( String line ) {
        if ( isMasterLogActive() ) {
            if ( masterLog == null ) {
                masterLog = new LogFile( MasterLogFilename );
            }

            // Only log to the master log if it isn't where we're logging
            if ( this != masterLog ) {
                masterLog.print( line );
            }
        }

        super.print( line );
    }


    //  ----------------------------------------------------------
    protected void finalize() throws Throwable {
        try {
            close();
        }
        finally {
            super.finalize();
        }
    }


    //  ----------------------------------------------------------
    /**
     * Always returns true.
     */
    protected boolean isActive() {
        File logFile = new File( getLogPathname() );

        // always active, because the file might not exist, and
        // we might have to create the directory it's supposed to live in
        return true;
    }


    //  ----------------------------------------------------------
    protected synchronized void open() {
        if ( !opened ) {
            try {
                File logsDir = new File( getLogsDirectory() );
                if ( !logsDir.isDirectory() ) {
                    OS.mkdirs( getLogsDirectory(), "7700" );
                }

                fileOutStream = new FileOutputStream( getLogPathname(), isAppending() );
                outStream     = new PrintStream( fileOutStream, isAppending() );
                // Add to list so we can close this if asked to closeAll()
                logFiles.add( this );
                println( new File( getLogPathname() ).getName() + " " + StartSessionMessage );
            }
            catch ( FileNotFoundException fnfe ) {
                fnfe.printStackTrace( DefaultOutStream );
                close();
            }

            opened = true;
        }
    }


    //  ----------------------------------------------------------
    /**
     * @see print
     */
    public synchronized void close() {
        if ( opened ) {
            println( "closing " + getLogPathname() );

            if ( outStream != null ) {
                outStream.close();
                outStream = null;
            }

            if ( fileOutStream != null ) {
                try {
                    fileOutStream.close();
                }
                catch ( IOException ioe ) {
                    IgnoredLog.getLog().print( ioe );
                }
            }

            opened = false;
        }
    }


    //  ----------------------------------------------------------
    private final boolean isMasterLogActive() {
        boolean result = false;
        if ( isActive() && !( this instanceof IgnoredLog ) ) {
            result = true;
        }

        return result;
    }


    //  ==========================================================
    //  Static Members
    //  ==========================================================
    
    /**
     * The master log file is used to log events from all threads.
     */
    private static LogFile masterLog;


    //  ==========================================================
    //  Members
    //  ==========================================================
    
    private boolean         appending;
    private String          name;
    private PrintStream     outStream;
    private FileOutputStream fileOutStream;
    private boolean         opened;


    //  ----------------------------------------------------------
    private final void init() {
        appending     = isAppendingDefault();
    }


    //  ==========================================================
    //  Constructors
    //  ==========================================================
    
    //  ----------------------------------------------------------
    public LogFile() {
        init();

        name = getCallerClass( getCaller( getClass().getName() ) );
    }


    //  ----------------------------------------------------------
    public LogFile( String name ) {
        init();

        this.name = name;
    }


} // End LogFile
