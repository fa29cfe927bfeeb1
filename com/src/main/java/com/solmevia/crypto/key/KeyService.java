package com.solmevia.crypto.key;

import com.solmevia.crypto.CryptoException;

/**
 * A key service: creates, deletes, imports and exports the OpenPGP
 * keys of one crypto program.
 * <p>
 * A user ID may be given as "Name &lt;mail&gt;", "&lt;mail&gt;" or "mail".
 */
public interface KeyService
{

    //  ----------------------------------------------------------
    /**
     *  Return the fully qualified class name of the service.
     */
    public String getName() throws CryptoException;


    //  ----------------------------------------------------------
    /**
     *  Return whether the service offers the named function:
     *  "create", "delete", "exportPublic", "importPublic",
     *  "isFunctionSupported" or "isValid".
     */
    public boolean isFunctionSupported( String functionName );


    //  ----------------------------------------------------------
    /**
     *  Return whether the service holds a usable key for the user.
     */
    public boolean isValid( String userID ) throws CryptoException;


    //  ----------------------------------------------------------
    /**
     *  Create a key pair for the user, protected by the passphrase.
     */
    public void create( String userID, String passphrase ) throws CryptoException;


    //  ----------------------------------------------------------
    /**
     *  Delete the user's keys, public and secret.
     */
    public void delete( String userID ) throws CryptoException;


    //  ----------------------------------------------------------
    /**
     *  Add the armored or binary public keys to the service.
     */
    public void importPublic( byte[] keyData ) throws CryptoException;


    //  ----------------------------------------------------------
    /**
     *  Return the user's public key, ASCII armored, or null if the
     *  service has none.
     */
    public String exportPublic( String userID ) throws CryptoException;


    //  ----------------------------------------------------------
    /**
     *  Return the fingerprint of the user's key as upper case hex
     *  digits, or null if the service has no key for the user.
     */
    public String getFingerprint( String userID ) throws CryptoException;

} // End KeyService
