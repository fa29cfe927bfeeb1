package com.solmevia.crypto.key;

/**
 * The BouncyCastle key service, which is also the BouncyCastle
 * crypto service. Keys are kept in the BC key ring files.
 */
public class BCPlugin extends com.solmevia.crypto.BCPlugin
    implements KeyService, Constants
{
    //  ----------------------------------------------------------
    public boolean isFunctionSupported( String functionName ) {
        return CreateFunction.equals( functionName )
            || DeleteFunction.equals( functionName )
            || ExportPublicFunction.equals( functionName )
            || ImportPublicFunction.equals( functionName )
            || IsFunctionSupportedFunction.equals( functionName )
            || IsValidFunction.equals( functionName );
    }

} // End BCPlugin
