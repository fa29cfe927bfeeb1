package com.solmevia.crypto;

import com.valbeza.runtime.OS;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.CompressionAlgorithmTags;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.bcpg.sig.KeyFlags;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPUtil;

/**
 * The BouncyCastle crypto service: OpenPGP in Java, with no
 * program to run.
 * <p>
 * The key rings are files in the BC folder of the Envelopes data
 * directory, so keys stay from one run to the next.
 */
public class BCPlugin extends AbstractPlugin
{
    private static final String CryptoName = "BouncyCastle";

    private static final int KeySize = 2048;

    private static final int[] PreferredSymmetricAlgorithms = {
        SymmetricKeyAlgorithmTags.AES_256,
        SymmetricKeyAlgorithmTags.AES_192,
        SymmetricKeyAlgorithmTags.AES_128,
        SymmetricKeyAlgorithmTags.CAST5,
    };

    private static final int[] PreferredHashAlgorithms = {
        HashAlgorithmTags.SHA256,
        HashAlgorithmTags.SHA1,
    };

    private static final int[] PreferredCompressionAlgorithms = {
        CompressionAlgorithmTags.ZLIB,
        CompressionAlgorithmTags.ZIP,
    };

    /** Guards the key ring files. */
    private static final Object KeyringsLock = new Object();

    private static Log log = new LogFile();

    static {
        OpenPGP.addProvider();
    }


    //  ----------------------------------------------------------
    /**
     *  BC runs no program.
     */
    public String getDefaultExecutable() {
        return null;
    }


    //  ----------------------------------------------------------
    public String getCryptoVersion() throws CryptoException {
        return CryptoName + ' ' + Security.getProvider( OpenPGP.Provider ).getVersion();
    }


    //  ----------------------------------------------------------
    public byte[] signEncryptAndArmor( byte[] data, String fromUserID,
                                       String toUserID, String passphrase )
        throws CryptoException {
        PGPSecretKey signingKey = getSigningKey( fromUserID );
        PGPPrivateKey privateKey = OpenPGP.extractPrivateKey( signingKey, passphrase );

        PGPPublicKeyRing recipient = OpenPGP.findPublicKeyRing( getPublicKeyRings(), toUserID );
        PGPPublicKey encryptionKey = ( recipient == null ) ? null : OpenPGP.getEncryptionKey( recipient );
        if ( encryptionKey == null ) {
            throw new CryptoException( "no BC encryption key for " + toUserID );
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ArmoredOutputStream armor = new ArmoredOutputStream( out );
            PGPEncryptedDataGenerator encrypter = new PGPEncryptedDataGenerator(
                SymmetricKeyAlgorithmTags.AES_256, true, new SecureRandom(), OpenPGP.Provider );
            encrypter.addMethod( encryptionKey );
            OutputStream encrypted = encrypter.open( armor, new byte[ 1 << 12 ] );
            writeSigned( encrypted, data, signingKey, privateKey );
            encrypted.close();
            armor.close();
        }
        catch ( Exception e ) {
            log.print( e );
            throw new CryptoException( "unable to sign and encrypt: " + e, e );
        }

        return out.toByteArray();
    }


    //  ----------------------------------------------------------
    public byte[] sign( byte[] data, String userID, String passphrase )
        throws CryptoException {
        PGPSecretKey signingKey = getSigningKey( userID );
        PGPPrivateKey privateKey = OpenPGP.extractPrivateKey( signingKey, passphrase );

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ArmoredOutputStream armor = new ArmoredOutputStream( out );
            writeSigned( armor, data, signingKey, privateKey );
            armor.close();
        }
        catch ( Exception e ) {
            log.print( e );
            throw new CryptoException( "unable to sign: " + e, e );
        }

        return out.toByteArray();
    }


    //  ----------------------------------------------------------
    public byte[] decrypt( byte[] data, String passphrase )
        throws CryptoException {
        OpenPGP.Contents contents = OpenPGP.read( data );
        if ( contents.encrypted != null ) {
            contents = OpenPGP.read( new OpenPGP( this ).unwrap( data, passphrase ) );
        }
        if ( contents.literalData == null ) {
            throw new CryptoException( "no data in the OpenPGP message" );
        }

        return contents.literalData;
    }


    //  ----------------------------------------------------------
    public boolean verify( byte[] data, String userID )
        throws CryptoException {
        PGPPublicKey signer = getVerifiedSigner( data );

        return signer != null && OpenPGP.hasUserID( signer, userID );
    }


    //  ----------------------------------------------------------
    public String getSigner( byte[] data )
        throws CryptoException {
        PGPPublicKey signer = getVerifiedSigner( data );

        return ( signer == null ) ? null : OpenPGP.getUserID( signer );
    }


    //  ----------------------------------------------------------
    public String[] getUserIDs()
        throws CryptoException {
        List userIDs = new Vector();

        Iterator rings = getPublicKeyRings().getKeyRings();
        while ( rings.hasNext() ) {
            Iterator ids = ( (PGPPublicKeyRing) rings.next() ).getPublicKey().getUserIDs();
            while ( ids.hasNext() ) {
                userIDs.add( ids.next() );
            }
        }

        return (String[]) userIDs.toArray( new String[ userIDs.size() ] );
    }


    //  ----------------------------------------------------------
    /**
     *  BC is available when the BouncyCastle provider is there.
     */
    public boolean isAvailable() {
        return Security.getProvider( OpenPGP.Provider ) != null;
    }


    //  ==========================================================
    //  Key rings
    //  ==========================================================

    //  ----------------------------------------------------------
    PGPPublicKeyRingCollection getPublicKeyRings() throws CryptoException {
        PGPPublicKeyRingCollection rings;

        synchronized ( KeyringsLock ) {
            try {
                File file = getKeyringFile( PublicKeyringFilename );
                if ( file.exists() ) {
                    rings = new PGPPublicKeyRingCollection( readFile( file ) );
                }
                else {
                    rings = new PGPPublicKeyRingCollection( new Vector() );
                }
            }
            catch ( Exception e ) {
                log.print( e );
                throw new CryptoException( "unable to read the BC public key ring: " + e, e );
            }
        }

        return rings;
    }


    //  ----------------------------------------------------------
    /**
     *  Return all the secret key rings: they stay protected by
     *  their passphrases.
     */
    PGPSecretKeyRingCollection getSecretKeyRings( String passphrase ) throws CryptoException {
        PGPSecretKeyRingCollection rings;

        synchronized ( KeyringsLock ) {
            try {
                File file = getKeyringFile( SecretKeyringFilename );
                if ( file.exists() ) {
                    rings = new PGPSecretKeyRingCollection( readFile( file ) );
                }
                else {
                    rings = new PGPSecretKeyRingCollection( new Vector() );
                }
            }
            catch ( Exception e ) {
                log.print( e );
                throw new CryptoException( "unable to read the BC secret key ring: " + e, e );
            }
        }

        return rings;
    }


    //  ----------------------------------------------------------
    /**
     *  Return whether there is a key ring for the user.
     */
    public boolean isValid( String userID ) throws CryptoException {
        return OpenPGP.findPublicKeyRing( getPublicKeyRings(), userID ) != null;
    }


    //  ----------------------------------------------------------
    /**
     *  Return the fingerprint of the user's master key, or null.
     */
    public String getFingerprint( String userID ) throws CryptoException {
        PGPPublicKeyRing ring = OpenPGP.findPublicKeyRing( getPublicKeyRings(), userID );

        return ( ring == null ) ? null : OpenPGP.toHex( ring.getPublicKey().getFingerprint() );
    }


    //  ----------------------------------------------------------
    /**
     *  Make an RSA signing key with an RSA encryption subkey for the
     *  user, and add it to the key rings.
     */
    public void create( String userID, String passphrase ) throws CryptoException {
        synchronized ( KeyringsLock ) {
            if ( isValid( userID ) ) {
                throw new CryptoException( "a BC key already exists for " + userID );
            }

            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance( "RSA", OpenPGP.Provider );
                generator.initialize( KeySize, new SecureRandom() );
                Date now = new Date();
                PGPKeyPair masterKey = new PGPKeyPair( PGPPublicKey.RSA_GENERAL, generator.generateKeyPair(), now );
                PGPKeyPair encryptionKey = new PGPKeyPair( PGPPublicKey.RSA_GENERAL, generator.generateKeyPair(), now );

                PGPSignatureSubpacketGenerator masterPackets = new PGPSignatureSubpacketGenerator();
                masterPackets.setKeyFlags( false, KeyFlags.CERTIFY_OTHER | KeyFlags.SIGN_DATA );
                masterPackets.setPreferredSymmetricAlgorithms( false, PreferredSymmetricAlgorithms );
                masterPackets.setPreferredHashAlgorithms( false, PreferredHashAlgorithms );
                masterPackets.setPreferredCompressionAlgorithms( false, PreferredCompressionAlgorithms );
                masterPackets.setPrimaryUserID( false, true );

                PGPKeyRingGenerator rings = new PGPKeyRingGenerator(
                    PGPSignature.POSITIVE_CERTIFICATION, masterKey, userID,
                    SymmetricKeyAlgorithmTags.AES_256, OpenPGP.toChars( passphrase ), true,
                    masterPackets.generate(), null, new SecureRandom(), OpenPGP.Provider );

                PGPSignatureSubpacketGenerator subkeyPackets = new PGPSignatureSubpacketGenerator();
                subkeyPackets.setKeyFlags( false, KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE );
                rings.addSubKey( encryptionKey, subkeyPackets.generate(), null );

                saveKeyRings(
                    PGPPublicKeyRingCollection.addPublicKeyRing( getPublicKeyRings(), rings.generatePublicKeyRing() ),
                    PGPSecretKeyRingCollection.addSecretKeyRing( getSecretKeyRings( null ), rings.generateSecretKeyRing() ) );
            }
            catch ( CryptoException ce ) {
                throw ce;
            }
            catch ( Exception e ) {
                log.print( e );
                throw new CryptoException( "unable to create a BC key for " + userID + ": " + e, e );
            }
        }
        log.println( "created BC key for " + userID );
    }


    //  ----------------------------------------------------------
    /**
     *  Remove the user's public and secret key rings.
     */
    public void delete( String userID ) throws CryptoException {
        synchronized ( KeyringsLock ) {
            PGPPublicKeyRingCollection publicRings = getPublicKeyRings();
            PGPSecretKeyRingCollection secretRings = getSecretKeyRings( null );
            boolean found = false;

            PGPPublicKeyRing ring = OpenPGP.findPublicKeyRing( publicRings, userID );
            while ( ring != null ) {
                found = true;
                long keyID = ring.getPublicKey().getKeyID();
                publicRings = PGPPublicKeyRingCollection.removePublicKeyRing( publicRings, ring );
                try {
                    if ( secretRings.contains( keyID ) ) {
                        secretRings = PGPSecretKeyRingCollection.removeSecretKeyRing(
                            secretRings, secretRings.getSecretKeyRing( keyID ) );
                    }
                }
                catch ( Exception e ) {
                    throw new CryptoException( e );
                }
                ring = OpenPGP.findPublicKeyRing( publicRings, userID );
            }
            if ( !found ) {
                throw new CryptoException( "no BC key for " + userID );
            }

            saveKeyRings( publicRings, secretRings );
        }
        log.println( "deleted BC key for " + userID );
    }


    //  ----------------------------------------------------------
    /**
     *  Add the public key rings in the armored or binary data,
     *  replacing those with the same master key.
     */
    public void importPublic( byte[] keyData ) throws CryptoException {
        synchronized ( KeyringsLock ) {
            PGPPublicKeyRingCollection publicRings = getPublicKeyRings();
            int imported = 0;

            try {
                InputStream in = PGPUtil.getDecoderStream( new ByteArrayInputStream( keyData ) );
                PGPObjectFactory factory = new PGPObjectFactory( in );
                Object object = factory.nextObject();
                while ( object != null ) {
                    if ( object instanceof PGPPublicKeyRing ) {
                        PGPPublicKeyRing ring = (PGPPublicKeyRing) object;
                        long keyID = ring.getPublicKey().getKeyID();
                        if ( publicRings.contains( keyID ) ) {
                            publicRings = PGPPublicKeyRingCollection.removePublicKeyRing(
                                publicRings, publicRings.getPublicKeyRing( keyID ) );
                        }
                        publicRings = PGPPublicKeyRingCollection.addPublicKeyRing( publicRings, ring );
                        imported++;
                    }
                    object = factory.nextObject();
                }
            }
            catch ( Exception e ) {
                log.print( e );
                throw new CryptoException( "unable to read the public keys: " + e, e );
            }
            if ( imported <= 0 ) {
                throw new CryptoException( "no public keys to import" );
            }

            saveKeyRings( publicRings, getSecretKeyRings( null ) );
            log.println( "imported " + imported + " BC public key(s)" );
        }
    }


    //  ----------------------------------------------------------
    /**
     *  Return the user's public key ring, armored, or null.
     */
    public String exportPublic( String userID ) throws CryptoException {
        String armored = null;

        PGPPublicKeyRing ring = OpenPGP.findPublicKeyRing( getPublicKeyRings(), userID );
        if ( ring != null ) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ArmoredOutputStream armor = new ArmoredOutputStream( out );
                ring.encode( armor );
                armor.close();
                armored = new String( out.toByteArray(), "US-ASCII" );
            }
            catch ( IOException ioe ) {
                throw new CryptoException( ioe );
            }
        }

        return armored;
    }


    //  ==========================================================
    //  Internals
    //  ==========================================================

    //  ----------------------------------------------------------
    /**
     *  Return the user's secret master key, to sign with.
     */
    private final PGPSecretKey getSigningKey( String userID ) throws CryptoException {
        PGPSecretKey signingKey = null;

        PGPPublicKeyRing ring = OpenPGP.findPublicKeyRing( getPublicKeyRings(), userID );
        if ( ring != null ) {
            try {
                signingKey = getSecretKeyRings( null ).getSecretKey( ring.getPublicKey().getKeyID() );
            }
            catch ( Exception e ) {
                throw new CryptoException( e );
            }
        }
        if ( signingKey == null ) {
            throw new CryptoException( "no BC secret key for " + userID );
        }

        return signingKey;
    }


    //  ----------------------------------------------------------
    /**
     *  Write the data as a compressed, signed OpenPGP message.
     */
    private final void writeSigned( OutputStream out, byte[] data,
                                    PGPSecretKey signingKey, PGPPrivateKey privateKey )
        throws Exception {
        PGPCompressedDataGenerator compresser = new PGPCompressedDataGenerator( CompressionAlgorithmTags.ZLIB );
        OutputStream compressed = compresser.open( out );

        PGPSignatureGenerator signer = new PGPSignatureGenerator(
            signingKey.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256, OpenPGP.Provider );
        signer.initSign( PGPSignature.BINARY_DOCUMENT, privateKey );
        PGPSignatureSubpacketGenerator packets = new PGPSignatureSubpacketGenerator();
        packets.setSignerUserID( false, OpenPGP.getUserID( signingKey.getPublicKey() ) );
        signer.setHashedSubpackets( packets.generate() );
        signer.generateOnePassVersion( false ).encode( compressed );

        PGPLiteralDataGenerator literal = new PGPLiteralDataGenerator();
        OutputStream literalOut = literal.open( compressed, PGPLiteralData.BINARY,
                                                PGPLiteralData.CONSOLE, data.length, new Date() );
        literalOut.write( data );
        signer.update( data );
        literal.close();

        signer.generate().encode( compressed );
        compresser.close();
    }


    //  ----------------------------------------------------------
    /**
     *  Return the master key of whoever signed the data, if the
     *  signature is good, else null.
     */
    private final PGPPublicKey getVerifiedSigner( byte[] data ) throws CryptoException {
        PGPPublicKey signer = null;

        OpenPGP.Contents contents = OpenPGP.read( data );
        if ( contents.isSigned() && contents.literalData != null && contents.signatures != null ) {
            PGPPublicKeyRingCollection rings = getPublicKeyRings();
            try {
                for ( int i = 0; signer == null && i < contents.signatures.size(); i++ ) {
                    PGPSignature signature = contents.signatures.get( i );
                    PGPPublicKey key = rings.getPublicKey( signature.getKeyID() );
                    if ( key != null && verify( contents, signature, key ) ) {
                        signer = rings.getPublicKeyRing( signature.getKeyID() ).getPublicKey();
                    }
                }
            }
            catch ( Exception e ) {
                log.print( e );
                throw new CryptoException( "unable to verify the signature: " + e, e );
            }
        }

        return signer;
    }


    //  ----------------------------------------------------------
    private final boolean verify( OpenPGP.Contents contents, PGPSignature signature, PGPPublicKey key )
        throws Exception {
        boolean verified;

        PGPOnePassSignature onePass = null;
        if ( contents.onePassSignatures != null ) {
            for ( int i = 0; i < contents.onePassSignatures.size(); i++ ) {
                if ( contents.onePassSignatures.get( i ).getKeyID() == signature.getKeyID() ) {
                    onePass = contents.onePassSignatures.get( i );
                }
            }
        }

        if ( onePass == null ) {
            signature.initVerify( key, OpenPGP.Provider );
            signature.update( contents.literalData );
            verified = signature.verify();
        }
        else {
            onePass.initVerify( key, OpenPGP.Provider );
            onePass.update( contents.literalData );
            verified = onePass.verify( signature );
        }

        return verified;
    }


    //  ----------------------------------------------------------
    /**
     *  Write both key rings, each through a new file that then
     *  takes the place of the old one.
     */
    private final void saveKeyRings( PGPPublicKeyRingCollection publicRings,
                                     PGPSecretKeyRingCollection secretRings )
        throws CryptoException {
        try {
            writeFile( getKeyringFile( SecretKeyringFilename ), secretRings.getEncoded() );
            writeFile( getKeyringFile( PublicKeyringFilename ), publicRings.getEncoded() );
        }
        catch ( IOException ioe ) {
            log.print( ioe );
            throw new CryptoException( "unable to write the BC key rings: " + ioe, ioe );
        }
    }


    //  ----------------------------------------------------------
    /**
     *  Return the key ring file in the BC folder of the Envelopes
     *  data directory, making the folder if needed.
     */
    private static File getKeyringFile( String filename ) {
        String dataDirname = ( OS.isMacOsX() || OS.isWindows() ) ? "Envelopes" : ".envelopes";
        File dir = new File( new File( System.getProperty( "user.home" ), dataDirname ), BCKeyringsDirname );
        if ( !dir.exists() ) {
            OS.mkdirs( dir, "700" );
        }

        return new File( dir, filename );
    }


    //  ----------------------------------------------------------
    private static byte[] readFile( File file ) throws IOException {
        InputStream in = new FileInputStream( file );
        try {
            return OpenPGP.readAll( in );
        }
        finally {
            in.close();
        }
    }


    //  ----------------------------------------------------------
    private static void writeFile( File file, byte[] bytes ) throws IOException {
        File newFile = new File( file.getPath() + ".new" );
        OutputStream out = new FileOutputStream( newFile );
        try {
            out.write( bytes );
        }
        finally {
            out.close();
        }
        if ( !newFile.renameTo( file ) ) {
            throw new IOException( "unable to replace " + file );
        }
    }

} // End BCPlugin
