package com.solmevia.crypto;

import com.solmevia.io.IgnoredLog;
import com.solmevia.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Iterator;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPBEEncryptedData;

/**
 * Keeps private data, such as passphrases, encrypted with a
 * user's passphrase.
 * <p>
 * The data is OpenPGP conventionally encrypted, with a new random
 * salt each time, and ASCII armored. The user ID is kept with the
 * data, so data kept for one user is not taken for another's.
 */
public class PrivateStorage
{
    /** The length of a generated passphrase. */
    private static final int PassphraseLength = 24;

    /** The characters of a generated passphrase, without look-alikes. */
    private static final String PassphraseCharacters =
        "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";

    private static final SecureRandom random = new SecureRandom();

    static {
        OpenPGP.addProvider();
    }

    private final String userID;
    private final String passphrase;


    //  ----------------------------------------------------------
    /**
     *  Return a new random passphrase.
     */
    public static String createPassphrase() {
        return createPassphrase( PassphraseLength );
    }


    //  ----------------------------------------------------------
    /**
     *  Return a new random passphrase of the given number of
     *  letters and digits.
     */
    public static String createPassphrase( int length ) {
        StringBuffer passphrase = new StringBuffer();
        synchronized ( random ) {
            for ( int i = 0; i < length; i++ ) {
                passphrase.append( PassphraseCharacters.charAt(
                    random.nextInt( PassphraseCharacters.length() ) ) );
            }
        }

        return passphrase.toString();
    }


    //  ----------------------------------------------------------
    /**
     *  Return the bytes as printable text (Base64).
     */
    public static String toString( byte[] bytes ) {
        String string = null;

        try {
            string = new String( Base64.encode( bytes ), "US-ASCII" );
        }
        catch ( IOException ioe ) {
            IgnoredLog.getLog().print( ioe );
        }

        return string;
    }


    //  ----------------------------------------------------------
    /**
     *  Return the bytes of text made by {@link #toString(byte[])}.
     */
    public static byte[] toBytes( String string ) {
        byte[] bytes = null;

        try {
            bytes = Base64.decode( string );
        }
        catch ( IOException ioe ) {
            IgnoredLog.getLog().print( ioe );
        }

        return bytes;
    }


    //  ----------------------------------------------------------
    /**
     *  Encrypt the data with the passphrase.
     *
     *  @return the armored ciphertext
     */
    public byte[] encrypt( byte[] plaintext ) throws CryptoException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            ArmoredOutputStream armor = new ArmoredOutputStream( out );
            PGPEncryptedDataGenerator encrypter = new PGPEncryptedDataGenerator(
                SymmetricKeyAlgorithmTags.AES_256, true, random, OpenPGP.Provider );
            encrypter.addMethod( OpenPGP.toChars( passphrase ) );
            OutputStream encrypted = encrypter.open( armor, new byte[ 1 << 12 ] );

            PGPLiteralDataGenerator literal = new PGPLiteralDataGenerator();
            OutputStream literalOut = literal.open( encrypted, PGPLiteralData.BINARY,
                                                    String.valueOf( userID ), plaintext.length, new Date() );
            literalOut.write( plaintext );
            literal.close();
            encrypted.close();
            armor.close();
        }
        catch ( Exception e ) {
            throw new CryptoException( "unable to encrypt private data: " + e, e );
        }

        return out.toByteArray();
    }


    //  ----------------------------------------------------------
    /**
     *  Decrypt data made by {@link #encrypt(byte[])}.
     *
     *  @throws CryptoException if the passphrase is wrong or the
     *          data was kept for another user
     */
    public byte[] decrypt( byte[] ciphertext ) throws CryptoException {
        OpenPGP.Contents contents = OpenPGP.read( ciphertext );
        if ( contents.encrypted == null ) {
            throw new CryptoException( "private data is not encrypted" );
        }

        byte[] plaintext = null;
        Iterator methods = contents.encrypted.getEncryptedDataObjects();
        while ( plaintext == null && methods.hasNext() ) {
            Object method = methods.next();
            if ( method instanceof PGPPBEEncryptedData ) {
                plaintext = decrypt( (PGPPBEEncryptedData) method );
            }
        }
        if ( plaintext == null ) {
            throw new CryptoException( "private data is not encrypted with a passphrase" );
        }

        return plaintext;
    }


    //  ----------------------------------------------------------
    private final byte[] decrypt( PGPPBEEncryptedData encrypted ) throws CryptoException {
        byte[] plaintext;

        try {
            PGPObjectFactory factory = new PGPObjectFactory(
                encrypted.getDataStream( OpenPGP.toChars( passphrase ), OpenPGP.Provider ) );
            PGPLiteralData literal = (PGPLiteralData) factory.nextObject();
            if ( !String.valueOf( userID ).equals( literal.getFileName() ) ) {
                throw new CryptoException( "private data is not for " + userID );
            }
            plaintext = OpenPGP.readAll( literal.getInputStream() );
            if ( !encrypted.isIntegrityProtected() || !encrypted.verify() ) {
                throw new CryptoException( "private data was modified" );
            }
        }
        catch ( CryptoException ce ) {
            throw ce;
        }
        catch ( Exception e ) {
            IgnoredLog.getLog().print( e );
            throw new CryptoException( "unable to decrypt private data: bad passphrase" );
        }

        return plaintext;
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
