package com.solmevia.crypto.key;

import com.solmevia.crypto.CryptoException;

/**
 * The OpenPGP keys of the default crypto service.
 */
public class OpenPGPKeys
    implements KeyService
{


    //  ----------------------------------------------------------
    public String getName() throws CryptoException {
        return getService().getName();
    }


    //  ----------------------------------------------------------
    public boolean isFunctionSupported( String functionName ) {
        boolean supported = false;

        try {
            supported = getService().isFunctionSupported( functionName );
        }
        catch ( CryptoException ce ) {
            supported = false;
        }

        return supported;
    }


    //  ----------------------------------------------------------
    public boolean isValid( String userID ) throws CryptoException {
        return getService().isValid( userID );
    }


    //  ----------------------------------------------------------
    public void create( String userID, String passphrase ) throws CryptoException {
        getService().create( userID, passphrase );
    }


    //  ----------------------------------------------------------
    public void delete( String userID ) throws CryptoException {
        getService().delete( userID );
    }


    //  ----------------------------------------------------------
    public void importPublic( byte[] keyData ) throws CryptoException {
        getService().importPublic( keyData );
    }


    //  ----------------------------------------------------------
    public String exportPublic( String userID ) throws CryptoException {
        return getService().exportPublic( userID );
    }


    //  ----------------------------------------------------------
    public String getFingerprint( String userID ) throws CryptoException {
        return getService().getFingerprint( userID );
    }


    //  ----------------------------------------------------------
    /**
     *  Return the key service of the default crypto program.
     */
    private final KeyService getService() throws CryptoException {
        return KeyServiceFactory.getDefaultService();
    }


    //  ==========================================================
    //  Constructors
    //  ==========================================================

    //  ----------------------------------------------------------
    public OpenPGPKeys() {
    }

} // End OpenPGPKeys
