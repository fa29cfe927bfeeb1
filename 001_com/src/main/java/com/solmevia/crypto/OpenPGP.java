package com.solmevia.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.openpgp.PGPPublicKey;

/**
 * OpenPGP data and keys of a crypto service, read with BouncyCastle.
 */
public class OpenPGP
{
    private final CryptoService crypto;


    //  ----------------------------------------------------------
    /**
     *  Return the public keys in the armored or binary key data.
     */
    public Iterator getPublicKeys( byte[] keyData ) throws IOException {
        throw new UnsupportedOperationException( "not written yet" );
    }


    //  ----------------------------------------------------------
    /**
     *  Return the OpenPGP objects read from the stream.
     */
    public List getObjectList( InputStream in ) throws IOException {
        throw new UnsupportedOperationException( "not written yet" );
    }


    //  ----------------------------------------------------------
    /**
     *  Return the key's fingerprint as upper case hex digits.
     */
    public String getFingerprint( PGPPublicKey key ) {
        throw new UnsupportedOperationException( "not written yet" );
    }


    //  ----------------------------------------------------------
    /**
     *  Return the public half of the user's encryption key if the
     *  service holds its secret key, or null.
     */
    public PGPPublicKey getSecretEncryptionKey( String userID ) throws CryptoException {
        throw new UnsupportedOperationException( "not written yet" );
    }


    //  ----------------------------------------------------------
    /**
     *  Return the fingerprint in groups of four digits.
     */
    public static String getPrintableFingerprint( String fingerprint ) {
        throw new UnsupportedOperationException( "not written yet" );
    }


    //  ==========================================================
    //  Constructors
    //  ==========================================================

    //  ----------------------------------------------------------
    public OpenPGP( CryptoService crypto ) {
        this.crypto = crypto;
    }

} // End OpenPGP
