package com.solmevia.crypto.key;

import com.solmevia.crypto.CryptoException;

/**
 * The PGP key service, which is also the PGP crypto service.
 */
public class PGPPlugin extends com.solmevia.crypto.PGPPlugin
    implements KeyService, Constants
{


    //  ----------------------------------------------------------
    public boolean isFunctionSupported( String functionName ) {
        throw new UnsupportedOperationException( "not written yet" );
    }


    //  ----------------------------------------------------------
    public boolean isValid( String userID ) throws CryptoException {
        throw new UnsupportedOperationException( "not written yet" );
    }


    //  ----------------------------------------------------------
    public void create( String userID, String passphrase ) throws CryptoException {
        throw new UnsupportedOperationException( "not written yet" );
    }


    //  ----------------------------------------------------------
    public void delete( String userID ) throws CryptoException {
        throw new UnsupportedOperationException( "not written yet" );
    }


    //  ----------------------------------------------------------
    public void importPublic( byte[] keyData ) throws CryptoException {
        throw new UnsupportedOperationException( "not written yet" );
    }


    //  ----------------------------------------------------------
    public String exportPublic( String userID ) throws CryptoException {
        throw new UnsupportedOperationException( "not written yet" );
    }


    //  ----------------------------------------------------------
    public String getFingerprint( String userID ) throws CryptoException {
        throw new UnsupportedOperationException( "not written yet" );
    }

} // End PGPPlugin
