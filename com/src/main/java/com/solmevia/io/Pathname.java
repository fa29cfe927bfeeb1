/*
 * Turns a file name into a full path string, preferring the canonical path and falling back to the
 * absolute path when resolving it throws IOException; the string overloads build a File and
 * delegate to getPathname(File), and the private constructor prevents instances.
 */
package com.solmevia.io;

import java.io.File;
import java.io.IOException;

/**
 * Return the canonical pathname of a file, or its absolute
 * pathname if the canonical one can't be determined.
 */
public class Pathname
{


    //  ----------------------------------------------------------
    public static String getPathname( String filename ) {
        return getPathname( new File( filename ) );
    }


    //  ----------------------------------------------------------
    public static String getPathname( String directory, String filename ) {
        return getPathname( new File( directory, filename ) );
    }


    //  ----------------------------------------------------------
    public static String getPathname( File dir, String filename ) {
        return getPathname( new File( dir, filename ) );
    }


    //  ----------------------------------------------------------
    public static String getPathname( File file ) {
        String pathname;

        try {
            pathname = file.getCanonicalPath();
        }
        catch ( IOException ioe ) {
            // The absolute path keeps "." and ".." segments, so logs/../x.log under /home/u gives
            // /home/u/logs/../x.log where the canonical form would be /home/u/x.log.
            pathname = file.getAbsolutePath();
        }
        
        return pathname;
    }


    //  ==========================================================
    //  Constructors
    //  ==========================================================

    //  ----------------------------------------------------------
    private Pathname() {
    }

} // End Pathname
