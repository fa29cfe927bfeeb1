package com.solmevia.crypto;

import com.solmevia.io.IgnoredLog;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.util.Subprogram;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;

/**
 * The GnuPG crypto service: runs the gpg program (GnuPG 2).
 * <p>
 * gpg runs in batch mode on the GnuPG home folder of the user's home
 * (user.home), with the passphrase given on standard input and asked
 * for through the loopback pinentry. Before a secret key is used,
 * the passphrase gpg-agent has cached for it is cleared, so each
 * passphrase given is checked.
 */
public class GPGPlugin extends AbstractPlugin
{
    private static final String DefaultExecutable = "gpg";

    private static final String AgentCommand = "gpg-connect-agent";

    private static final String HomeDirname = ".gnupg";

    private static final String StatusPrefix = "[GNUPG:] ";

    private static final String KeyType = "rsa2048";

    /** The public key algorithms BouncyCastle reads: RSA, ElGamal, DSA. */
    private static final String OpenPGPAlgorithms = " 1 2 3 16 17 20 ";

    private static Log log = new LogFile();


    //  ----------------------------------------------------------
    public String getDefaultExecutable() {
        return DefaultExecutable;
    }


    //  ----------------------------------------------------------
    public String getCryptoVersion() throws CryptoException {
        Result result = run( new String[] { getExecutable(), "--version" }, null, null );
        result.check( "tell the GPG version" );
        StringTokenizer lines = new StringTokenizer( result.getOutput(), "\n" );

        return lines.hasMoreTokens() ? lines.nextToken().trim() : getExecutable();
    }


    //  ----------------------------------------------------------
    public byte[] signEncryptAndArmor( byte[] data, String fromUserID,
                                       String toUserID, String passphrase )
        throws CryptoException {
        Key signer = getSecretKey( fromUserID );
        Key recipient = getKey( toUserID );
        if ( recipient == null ) {
            throw new CryptoException( "no GPG key for " + toUserID );
        }

        clearPassphrases( signer );
        Result result = gpg( new String[] { "--armor", "--local-user", signer.fingerprint,
                                            "--recipient", recipient.fingerprint, "--sign", "--encrypt" },
                             given( passphrase ), data );
        result.check( "sign and encrypt" );

        return result.output;
    }


    //  ----------------------------------------------------------
    public byte[] sign( byte[] data, String userID, String passphrase )
        throws CryptoException {
        Key signer = getSecretKey( userID );

        clearPassphrases( signer );
        Result result = gpg( new String[] { "--armor", "--local-user", signer.fingerprint, "--sign" },
                             given( passphrase ), data );
        result.check( "sign" );

        return result.output;
    }


    //  ----------------------------------------------------------
    public byte[] decrypt( byte[] data, String passphrase )
        throws CryptoException {
        clearPassphrases( listKeys( true ) );
        Result result = gpg( new String[] { "--decrypt" }, given( passphrase ), data );
        boolean decrypted = result.hasStatus( "DECRYPTION_OKAY" )
            || ( result.hasStatus( "PLAINTEXT" ) && !result.hasStatus( "BEGIN_DECRYPTION" ) );
        if ( !decrypted ) {
            throw new CryptoException( "GPG unable to decrypt: " + result.errors );
        }

        return result.output;
    }


    //  ----------------------------------------------------------
    public boolean verify( byte[] data, String userID )
        throws CryptoException {
        Key signer = getVerifiedSigner( data );

        return signer != null && signer.hasUserID( userID );
    }


    //  ----------------------------------------------------------
    public String getSigner( byte[] data )
        throws CryptoException {
        Key signer = getVerifiedSigner( data );

        return ( signer == null || signer.userIDs.isEmpty() ) ? null : (String) signer.userIDs.get( 0 );
    }


    //  ----------------------------------------------------------
    public String[] getUserIDs()
        throws CryptoException {
        List userIDs = new Vector();

        Iterator keys = listKeys( false ).iterator();
        while ( keys.hasNext() ) {
            userIDs.addAll( ( (Key) keys.next() ).userIDs );
        }

        return (String[]) userIDs.toArray( new String[ userIDs.size() ] );
    }


    //  ----------------------------------------------------------
    /**
     *  GPG is available when its executable runs.
     */
    public boolean isAvailable() {
        boolean available = false;

        try {
            Result result = run( new String[] { getExecutable(), "--version" }, null, null );
            available = ( result.resultCode == 0 );
        }
        catch ( CryptoException ce ) {
            IgnoredLog.getLog().print( ce );
        }
        log.println( "GPG available: " + available );

        return available;
    }


    //  ==========================================================
    //  Key rings
    //  ==========================================================

    //  ----------------------------------------------------------
    /**
     *  Return the public keys gpg exports that BouncyCastle can read.
     */
    PGPPublicKeyRingCollection getPublicKeyRings() throws CryptoException {
        List args = new Vector();
        args.add( "--export" );
        Iterator keys = listKeys( false ).iterator();
        while ( keys.hasNext() ) {
            Key key = (Key) keys.next();
            if ( OpenPGPAlgorithms.indexOf( ' ' + key.algorithm + ' ' ) >= 0 ) {
                args.add( key.fingerprint );
            }
        }

        PGPPublicKeyRingCollection rings;
        try {
            if ( args.size() > 1 ) {
                Result result = gpg( (String[]) args.toArray( new String[ args.size() ] ), null, null );
                result.check( "export" );
                rings = new PGPPublicKeyRingCollection( result.output );
            }
            else {
                rings = new PGPPublicKeyRingCollection( new Vector() );
            }
        }
        catch ( CryptoException ce ) {
            throw ce;
        }
        catch ( Exception e ) {
            throw new CryptoException( "unable to read the GPG public keys: " + e, e );
        }

        return rings;
    }


    //  ----------------------------------------------------------
    Set getSecretKeyIDs() throws CryptoException {
        Set keyIDs = new HashSet();

        Iterator keys = listKeys( true ).iterator();
        while ( keys.hasNext() ) {
            Iterator ids = ( (Key) keys.next() ).keyIDs.iterator();
            while ( ids.hasNext() ) {
                keyIDs.add( new Long( Long.parseUnsignedLong( (String) ids.next(), 16 ) ) );
            }
        }

        return keyIDs;
    }


    //  ----------------------------------------------------------
    /**
     *  Return whether the encrypted data holds a signature: gpg
     *  removes the encryption, and the packets inside are read.
     */
    boolean isSignedInside( byte[] data, String passphrase ) throws CryptoException {
        clearPassphrases( listKeys( true ) );
        Result result = gpg( new String[] { "--unwrap" }, given( passphrase ), data );
        result.check( "unwrap" );

        return OpenPGP.read( result.output ).isSigned();
    }


    //  ----------------------------------------------------------
    public boolean isValid( String userID ) throws CryptoException {
        return getKey( userID ) != null;
    }


    //  ----------------------------------------------------------
    public String getFingerprint( String userID ) throws CryptoException {
        Key key = getKey( userID );

        return ( key == null ) ? null : key.fingerprint;
    }


    //  ----------------------------------------------------------
    /**
     *  Make an RSA signing key with an RSA encryption subkey.
     */
    public void create( String userID, String passphrase ) throws CryptoException {
        if ( isValid( userID ) ) {
            throw new CryptoException( "a GPG key already exists for " + userID );
        }

        Result result = gpg( new String[] { "--quick-gen-key", userID, KeyType, "sign,cert", "never" },
                             given( passphrase ), null );
        result.check( "create a key" );
        String fingerprint = result.getStatus( "KEY_CREATED" );
        fingerprint = fingerprint.substring( fingerprint.lastIndexOf( ' ' ) + 1 );

        result = gpg( new String[] { "--quick-add-key", fingerprint, KeyType, "encr", "never" },
                      given( passphrase ), null );
        result.check( "add an encryption key" );
        log.println( "created GPG key for " + userID + ": " + fingerprint );
    }


    //  ----------------------------------------------------------
    public void delete( String userID ) throws CryptoException {
        Key key = getKey( userID );
        if ( key == null ) {
            throw new CryptoException( "no GPG key for " + userID );
        }

        while ( key != null ) {
            gpg( new String[] { "--delete-secret-and-public-key", key.fingerprint }, null, null )
                .check( "delete a key" );
            key = getKey( userID );
        }
        log.println( "deleted GPG key for " + userID );
    }


    //  ----------------------------------------------------------
    public void importPublic( byte[] keyData ) throws CryptoException {
        Result result = gpg( new String[] { "--import" }, null, keyData );
        if ( !result.hasStatus( "IMPORT_OK" ) ) {
            throw new CryptoException( "GPG imported no keys: " + result.errors );
        }
    }


    //  ----------------------------------------------------------
    public String exportPublic( String userID ) throws CryptoException {
        String armored = null;

        Key key = getKey( userID );
        if ( key != null ) {
            Result result = gpg( new String[] { "--armor", "--export", key.fingerprint }, null, null );
            result.check( "export a key" );
            armored = result.getOutput();
        }

        return armored;
    }


    //  ==========================================================
    //  Internals
    //  ==========================================================

    //  ----------------------------------------------------------
    /**
     *  Return the first usable public key with a matching user ID, or null.
     */
    private final Key getKey( String userID ) throws CryptoException {
        return findKey( false, userID );
    }


    //  ----------------------------------------------------------
    private final Key getSecretKey( String userID ) throws CryptoException {
        Key found = findKey( true, userID );
        if ( found == null ) {
            throw new CryptoException( "no GPG secret key for " + userID );
        }

        return found;
    }


    //  ----------------------------------------------------------
    private final Key findKey( boolean secret, String userID ) throws CryptoException {
        Key found = null;

        Iterator keys = listKeys( secret ).iterator();
        while ( found == null && keys.hasNext() ) {
            Key key = (Key) keys.next();
            if ( key.usable && key.hasUserID( userID ) ) {
                found = key;
            }
        }

        return found;
    }


    //  ----------------------------------------------------------
    /**
     *  Return the key whose good signature the data carries, or null.
     */
    private final Key getVerifiedSigner( byte[] data ) throws CryptoException {
        Key signer = null;

        Result result = gpg( new String[] { "--verify" }, null, data );
        String validSignature = result.getStatus( "VALIDSIG" );
        if ( validSignature != null && result.hasStatus( "GOODSIG" ) ) {
            String fingerprint = validSignature.substring( validSignature.lastIndexOf( ' ' ) + 1 );
            Iterator keys = listKeys( false ).iterator();
            while ( signer == null && keys.hasNext() ) {
                Key key = (Key) keys.next();
                if ( key.fingerprint.equals( fingerprint ) ) {
                    signer = key;
                }
            }
        }

        return signer;
    }


    //  ----------------------------------------------------------
    /**
     *  Return the keys of the public (or secret) key ring.
     *
     *  @return a List of Key
     */
    private final List listKeys( boolean secret ) throws CryptoException {
        Result result = gpg( new String[] { secret ? "--list-secret-keys" : "--list-keys",
                                            "--with-colons", "--with-keygrip" }, null, null );
        List keys = new Vector();
        Key key = null;
        boolean inSubkey = false;

        StringTokenizer lines = new StringTokenizer( result.getOutput(), "\n" );
        while ( lines.hasMoreTokens() ) {
            String[] fields = lines.nextToken().split( ":", -1 );
            String type = fields[0];
            if ( type.equals( "pub" ) || type.equals( "sec" ) ) {
                key = new Key();
                keys.add( key );
                key.usable = ( "rei".indexOf( fields[1] ) < 0 ) && fields[11].indexOf( 'D' ) < 0;
                key.algorithm = fields[3];
                key.keyIDs.add( fields[4] );
                inSubkey = false;
            }
            else if ( key != null && ( type.equals( "sub" ) || type.equals( "ssb" ) ) ) {
                key.keyIDs.add( fields[4] );
                inSubkey = true;
            }
            else if ( key != null && type.equals( "fpr" ) && !inSubkey ) {
                key.fingerprint = fields[9];
            }
            else if ( key != null && type.equals( "grp" ) ) {
                key.grips.add( fields[9] );
            }
            else if ( key != null && type.equals( "uid" ) && fields[1].indexOf( 'r' ) < 0 ) {
                key.userIDs.add( unescape( fields[9] ) );
            }
        }

        return keys;
    }


    //  ----------------------------------------------------------
    /**
     *  Have gpg-agent forget the passphrases it keeps for the keys.
     */
    private final void clearPassphrases( Key key ) {
        List keys = new Vector();
        keys.add( key );
        clearPassphrases( keys );
    }


    //  ----------------------------------------------------------
    private final void clearPassphrases( List keys ) {
        List command = new Vector();
        command.add( getAgentCommand() );
        command.add( "--homedir" );
        command.add( getUserDirname( HomeDirname ) );
        Iterator i = keys.iterator();
        while ( i.hasNext() ) {
            Iterator grips = ( (Key) i.next() ).grips.iterator();
            while ( grips.hasNext() ) {
                command.add( "CLEAR_PASSPHRASE --mode=normal " + grips.next() );
            }
        }
        command.add( "/bye" );

        try {
            run( (String[]) command.toArray( new String[ command.size() ] ), null, null );
        }
        catch ( CryptoException ce ) {
            log.println( "unable to clear the cached passphrases: " + ce.getMessage() );
        }
    }


    //  ----------------------------------------------------------
    /**
     *  Return gpg-connect-agent, from the folder of the gpg executable.
     */
    private final String getAgentCommand() {
        String agent = AgentCommand;
        File executable = new File( getExecutable() );
        if ( executable.getParent() != null ) {
            agent = new File( executable.getParentFile(), AgentCommand ).getPath();
        }

        return agent;
    }



    //  ----------------------------------------------------------
    /**
     *  Run gpg in batch mode on the user's GnuPG home, with status
     *  lines on standard error, the passphrase (if any) as the first
     *  line of standard input and the data after it.
     */
    private final Result gpg( String[] args, String passphrase, byte[] data ) throws CryptoException {
        List command = new Vector();
        command.add( getExecutable() );
        String[] options = { "--homedir", getUserDirname( HomeDirname ), "--batch", "--no-tty", "--yes",
                             "--pinentry-mode", "loopback", "--trust-model", "always",
                             "--no-auto-key-retrieve", "--status-fd", "2" };
        for ( int i = 0; i < options.length; i++ ) {
            command.add( options[i] );
        }
        byte[] input = data;
        if ( passphrase != null ) {
            command.add( "--passphrase-fd" );
            command.add( "0" );
            input = Subprogram.addBytes( ( passphrase + '\n' ).getBytes(), ( data == null ) ? new byte[0] : data );
        }
        for ( int i = 0; i < args.length; i++ ) {
            command.add( args[i] );
        }

        return run( (String[]) command.toArray( new String[ command.size() ] ), null, input );
    }


    //  ----------------------------------------------------------
    /**
     *  Run a program through Subprogram, feeding it the input.
     */
    static Result run( String[] command, String[] environment, byte[] input ) throws CryptoException {
        Result result = new Result();

        Subprogram subprogram = new Subprogram( command, environment );
        try {
            if ( input != null ) {
                subprogram.write( input );
            }
            subprogram.run();
            result.resultCode = subprogram.getResultCode();
            result.output = subprogram.getStdoutByteArray();
            result.errors = subprogram.getStderrString();
        }
        catch ( IOException ioe ) {
            throw new CryptoException( "unable to run " + command[0] + ": " + ioe.getMessage(), ioe );
        }
        finally {
            subprogram.close();
        }

        return result;
    }


    //  ----------------------------------------------------------
    /**
     *  Return the passphrase, an empty one for none.
     */
    static String given( String passphrase ) {
        return ( passphrase == null ) ? "" : passphrase;
    }


    //  ----------------------------------------------------------
    /**
     *  Decode the \xHH escapes gpg puts in colon listings.
     */
    private static String unescape( String field ) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for ( int i = 0; i < field.length(); i++ ) {
            char c = field.charAt( i );
            if ( c == '\\' && i + 3 < field.length() && field.charAt( i + 1 ) == 'x' ) {
                bytes.write( Integer.parseInt( field.substring( i + 2, i + 4 ), 16 ) );
                i += 3;
            }
            else {
                byte[] encoded = String.valueOf( c ).getBytes( java.nio.charset.StandardCharsets.UTF_8 );
                bytes.write( encoded, 0, encoded.length );
            }
        }

        return new String( bytes.toByteArray(), java.nio.charset.StandardCharsets.UTF_8 );
    }


    //  ==========================================================
    //  Members
    //  ==========================================================

    /**
     * A key listed by gpg.
     */
    private static final class Key
    {
        String  fingerprint;
        String  algorithm;
        boolean usable;
        List    keyIDs = new Vector();
        List    grips = new Vector();
        List    userIDs = new Vector();

        boolean hasUserID( String userID ) {
            return OpenPGP.hasUserID( userIDs, userID );
        }
    }


    /**
     * What a program run gave back.
     */
    static final class Result
    {
        int    resultCode;
        byte[] output = new byte[0];
        String errors = "";

        String getOutput() {
            return new String( output, java.nio.charset.StandardCharsets.UTF_8 );
        }

        /** Return the arguments of the first status line of the keyword, or null. */
        String getStatus( String keyword ) {
            String status = null;
            StringTokenizer lines = new StringTokenizer( errors, "\n" );
            while ( status == null && lines.hasMoreTokens() ) {
                String line = lines.nextToken().trim();
                if ( line.equals( StatusPrefix + keyword ) || line.startsWith( StatusPrefix + keyword + ' ' ) ) {
                    status = line.substring( StatusPrefix.length() + keyword.length() ).trim();
                }
            }
            return status;
        }

        boolean hasStatus( String keyword ) {
            return getStatus( keyword ) != null;
        }

        /** Throw a CryptoException if the program failed. */
        void check( String what ) throws CryptoException {
            if ( resultCode != 0 ) {
                String problem = hasStatus( "BAD_PASSPHRASE" ) ? "bad passphrase" : errors.trim();
                throw new CryptoException( "unable to " + what + ": " + problem );
            }
        }
    }

} // End GPGPlugin
