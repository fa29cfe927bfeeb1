package com.solmevia.crypto.key;

import com.solmevia.crypto.CryptoException;

/**
 * The GnuPG key service, which is also the GnuPG
 * crypto service. Keys are kept in the GnuPG home folder.
 */
public class GPGPlugin extends com.solmevia.crypto.GPGPlugin
    implements KeyService, Constants
{


    //  ----------------------------------------------------------
    public boolean isFunctionSupported( String functionName ) {
        return CreateFunction.equals( functionName )
            || DeleteFunction.equals( functionName )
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
    public void create( String userID, String passphrase ) throws CryptoException {
        createKey( userID, passphrase );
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

} // End GPGPlugin
