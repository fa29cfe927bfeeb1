package com.solmevia.crypto;

/**
 * A crypto operation failed: a bad passphrase, a missing key,
 * a crypto program that could not run, or data that is not
 * what it claims to be.
 */
public class CryptoException extends Exception
{


    //  ==========================================================
    //  Constructors
    //  ==========================================================

    //  ----------------------------------------------------------
    public CryptoException( String message ) {
        super( message );
    }


    //  ----------------------------------------------------------
    public CryptoException( Throwable cause ) {
        super( cause == null ? null : cause.toString(), cause );
    }


    //  ----------------------------------------------------------
    public CryptoException( String message, Throwable cause ) {
        super( message, cause );
    }

} // End CryptoException
