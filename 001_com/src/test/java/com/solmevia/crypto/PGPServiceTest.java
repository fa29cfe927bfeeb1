package com.solmevia.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solmevia.crypto.key.KeyService;
import com.solmevia.crypto.key.KeyServiceFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.openpgp.PGPPublicKey;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The PGP services over the pgp command, with key rings made for
 * the purpose: PGP keys are not created from Envelopes.
 */
public class PGPServiceTest {
    private static final String Pia = "Pia PGP <pia@pgp.example>";
    private static final String PiaPassphrase = "pia's pgp passphrase";
    private static final String Quin = "Quin PGP <quin@pgp.example>";
    private static final String QuinPassphrase = "quin's pgp passphrase";
    private static final byte[] Data = "Meet me at noon.".getBytes();

    private static File home;
    private static CryptoService crypto;

    /** Makes PGP's key rings: a GnuPG home for the pgp stand-in over gpg. */
    @BeforeClass
    public static void makeKeyRings() throws Exception {
        home = new File(System.getProperty("user.home"), ".pgp");
        if (home.exists()) {
            GPGServiceTest.stopAgent(home);
            new ProcessBuilder("rm", "-rf", home.getPath()).start().waitFor();
        }
        assertTrue(home.mkdirs());
        home.setReadable(false, false);
        home.setReadable(true, true);
        gpg(PiaPassphrase, "--quick-gen-key", Pia, "default", "default", "never");
        gpg(QuinPassphrase, "--quick-gen-key", Quin, "default", "default", "never");
        Files.write(new File(home, "gpg.conf").toPath(), "pinentry-mode loopback\npassphrase-fd 0\n".getBytes());
        Files.write(new File(home, "gpg-agent.conf").toPath(), "default-cache-ttl 0\nmax-cache-ttl 0\n".getBytes());
        GPGServiceTest.stopAgent(home);
        crypto = CryptoServiceFactory.getService("com.solmevia.crypto.key.PGPPlugin");
    }

    @AfterClass
    public static void stopAgent() throws Exception {
        GPGServiceTest.stopAgent(home);
    }

    private static void gpg(String passphrase, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("gpg", "--homedir", home.getPath(), "--batch",
                                                             "--pinentry-mode", "loopback", "--passphrase-fd", "0"));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getOutputStream().write((passphrase + "\n").getBytes());
        process.getOutputStream().close();
        process.getInputStream().readAllBytes();
        assertEquals(0, process.waitFor());
    }

    @Test
    public void encryptAndDecryptRefusingBadPassphrases() throws Exception {
        byte[] ciphertext = crypto.signEncryptAndArmor(Data, Pia, "quin@pgp.example", PiaPassphrase);

        assertTrue(new OpenPGPAnalyzer(new OpenPGP(crypto)).isEncrypted(ciphertext));
        assertArrayEquals(Data, crypto.decrypt(ciphertext, QuinPassphrase));
        try {
            crypto.decrypt(ciphertext, PiaPassphrase);
            fail("decrypted with the wrong passphrase");
        } catch (CryptoException expected) {
        }
        try {
            crypto.sign(Data, Pia, QuinPassphrase);
            fail("signed with the wrong passphrase");
        } catch (CryptoException expected) {
        }
    }

    @Test
    public void signAndVerifyTheSigner() throws Exception {
        byte[] signed = crypto.sign(Data, Pia, PiaPassphrase);

        assertTrue(crypto.verify(signed, Pia));
        assertFalse(crypto.verify(signed, Quin));
        assertEquals(Pia, crypto.getSigner(signed));
    }

    @Test
    public void importAndExportAKeyMadeElsewhere() throws Exception {
        KeyService pgpKeys = KeyServiceFactory.getService("PGP");
        KeyService bcKeys = KeyServiceFactory.getService("BC");
        String rex = "Rex BC <rex@bc.example>";
        GPGServiceTest.addKey(bcKeys, rex, "rex's passphrase");

        assertFalse(pgpKeys.isFunctionSupported("create"));
        pgpKeys.importPublic(bcKeys.exportPublic(rex).getBytes());
        assertTrue(pgpKeys.isValid("rex@bc.example"));
        assertEquals(bcKeys.getFingerprint(rex), pgpKeys.getFingerprint(rex));
        String armor = pgpKeys.exportPublic(rex);
        OpenPGP openpgp = new OpenPGP(crypto);
        assertEquals(bcKeys.getFingerprint(rex),
                     openpgp.getFingerprint((PGPPublicKey) openpgp.getPublicKeys(armor.getBytes()).next()));
        pgpKeys.delete(rex);
        assertFalse(pgpKeys.isValid(rex));
    }
}
