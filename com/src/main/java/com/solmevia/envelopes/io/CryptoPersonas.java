/*
 * Keeps a list of CryptoPersona objects keyed by crypto name, with lookup, replace, delete and
 * validation. Each lookup is a linear scan that stops at the first persona whose getCryptoName
 * equals the requested name, so set relies on delete to keep one entry per name. set and delete
 * raise a changed flag, which changed reports and nothing here clears after construction. The list
 * may be null when it comes from a caller; public methods then return false or null instead of
 * touching it.
 */
package com.solmevia.envelopes.io;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Encapsulate a list of CryptoPersona's
 */

public final
class CryptoPersonas {
	
    private static final Log log = new LogFile();
    
    /**
     * Either a new Vector or the exact list given to the constructor, which may be null; elements
     * are cast to CryptoPersona when scanned.
     */
    private final List personas;
    
    /** true indicates that the personas have changed; not used for validation */
    private boolean dataChanged;
    
    /**
     * A null list is not ok and an empty list is ok; otherwise the loop stops at the first persona
     * whose isOk is false and logs its name.
     */
    public final
    boolean isOk() {
        
        boolean result = true;
        
        if( personas == null ) {
            result = false;
        }
        else {
            Iterator i = personas.iterator();
            while( result == true && i.hasNext() ) {
                CryptoPersona cp = (CryptoPersona)i.next();
                result = cp.isOk();
                if( result == false ) {
                    log.println( cp.getCryptoName() + " is missing required data" );
                }
            }
        }
        
        return result;
    }
    
    public final
    boolean exists( String serviceName ) {
        
        boolean exists = findPersona( serviceName );
        
        log.println( serviceName + " persona exists: " + exists );
        
        return exists;
    }
    
    public final
    CryptoPersona get( String serviceName ) {
        
        return getPersona( serviceName );
    }
    
    /**
     * Replaces any persona with the same crypto name: for a list BC, GPG and a new GPG entry,
     * delete removes the old GPG and add appends the new one, giving BC, GPG. The result is true,
     * and the data is marked changed, only when contains finds the entry after the add.
     */
    public final
    boolean set( CryptoPersona newEntry ) {
        
        boolean result = true;
        
        if( newEntry != null && personas != null ) {
            String newName = newEntry.getCryptoName();
            delete( newEntry );
            personas.add( newEntry );
            if( personas.contains( newEntry ) ) {
                result = true;
                dataChanged = true;
                log.println( "added crypto persona: " + newName );
            }
            else {
                result = false;
                log.println( "Unable to add crypto persona for " + newName );
            }
        }
        else {
            result = false;
            // These two flags only feed the log lines below, showing which of the entry or the
            // list was null.
            boolean entry = false;
            if( newEntry != null ) {
                entry = true;
            }
            boolean entries = false;
            if( personas != null ) {
            	entries = true;
            }
            log.println( "Unable to add crypto persona" );
            log.println( "             persona defined: " + entry );
            log.println( "     crypto personas defined: " + entries );
        }
        
        return result;
    }
    
    /**
     * Matches by crypto name, not by object identity, removes only the first match, and returns
     * true whether or not anything was removed.
     */
    public final
    boolean delete( CryptoPersona entry ) {
        
        boolean result = true;
        
        if( entry != null && personas != null ) {
            String entryName = entry.getCryptoName();
            boolean match = false;
            Iterator i = personas.iterator();
            // The loop ends as soon as match is set, so the iterator is not advanced after remove
            // has changed the list.
            while( match == false && i.hasNext() ) {
                CryptoPersona cp = (CryptoPersona)i.next();
                String name = cp.getCryptoName();
                if( entryName.equals( name ) ) {
                    match = true;
                    personas.remove( cp );
                    dataChanged = true;
                    log.println( "deleted " + entryName );
                }
            }
        }
        else {
            log.println( "nothing to delete" );
        }
        
        return result;
    }
    
    /**
     * Returns a new list of crypto names rather than the personas; null stands for both a null
     * list and an empty one.
     */
    public final
    List getServicesList() {
        
        List result = null;
        
        if( personas != null ) {
            result = getList();
        }
        
        if( result == null ) {
            log.println( "no crypto services for this persona" );
        }
        else {
            log.println( "crypto services: " + result );
        }
        
        return result;
    }
    
    public final
    boolean changed() {
        
        log.println( "changed: " + dataChanged );
        
        return dataChanged;
    }
    
    /**
     * Get the WHOLE list of crypto personas defined
     * 
     * @return the list of crypto personas defined
     */
    
    protected final
    List getCryptoPersonas() {
        
        // Hands out the held list itself, so changes made through it bypass set and delete and do
        // not raise dataChanged.
        log.println( "crypto personas: " + personas );
        
        return personas;
    }
    
    private final
    List getList() {
        
        List result = null;
        
        try {
            Iterator i = personas.iterator();
            // A Vector is made only when there is at least one persona, so an empty list yields
            // null; an exception during the scan is logged, and whatever was collected so far is
            // returned.
            if( i != null && i.hasNext() == true ) {
                result = new Vector();
                log.println( "all crypto services..." );
                while( i.hasNext() == true ) {
                    CryptoPersona cp = (CryptoPersona)i.next();
                    result.add( cp.getCryptoName() );
                    log.println( "    " + cp.getCryptoName() );
                }
            }
        }
        catch( Exception e ) {
            log.print( e );
        }
        
        return result;
    }
    
    private final
    boolean findPersona( String cryptoName ) {
        
    	boolean result = false;
    	
    	CryptoPersona cp = getPersona( cryptoName );

    	if( cp != null ) {
    		result = true;
    	}
    	else {
    		result = false;
    	}
    	
    	log.println( "persona exists for " + cryptoName + ": " + result );
    	
    	return result;
    }
    
    private final
    CryptoPersona getPersona( String cryptoName ) {
        
        CryptoPersona result = null;
        
        // Both the list and the name must be non-null; otherwise the lookup logs and returns null
        // without scanning.
        if( personas != null && cryptoName != null ) {
            boolean match = false;
            Iterator i = personas.iterator();
            while( i.hasNext() == true && match == false ) {
                CryptoPersona cp = (CryptoPersona)i.next();
                String name = cp.getCryptoName();
                // Looking up "GPG" in a list holding BC then GPG checks BC, gets false, then
                // checks GPG, gets true and stops with that persona.
                if( match( cryptoName, name ) == true ) {
                    match = true;
                    result = cp;
                }
            }
            if( match == false ) {
                log.println( "Unable to find persona for " + cryptoName );
            }
        }
        else {
            log.println( "Unable to get persona" );
            log.println( "   persona or crypto personas undefined" );
        }
        
        return result;
    }
    
    /**
     * An equality test in which a null first argument matches anything; getPersona never passes
     * null there, so in use a null persona name never matches.
     */
    private final
    boolean match( String list, String name ) {
        
        boolean result = true;
        
        if( list != null ) {
            if( name == null || list.equals( name ) == false ) {
                result = false;
            }
        }
        
        return result;
    }
    
    /**
     * Initialize the class member data
     */
    
    private final
    void initFields() {
        
        dataChanged = false;
    }
    
    /**
     * Default constructor
     */
    
    public
    CryptoPersonas() {
        
        initFields();
        
        personas = new Vector();
    }
    
    /**
     * Constructor with list
     *
     * @param list - cryptoPersonas of kind List
     */
    
    public
    CryptoPersonas( List list ) {
        
        initFields();
        
        // Keeps the caller's list by reference; a null list makes set fail and isOk return false.
        personas = list;
    }
}
