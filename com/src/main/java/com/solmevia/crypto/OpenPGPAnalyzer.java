package com.solmevia.crypto;

import com.solmevia.io.IgnoredLog;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.util.Iterator;

import org.bouncycastle.openpgp.PGPPBEEncryptedData;

/**
 * Tells what OpenPGP data holds: encrypted data, signatures.
 * Data that is not OpenPGP is neither encrypted nor signed.
 */
public class OpenPGPAnalyzer
{
    private static Log log = new LogFile();

    private final OpenPGP openpgp;


    //  ----------------------------------------------------------
    /**
     *  Return whether the data is OpenPGP encrypted.
     */
    public boolean isEncrypted( byte[] data ) {
        boolean encrypted = false;

        try {
            encrypted = ( OpenPGP.read( data ).encrypted != null );
        }
        catch ( CryptoException ce ) {
            IgnoredLog.getLog().print( ce );
        }

        return encrypted;
    }


    //  ----------------------------------------------------------
    /**
     *  Return whether the data is OpenPGP encrypted. Data encrypted
     *  to public keys is told by its form; data encrypted only with
     *  a passphrase (conventional encryption) counts if the
     *  passphrase opens it.
     */
    public boolean isEncrypted( byte[] data, String passphrase ) {
        boolean encrypted = false;

        try {
            OpenPGP.Contents contents = OpenPGP.read( data );
            if ( contents.encrypted != null ) {
                Iterator methods = contents.encrypted.getEncryptedDataObjects();
                while ( !encrypted && methods.hasNext() ) {
                    if ( !( methods.next() instanceof PGPPBEEncryptedData ) ) {
                        encrypted = true;
                    }
                }
                if ( !encrypted ) {
                    openpgp.unwrap( data, passphrase );
                    encrypted = true;
                }
            }
        }
        catch ( CryptoException ce ) {
            IgnoredLog.getLog().print( ce );
        }

        return encrypted;
    }


    //  ----------------------------------------------------------
    /**
     *  Return whether the data is signed. Encrypted data is opened
     *  by the crypto service with the passphrase to look for the
     *  signature inside.
     */
    public boolean isSigned( byte[] data, String passphrase ) {
        boolean signed = false;

        try {
            OpenPGP.Contents contents = OpenPGP.read( data );
            if ( contents.encrypted == null ) {
                signed = contents.isSigned();
            }
            else {
                signed = openpgp.getPlugin().isSignedInside( data, passphrase );
            }
        }
        catch ( CryptoException ce ) {
            log.println( "unable to look for a signature: " + ce.getMessage() );
            IgnoredLog.getLog().print( ce );
        }

        return signed;
    }


    //  ==========================================================
    //  Constructors
    //  ==========================================================

    //  ----------------------------------------------------------
    public OpenPGPAnalyzer( OpenPGP openpgp ) {
        this.openpgp = openpgp;
    }

} // End OpenPGPAnalyzer
