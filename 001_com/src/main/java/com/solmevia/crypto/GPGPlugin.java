package com.solmevia.crypto;

/**
 * The GPG crypto service.
 */
public class GPGPlugin extends AbstractPlugin
{


    //  ----------------------------------------------------------
    public String getDefaultExecutable() {
        throw new UnsupportedOperationException( "not written yet" );
    }


    //  ----------------------------------------------------------
    public String getCryptoVersion() throws CryptoException {
        throw new UnsupportedOperationException( "not written yet" );
    }


    //  ----------------------------------------------------------
    public byte[] signEncryptAndArmor( byte[] data, String fromUserID,
                                       String toUserID, String passphrase )
        throws CryptoException {
        throw new UnsupportedOperationException( "not written yet" );
    }


    //  ----------------------------------------------------------
    public byte[] sign( byte[] data, String userID, String passphrase )
        throws CryptoException {
        throw new UnsupportedOperationException( "not written yet" );
    }


    //  ----------------------------------------------------------
    public byte[] decrypt( byte[] data, String passphrase )
        throws CryptoException {
        throw new UnsupportedOperationException( "not written yet" );
    }


    //  ----------------------------------------------------------
    public boolean verify( byte[] data, String userID )
        throws CryptoException {
        throw new UnsupportedOperationException( "not written yet" );
    }


    //  ----------------------------------------------------------
    public String getSigner( byte[] data )
        throws CryptoException {
        throw new UnsupportedOperationException( "not written yet" );
    }


    //  ----------------------------------------------------------
    public String[] getUserIDs()
        throws CryptoException {
        throw new UnsupportedOperationException( "not written yet" );
    }


    //  ----------------------------------------------------------
    org.bouncycastle.openpgp.PGPPublicKeyRingCollection getPublicKeyRings() throws CryptoException {
        throw new UnsupportedOperationException( "not written yet" );
    }


    //  ----------------------------------------------------------
    org.bouncycastle.openpgp.PGPSecretKeyRingCollection getSecretKeyRings( String passphrase ) throws CryptoException {
        throw new UnsupportedOperationException( "not written yet" );
    }


    //  ----------------------------------------------------------
    public boolean isAvailable() {
        throw new UnsupportedOperationException( "not written yet" );
    }

} // End GPGPlugin
