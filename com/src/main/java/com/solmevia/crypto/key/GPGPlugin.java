package com.solmevia.crypto.key;

/**
 * The GnuPG key service, which is also the GnuPG
 * crypto service. Keys are kept in the GnuPG home folder.
 */
public class GPGPlugin extends com.solmevia.crypto.GPGPlugin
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

} // End GPGPlugin
