package com.solmevia.crypto;

/**
 * Tells what OpenPGP data holds: encrypted data, signatures.
 */
public class OpenPGPAnalyzer
{
    private final OpenPGP openpgp;


    //  ----------------------------------------------------------
    public boolean isEncrypted( byte[] data ) {
        throw new UnsupportedOperationException( "not written yet" );
    }


    //  ----------------------------------------------------------
    public boolean isEncrypted( byte[] data, String passphrase ) {
        throw new UnsupportedOperationException( "not written yet" );
    }


    //  ----------------------------------------------------------
    public boolean isSigned( byte[] data, String passphrase ) {
        throw new UnsupportedOperationException( "not written yet" );
    }


    //  ==========================================================
    //  Constructors
    //  ==========================================================

    //  ----------------------------------------------------------
    public OpenPGPAnalyzer( OpenPGP openpgp ) {
        this.openpgp = openpgp;
    }

} // End OpenPGPAnalyzer
