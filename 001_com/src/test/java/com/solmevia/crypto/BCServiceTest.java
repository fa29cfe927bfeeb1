package com.solmevia.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solmevia.crypto.key.KeyService;
import com.solmevia.crypto.key.KeyServiceFactory;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The BC crypto service as the server gets it: by its key class name.
 */
public class BCServiceTest {
    private static final String Alice = "Alice BC <alice@bc.example>";
    private static final String AlicePassphrase = "alice's passphrase";
    private static final String Bob = "Bob BC <bob@bc.example>";
    private static final String BobPassphrase = "bob's passphrase";
    private static final byte[] Data = "Meet me at noon.".getBytes();

    private static CryptoService crypto;

    @BeforeClass
    public static void makeKeys() throws Exception {
        KeyService keys = KeyServiceFactory.getService("BC");
        if (!keys.isValid(Alice)) {
            keys.create(Alice, AlicePassphrase);
        }
        if (!keys.isValid(Bob)) {
            keys.create(Bob, BobPassphrase);
        }
        crypto = CryptoServiceFactory.getService("com.solmevia.crypto.key.BCPlugin");
    }

    @Test
    public void signEncryptAndArmorForRecipientThenDecrypt() throws Exception {
        byte[] ciphertext = crypto.signEncryptAndArmor(Data, "alice@bc.example", Bob, AlicePassphrase);

        assertTrue(new String(ciphertext).startsWith("-----BEGIN PGP MESSAGE-----"));
        OpenPGPAnalyzer analyzer = new OpenPGPAnalyzer(new OpenPGP(crypto));
        assertTrue(analyzer.isEncrypted(ciphertext));
        assertTrue(analyzer.isSigned(ciphertext, BobPassphrase));
        assertFalse(analyzer.isEncrypted(Data));
        assertArrayEquals(Data, crypto.decrypt(ciphertext, BobPassphrase));
    }

    @Test
    public void badPassphraseIsRefused() throws Exception {
        try {
            crypto.signEncryptAndArmor(Data, Alice, Bob, BobPassphrase);
            fail("signed with Bob's passphrase for Alice's key");
        } catch (CryptoException expected) {
        }
        byte[] ciphertext = crypto.signEncryptAndArmor(Data, Alice, Bob, AlicePassphrase);
        try {
            crypto.decrypt(ciphertext, AlicePassphrase);
            fail("decrypted with the wrong passphrase");
        } catch (CryptoException expected) {
        }
    }

    @Test
    public void signAndVerifyTheSigner() throws Exception {
        byte[] signed = crypto.sign(Data, Alice, AlicePassphrase);

        assertTrue(crypto.verify(signed, "<alice@bc.example>"));
        assertFalse(crypto.verify(signed, Bob));
        assertEquals(Alice, crypto.getSigner(signed));
    }

    @Test
    public void privateStorageRoundTrip() throws Exception {
        String passphrase = PrivateStorage.createPassphrase();
        PrivateStorage storage = new PrivateStorage(Alice, passphrase);

        byte[] first = storage.encrypt(Data);
        byte[] second = storage.encrypt(Data);
        assertFalse(Arrays.equals(first, second));
        assertArrayEquals(Data, storage.decrypt(PrivateStorage.toBytes(PrivateStorage.toString(first))));
        assertEquals(5, PrivateStorage.createPassphrase(5).length());
        try {
            new PrivateStorage(Alice, passphrase + "x").decrypt(first);
            fail("private data opened with another passphrase");
        } catch (CryptoException expected) {
        }
    }
}
