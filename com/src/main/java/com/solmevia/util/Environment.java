/*
 * Reads the process environment once and caches it in static fields. On non-Windows systems it
 * runs env; on Windows it asks WindowsCommands. The cache holds the raw NAME=value lines, an array
 * of those lines and a name-to-value map. getEnvironmentList fills the line cache, and the array
 * and the map are built from it. The lookup methods read the map, so later changes to the
 * environment are never seen.
 */
package com.solmevia.util;

import com.valbeza.runtime.OS;
import com.valbeza.runtime.WindowsCommands;
import com.valbeza.util.StringArray;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class Environment {
    private static final boolean Debugging = true;
    private static final Locale UsLocale = new Locale( (Locale.ENGLISH.getLanguage()), Locale.US.getCountry() );
    private static Log log = new LogFile();

    private static Map environment = null;
    private static String[] environmentArray = null;
    private static List environmentList = null;


    /**
     * On Windows the path comes from WindowsCommands. Elsewhere it is the PATH variable, found in
     * any of the case forms getValueIgnoreCase tries. An IOException yields an empty string
     * instead of an exception.
     */
    public static String getSystemPath()
    {
	String path;

	try {
	    if ( OS.isWindows() ) {
		path = WindowsCommands.getSystemPath();
	    } else {
		path = getValueIgnoreCase( "PATH" );
	    }
	} catch ( IOException ioe ) {
	    path = "";
	}

	log.println( "path: " + path );

	return path;
    }

    public static String getValue( String name ) throws IOException
    {
	log.println( "getting environment variable: " + name );
	// The lookup is exact and case-sensitive, and null means no parsed line had this name.
	String value = (String)getEnvironment().get( name );
	debug( name + ": " + value );

	return value;
    }

    /*
     * Windows generally uses lowercase, but Unix uses capitalized variable names.
     *
     */
    public static String getValueIgnoreCase( String name ) throws IOException
    {
	// For "path" the lookups are "path", then "PATH", then "Path". The lowercase step is skipped
	// because it equals the input, and each later step runs only while the value is still null.
	String value = getValue( name );

	if ( value == null ) {
	    String upperCaseName = name.toUpperCase( UsLocale );
	    if ( !name.equals( upperCaseName ) ) {
		value = getValue( upperCaseName );
	    }
	}

	if ( value == null ) {
	    String lowerCaseName = name.toLowerCase( UsLocale );
	    if ( !name.equals( lowerCaseName ) ) {
		value = getValue( lowerCaseName );
	    }
	}

	// try intercapping, for example, Path
	if ( value == null  &&  name.length() > 1 ) {
		String upperCaseName = name.toUpperCase( UsLocale );
		String upperLowerCaseName = name.toLowerCase( UsLocale );
		// uppercase the first letter only
		String upperChar = upperCaseName.substring( 0, 1 );
		// Builds the intercapped form, so "PATH" becomes "Path". The length check skips
		// single-character names, whose only form is covered by the uppercase step.
		upperLowerCaseName = upperChar + upperLowerCaseName.substring( 1 );
		if ( !name.equals( upperLowerCaseName ) ) {
		    value = getValue( upperLowerCaseName );
		}
	}

	return value;
    }

    public static Map getEnvironment() throws IOException
    {
	if ( environment == null ) {
	    environment = new HashMap();

	    Iterator lines = getEnvironmentList().iterator();

	    if ( lines != null ) {
		// A line such as "A = b=c" gives name "A" and value "b=c": whitespace around the first
		// equals sign is dropped and later equals signs stay in the value. A line with no equals
		// sign gets an empty value, and a repeated name keeps its last value.
		final String Separator = "\\s*=\\s*";

		while ( lines.hasNext() ) {
		    String line = (String)lines.next();

		    // split only at the first separator, values may contain '='
		    String[] elements = line.split( Separator, 2 );

		    if ( elements.length >= 1 ) {
			String value = "";
			String name = elements[0];

			if ( elements.length > 1 ) {
			    value = elements[1];
			}

			environment.put( name, value );
			log.println( "env variable: " + name );
		    }
		}
	    } else {
		log.println( "unable to get environment" );
	    }
	}

	return environment;
    }

    public static String[] getEnvironmentArray() throws IOException
    {
	String[] EmptyStringArray = new String[0];
	if ( environmentArray == null ) {
	    // The empty array only fixes the element type, and toArray allocates a String array of the
	    // right size.
	    environmentArray = (String[])getEnvironmentList().toArray( EmptyStringArray );
	}

	return environmentArray;
    }

    public static List getEnvironmentList() throws IOException
    {
	// The platform helpers also assign environmentList themselves. The result is cached, including
	// an empty list after a failure, so the environment is not read again on later calls.
	if ( environmentList == null ) {
	    if ( OS.isWindows() ) {
		environmentList = getWindowsEnvironmentList();
	    } else {
		environmentList = getUnixEnvironmentList();
	    }
	}

	return environmentList;
    }


    /*
     * Note that probably /etc/profile should be run, so the variables have there settings.
     *
     */
    private final static List getUnixEnvironmentList() throws IOException
    {
	final String Separator = "\\s*:\\s*";

	if ( environmentList == null ) {
	    environmentList = new Vector();

	    // Each output line of env becomes one unparsed list entry, and empty output gives an empty
	    // list.
	    StringReader envStrReader = new StringReader( getUnixEnvString() );
	    BufferedReader in = new BufferedReader( envStrReader );

	    String line = in.readLine();
	    while ( line != null ) {
		environmentList.add( line );
		line = in.readLine();
	    }
	    in.close();
	}

	return environmentList;
    }

    private final static String getUnixEnvString() throws IOException
    {
	final String EnvString = "env";

	Subprogram subprogram = new Subprogram( EnvString );
	int resultCode = 0;
	String stderr = "";
	String stdout = "";

	// An IOException from running env is logged and swallowed, which leaves stdout empty.
	try {
	    subprogram.run();
	    resultCode = subprogram.getResultCode();
	    stderr = subprogram.getStderrString();
	    stdout = subprogram.getStdoutString();
	    subprogram.close();
	} catch ( IOException ioe ) {
	    log.println( "unable to get env string" );
	}

	if ( stderr.length() > 0 ) {
	    debug( "stderr: " + stderr );
	}

	if ( stdout.length() > 0 ) {
	    debug( "stdout: " + stdout );
	}

	return stdout;
    }

    private final static List getWindowsEnvironmentList()
    {
	final String Separator = "\\s*:\\s*";

	if ( environmentList == null ) {
	    environmentList = new Vector();

	    String[] windowsEnvironment = WindowsCommands.getEnvironment();

	    if ( windowsEnvironment == null ) {
		log.println( "environment undefined" );
	    } else {
		StringArray sa = new StringArray();
		sa.setStrings( windowsEnvironment );
		environmentList = sa.getList();
	    }
	}

	return environmentList;
    }

    private final static void debug( String line )
    {
	if ( Environment.Debugging ) {
	    log.println( "DEBUG " + line );
	}
    }
}
