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
    /**
     *  PGP keys are made with PGP itself.
     */
    public void create( String userID, String passphrase ) throws CryptoException {
        throw new CryptoException( "PGP keys are not created from Envelopes: use PGP to add a key for " + userID );
    }

} // End PGPPlugin
