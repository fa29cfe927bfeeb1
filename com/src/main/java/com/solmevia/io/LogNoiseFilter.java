package com.solmevia.io;

/**
 * Filter duplicate log lines and truncate overlong log entries.
 * <p>
 * Also throttles the number of times an identical line is logged.
 */
public abstract class LogNoiseFilter extends Log
{
    /**
     * By default, ignore three repeated log lines at most.
     */
    public static final int DefaultRepeatedLinesToIgnore = 3;

    /**
     * Maximum log entry length before we truncate it.
     */
    public static final int DefaultMaxEntryLength = 6000;


    //  ----------------------------------------------------------
    public synchronized void println( String line ) {
        // With filtering off, lines pass straight through without touching lastLine or lineCount,
        // so a run in progress is neither counted nor summarized.
        if ( filteringEnabled ) {
            String theLine = line;

            // Lengths are counted in chars. Example: a 6500-char line with the default limit
            // writes "*** next log entry truncated from 6500 to 6000 bytes ***", then the first
            // 6000 chars and a closing note. line must not be null here. The notice goes straight
            // to super.println, so it is never compared or counted.
            if ( line.length() > getMaxEntryLength() ) {
                String truncationPostfix = new StringBuffer()
                    .append( "truncated from " )
                    .append( line.length() )
                    .append( " to " )
                    .append( getMaxEntryLength() )
                    .append( " bytes ***" )
                    .toString();
                super.println(
                    new StringBuffer()
                        .append( "*** next log entry " )
                        .append( truncationPostfix )
                        .toString() );

                theLine = new StringBuffer()
                    .append(
                       line.substring( 0, getMaxEntryLength() ) )
                    .append( "\n*** log entry " + truncationPostfix )
                    .toString();
            }

            // The count is raised before the check, so when a different line arrives, lineCount
            // minus the limit equals the number of suppressed copies. With the default 3,
            // A,A,A,A,A,B writes A three times, then "repeated 2 more times", then B.
            lineCount++;

            // Comparison uses the truncated text, truncation note included.
            if ( lastLine != null && theLine.equals( lastLine ) ) {
                if ( lineCount < getRepeatedLinesToIgnore() ) {
                    super.println( lastLine );
                }
            }
            else {
                // The summary must come before the new line. logRepeatedLines resets the count to
                // 0, so the new line's first copy is not counted.
                logRepeatedLines();
                super.println( theLine );
                lastLine = theLine;
            }
        }
        else {
            super.println( line );
        }
    }


    //  ----------------------------------------------------------
    public void setFilteringEnabled( boolean newFilteringEnabled ) {
        filteringEnabled = newFilteringEnabled;
    }


    //  ----------------------------------------------------------
    public boolean isFilteringEnabled() {
        return filteringEnabled;
    }


    //  ----------------------------------------------------------
    /**
     *  Sets the maximum log entry length that will be written to a log.
     *  Longer log entries will be truncated to this length.
     *
     *  @param maxEntryLength maximum length of any log entry
     *
     *  @see #getMaxEntryLength
     */
    public void setMaxEntryLength( int maxEntryLength ) {
        // Must not be negative, since println cuts with substring(0, maxEntryLength).
        this.maxEntryLength = maxEntryLength;
    }


    //  ----------------------------------------------------------
    /**
     *  Returns the maximum log entry length that will be written to a log.
     *  Longer log entries will be truncated to this length.
     *
     *  @return maximum length of any log entry
     *
     *  @see #setMaxEntryLength
     */
    public int getMaxEntryLength() {
        return maxEntryLength;
    }


    //  ----------------------------------------------------------
    public void setRepeatedLinesToIgnore( int repeatedLinesToIgnore ) {
        // For N of 1 or more, an identical line is written at most N times in a row.
        this.repeatedLinesToIgnore = repeatedLinesToIgnore;
    }


    //  ----------------------------------------------------------
    /**
     * @see LogNoiseFilter#logRepeatedLines
     * @return The number of repeated lines to ignore before summarizing the repetition.
     */
    public int getRepeatedLinesToIgnore() {
        return repeatedLinesToIgnore;
    }


    //  ----------------------------------------------------------
    protected void finalize() throws Throwable {
        try {
            // Reports a run still being suppressed when this object is finalized. If finalization
            // never happens, that run is never reported.
            logRepeatedLines();
        }
        finally {
            super.finalize();
        }
    }


    //  ----------------------------------------------------------
    /**
     * Log how many more times the last line was repeated, if it
     * was repeated more often than ignored, and reset the count.
     */
    private final void logRepeatedLines() {
        if ( lineCount > getRepeatedLinesToIgnore() ) {
            super.println( new StringBuffer()
                .append( "*** last log line was repeated " )
                .append( lineCount - getRepeatedLinesToIgnore() )
                .append( " more times ***" )
                .toString() );
        }

        lineCount = 0;
    }


    //  ----------------------------------------------------------
    //  Members
    //  ----------------------------------------------------------
    
    /**
     * If true, filter out repetitive log lines and
     * truncate overlong entries.
     */
    private boolean         filteringEnabled;

    /**
     * Log entries longer than this length will be truncated to
     * this length.
     */
    private int             maxEntryLength;

    /**
     * How many repeated lines to ignore before summarizing the
     * repetition.
     */
    private int             repeatedLinesToIgnore;


    //  ----------------------------------------------------------
    private String lastLine;


    //  ----------------------------------------------------------
    /**
     * Reset by logRepeatedLines().
     */
    private int lineCount;


    //  ----------------------------------------------------------
    private final void init() {
        filteringEnabled      = true;
        maxEntryLength        = DefaultMaxEntryLength;
        repeatedLinesToIgnore = DefaultRepeatedLinesToIgnore;
        lastLine              = null;
        lineCount             = 0;
    }


    //  ==========================================================
    //  Constructors
    //  ==========================================================

    //  ----------------------------------------------------------
    public LogNoiseFilter() {
        init();
    }


} // End LogNoiseFilter
