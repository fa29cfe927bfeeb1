package com.solmevia.crypto.key;

import com.solmevia.crypto.AbstractPlugin;
import com.solmevia.crypto.CryptoException;
import com.solmevia.crypto.CryptoService;
import com.solmevia.crypto.CryptoServiceFactory;

/**
 * Hands out key services by short name: "BC", "GPG" or "PGP".
 */
public class KeyServiceFactory
    implements Constants
{


    //  ----------------------------------------------------------
    /**
     *  Return the key service of the named crypto program.
     *
     *  @param serviceName the short name, such as "BC", or a fully
     *         qualified class name
     *  @throws CryptoException if there is no such key service
     */
    public static KeyService getService( String serviceName )
        throws CryptoException {
        if ( serviceName == null || serviceName.trim().length() <= 0 ) {
            throw new CryptoException( "no key service name" );
        }

        String className = serviceName.trim();
        if ( className.indexOf( '.' ) < 0 ) {
            className = KeyPluginPackage + className.toUpperCase() + KeyPluginSuffix;
        }

        CryptoService service = CryptoServiceFactory.getService( className );
        if ( !( service instanceof KeyService ) ) {
            throw new CryptoException( className + " is not a key service" );
        }

        return (KeyService) service;
    }


    //  ----------------------------------------------------------
    /**
     *  Return the key service of the default crypto program.
     */
    public static KeyService getDefaultService()
        throws CryptoException {
        return getService( CryptoServiceFactory.getDefaultCryptoServiceName() );
    }


    //  ----------------------------------------------------------
    /**
     *  Return the short name of the service, such as "BC".
     */
    public static String getName( KeyService service )
        throws CryptoException {
        return AbstractPlugin.getServiceName( service.getName() );
    }


    //  ==========================================================
    //  Constructors
    //  ==========================================================

    //  ----------------------------------------------------------
    protected KeyServiceFactory() {
    }

} // End KeyServiceFactory
