/*
 * Extends Addressee with incoming and outgoing server names, plus an isOk that checks the email
 * address, user name, server names and the inherited personasOk in that order, stopping at the
 * first failure. On failure errorMessage is set to the email address; on success it stays "".
 */
package com.solmevia.envelopes.io;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

public final
class EmailAccount extends Addressee {
    
    private static final Log log = new LogFile();
    
    /** name of the incoming server */
    private String inServerName;
    /** name of the outgoing server */
    private String outServerName;
    
    public final
    boolean isOk() {
    	
        boolean result = true;
        
        // Cleared first so a message from an earlier failed check does not survive a passing one.
        errorMessage = "";
        
        String email = getEmailAddress();
        String username = getUserName();
        
        result = isEmailAddressOk( email );
        
        if( result == true ) {
            result = isUserNameOk( username );
        }
        
        if( result == true ) {
            result = isServerNamesOk();
        }
        
        if( result == true ) {
            result = personasOk();
        }
        
        if( result == true ) {
            log.println( " account ok: "+ email );
        }
        else {
            errorMessage = email;
        }
        
        return result;
    }
    
    public final
    boolean isEmailAddressOk( String email ) {
        
        boolean result = true;
        
        if( email != null && email.length() > 0 ) {
            result = true;
        }
        else {
            result = false;
            log.println( "missing email address" );
        }
        
        return result;
    }
    
    public final
    boolean isUserNameOk( String username ) {
        
        boolean result = true;
        
        if( username != null && username.length() > 0 ) {
            result = true;
        }
        else {
            result = false;
            log.println( "missing user name" );
        }
        
        return result;
    }
    
    public final
    boolean isServerNamesOk() {
        
        boolean result = true;
        
        // Fails only when both names are null or empty; one server is enough, so an account with
        // an incoming server and an empty outgoing one passes.
        if( (inServerName == null || inServerName.length() <= 0) && (outServerName == null || outServerName.length() <= 0) ) {
            result = false;
            log.println( "missing both server names" );
        }
        
        return result;
    }
    
    public final
    String getInServerName() {
        
        return inServerName;
    }
    
    public final
    void setInServerName( String name ) {
        
        inServerName = name;
        
        log.println( "incomingServerName: "+ inServerName );
    }
    
    public final String getOutServerName() {
        
        return outServerName;
    }
    
    public final
    void setOutServerName( String name ) {
        
        outServerName = name;
        
        log.println( "outServerName: "+ outServerName );
    }
    
    private final
    void initFields() {
        
        inServerName  = null;
        outServerName = null;
    }
    
    public
    EmailAccount() {
        
        super();
        
        initFields();
        
        // Empty strings rather than nulls, so a fresh account fails isServerNamesOk until at least
        // one server is set.
        inServerName = "";
        outServerName = "";
    }
    
    public
    EmailAccount( EmailAccount account ) {
        
        // super(account) copies the inherited data first; the server names are then read from the
        // source, which must not be null.
        super( account );
        
        initFields();
        
        inServerName = account.getInServerName();
        outServerName = account.getOutServerName();
    }
}
