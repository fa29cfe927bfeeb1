package com.solmevia.envelopes.io;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * <code>CryptoServices</code> is a management class for a list of crypto services.
 */

public final
class CryptoServices {
    
    private static final Log log = new LogFile();
    
    /** List of known crypto services as CryptoService's */
    private final List services;
    
    /** true indicates that the services have changed; not used for validation */
    private boolean dataChanged;
    
    public final
    boolean isOk() {
        
        boolean result = true;
        
        if( services == null ) {
            result = false;
            log.println( "no services defined" );
        }
        else {
            Iterator i = services.iterator();
            while( result == true && i.hasNext() ) {
                CryptoService service = (CryptoService)i.next();
                result = service.isOk();
                if( result == false ) {
                    log.println( service.getName() + " is missing required data" );
                }
            }
        }
        
        return result;
    }
    
    public final
    boolean exists( String serviceName ) {
        
        boolean result = findService( serviceName );
        
        log.println( serviceName + " service exists: " + result );
        
        return result;
    }
    
    public final
    CryptoService get( String serviceName ) {
        
        CryptoService result = getService( serviceName );
        
        boolean exists = false;
        if( result != null ) {
            exists = true;
        }
        
        if( exists == false ) {
            log.println( serviceName + " service defined: " + exists );
        }
        
        return result;
    }
    
    public final
    boolean set( CryptoService service ) {
        
        boolean result = true;
        
        if( service != null && services != null ) {
            String name = service.getName();
            delete( service );
            services.add( service );
            if( services.contains( service ) ) {
                result = true;
                dataChanged = true;
                log.println( "added crypto service: " + name );
            }
            else {
                result = false;
                log.println( "Unable to add crypto service for " + name );
            }
        }
        else {
            result = false;
            log.println( "service or services undefined" );
        }
        
        return result;
    }
    
    /**
     * Delete a service from the list
     * 
     * @param service - service to delete
     * 
     * @return true if no errors in delete, else false on error
     */
    
    public final
    boolean delete( CryptoService service ) {
        
        boolean result = true;
        
        if( service != null ) {
            
            String name = service.getName();
            
            result = delete( name );
        }
        
        return result;
    }
    
    /**
     * Delete the named CryptoService from the list
     *
     * @param serviceName - name, ie BC, of the service
     *
     * @return true
     */
    
    public final
    boolean delete( String serviceName ) {
        
        boolean result = true;
        
        if( serviceName != null && services != null ) {
            boolean match = false;
            Iterator i = services.iterator();
            while( match == false && i.hasNext() ) {
                CryptoService service = (CryptoService)i.next();
                String name = service.getName();
                if( name.equals( serviceName ) ) {
                    match = true;
                    services.remove( service );
                    dataChanged = true;
                    log.println( "deleted " +name );
                }
            }
        }
        
        return result;
    }
    
    
    /**
     * Return status of any crypto services active
     *
     * @return true if any active, else false
     */
    
    public final
    boolean anyServiceActive() {
        
        boolean result = false;
        
        List active = getActiveNames();
        if( active != null && active.isEmpty() == false ) {
            result = true;
            log.println( "crypto services active: " + active );
        }
        
        return result;
    }
    
    /**
     * Return a list of active crypto services; if none active then return null
     *
     * @return List of active services or null if none active
     */
    
    public final
    List getActiveNames() {
        
        List result = null;
        List active = new Vector();
        
        if( services != null ) {
            Iterator i = services.iterator();
            while( i.hasNext() ) {
                CryptoService service = (CryptoService)i.next();
                if( service != null && service.isActive() ) {
                    active.add( service.getName() );
                }
            }
            if( active.isEmpty() == false ) {
                result = active;
            }
        }
        
        log.println( "active services: " + result );
        
        return result;
    }
    
    /**
     * Return both active and inactive crypto services names
     *
     * @return List of crypto service names or null if none known to the system
     */
    
    public final
    List getCryptoNames() {
        
        List result = null;
        List all    = new Vector();
        
        if( services != null ) {
            Iterator i = services.iterator();
            while( i.hasNext() ) {
                CryptoService service = (CryptoService)i.next();
                if( service != null ) {
                    all.add( service.getName() );
                }
            }
            if( all.isEmpty() == false ) {
                result = all;
            }
        }    
        
        log.println( "crypto services: " + result );
        
        return result;
    }
    
    /**
     * Set all the known crypto services that are NOT in the supplied input list inactive;
     * set the remaining services active.
     */
    
    public final
    void setServicesActive( List activeList ) {
        
        
        log.println( "setting services active: " + activeList );
        
        if( services != null && activeList != null && services.size() > 0 ) {
            List active   = new Vector();
            List inactive = new Vector();
            Iterator i = services.iterator();
            while( i.hasNext() ) {
                boolean status = false;
                CryptoService service = (CryptoService)i.next();
                String name = service.getName();
                if( activeList.contains( name ) ) {
                	status = true;
                    active.add( name );
                }
                else {
                    inactive.add( name );
                }
                service.setActive( status );
            }
            log.println( "activated services: " + active );
            log.println( "deactivated services: " + inactive );
        }
        else {
            log.println( "No known crypto or active services" );
            if( services != null ) {
                log.println( "crypto services: " + services.size() );
            }
            if( activeList != null ) {
                log.println( "active services: " + activeList.size() );
            }
        }
    }
    
    /**
     * Indicate whether data has changed
     * 
     * @return true if changed, else false
     */
    
    public final
    boolean changed() {
        
        log.println( "changed: " + dataChanged );
        
        return dataChanged;
    }
    
    /**
     * Get the List of crypto services
     * 
     * @return a List of crypto services as CryptoService's
     */
    
    protected final 
    List getCryptoServices() {
        
        log.println( "crypto services: " + services );
        
        return services;
    }
    
    /**
     * Check for the existence of the named service
     * 
     * @param name - name, ie BC, of the service
     *
     * @return true if found, else false
     */
    
    private final
    boolean findService( String name ) {
        
        boolean result = false;
        
        CryptoService service = getService( name );
        
        if( service != null ) {
            result = true;
        }
        else {
            result = false;
        }
        
        log.println( name + " service exists: " + result );
        
        return result;
    }
    
    /**
     * Extract the named crypto service from the List
     *
     * @param name - name, ie BC, of the service
     *
     * @return the service if found, else null
     */
    
    private final
    CryptoService getService( String name ) {
        
        CryptoService result = null;
        
        if( services != null && name != null ) {
            boolean match = false;
            Iterator i = services.iterator();
            while( match == false && i.hasNext() ) {
                CryptoService service = (CryptoService)i.next();
                String serviceName = service.getName();
                if( name.equals( serviceName ) ) {
                    match = true;
                    result = service;
                }
            }
        }
        else {
            log.println( "crypto services or name are undefined" );
        }
        
        return result;
    }
    
    /**
     * Initialize the class member data
     */
    
    private final
    void initFields() {
        
        dataChanged         = false;
    }
    
    /**
     * Default constructor
     */
    
    public
    CryptoServices() {
        
        initFields();
        
        services  = new Vector();
    }
    
    /**
     * Constructor with list
     * 
     * @param list - List of crypto services of kind List
     */
    
    public
    CryptoServices( List list ) {
        
        initFields();
        
        services  = list;
    }
}
