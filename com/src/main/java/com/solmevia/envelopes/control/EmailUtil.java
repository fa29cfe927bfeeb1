/*
 * Helper, reached through one shared instance, for building and taking apart mail address strings
 * with JavaMail's InternetAddress, guessing a display name from the part before the '@', pulling
 * out the domain, and caching a localized label for "no server". Parsing failures are caught and
 * logged, so callers get an empty string or null instead of an exception. getPersonalName falls
 * back on getUserName when the parsed address carries no personal name.
 */
package com.solmevia.envelopes.control;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.util.Locale;

import javax.mail.internet.InternetAddress;

public final class EmailUtil implements ControlConstants {

    /**
     * Shared by all methods for logging results and errors instead of throwing them.
     */
    private static final Log log = new LogFile();

    /**
     * Filled on the first call to getNoServerName and reused afterwards.
     */
    private static String noServerName = null;

    private static EmailUtil instance = null;

    /**
     * Synchronized so two threads making the first call at the same time cannot create two
     * instances.
     */
    public static final synchronized EmailUtil getInstance() {
        if ( instance == null ) {
            instance = new EmailUtil();
        }
        return instance;
    }

    public final String getInternetAddress( String emailAddress, String userName ) {

        String internetAddress = "";

        try {
            if ( emailAddress.length() > 0 ) {
                if ( userName != null && userName.length() > 0 ) {
                    InternetAddress address = new InternetAddress( emailAddress, userName );
                    internetAddress = address.toString();
                } else {
                    InternetAddress address = new InternetAddress( emailAddress );
                    internetAddress = address.toString();
                }
            } else {
                log.println( "Error: email address blank" );
            }
        } catch ( Exception e ) {
            log.print( e );
        }

        log.println( "internetAddress " + internetAddress );

        return internetAddress;
    }

    public final String getAddress( String internetAddress ) {

        String emailAddress = null;

        try {
            InternetAddress address = new InternetAddress( internetAddress );
            emailAddress = address.getAddress();
            log.println( "email address: " + emailAddress );
        } catch ( Exception e ) {
            log.print( e );
        }

        return emailAddress;
    }

    public final String getPersonalName( String internetAddress ) {

        String name = null;

        try {
            InternetAddress address = new InternetAddress( internetAddress );
            name = address.getPersonal();
            // No personal name in the string, so a name is guessed from the text passed in by
            // getUserName.
            if ( name == null || name.length() <= 0 ) {
                name = getUserName( internetAddress );
            }
            log.println( "user name: " + name );
        } catch ( Exception e ) {
            log.print( e );
        }

        return name;
    }

    /**
     * Try to get the user's name from the part of the email address
     * before the '@'. Dots, underscores and hyphens become spaces and
     * the first letter of each word is capitalized.
     */
    public final String getUserName( String emailAddress ) {

        String name = "";

        // The input must not be null: this call is outside any try block. With no '@' the method
        // returns "".
        int index = emailAddress.indexOf( '@' );

        if ( index != -1 ) {

            // A fixed English/US locale keeps the case mapping the same whatever the default
            // locale is.
            Locale locale = new Locale( Locale.ENGLISH.getLanguage(), Locale.US.getCountry() );

            name = emailAddress.substring( 0, index );
            name = name.replace( '.', ' ' );
            name = name.replace( '_', ' ' );
            name = name.replace( '-', ' ' );
            // Lowercasing the whole name first means only the letters raised below stay uppercase,
            // so "JOHN.SMITH" still becomes "John Smith".
            name = name.toLowerCase( locale );

            boolean foundSpace = false;
            StringBuffer newName = new StringBuffer();
            for ( index = 0; index < name.length(); index++ ) {
                char c = name.charAt( index );
                String newChar = String.valueOf( c );
                if ( foundSpace || index == 0 ) {
                    newChar = newChar.toUpperCase( locale );
                }
                newName.append( newChar );
                // A space following a space keeps foundSpace true, so "a..b" gives "A  B".
                if ( c == ' ' ) {
                    foundSpace = true;
                } else {
                    foundSpace = false;
                }
            }

            name = newName.toString();

            log.println( "extracted name: " + name );
        }

        return name;
    }

    /**
     * Get the domain name of the address
     */
    public final String getDomain( String emailAddress ) {

        String domain = "";

        if ( emailAddress != null && emailAddress.length() > 0 ) {
            int index = emailAddress.indexOf( '@' );

            if ( index >= 0 ) {
                domain = emailAddress.substring( index + 1 );
                log.println( "domain: " + domain );
            }
        }

        return domain;
    }

    /**
     * The lookup runs only while the cached value is null, and the method is synchronized so the
     * check and the set happen together. If the localized lookup yields null, "None" is cached.
     */
    public final synchronized String getNoServerName() {

        if ( noServerName == null ) {
            noServerName = Localize.strings().getString( "NoServer" );
        }
        if ( noServerName == null ) {
            noServerName = "None";
        }

        return noServerName;
    }

    /**
     * Private, so getInstance is the only way to obtain an EmailUtil.
     */
    private EmailUtil() {
    }
}
