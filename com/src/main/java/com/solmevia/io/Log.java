package com.solmevia.io;

import com.solmevia.test.TestException;
import com.solmevia.util.Timestamp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.StringTokenizer;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;

import org.bouncycastle.openpgp.PGPException;

/**
 * Simple class to make it easy to log system activity, handling
 * everything from timestamps to caller and thread details.
 */
public abstract class Log extends PrintStream
{
    /**
     * Since we sometimes log the contents of keys, messages,
     * etc., etc.,
     * specify a maximum number of bytes we will log just so we don't
     * put too much useless information in our logs.
     */
    public static final int  MaxBytesToLog         = 10000;

    /**
     * Used to take apart stack frames such as "pkg.Cls.method(Cls.java:42)" in getCallerClass and
     * appendLineNumber. Dot also stands in for unprintable bytes in hex dumps.
     */
    private static final String  CloseParen = ")";
    private static final char    Colon      = ':';
    private static final char    Dot        = '.';
    private static final String  FieldSeparator = ": ";
    private static final char    OpenParen  = '(';

    // By default, include the thread ID in log entries.
    private static       boolean threadLoggedDefault = true;

    //  ----------------------------------------------------------
    /**
     * Set the default to include the thread ID of the calling thread
     * for new Log objects.
     *
     *  @param newThreadLoggedDefault If true, log the thread ID by default. 
     */
    public static void setThreadLoggedDefault( boolean newThreadLoggedDefault ) {
        // Only Logs constructed afterwards see this, because init() copies the default once per
        // instance.
        threadLoggedDefault = newThreadLoggedDefault;
    }


    //  ----------------------------------------------------------
    /**
     *  Return the current default for including thread IDs in new
     *  Log objects.
     *
     *  @return Whether the default is to include thread IDs in new Log objects.
     */
    public static boolean isThreadLoggedDefault() {
        return threadLoggedDefault;
    }


    //  ----------------------------------------------------------
    public static synchronized void print( 
        String      message,
        PrintStream targetPrintStream 
    ) {
        // Synchronized on the Log class, so writes from every Log instance are serialized.
        // Flushing after each write makes an entry visible at once.
        targetPrintStream.print( message );
        targetPrintStream.flush();
    }


    //  ----------------------------------------------------------
    /**
     *  Return a String that represents this Throwable object's stack
     *  trace.
     *
     *  @param  t A Throwable (exception) to get a stack trace for
     *  @return     A String containing the stack trace.
     */
    public static String toString( Throwable t ) {
        ByteArrayLog errorLog = new ByteArrayLog();

        // Time and thread prefixes are switched off, so the returned text carries no timestamp or
        // thread ID.
        errorLog.setTimeLogged( false );
        errorLog.setThreadLogged( false );
        errorLog.print( t );

        // The text is taken before close().
        String tString = errorLog.getString();
        errorLog.close();

        return tString;
    }


    //  ----------------------------------------------------------
    /**
     * If true, include the caller in each log entry.
     *
     *  @param  newCallerLogged If true, include caller info in logs.
     */
    public void setCallerLogged( boolean newCallerLogged ) {
        callerLogged = newCallerLogged;
    }


    //  ----------------------------------------------------------
    /**
     *  Set whether this Log is enabled for logging.
     *
     *  @param  newLogging If true, this Log is active.
     */
    public void setLogging( boolean newLogging ) {
        logging = newLogging;
    }


    //  ----------------------------------------------------------
    /**
     *  If true, include the calling thread ID in each log entry.
     *
     *  @param  newThreadLogged If true, include thread ID in logs.
     */
    public void setThreadLogged( boolean newThreadLogged ) {
        threadLogged = newThreadLogged;
    }


    //  ----------------------------------------------------------
    /**
     *  Whether to log timestamps with each log entry.  By default,
     *  timestamps are always added.
     *
     *  @param newTimeLogged   Whether to log timestamps at start of each log line.
     *  @see   setLogging
     */
    public void setTimeLogged( boolean newTimeLogged ) {
        timeLogged = newTimeLogged;
    }


    //  ----------------------------------------------------------
    /**
     *  Abstract method that returns this implementation's outputstream.
     *
     *  @return      The proper outputstream to log to.
     */
    public abstract PrintStream getPrintStream();


    //  ----------------------------------------------------------
    public boolean isCallerLogged() {
        return callerLogged;
    }


    //  ----------------------------------------------------------
    public boolean isLogging() {
        return logging;
    }


    //  ----------------------------------------------------------
    public boolean isThreadLogged() {
        return threadLogged;
    }


    //  ----------------------------------------------------------
    public boolean isTimeLogged() {
        return timeLogged;
    }


    //  ----------------------------------------------------------
    /**
     *  Print a text message to the log stream as is.
     * 
     *  @param  line  The text message to log.
     */
    public synchronized void print( String line ) {
        // Output goes to getPrintStream(), not to the System.err stream handed to the PrintStream
        // constructor. A null stream drops the entry without notice.
        if ( isLogging() && getPrintStream() != null ) {
            print( line, getPrintStream() );
        }
    }


    //  ----------------------------------------------------------
    /**
     *  Log a Throwable with its details and stack trace.
     *
     *  @param  t  A Throwable object to log
     */
    public synchronized void print( Throwable t ) {
        // Only the "Thrown:" header gets the timestamp, thread and caller prefixes; the message,
        // details and trace that follow are written raw. t must not be null.
        if ( isLogging() ) {
            println( "Thrown:" );
            printThrowable( t );
        }
    }


    //  ----------------------------------------------------------
    /**
     *  Also prints any nested Throwables that might be present
     *  (e.g., MessagingExceptions).
     *
     *  @param  t  A Throwable object to log
     */
    private final void printThrowable( Throwable t ) {
        // Nested causes come back through this method, so each level prints its own message,
        // details, trace and causes.
        String message = t.getMessage();
        if ( message != null && message.length() > 0 ) {
            print( new StringBuffer().append( message ).append( '\n' ).toString() );
        }
        
        printDetails( t );
        print( getTrace( t ) );
        printNestedThrowables( t );
    }


    //  ----------------------------------------------------------
    public void printHex( String message ) {
        // The bytes come from the platform default charset.
        printHex( message.getBytes() );
    }

    
    //  ----------------------------------------------------------
    public void printHex( byte [] bytes ) {
        // Each line is a 4-digit hex offset, two spaces, up to 16 hex bytes separated by single
        // spaces, then a printable-ASCII column.
        final int MaxBytesPerLine = 16;
        final String OneSpace    = " ";
        final String TwoSpaces   = "  ";
        final String ThreeSpaces = "   ";
        final String FourSpaces  = "    ";

        int  count      = 0;
        int  lineBytes  = 0;
        int  b;
        
        // Offsets are padded to four hex digits. When called from print(String, byte[]) the
        // largest offset is 9984 (0x2700), because that method caps data at MaxBytesToLog.
        String         address = getHexString( count, 4 );
        StringBuffer   hex     = new StringBuffer();
        StringBuffer   ascii   = new StringBuffer();
        
        while ( count < bytes.length ) {
            // Bytes are signed, so 0xAB arrives as -85. getHexString trims the sign-extended
            // "ffffff" so it prints as "ab", and the range test below sends every negative byte to
            // the '.' column.
            b = bytes[ count ];
            hex.append( getHexString( b ) );
            if ( b >= 0x20 && b <= 0x7e ) {
                ascii.append( (char) b );
            }
            else {
                ascii.append( Dot );
            }
            count++;
            lineBytes++;

            // A full line holds 16*2 hex digits plus 15 separators, 47 chars. With four spaces
            // after it, the ASCII column starts at 51.
            if ( lineBytes >= MaxBytesPerLine ) {
                println( new StringBuffer()
                    .append( address )
                    .append( TwoSpaces ).append( hex.toString() )
                    .append( FourSpaces ).append( ascii.toString() )
                    .toString() );
                address = getHexString( count, 4 );
                hex     = new StringBuffer();
                ascii   = new StringBuffer();
                lineBytes = 0;
            }
            else {
                // No separator follows the 16th byte. That is why full lines use four spaces
                // before the ASCII column and padded last lines use three.
                hex.append( OneSpace );
            }
        }

        // An empty array prints nothing, not even an offset. After a full last line lineBytes is
        // already 0, so no extra line is written.
        if ( lineBytes > 0 ) {
            // pad the last line so the ascii column lines up
            final String HexFiller = "   ";
            // Each of the n bytes on a partial line already has a trailing space, 3n chars.
            // Padding to 48 and adding three spaces puts the ASCII column at 51, as on full lines.
            // Example: 5 bytes give 15 chars plus 11 fillers of 3.
            while ( lineBytes < MaxBytesPerLine ) {
                hex.append( HexFiller );
                lineBytes++;
            }
            println( new StringBuffer()
                .append( address )
                .append( TwoSpaces ).append( hex.toString() )
                .append( ThreeSpaces ).append( ascii.toString() )
                .toString() );
        }
    }


    //  ----------------------------------------------------------
    public synchronized void printStackTrace( String line ) {
        if ( isLogging() ) {
            println( line );
            printStackTrace();
        }
    }


    //  ----------------------------------------------------------
    /**
     *  Log the current stack trace.
     */
    public synchronized void printStackTrace() {
        if ( isLogging() ) {
            // The Throwable is created here so its trace shows the path into this method. Its
            // message becomes the first line after "Thrown:".
            print( new Throwable(
                "Stack trace explicitly requested:" ) );
        }
    }


    //  ----------------------------------------------------------
    /**
     *  Log a line, prefixed with the timestamp, thread ID and caller
     *  when those are enabled.
     *
     *  @param  line  The text message to log.
     */
    public synchronized void println( String line ) {
        // Prefix order is timestamp, thread ID, caller, each followed by ": ", then the line and a
        // newline. Subclasses such as LogNoiseFilter override this method, so every println call
        // in this class reaches them first.
        if ( isLogging() && getPrintStream() != null ) {
            StringBuffer entry = new StringBuffer();

            if ( isTimeLogged() ) {
                entry.append( Timestamp.getTimestamp() );
                entry.append( FieldSeparator );
            }
            if ( isThreadLogged() ) {
                entry.append( getThreadID() );
                entry.append( FieldSeparator );
            }
            // The caller is found by building and parsing a new stack trace for every entry.
            if ( isCallerLogged() ) {
                entry.append( getCaller() );
                entry.append( FieldSeparator );
            }
            entry.append( line );
            entry.append( "\n" );

            print( entry.toString() );
        }
    }


    //  ----------------------------------------------------------
    public void print( byte [] data ) {
        print( "data", data );
    }


    //  ----------------------------------------------------------
    public void print( String message, ByteArrayOutputStream data ) {
        print( message, data.toByteArray() );
    }


    //  ----------------------------------------------------------
    /**
     *  Read the stream to its end, close it and log its contents.
     */
    public void print( String message, InputStream dataIn ) {
        // On success the stream is read to its end and closed here. On an IOException nothing is
        // logged here and the error goes to IgnoredLog.
        ByteArrayOutputStream dataOut = new ByteArrayOutputStream();

        try {
            Streamer.copy( dataIn, dataOut );
            dataIn.close();
            print( message, dataOut.toByteArray() );
            dataOut.reset();
            dataOut.close();
        }
        catch ( IOException ioe ) {
            IgnoredLog.getLog().print( ioe );
        }
    }


    //  ----------------------------------------------------------
    /**
     *  Log data as a hex dump, at most MaxBytesToLog bytes.
     */
    public void print( String message, byte [] data ) {
        // data must not be null. An empty array logs a single "no data to log" line.
        if ( data.length <= 0 ) {
            println( new StringBuffer()
                .append( message )
                .append( ": no data to log" )
                .toString() );
        }
        else {
            println( new StringBuffer()
                .append( message )
                .append( Colon )
                .toString() );

            // Only the first MaxBytesToLog (10000) bytes are dumped, followed by a note that more
            // was left out.
            if ( data.length > MaxBytesToLog ) {
                byte [] shortData = new byte[ MaxBytesToLog ];
                System.arraycopy( data, 0, shortData, 0, MaxBytesToLog );
                printHex( shortData );
                println( new StringBuffer()
                    .append( message )
                    .append( ": (more data, but not logged)" )
                    .toString() );
            }
            else {
                printHex( data );
            }
        }
    }


    //  ----------------------------------------------------------
    /**
     *  Type and details of exception, specific to each exception
     *  type.  For example, SendFailedException has details about
     *  which addresses in an email message could not be contacted.
     */
    private final void printDetails( Throwable t ) {
        // Only SendFailedException has extra details; for other types this prints nothing.
        if ( t instanceof SendFailedException ) {
            SendFailedException sfe = (SendFailedException) t;
            printEmailAddresses( sfe.getInvalidAddresses(),     "invalid" );
            printEmailAddresses( sfe.getValidSentAddresses(),   "valid sent" );
            printEmailAddresses( sfe.getValidUnsentAddresses(), "valid unsent" );
        }
    }


    //  ----------------------------------------------------------
    private final void printEmailAddresses( Address [] addresses, String statusType ) {
        // A null array prints nothing at all. An empty array prints just the heading.
        if ( addresses != null ) {
            print( new StringBuffer()
                .append( statusType )
                .append( " addresses:\n" )
                .toString() );
            for ( int x=0; x<addresses.length; x++ ) {
                print( new StringBuffer()
                    .append( "    " )
                    .append( addresses[x] )
                    .append( '\n' )
                    .toString() );
            }
        }
    }


    //  ----------------------------------------------------------
    private final String getHexString( int i ) {
        return getHexString( i, 2 );
    }


    //  ----------------------------------------------------------
    /**
     * Returns a zero-padded hex representation of i, with leading
     * sign-extension "f"s trimmed down to the required length.
     */
    private final String getHexString( int i, int requiredLength ) {
        // 5 becomes "05". Longer strings are shortened only while they start with "f": -85 gives
        // "ffffffab", trimmed to "ab", and -1 stops at "ff".
        String hexString = Integer.toHexString( i );

        while ( hexString.length() < requiredLength ) {
            hexString = "0"+hexString;
        }
        
        while ( hexString.length() > requiredLength
                && hexString.startsWith( "f" ) ) {
            hexString = hexString.substring( 1 );
        }
        
        return hexString;
    }


    //  ----------------------------------------------------------
    private final synchronized String getThreadID() {
        // Wraps Thread.toString(), which includes the thread name, in brackets.
        return new StringBuffer()
            .append( '[' )
            .append( Thread.currentThread().toString() )
            .append( ']' )
            .toString();
    }


    //  ----------------------------------------------------------
    /**
     *  Return the stack trace for a Throwable.
     *
     *  @return  A String with the stack trace.
     */
    private final String getTrace( Throwable t ) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter( sw );
        
        // The trace is copied out of the StringWriter before the writers are closed.
        t.printStackTrace( pw );
        
        String traceString = sw.toString(); 

        try {
            // StringWriter.close() declares IOException, so the catch is required even though the
            // text has already been taken.
            pw.close();
            sw.close();
        }
        catch ( IOException ioe ) {
            IgnoredLog.getLog().print( ioe );
        }
        
        return traceString; 
    }


    //  ----------------------------------------------------------
    /**
     * Return the name of the caller as determined by the first
     * non-Log entry in the current executing stack trace.
     *
     * @see getCaller( String defaultDelimiterClass )
     */
    protected String getCaller() {
        return getCaller( null );
    }


    //  ----------------------------------------------------------
    /**
     * Returns the name of the caller.
     * If defaultDelimiterClass is supplied, then this routine ignores
     * that class and traces deeper into the stack to find the
     * real caller.
     * This may not always be correct if defaultDelimiterClass
     * is not the first entry in the stack trace.
     */
    protected String getCaller( String defaultDelimiterClass ) {
        final String  ThrowableDelimiter   = "java.lang.Throwable";
        final String  NoiseFilterDelimiter = "com.solmevia.io.LogNoiseFilter";

        String  caller    = "";
        String  s         = "";
        // The exception exists only to capture the current stack. The lines before its first "at "
        // frame are skipped below.
        String  tString   = getTrace( new TestException() );

        // PrintWriter ends each trace line with line.separator. StringTokenizer treats each of its
        // characters as a delimiter and drops empty tokens, so "\r\n" splits cleanly.
        StringTokenizer st = new StringTokenizer(
            tString, System.getProperty( "line.separator" ) );

        // read entire stack until we're sure we've stepped out of
        // the com.solmevia.io.Log class as well as any IO-package noise
        if ( st.hasMoreTokens() ) {
            final String  StackLinePrefix = "at ";

            s = st.nextToken().trim();

            // scroll to the next at right after TestException
            while ( !s.startsWith( StackLinePrefix ) && st.hasMoreTokens() ) {
                s = st.nextToken().trim();
            }

            // If no frame line is found, caller stays "" and "" is returned.
            if ( s.startsWith(StackLinePrefix) ) {
                caller = s.substring( StackLinePrefix.length() );
                // The first frame is getCaller itself, so with no delimiter given, callerClass is
                // the class declaring it, normally "com.solmevia.io.Log".
                String callerClass = getCallerClass( caller );
                
                // With a delimiter given, frames are skipped until one of that class appears. If
                // none does, the bottom frame of the stack is used.
                String delimiterClass = null;
                if ( defaultDelimiterClass == null
                     || defaultDelimiterClass.length() <= 0 ) {
                    // if no base class specified as a delimiter,
                    // then use our own class as a delimiter so
                    // we don't report Log class calls as from
                    // the actual caller
                    delimiterClass = callerClass;
                }
                else {
                    // use a supplied base class as a delimiter exactly
                    // (in which case callerClass is ignored)
                    delimiterClass = defaultDelimiterClass;
                }
                
                // scroll to the next stack trace line that isn't us,
                // or until we've reached the end of the stack
                while ( st.hasMoreTokens() && !delimiterClass.equals( callerClass ) ) {
                    s = st.nextToken().trim();
                    // Assumes every later line is a frame starting with "at "; the prefix is cut
                    // without checking.
                    caller = s.substring( StackLinePrefix.length() );
                    callerClass = getCallerClass( caller );
                }
                
                // skip all internal IO-package methods, including LogFile
                while ( st.hasMoreTokens() ) {
                    // Passes over consecutive frames of the delimiter class, LogNoiseFilter and
                    // java.lang.Throwable. The first frame of any other class is reported. If the
                    // stack runs out first, the last frame read is used.
                    if ( delimiterClass.equals( callerClass )
                         || NoiseFilterDelimiter.equals( callerClass )
                         || ThrowableDelimiter.equals( callerClass ) ) {
                        s = st.nextToken().trim();
                        caller = s.substring( StackLinePrefix.length() );
                        callerClass = getCallerClass( caller );
                    }
                    else {
                        break;
                    }
                }
            }
                
            // Turns "pkg.Cls.method(Cls.java:42)" into "pkg.Cls.method 42".
            caller = appendLineNumber( caller );
        }
        
        return caller;
    }


    //  ----------------------------------------------------------
    /**
     * Returns the name of the class containing the
     * method described by the stack trace in caller.
     */
    protected String getCallerClass( String caller ) {
        // "com.solmevia.io.Log.getCaller(Log.java:532)" is cut at "(" to
        // "com.solmevia.io.Log.getCaller". Dropping the last dotted part, the method name, leaves
        // "com.solmevia.io.Log".
        String callerClass = caller;
        int i = caller.indexOf( OpenParen );
    
        if ( i >= 0 ) {
            callerClass = caller.substring( 0, i );
        }
        
        i = callerClass.lastIndexOf( Dot );
        if ( i >= 0 ) {
            callerClass = callerClass.substring( 0, i );
        }
        
        return callerClass;
    }


    //  ----------------------------------------------------------
    /**
     *  Some Throwables have nested stack traces where we
     *  want to include the stack trace(s) of the original
     *  Throwable.
     */
    private final void printNestedThrowables( Throwable t ) {
        Throwable nonStandardCause = null;
        
        // These types carry a wrapped exception through their own accessors. It is printed in
        // addition to getCause().
        if ( t instanceof ExceptionInInitializerError ) {
            nonStandardCause = 
                ( (ExceptionInInitializerError) t ).getException();
        }
        else if ( t instanceof MessagingException ) {
            nonStandardCause = ( (MessagingException) t ).getNextException();
        }
        else if ( t instanceof PGPException ) {
            nonStandardCause = ( (PGPException) t ).getUnderlyingException();
        }
        
        // Each printed cause goes back through printThrowable, so its own nested and standard
        // causes are printed as well.
        if ( nonStandardCause != null ) {
            print( new StringBuffer()
                .append( "caused by: " )
                .append( nonStandardCause.getClass().getName() )
                .append( '\n' )
                .toString() );
            printThrowable( nonStandardCause );
        }        
    
        // always look for the standard cause as well,
        // independent of whatever else is nested in the original Throwable.
        Throwable cause = t.getCause();
        
        if ( cause != null ) {
            print( new StringBuffer()
                .append( "caused by: " )
                .append( cause.getClass().getName() )
                .append( '\n' )
                .toString() );
            printThrowable( cause );
        }        
    }


    //  ----------------------------------------------------------
    /**
     * Appends the line number to a method-call string
     * in  caller.  For example,
     *     com.example.SomeClass.someMethod(SomeClass.java:170)
     * is converted to
     *     com.example.SomeClass.someMethod 170
     */
    private final String appendLineNumber( String caller ) {
        String result = caller;
        final int i=caller.indexOf( OpenParen );

        // Frames without "(" pass through unchanged. "(Native Method)" and "(Unknown Source)" have
        // no colon, so only the text before "(" is returned.
        if ( i >= 0 ) {
            String suffix = caller.substring( i+1 );
            result = caller.substring( 0, i );

            int j = suffix.indexOf( Colon );
            if ( j >= 0 ) {
                String lineNumber = suffix.substring( j+1 );
                if ( lineNumber.endsWith( CloseParen ) ) {
                    lineNumber = lineNumber.substring(  0,
                                     lineNumber.length() - 1 );
                    result = new StringBuffer()
                        .append( result )
                        .append( ' ' ).append( lineNumber )
                        .toString();
                }
            }
        }
        
        return result;
    }


    //  ----------------------------------------------------------
    //  Members
    //  ----------------------------------------------------------
    
    /**
     * If true, include the caller in each log entry.
     */
    private boolean callerLogged;


    /**
     * If true, prints log entries; if false, prints nothing.
     */
    private boolean logging;


    /**
     * If true, include the calling thread ID in each log entry.
     */
    private boolean threadLogged;


    /**
     * If false, don't log timestamps.
     */
    private boolean timeLogged;


    //  ----------------------------------------------------------
    private final void init() {
        // By default logging, timestamps and caller are on. threadLogged copies the static default
        // at construction.
        callerLogged   = true;
        logging        = true;
        threadLogged   = isThreadLoggedDefault();
        timeLogged     = true;
    }


    //  ==========================================================
    //  Constructors
    //  ==========================================================
    
    //  ----------------------------------------------------------
    public Log() {
        // Only the print and println overloads declared here route through getPrintStream().
        // Inherited PrintStream methods such as write() still go to System.err.
        super( System.err );
        init();
    }

} // End Log
