package com.solmevia.crypto.key;

/**
 * Manages keys from the command line:
 * <pre>
 *   CommandLineUtility SERVICE create|delete|export "USER ID" [PASSPHRASE]
 * </pre>
 */
public class CommandLineUtility
{


    //  ----------------------------------------------------------
    public static void main( String[] args ) {
        throw new UnsupportedOperationException( "not written yet" );
    }

} // End CommandLineUtility
