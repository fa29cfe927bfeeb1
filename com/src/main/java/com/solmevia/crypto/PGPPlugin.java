package com.solmevia.crypto;

import com.solmevia.io.IgnoredLog;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;

/**
 * The PGP crypto service: runs the classic PGP command line
 * (pgp -e, -s, -ka, -kx, ...) in batch mode.
 * <p>
 * PGP's key rings are in the .pgp folder of the user's home
 * (user.home), named to the program by PGPPATH and, for a pgp
 * command that runs GnuPG underneath, GNUPGHOME. The passphrase
 * goes on standard input (PGPPASSFD=0). Each run works on files
 * in a new temporary folder. PGP keys are not created from
 * Envelopes: they are made with PGP itself.
 */
public class PGPPlugin extends AbstractPlugin
{
    private static final String DefaultExecutable = "pgp";

    private static final String HomeDirname = ".pgp";

    private static final String BatchMode = "+batchmode";

    private static final String Banner = "Pretty Good Privacy";

    private static final String GoodSignature = "Good signature from \"";

    private static final String FingerprintLabel = "Key fingerprint =";

    private static Log log = new LogFile();


    //  ----------------------------------------------------------
    /**
     *  Return the passphrase as the PGP command line takes it:
     *  PGP reads one line, so the passphrase ends at its first
     *  line break. No passphrase gives an empty one.
     */
    public static String fixPassphrase( String passphrase ) {
        String fixed = ( passphrase == null ) ? "" : passphrase;

        int end = fixed.indexOf( '\n' );
        int returnEnd = fixed.indexOf( '\r' );
        if ( returnEnd >= 0 && ( end < 0 || returnEnd < end ) ) {
            end = returnEnd;
        }
        if ( end >= 0 ) {
            fixed = fixed.substring( 0, end );
        }

        return fixed;
    }


    //  ----------------------------------------------------------
    public String getDefaultExecutable() {
        return DefaultExecutable;
    }


    //  ----------------------------------------------------------
    /**
     *  Return the banner PGP shows, or else the PGP command line run.
     */
    public String getCryptoVersion() throws CryptoException {
        String version = "PGP command line " + getExecutable();

        GPGPlugin.Result result = pgp( new String[] { "-kv" }, null );
        StringTokenizer lines = new StringTokenizer( result.getOutput() + '\n' + result.errors, "\n" );
        while ( lines.hasMoreTokens() ) {
            String line = lines.nextToken().trim();
            if ( line.startsWith( Banner ) ) {
                version = line;
            }
        }

        return version;
    }


    //  ----------------------------------------------------------
    public byte[] signEncryptAndArmor( byte[] data, String fromUserID,
                                       String toUserID, String passphrase )
        throws CryptoException {
        Key signer = getKey( fromUserID );
        Key recipient = getKey( toUserID );
        if ( signer == null || recipient == null ) {
            throw new CryptoException( "no PGP key for " + ( ( signer == null ) ? fromUserID : toUserID ) );
        }

        File dir = makeWorkFolder();
        try {
            File in = writeFile( dir, "in.txt", data );
            File out = new File( dir, "out.asc" );
            GPGPlugin.Result result = pgp( new String[] { "-esa", in.getPath(), recipient.getID(),
                                                          "-u", signer.getID(), "-o", out.getPath() },
                                           passphrase );
            return readOutput( out, result, "sign and encrypt" );
        }
        finally {
            deleteWorkFolder( dir );
        }
    }


    //  ----------------------------------------------------------
    public byte[] sign( byte[] data, String userID, String passphrase )
        throws CryptoException {
        Key signer = getKey( userID );
        if ( signer == null ) {
            throw new CryptoException( "no PGP key for " + userID );
        }

        File dir = makeWorkFolder();
        try {
            File in = writeFile( dir, "in.txt", data );
            File out = new File( dir, "out.asc" );
            GPGPlugin.Result result = pgp( new String[] { "-sa", in.getPath(), "-u", signer.getID(),
                                                          "-o", out.getPath() },
                                           passphrase );
            return readOutput( out, result, "sign" );
        }
        finally {
            deleteWorkFolder( dir );
        }
    }


    //  ----------------------------------------------------------
    public byte[] decrypt( byte[] data, String passphrase )
        throws CryptoException {
        return open( data, passphrase ).output;
    }


    //  ----------------------------------------------------------
    public boolean verify( byte[] data, String userID )
        throws CryptoException {
        String signer = getSigner( data );

        return signer != null && OpenPGP.isUserID( signer, userID );
    }


    //  ----------------------------------------------------------
    public String getSigner( byte[] data )
        throws CryptoException {
        String signer = null;

        try {
            signer = getGoodSigner( open( data, null ).errors );
        }
        catch ( CryptoException ce ) {
            IgnoredLog.getLog().print( ce );
        }

        return signer;
    }


    //  ----------------------------------------------------------
    public String[] getUserIDs()
        throws CryptoException {
        List userIDs = new Vector();

        Iterator keys = listKeys().iterator();
        while ( keys.hasNext() ) {
            userIDs.addAll( ( (Key) keys.next() ).userIDs );
        }

        return (String[]) userIDs.toArray( new String[ userIDs.size() ] );
    }


    //  ----------------------------------------------------------
    /**
     *  PGP is available when its executable runs and lists the key ring.
     */
    public boolean isAvailable() {
        boolean available = false;

        try {
            available = ( pgp( new String[] { "-kv" }, null ).resultCode == 0 );
        }
        catch ( CryptoException ce ) {
            IgnoredLog.getLog().print( ce );
        }
        log.println( "PGP available: " + available );

        return available;
    }


    //  ==========================================================
    //  Key rings
    //  ==========================================================

    //  ----------------------------------------------------------
    /**
     *  Return the public keys PGP extracts that BouncyCastle can read.
     */
    PGPPublicKeyRingCollection getPublicKeyRings() throws CryptoException {
        ByteArrayOutputStream keyData = new ByteArrayOutputStream();

        File dir = makeWorkFolder();
        try {
            int count = 0;
            Iterator keys = listKeys().iterator();
            while ( keys.hasNext() ) {
                Key key = (Key) keys.next();
                if ( key.isOpenPGP ) {
                    File file = new File( dir, "key" + ( count++ ) + ".pgp" );
                    GPGPlugin.Result result = pgp( new String[] { "-kx", key.getID(), file.getPath() }, null );
                    keyData.write( readOutput( file, result, "extract a key" ) );
                }
            }
            return new PGPPublicKeyRingCollection( keyData.toByteArray() );
        }
        catch ( CryptoException ce ) {
            throw ce;
        }
        catch ( Exception e ) {
            throw new CryptoException( "unable to read the PGP public keys: " + e, e );
        }
        finally {
            deleteWorkFolder( dir );
        }
    }


    //  ----------------------------------------------------------
    /**
     *  Return whether the encrypted data holds a signature: PGP
     *  reports the signature it finds when it decrypts.
     */
    boolean isSignedInside( byte[] data, String passphrase ) throws CryptoException {
        String errors = open( data, passphrase ).errors;

        return errors.indexOf( "Signature made" ) >= 0 || errors.indexOf( "Good signature" ) >= 0
            || errors.indexOf( "BAD signature" ) >= 0 || errors.indexOf( "File has signature" ) >= 0;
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
     *  Remove the user's public key (pgp -kr).
     */
    public void delete( String userID ) throws CryptoException {
        Key key = getKey( userID );
        if ( key == null ) {
            throw new CryptoException( "no PGP key for " + userID );
        }

        while ( key != null ) {
            pgp( new String[] { "-kr", key.getID() }, null );
            Key left = getKey( userID );
            if ( left != null && left.fingerprint.equals( key.fingerprint ) ) {
                throw new CryptoException( "PGP did not remove the key for " + userID );
            }
            key = left;
        }
        log.println( "deleted PGP key for " + userID );
    }


    //  ----------------------------------------------------------
    /**
     *  Add the keys to the key ring (pgp -ka).
     */
    public void importPublic( byte[] keyData ) throws CryptoException {
        File dir = makeWorkFolder();
        try {
            File in = writeFile( dir, "keys.asc", keyData );
            GPGPlugin.Result result = pgp( new String[] { "-ka", in.getPath() }, null );
            String report = result.getOutput() + result.errors;
            if ( report.indexOf( "imported:" ) < 0 && report.indexOf( "unchanged:" ) < 0 ) {
                throw new CryptoException( "PGP added no keys: " + report.trim() );
            }
        }
        finally {
            deleteWorkFolder( dir );
        }
    }


    //  ----------------------------------------------------------
    /**
     *  Return the user's public key, armored (pgp -kxa), or null.
     */
    public String exportPublic( String userID ) throws CryptoException {
        String armored = null;

        Key key = getKey( userID );
        if ( key != null ) {
            File dir = makeWorkFolder();
            try {
                File out = new File( dir, "key.asc" );
                GPGPlugin.Result result = pgp( new String[] { "-kxa", key.getID(), out.getPath() }, null );
                armored = new String( readOutput( out, result, "extract a key" ) );
            }
            finally {
                deleteWorkFolder( dir );
            }
        }

        return armored;
    }


    //  ==========================================================
    //  Internals
    //  ==========================================================

    //  ----------------------------------------------------------
    /**
     *  Decrypt or check the data (pgp FILE -o OUT).
     *
     *  @return the plaintext as output, and PGP's report as errors
     */
    private final GPGPlugin.Result open( byte[] data, String passphrase ) throws CryptoException {
        File dir = makeWorkFolder();
        try {
            File in = writeFile( dir, "in.asc", data );
            File out = new File( dir, "out" );
            GPGPlugin.Result result = pgp( new String[] { in.getPath(), "-o", out.getPath() },
                                           GPGPlugin.given( passphrase ) );
            result.output = readOutput( out, result, "decrypt" );
            return result;
        }
        finally {
            deleteWorkFolder( dir );
        }
    }


    //  ----------------------------------------------------------
    /**
     *  Return the user ID of a good signature PGP reported, or null.
     */
    private static String getGoodSigner( String report ) {
        String signer = null;

        int start = report.indexOf( GoodSignature );
        if ( start >= 0 ) {
            start += GoodSignature.length();
            int end = report.indexOf( '"', start );
            if ( end > start ) {
                signer = report.substring( start, end );
            }
        }

        return signer;
    }


    //  ----------------------------------------------------------
    /**
     *  Return the first usable key with a matching user ID, or null.
     */
    private final Key getKey( String userID ) throws CryptoException {
        Key found = null;

        Iterator keys = listKeys().iterator();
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
     *  Return the keys of the public key ring, read from the key
     *  ring view with fingerprints (pgp -kvc).
     *
     *  @return a List of Key
     */
    private final List listKeys() throws CryptoException {
        GPGPlugin.Result result = pgp( new String[] { "-kvc" }, null );
        List keys = new Vector();
        Key key = null;

        StringTokenizer lines = new StringTokenizer( result.getOutput(), "\n" );
        while ( lines.hasMoreTokens() ) {
            String line = lines.nextToken();
            String trimmed = line.trim();
            if ( line.startsWith( "pub" ) ) {
                key = new Key();
                keys.add( key );
                key.usable = ( line.indexOf( "[revoked" ) < 0 ) && ( line.indexOf( "[expired" ) < 0 );
                String algorithm = line.substring( 3 ).trim().toLowerCase();
                key.isOpenPGP = algorithm.startsWith( "rsa" ) || algorithm.startsWith( "dsa" )
                    || algorithm.startsWith( "elg" );
            }
            else if ( key != null && line.startsWith( "uid" ) ) {
                String userID = trimmed.substring( 3 ).trim();
                boolean revoked = false;
                if ( userID.startsWith( "[" ) && userID.indexOf( ']' ) > 0 ) {
                    revoked = userID.substring( 0, userID.indexOf( ']' ) ).indexOf( "revoked" ) >= 0;
                    userID = userID.substring( userID.indexOf( ']' ) + 1 ).trim();
                }
                if ( !revoked ) {
                    key.userIDs.add( userID );
                }
            }
            else if ( key != null && key.fingerprint == null ) {
                String digits = trimmed.startsWith( FingerprintLabel )
                    ? trimmed.substring( FingerprintLabel.length() ) : trimmed;
                digits = digits.replaceAll( " ", "" ).toUpperCase();
                if ( digits.length() >= 32 && digits.matches( "[0-9A-F]+" ) ) {
                    key.fingerprint = digits;
                }
            }
        }

        return keys;
    }


    //  ----------------------------------------------------------
    /**
     *  Run pgp in batch mode on PGP's key rings, with the
     *  passphrase (if any) on standard input.
     */
    private final GPGPlugin.Result pgp( String[] args, String passphrase ) throws CryptoException {
        String[] command = new String[ args.length + 2 ];
        command[0] = getExecutable();
        command[1] = BatchMode;
        System.arraycopy( args, 0, command, 2, args.length );

        String home = getUserDirname( HomeDirname );
        String[] environment = { "PGPPATH=" + home, "GNUPGHOME=" + home, "PGPPASSFD=0",
                                 "LC_ALL=C", "LANG=C", "LANGUAGE=C" };
        byte[] input = ( passphrase == null ) ? null : ( fixPassphrase( passphrase ) + '\n' ).getBytes();

        return GPGPlugin.run( command, environment, input );
    }


    //  ----------------------------------------------------------
    /**
     *  Return what PGP wrote to the file.
     *
     *  @throws CryptoException if PGP wrote nothing
     */
    private static byte[] readOutput( File file, GPGPlugin.Result result, String what ) throws CryptoException {
        if ( !file.exists() || file.length() <= 0 ) {
            String report = result.errors.trim();
            if ( report.indexOf( "Bad passphrase" ) >= 0 ) {
                report = "bad passphrase";
            }
            throw new CryptoException( "PGP unable to " + what + ": " + report );
        }

        try {
            InputStream in = new FileInputStream( file );
            try {
                return OpenPGP.readAll( in );
            }
            finally {
                in.close();
            }
        }
        catch ( IOException ioe ) {
            throw new CryptoException( ioe );
        }
    }


    //  ----------------------------------------------------------
    private static File writeFile( File dir, String name, byte[] data ) throws CryptoException {
        File file = new File( dir, name );
        try {
            OutputStream out = new FileOutputStream( file );
            try {
                out.write( data );
            }
            finally {
                out.close();
            }
        }
        catch ( IOException ioe ) {
            throw new CryptoException( ioe );
        }

        return file;
    }


    //  ----------------------------------------------------------
    private static File makeWorkFolder() throws CryptoException {
        try {
            return Files.createTempDirectory( "envelopes-pgp" ).toFile();
        }
        catch ( IOException ioe ) {
            throw new CryptoException( ioe );
        }
    }


    //  ----------------------------------------------------------
    private static void deleteWorkFolder( File dir ) {
        File[] files = dir.listFiles();
        for ( int i = 0; files != null && i < files.length; i++ ) {
            files[i].delete();
        }
        dir.delete();
    }



    //  ==========================================================
    //  Members
    //  ==========================================================

    /**
     * A key PGP listed.
     */
    private static final class Key
    {
        String  fingerprint;
        boolean usable;
        boolean isOpenPGP;
        List    userIDs = new Vector();

        /** Return the ID PGP is given for the key: its fingerprint. */
        String getID() {
            return "0x" + fingerprint;
        }

        boolean hasUserID( String userID ) {
            return OpenPGP.hasUserID( userIDs, userID );
        }
    }

} // End PGPPlugin
