package com.solmevia.crypto.key;

import com.solmevia.crypto.CryptoException;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

/**
 * Manages keys from the command line:
 * <pre>
 *   CommandLineUtility SERVICE create "USER ID" PASSPHRASE
 *   CommandLineUtility SERVICE delete "USER ID"
 *   CommandLineUtility SERVICE export "USER ID"
 * </pre>
 * SERVICE is the short name of the crypto program: BC, GPG or PGP.
 * The exported public key is written to standard output.
 * <p>
 * The program does not exit itself, so it may also be called from
 * other Java code.
 */
public class CommandLineUtility
    implements Constants
{
    private static final String Usage =
        "usage: CommandLineUtility BC|GPG|PGP create|delete|export \"USER ID\" [PASSPHRASE]";

    private static final String ExportCommand = "export";

    private static Log log = new LogFile();


    //  ----------------------------------------------------------
    public static void main( String[] args ) {
        if ( args == null || args.length < 3 ) {
            System.err.println( Usage );
        }
        else {
            try {
                run( args[0], args[1], args[2], ( args.length > 3 ) ? args[3] : null );
            }
            catch ( CryptoException ce ) {
                log.print( ce );
                System.err.println( args[1] + " failed: " + ce.getMessage() );
            }
        }
    }


    //  ----------------------------------------------------------
    private static void run( String serviceName, String command, String userID, String passphrase )
        throws CryptoException {
        KeyService service = KeyServiceFactory.getService( serviceName );
        log.println( command + ' ' + userID + " with " + serviceName );

        if ( CreateFunction.equals( command ) ) {
            if ( passphrase == null ) {
                throw new CryptoException( "a passphrase is needed to create a key" );
            }
            checkSupported( service, serviceName, CreateFunction );
            service.create( userID, passphrase );
            System.out.println( "created " + serviceName + " key for " + userID
                                + ", fingerprint " + service.getFingerprint( userID ) );
        }
        else if ( DeleteFunction.equals( command ) ) {
            checkSupported( service, serviceName, DeleteFunction );
            service.delete( userID );
            System.out.println( "deleted " + serviceName + " key for " + userID );
        }
        else if ( ExportCommand.equals( command ) ) {
            checkSupported( service, serviceName, ExportPublicFunction );
            String key = service.exportPublic( userID );
            if ( key == null || key.trim().length() <= 0 ) {
                throw new CryptoException( "no " + serviceName + " key for " + userID );
            }
            System.out.print( key );
        }
        else {
            throw new CryptoException( "unknown command \"" + command + "\"\n" + Usage );
        }
    }


    //  ----------------------------------------------------------
    private static void checkSupported( KeyService service, String serviceName, String function )
        throws CryptoException {
        if ( !service.isFunctionSupported( function ) ) {
            throw new CryptoException( serviceName + " does not " + function + " keys" );
        }
    }

} // End CommandLineUtility
