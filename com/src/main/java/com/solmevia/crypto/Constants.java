package com.solmevia.crypto;

/**
 * Constants of the crypto services.
 */
public interface Constants
{
    /** The version of the crypto plugins. */
    String PluginVersion = "2.0";

    /** The folder in the Envelopes data directory holding the BC key rings. */
    String BCKeyringsDirname = "BC";

    /** The BC public key ring file. */
    String PublicKeyringFilename = "pubring.pgp";

    /** The BC secret key ring file. */
    String SecretKeyringFilename = "secring.pgp";

} // End Constants
