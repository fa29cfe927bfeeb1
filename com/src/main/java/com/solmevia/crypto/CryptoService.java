package com.solmevia.crypto;

/**
 * A crypto service: signs, encrypts, decrypts and verifies data
 * with OpenPGP, using the keys of one crypto program.
 * <p>
 * User IDs are OpenPGP user IDs, such as
 * "Test User &lt;test@example.com&gt;".
 */
public interface CryptoService
{

    //  ----------------------------------------------------------
    /**
     *  Return the fully qualified class name of the service.
     */
    public String getName() throws CryptoException;


    //  ----------------------------------------------------------
    /**
     *  Return the version of this plugin.
     */
    public String getPluginVersion() throws CryptoException;


    //  ----------------------------------------------------------
    /**
     *  Return the version of the crypto program the plugin uses.
     */
    public String getCryptoVersion() throws CryptoException;


    //  ----------------------------------------------------------
    /**
     *  Sign the data with the sender's secret key, encrypt it for
     *  the recipient's public key, and ASCII armor the result.
     *
     *  @param data        the plaintext
     *  @param fromUserID  the signer
     *  @param toUserID    the recipient
     *  @param passphrase  the signer's passphrase
     *  @return the armored ciphertext
     *  @throws CryptoException if a key is missing or the passphrase is wrong
     */
    public byte[] signEncryptAndArmor( byte[] data, String fromUserID,
                                       String toUserID, String passphrase )
        throws CryptoException;


    //  ----------------------------------------------------------
    /**
     *  Sign the data with the user's secret key, and ASCII armor
     *  the result.
     */
    public byte[] sign( byte[] data, String userID, String passphrase )
        throws CryptoException;


    //  ----------------------------------------------------------
    /**
     *  Decrypt armored or binary OpenPGP data with the recipient's
     *  passphrase. Signatures inside are not checked.
     */
    public byte[] decrypt( byte[] data, String passphrase )
        throws CryptoException;


    //  ----------------------------------------------------------
    /**
     *  Return whether the data carries a good signature by the user.
     */
    public boolean verify( byte[] data, String userID )
        throws CryptoException;


    //  ----------------------------------------------------------
    /**
     *  Return the user ID of whoever signed the data, or null.
     */
    public String getSigner( byte[] data )
        throws CryptoException;


    //  ----------------------------------------------------------
    /**
     *  Return the user IDs of all the keys the service holds.
     */
    public String[] getUserIDs()
        throws CryptoException;


    //  ----------------------------------------------------------
    /**
     *  Return whether the crypto program is installed and runs.
     */
    public boolean isAvailable();

} // End CryptoService
