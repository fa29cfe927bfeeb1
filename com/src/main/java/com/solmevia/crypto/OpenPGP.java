package com.solmevia.crypto;

import com.solmevia.io.IgnoredLog;
import com.solmevia.io.Streamer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Security;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPMarker;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPBEEncryptedData;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;

/**
 * OpenPGP data and keys of a crypto service, read with BouncyCastle.
 * <p>
 * The key rings are those of the service: the BC key ring files,
 * or the keys the GPG or PGP program exports.
 */
public class OpenPGP
{
    /** The BouncyCastle JCE provider's name. */
    static final String Provider = "BC";

    private static final String HexDigits = "0123456789ABCDEF";

    private static final int FingerprintGroupSize = 4;

    static {
        addProvider();
    }

    private final CryptoService crypto;


    //  ----------------------------------------------------------
    /**
     *  Return the public keys in the armored or binary key data.
     *
     *  @return an Iterator of PGPPublicKey
     */
    public Iterator getPublicKeys( byte[] keyData ) throws IOException {
        List keys = new Vector();

        Iterator objects = getObjectList( new ByteArrayInputStream( keyData ) ).iterator();
        while ( objects.hasNext() ) {
            Object object = objects.next();
            if ( object instanceof PGPPublicKey ) {
                keys.add( object );
            }
        }

        return keys.iterator();
    }


    //  ----------------------------------------------------------
    /**
     *  Return the OpenPGP objects read from the armored or binary
     *  stream. Key rings are given as their keys: PGPPublicKey for
     *  a public key ring, PGPSecretKey for a secret key ring.
     */
    public List getObjectList( InputStream in ) throws IOException {
        List objects = new Vector();

        PGPObjectFactory factory = new PGPObjectFactory( PGPUtil.getDecoderStream( in ) );
        Object object = factory.nextObject();
        while ( object != null ) {
            if ( object instanceof PGPPublicKeyRing ) {
                addAll( objects, ( (PGPPublicKeyRing) object ).getPublicKeys() );
            }
            else if ( object instanceof PGPSecretKeyRing ) {
                addAll( objects, ( (PGPSecretKeyRing) object ).getSecretKeys() );
            }
            else {
                objects.add( object );
            }
            object = factory.nextObject();
        }

        return objects;
    }


    //  ----------------------------------------------------------
    /**
     *  Return the key's fingerprint as upper case hex digits.
     */
    public String getFingerprint( PGPPublicKey key ) {
        return toHex( key.getFingerprint() );
    }


    //  ----------------------------------------------------------
    /**
     *  Return the public half of the user's encryption key if the
     *  service holds its secret key, or null.
     */
    public PGPPublicKey getSecretEncryptionKey( String userID ) throws CryptoException {
        PGPPublicKey encryptionKey = null;

        PGPPublicKeyRing ring = findPublicKeyRing( getPlugin().getPublicKeyRings(), userID );
        if ( ring != null ) {
            Set secretKeyIDs = getPlugin().getSecretKeyIDs();
            Iterator keys = ring.getPublicKeys();
            while ( keys.hasNext() ) {
                PGPPublicKey key = (PGPPublicKey) keys.next();
                if ( key.isEncryptionKey() && !key.isRevoked()
                     && secretKeyIDs.contains( new Long( key.getKeyID() ) ) ) {
                    encryptionKey = key;
                }
            }
        }

        return encryptionKey;
    }


    //  ----------------------------------------------------------
    /**
     *  Return the fingerprint in groups of four digits.
     */
    public static String getPrintableFingerprint( String fingerprint ) {
        String printable = fingerprint;

        if ( fingerprint != null ) {
            StringBuffer buffer = new StringBuffer();
            for ( int i = 0; i < fingerprint.length(); i += FingerprintGroupSize ) {
                if ( i > 0 ) {
                    buffer.append( ' ' );
                }
                buffer.append( fingerprint.substring( i,
                    Math.min( i + FingerprintGroupSize, fingerprint.length() ) ) );
            }
            printable = buffer.toString();
        }

        return printable;
    }


    //  ==========================================================
    //  Shared with the plugins and the analyzer
    //  ==========================================================

    //  ----------------------------------------------------------
    /**
     *  Return the data with its encryption layer removed: the
     *  signed or compressed OpenPGP packets inside.
     *
     *  @throws CryptoException if no secret key of the service opens
     *          the data with the passphrase
     */
    byte[] unwrap( byte[] data, String passphrase ) throws CryptoException {
        Contents contents = read( data );
        if ( contents.encrypted == null ) {
            throw new CryptoException( "data is not encrypted" );
        }

        PGPSecretKeyRingCollection secretRings = null;
        CryptoException failure = null;
        byte[] unwrapped = null;

        Iterator encrypted = contents.encrypted.getEncryptedDataObjects();
        while ( unwrapped == null && encrypted.hasNext() ) {
            Object object = encrypted.next();
            try {
                if ( object instanceof PGPPublicKeyEncryptedData ) {
                    PGPPublicKeyEncryptedData keyData = (PGPPublicKeyEncryptedData) object;
                    if ( secretRings == null ) {
                        secretRings = getPlugin().getSecretKeyRings( passphrase );
                    }
                    PGPSecretKey secretKey = secretRings.getSecretKey( keyData.getKeyID() );
                    if ( secretKey != null ) {
                        PGPPrivateKey privateKey = extractPrivateKey( secretKey, passphrase );
                        unwrapped = readAll( keyData.getDataStream( privateKey, Provider ) );
                        checkIntegrity( keyData.isIntegrityProtected() && !keyData.verify() );
                    }
                }
                else if ( object instanceof PGPPBEEncryptedData ) {
                    PGPPBEEncryptedData passphraseData = (PGPPBEEncryptedData) object;
                    unwrapped = readAll( passphraseData.getDataStream( toChars( passphrase ), Provider ) );
                    checkIntegrity( passphraseData.isIntegrityProtected() && !passphraseData.verify() );
                }
            }
            catch ( CryptoException ce ) {
                unwrapped = null;
                failure = ce;
            }
            catch ( Exception e ) {
                unwrapped = null;
                failure = new CryptoException( "unable to decrypt: " + e, e );
            }
        }

        if ( unwrapped == null ) {
            if ( failure == null ) {
                failure = new CryptoException( "no secret key to decrypt the data" );
            }
            throw failure;
        }

        return unwrapped;
    }


    //  ----------------------------------------------------------
    /**
     *  Return the crypto service as a plugin with key rings.
     */
    AbstractPlugin getPlugin() throws CryptoException {
        if ( !( crypto instanceof AbstractPlugin ) ) {
            throw new CryptoException( "no OpenPGP key rings for " + crypto );
        }

        return (AbstractPlugin) crypto;
    }


    //  ----------------------------------------------------------
    /**
     *  Read the parts of an OpenPGP message: encrypted data, or
     *  signatures and literal data, looking inside compressed data.
     */
    static Contents read( byte[] data ) throws CryptoException {
        Contents contents = new Contents();

        try {
            read( new PGPObjectFactory( PGPUtil.getDecoderStream( new ByteArrayInputStream( data ) ) ),
                  contents );
        }
        catch ( Exception e ) {
            IgnoredLog.getLog().print( e );
            throw new CryptoException( "not OpenPGP data: " + e, e );
        }

        return contents;
    }


    //  ----------------------------------------------------------
    /**
     *  Return the secret key's private key, opened with the passphrase.
     *
     *  @throws CryptoException if the passphrase is wrong
     */
    static PGPPrivateKey extractPrivateKey( PGPSecretKey secretKey, String passphrase )
        throws CryptoException {
        PGPPrivateKey privateKey;

        try {
            privateKey = secretKey.extractPrivateKey( toChars( passphrase ), Provider );
        }
        catch ( Exception e ) {
            IgnoredLog.getLog().print( e );
            throw new CryptoException( "bad passphrase for key "
                                       + Long.toHexString( secretKey.getKeyID() ).toUpperCase() );
        }
        if ( privateKey == null ) {
            throw new CryptoException( "no private key in key "
                                       + Long.toHexString( secretKey.getKeyID() ).toUpperCase() );
        }

        return privateKey;
    }


    //  ----------------------------------------------------------
    /**
     *  Return whether the key's user ID is the user ID asked for.
     *  The user ID asked for may be "Name &lt;mail&gt;", "&lt;mail&gt;"
     *  or "mail"; mail addresses and names compare without regard
     *  to case.
     */
    static boolean isUserID( String keyUserID, String userID ) {
        boolean matches = false;

        if ( keyUserID != null && userID != null && getMail( userID ).length() > 0 ) {
            matches = getMail( keyUserID ).equalsIgnoreCase( getMail( userID ) );
            String name = getName( userID );
            if ( matches && name.length() > 0 ) {
                matches = getName( keyUserID ).equalsIgnoreCase( name );
            }
        }

        return matches;
    }


    //  ----------------------------------------------------------
    /**
     *  Return whether one of a key's user IDs is the user ID asked for.
     */
    static boolean hasUserID( List keyUserIDs, String userID ) {
        boolean found = false;
        for ( int i = 0; !found && i < keyUserIDs.size(); i++ ) {
            found = isUserID( (String) keyUserIDs.get( i ), userID );
        }
        return found;
    }


    //  ----------------------------------------------------------
    /**
     *  Return the first key ring with a user ID that matches and
     *  a master key that is not revoked, or null.
     */
    static PGPPublicKeyRing findPublicKeyRing( PGPPublicKeyRingCollection rings, String userID ) {
        PGPPublicKeyRing found = null;

        Iterator i = rings.getKeyRings();
        while ( found == null && i.hasNext() ) {
            PGPPublicKeyRing ring = (PGPPublicKeyRing) i.next();
            if ( !ring.getPublicKey().isRevoked() && hasUserID( ring.getPublicKey(), userID ) ) {
                found = ring;
            }
        }

        return found;
    }


    //  ----------------------------------------------------------
    /**
     *  Return whether one of the key's user IDs matches.
     */
    static boolean hasUserID( PGPPublicKey key, String userID ) {
        boolean found = false;

        Iterator ids = key.getUserIDs();
        while ( !found && ids.hasNext() ) {
            found = isUserID( (String) ids.next(), userID );
        }

        return found;
    }


    //  ----------------------------------------------------------
    /**
     *  Return the ring's key to encrypt with: a subkey if it has one,
     *  else the master key; null if it has none.
     */
    static PGPPublicKey getEncryptionKey( PGPPublicKeyRing ring ) {
        PGPPublicKey encryptionKey = null;

        Iterator keys = ring.getPublicKeys();
        while ( keys.hasNext() ) {
            PGPPublicKey key = (PGPPublicKey) keys.next();
            if ( key.isEncryptionKey() && !key.isRevoked()
                 && ( encryptionKey == null || encryptionKey.isMasterKey() ) ) {
                encryptionKey = key;
            }
        }

        return encryptionKey;
    }


    //  ----------------------------------------------------------
    /**
     *  Return the first user ID of the key, or null.
     */
    static String getUserID( PGPPublicKey key ) {
        Iterator ids = key.getUserIDs();

        return ids.hasNext() ? (String) ids.next() : null;
    }


    //  ----------------------------------------------------------
    /**
     *  Return the IDs of the keys in the secret key rings.
     *
     *  @return a Set of Long
     */
    static Set getKeyIDs( PGPSecretKeyRingCollection rings ) {
        Set keyIDs = new HashSet();

        Iterator i = rings.getKeyRings();
        while ( i.hasNext() ) {
            Iterator keys = ( (PGPSecretKeyRing) i.next() ).getSecretKeys();
            while ( keys.hasNext() ) {
                keyIDs.add( new Long( ( (PGPSecretKey) keys.next() ).getKeyID() ) );
            }
        }

        return keyIDs;
    }


    //  ----------------------------------------------------------
    /**
     *  Register the BouncyCastle JCE provider, once.
     */
    static synchronized void addProvider() {
        if ( Security.getProvider( Provider ) == null ) {
            Security.addProvider( new BouncyCastleProvider() );
        }
    }


    //  ----------------------------------------------------------
    static String toHex( byte[] bytes ) {
        StringBuffer hex = new StringBuffer();
        for ( int i = 0; i < bytes.length; i++ ) {
            hex.append( HexDigits.charAt( ( bytes[i] >> 4 ) & 0xf ) );
            hex.append( HexDigits.charAt( bytes[i] & 0xf ) );
        }

        return hex.toString();
    }


    //  ----------------------------------------------------------
    static char[] toChars( String passphrase ) {
        return passphrase == null ? new char[0] : passphrase.toCharArray();
    }


    //  ----------------------------------------------------------
    static byte[] readAll( InputStream in ) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Streamer.copy( in, out );

        return out.toByteArray();
    }


    //  ==========================================================
    //  Members
    //  ==========================================================

    /**
     * The parts of an OpenPGP message.
     */
    static final class Contents
    {
        PGPEncryptedDataList    encrypted;
        PGPOnePassSignatureList onePassSignatures;
        PGPSignatureList        signatures;
        byte[]                  literalData;

        boolean isSigned() {
            return onePassSignatures != null || signatures != null;
        }
    }


    //  ----------------------------------------------------------
    private static void read( PGPObjectFactory factory, Contents contents )
        throws IOException, PGPException {
        Object object = factory.nextObject();
        while ( object != null && contents.encrypted == null ) {
            if ( object instanceof PGPEncryptedDataList ) {
                contents.encrypted = (PGPEncryptedDataList) object;
            }
            else if ( object instanceof PGPCompressedData ) {
                read( new PGPObjectFactory( ( (PGPCompressedData) object ).getDataStream() ), contents );
            }
            else if ( object instanceof PGPOnePassSignatureList ) {
                contents.onePassSignatures = (PGPOnePassSignatureList) object;
            }
            else if ( object instanceof PGPSignatureList ) {
                contents.signatures = (PGPSignatureList) object;
            }
            else if ( object instanceof PGPLiteralData ) {
                contents.literalData = readAll( ( (PGPLiteralData) object ).getInputStream() );
            }
            else if ( !( object instanceof PGPMarker ) ) {
                throw new IOException( "unexpected OpenPGP object: " + object.getClass().getName() );
            }

            object = ( contents.encrypted == null ) ? factory.nextObject() : null;
        }
    }


    //  ----------------------------------------------------------
    private static void checkIntegrity( boolean modified ) throws CryptoException {
        if ( modified ) {
            throw new CryptoException( "encrypted data was modified" );
        }
    }


    //  ----------------------------------------------------------
    /**
     *  Return the mail address of a user ID: the part in angle
     *  brackets, or the whole ID if it has none and holds an '@'.
     */
    private static String getMail( String userID ) {
        String mail = "";

        int start = userID.lastIndexOf( '<' );
        int end = userID.lastIndexOf( '>' );
        if ( start >= 0 && end > start ) {
            mail = userID.substring( start + 1, end ).trim();
        }
        else if ( userID.indexOf( '@' ) > 0 ) {
            mail = userID.trim();
        }

        return mail;
    }


    //  ----------------------------------------------------------
    /**
     *  Return the name of a user ID: the part before the angle brackets.
     */
    private static String getName( String userID ) {
        String name = "";

        int start = userID.lastIndexOf( '<' );
        if ( start > 0 ) {
            name = userID.substring( 0, start ).trim();
        }

        return name;
    }


    //  ----------------------------------------------------------
    private static void addAll( List list, Iterator items ) {
        while ( items.hasNext() ) {
            list.add( items.next() );
        }
    }


    //  ==========================================================
    //  Constructors
    //  ==========================================================

    //  ----------------------------------------------------------
    public OpenPGP( CryptoService crypto ) {
        this.crypto = crypto;
    }

} // End OpenPGP
