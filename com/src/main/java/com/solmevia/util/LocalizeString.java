package com.solmevia.util;

import com.valbeza.ui.LocaleTranslator;
import com.solmevia.io.ExceptionLog;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

/**
 * Wraps a LocaleTranslator built lazily from resourceExtension. Missing strings are logged but
 * still returned as they are, possibly null.
 */
public class LocalizeString {
    private static Log log = new LogFile();

    // Supplies the translated text that is sent to the client
    private LocaleTranslator localeTranslator;

    // Holds the resources extension, in this version: ".server.res"
    protected String resourceExtension;


    /*
     * Eventually, this class should move to com.solmevia.util.Localize/Strings

     * This class holds all the static strings used to communicate with 
     * the client.  To make the program flexible for translation into other 
     * languages, all user interface strings that need translation must come from here, 
     * *except* for server error messages, which must be in English. 
     *
     * All information in static string constant variables that come from
     * this class can be translated, simply by adding a new language string
     * resources file.
     *
     * FileshareServerResources<-->.server.res 
     *   .res filename extension is for ResourceBundles 
     *
     *   FileshareServerResources is the base file name, such as
     *     FileshareServerResources_en_US<--> en_US for US English 
     *     FileshareServerResources_en_UK<--> en_UK for UK English
     *     FileshareServerResources_de<--> German 
     *
     *   The extension used in this version is .server.res.
     *
     * For information about resource bundle names, see
     * ResourceBundle.getBundle(String baseName, Locale locale).
     *
     */

    /**
     * Calls getString( String key ), returns null if
     * the key is not found.
     * 
     * Command strings, general messages, and error messages
     * are returned by calling this overloaded getString method:
     * 
     * getString( String key )
     * 
     */ 

    public String getString( String key ) {
	// Builds the translator on first use, from whatever extension is set at that moment.
	init();

	String value = localeTranslator.getString( key );

	// Null, empty and a single space all count as missing. The value is still returned, so callers
	// may receive null, "" or " ".
	if ( value == null  ||  value.length() <= 0  ||  value.equals( " " ) ) {
	    String msg = "unable to find: " + key;
	    log.println( msg );
	    ExceptionLog.getLog().println( msg );
	} else {
	    // The placeholder left in the text means this key expects a variable, so use an overload
	    // that supplies one.
	    if ( value.indexOf( "%VARIABLE%" ) != -1 ) {
		log.println( "missing variable: " + value );
	    }
	}

	return value;
    }

    /**
     * Calls getString( String key, String variable ).
     * 
     * Error messages are returned by calling 
     * this overloaded getString method: 
     * 
     * getString( String key, String variable ) 
     *
     * @param   key  Error message identifier 
     * 
     * @param  variable  String inserted in error message      
     * 
     * @return ERROR MESSAGE: Host address "www.nowhere.example" not recognized.
     * 
     */ 

    public String getString( String key, String variable ) {
	init();

	String value = localeTranslator.getString( key, variable );
	if ( value == null  ||  value.length() <= 0  ||  value.equals( " " ) ) {
	    String msg = "unable to find: " + key;
	    log.println( msg );
	    ExceptionLog.getLog().println( msg );
	}

	return value;
    }

    /**
     * Calls getString( String key, String[] variables )
     * 
     * Error messages are returned by calling this overloaded 
     * getString method: 
     * 
     * getString( String key, String[] variables ) 
     *
     * @param   key  Error message identifier. 
     * 
     * @param  variables  Strings inserted into key message      
       
     * @return Ex.,  ERROR MESSAGE: Host address "www.nowhere.example" not recognized.
     * 
     */ 
     
    public String getString( String key, String[] variables ) {
	init();

	String value = localeTranslator.getString( key, variables );

	if ( value == null  ||  value.length() <= 0  ||  value.equals( " " ) ) {
	    // Unlike the other two overloads, a miss here is not written to ExceptionLog.
	    log.println( "unable to find: " + key );
	}

	return value;
    }

    public String getActiveLanguage() {
	init();

	String language = localeTranslator.getActiveLanguage();

	log.println( "active language: " + language );

	return language;
    }

    /**
     * Takes effect only before the first lookup. Once the translator exists, it keeps the old
     * extension.
     */
    protected void setResourcesExtension( String extension ) {
	resourceExtension = extension;
    }

    /**
     * Creates the localeTranslator on demand.
     */
    private final void init() {
	if ( localeTranslator == null ) {
	    log.println( "get text from files with the extension: " + resourceExtension );
	    localeTranslator = new LocaleTranslator( resourceExtension );
	}
    }


    /**
     * Create a LocalizeString.
     * @param extension String as a file name extension
     */
    public LocalizeString( String extension ) {
	resourceExtension = extension;
    }
}
