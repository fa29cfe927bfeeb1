package com.solmevia.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solmevia.crypto.key.KeyService;
import com.solmevia.crypto.key.KeyServiceFactory;

import java.io.File;
import java.util.Arrays;

import org.bouncycastle.openpgp.PGPPublicKey;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The GnuPG services as the server and control panel get them, and
 * mail between a BC user and a GPG user.
 */
public class GPGServiceTest {
    private static final String Alice = "Alice GPG <alice@gpg.example>";
    private static final String AlicePassphrase = "alice's gpg passphrase";
    private static final String Bob = "Bob GPG <bob@gpg.example>";
    private static final String BobPassphrase = "bob's gpg passphrase";
    private static final byte[] Data = "Meet me at noon.".getBytes();

    private static KeyService keys;
    private static CryptoService crypto;

    @BeforeClass
    public static void makeKeys() throws Exception {
        keys = KeyServiceFactory.getService("GPG");
        crypto = CryptoServiceFactory.getService("com.solmevia.crypto.key.GPGPlugin");
        assertTrue("gpg runs", crypto.isAvailable());
        addKey(keys, Alice, AlicePassphrase);
        addKey(keys, Bob, BobPassphrase);
    }

    @AfterClass
    public static void stopAgent() throws Exception {
        stopAgent(new File(System.getProperty("user.home"), ".gnupg"));
    }

    static void addKey(KeyService service, String userID, String passphrase) throws Exception {
        if (!service.isValid(userID)) {
            service.create(userID, passphrase);
        }
    }

    static void stopAgent(File home) throws Exception {
        new ProcessBuilder("gpgconf", "--homedir", home.getPath(), "--kill", "gpg-agent")
            .redirectErrorStream(true).start().waitFor();
    }

    @Test
    public void signEncryptToRecipientAndDecryptRefusingBadPassphrases() throws Exception {
        byte[] ciphertext = crypto.signEncryptAndArmor(Data, "alice@gpg.example", Bob, AlicePassphrase);

        assertTrue(new OpenPGPAnalyzer(new OpenPGP(crypto)).isSigned(ciphertext, BobPassphrase));
        assertArrayEquals(Data, crypto.decrypt(ciphertext, BobPassphrase));
        try {
            crypto.decrypt(ciphertext, AlicePassphrase);
            fail("decrypted with the wrong passphrase");
        } catch (CryptoException expected) {
        }
        try {
            crypto.signEncryptAndArmor(Data, Alice, Bob, BobPassphrase);
            fail("signed with the wrong passphrase");
        } catch (CryptoException expected) {
        }
    }

    @Test
    public void signAndVerifyTheSigner() throws Exception {
        byte[] signed = crypto.sign(Data, Alice, AlicePassphrase);

        assertTrue(crypto.verify(signed, Alice));
        assertFalse(crypto.verify(signed, Bob));
        assertEquals(Alice, crypto.getSigner(signed));
    }

    @Test
    public void createExportDeleteAndImportBack() throws Exception {
        String carol = "Carol GPG <carol@gpg.example>";
        if (keys.isValid(carol)) {
            keys.delete(carol);
        }
        keys.create(carol, "carol's passphrase");

        assertTrue(keys.isValid(carol));
        assertTrue(keys.isValid("<carol@gpg.example>"));
        assertTrue(keys.isValid("carol@gpg.example"));
        assertTrue(Arrays.asList(crypto.getUserIDs()).contains(carol));
        String armor = keys.exportPublic(carol);
        OpenPGP openpgp = new OpenPGP(crypto);
        assertEquals(keys.getFingerprint(carol),
                     openpgp.getFingerprint((PGPPublicKey) openpgp.getPublicKeys(armor.getBytes()).next()));

        keys.delete(carol);
        assertFalse(keys.isValid(carol));
        assertNull(keys.getFingerprint(carol));
        keys.importPublic(armor.getBytes());
        assertEquals(armor, keys.exportPublic(carol));
        keys.delete(carol);
    }

    @Test
    public void mailBetweenABCUserAndAGPGUser() throws Exception {
        String bea = "Bea BC <bea@bc.example>";
        KeyService bcKeys = KeyServiceFactory.getService("BC");
        CryptoService bc = (CryptoService) bcKeys;
        addKey(bcKeys, bea, "bea's passphrase");
        bcKeys.importPublic(keys.exportPublic(Bob).getBytes());
        keys.importPublic(bcKeys.exportPublic(bea).getBytes());

        byte[] toBob = bc.signEncryptAndArmor(Data, bea, Bob, "bea's passphrase");
        assertArrayEquals(Data, crypto.decrypt(toBob, BobPassphrase));
        assertTrue(crypto.verify(bc.sign(Data, bea, "bea's passphrase"), bea));

        byte[] toBea = crypto.signEncryptAndArmor(Data, Bob, bea, BobPassphrase);
        assertArrayEquals(Data, bc.decrypt(toBea, "bea's passphrase"));
        assertEquals(Bob, bc.getSigner(crypto.sign(Data, Bob, BobPassphrase)));
    }
}
