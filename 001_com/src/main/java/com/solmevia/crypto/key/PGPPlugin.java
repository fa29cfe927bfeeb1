package com.solmevia.crypto.key;

import com.solmevia.crypto.CryptoException;

/**
 * The PGP key service, which is also the PGP crypto service.
 * Keys are kept in PGP's key rings; PGP keys are not created from
 * Envelopes but with PGP itself.
 */
public class PGPPlugin extends com.solmevia.crypto.PGPPlugin
    implements KeyService, Constants
{


    //  ----------------------------------------------------------
    public boolean isFunctionSupported( String functionName ) {
        return DeleteFunction.equals( functionName )
            || ExportPublicFunction.equals( functionName )
            || ImportPublicFunction.equals( functionName )
            || IsFunctionSupportedFunction.equals( functionName )
            || IsValidFunction.equals( functionName );
    }


    //  ----------------------------------------------------------
    public boolean isValid( String userID ) throws CryptoException {
        return hasKey( userID );
    }


    //  ----------------------------------------------------------
    /**
     *  PGP keys are made with PGP itself.
     */
    public void create( String userID, String passphrase ) throws CryptoException {
        throw new CryptoException( "PGP keys are not created from Envelopes: use PGP to add a key for " + userID );
    }


    //  ----------------------------------------------------------
    public void delete( String userID ) throws CryptoException {
        deleteKey( userID );
    }


    //  ----------------------------------------------------------
    public void importPublic( byte[] keyData ) throws CryptoException {
        importKeys( keyData );
    }


    //  ----------------------------------------------------------
    public String exportPublic( String userID ) throws CryptoException {
        return exportKey( userID );
    }


    //  ----------------------------------------------------------
    public String getFingerprint( String userID ) throws CryptoException {
        return getKeyFingerprint( userID );
    }

} // End PGPPlugin
