package com.solmevia.crypto;

/**
 * Keeps private data, such as passphrases, encrypted with a
 * user's passphrase.
 */
public class PrivateStorage
{
    private final String userID;
    private final String passphrase;


    //  ----------------------------------------------------------
    public static String createPassphrase() {
        throw new UnsupportedOperationException( "not written yet" );
    }


    //  ----------------------------------------------------------
    public static String createPassphrase( int length ) {
        throw new UnsupportedOperationException( "not written yet" );
    }


    //  ----------------------------------------------------------
    public static String toString( byte[] bytes ) {
        throw new UnsupportedOperationException( "not written yet" );
    }


    //  ----------------------------------------------------------
    public static byte[] toBytes( String string ) {
        throw new UnsupportedOperationException( "not written yet" );
    }


    //  ----------------------------------------------------------
    public byte[] encrypt( byte[] plaintext ) throws CryptoException {
        throw new UnsupportedOperationException( "not written yet" );
    }


    //  ----------------------------------------------------------
    public byte[] decrypt( byte[] ciphertext ) throws CryptoException {
        throw new UnsupportedOperationException( "not written yet" );
    }


    //  ==========================================================
    //  Constructors
    //  ==========================================================

    //  ----------------------------------------------------------
    public PrivateStorage( String userID, String passphrase ) {
        this.userID = userID;
        this.passphrase = passphrase;
    }

} // End PrivateStorage
