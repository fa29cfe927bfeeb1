package com.solmevia.envelopes.io;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.util.List;
import java.util.Vector;

import javax.mail.internet.InternetAddress;

/**
 * An addressee: an email address, the user's name and the crypto
 * personas used with the address. Email accounts and the entries
 * of the address book are addressees.
 */
public class Addressee {
    
    private static final Log log = new LogFile();
    
    /** what was wrong the last time isOk() was checked */
    protected String errorMessage;
    
    /** the email address, e.g. jane@mail.example */
    private String emailAddress;
    /** the user's name, e.g. Jane Doe */
    private String userName;
    /** the crypto personas used with this address */
    private CryptoPersonas cryptoPersonas;
    
    public
    boolean isOk() {
        
        boolean result = true;
        
        errorMessage = "";
        
        if( emailAddress == null || emailAddress.length() <= 0 ) {
            result = false;
            log.println( "missing email address" );
        }
        
        if( result == true ) {
            result = personasOk();
        }
        
        if( result == false ) {
            errorMessage = emailAddress;
        }
        
        log.println( emailAddress + " is ok: " + result );
        
        return result;
    }
    
    /**
     * Check that the addressee has crypto personas and that each is complete
     * 
     * @return true if the personas are ok, else false
     */
    
    public final
    boolean personasOk() {
        
        boolean result = false;
        
        if( cryptoPersonas == null ) {
            log.println( "no crypto personas for " + emailAddress );
        }
        else {
            result = cryptoPersonas.isOk();
        }
        
        return result;
    }
    
    public final
    String getEmailAddress() {
        
        return emailAddress;
    }
    
    public final
    void setEmailAddress( String address ) {
        
        emailAddress = address;
        
        log.println( "emailAddress: " + emailAddress );
    }
    
    public final
    String getUserName() {
        
        return userName;
    }
    
    public final
    void setUserName( String name ) {
        
        userName = name;
        
        log.println( "userName: " + userName );
    }
    
    public final
    CryptoPersonas getCryptoPersonas() {
        
        return cryptoPersonas;
    }
    
    public final
    void setCryptoPersonas( CryptoPersonas personas ) {
        
        cryptoPersonas = personas;
        
        if( cryptoPersonas != null ) {
            log.println( "cryptoPersonas: " + cryptoPersonas.getServicesList() );
        }
    }
    
    /**
     * Get the passphrase of the persona for a crypto service
     * 
     * @param cryptoName - name of the crypto service, ie BC
     * 
     * @return the passphrase, or null if there is no persona for the service
     */
    
    public final
    String getPassphrase( String cryptoName ) {
        
        String result = null;
        
        if( cryptoPersonas != null ) {
            CryptoPersona persona = cryptoPersonas.get( cryptoName );
            if( persona != null ) {
                result = persona.getPassphrase();
            }
        }
        
        log.println( cryptoName + " passphrase known for " + emailAddress + ": " + (result != null) );
        
        return result;
    }
    
    /**
     * Get the internet address, e.g. "Jane Doe" &lt;jane@mail.example&gt;
     * 
     * @return the internet address, or the email address if the user name can't be added
     */
    
    public final
    String getInternetAddress() {
        
        String result = emailAddress;
        
        try {
            if( userName != null && userName.length() > 0 ) {
                result = new InternetAddress( emailAddress, userName ).toString();
            }
            else {
                result = new InternetAddress( emailAddress ).toString();
            }
        }
        catch( Exception e ) {
            log.print( e );
        }
        
        return result;
    }
    
    private final
    void initFields() {
        
        errorMessage = "";
        emailAddress = null;
        userName = null;
        cryptoPersonas = null;
    }
    
    public
    Addressee() {
        
        initFields();
        
        emailAddress = "";
        userName = "";
    }
    
    public
    Addressee( Addressee addressee ) {
        
        initFields();
        
        emailAddress = addressee.getEmailAddress();
        userName = addressee.getUserName();
        
        CryptoPersonas personas = addressee.getCryptoPersonas();
        if( personas != null ) {
            List list = personas.getCryptoPersonas();
            if( list != null ) {
                cryptoPersonas = new CryptoPersonas( new Vector( list ) );
            }
        }
    }
}
