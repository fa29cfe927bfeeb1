package com.solmevia.crypto;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out crypto services by class name.
 * <p>
 * Services run in this process: there is no ORB, so the ORB
 * arguments some callers pass are not used. One instance is kept
 * per class, so settings such as the executable stay with it.
 */
public class CryptoServiceFactory
{
    /** The short name of the service that is always there. */
    private static final String DefaultCryptoServiceName = "BC";

    private static Log log = new LogFile();

    /** Services made so far, by class name. */
    private static Map services = new HashMap();


    //  ----------------------------------------------------------
    /**
     *  Return the service of the named class.
     *
     *  @param className the fully qualified class name, such as
     *         com.solmevia.crypto.BCPlugin
     *  @throws CryptoException if the class is not a crypto service
     */
    public static CryptoService getService( String className )
        throws CryptoException {
        return getService( className, null );
    }


    //  ----------------------------------------------------------
    /**
     *  Return the service of the named class.
     *
     *  @param className the fully qualified class name
     *  @param orbArgs   unused: services run in this process
     *  @throws CryptoException if the class is not a crypto service
     */
    public static synchronized CryptoService getService( String className, String[] orbArgs )
        throws CryptoException {
        if ( className == null || className.trim().length() <= 0 ) {
            throw new CryptoException( "no crypto service class name" );
        }

        CryptoService service = (CryptoService) services.get( className );
        if ( service == null ) {
            try {
                Class serviceClass = Class.forName( className.trim() );
                service = (CryptoService) serviceClass.getDeclaredConstructor().newInstance();
                services.put( className, service );
                log.println( "made crypto service " + className );
            }
            catch ( Exception e ) {
                log.print( e );
                throw new CryptoException( "unable to make crypto service " + className, e );
            }
            catch ( LinkageError le ) {
                log.print( le );
                throw new CryptoException( "unable to load crypto service " + className, le );
            }
        }

        return service;
    }


    //  ----------------------------------------------------------
    /**
     *  Return the short name of the default crypto service.
     */
    public static String getDefaultCryptoServiceName() {
        return DefaultCryptoServiceName;
    }


    //  ==========================================================
    //  Constructors
    //  ==========================================================

    //  ----------------------------------------------------------
    protected CryptoServiceFactory() {
    }

} // End CryptoServiceFactory
