package com.solmevia.crypto.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solmevia.crypto.CryptoException;
import com.solmevia.crypto.CryptoService;
import com.solmevia.crypto.key.CommandLineUtility;
import com.solmevia.crypto.key.KeyService;
import com.solmevia.crypto.key.KeyServiceFactory;
import com.solmevia.crypto.key.test.TestKeys;
import com.solmevia.envelopes.TestHome;
import com.solmevia.envelopes.control.Gui;
import com.solmevia.envelopes.io.EnvelopesOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestResult;
import junit.textui.TestRunner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The first commit's crypto suites over BC, GPG and PGP, with the test
 * keys they need made as the README says; then what they leave out: mail
 * between a BC and a GPG user, a BC key in PGP's key ring, decrypting with a
 * wrong passphrase, and the key command line's export.
 */
public class AllTestsTest {
    private static final String Bea = "Bea BC <bea@bc.example>";
    private static final String Gus = "Gus GPG <gus@gpg.example>";
    private static final byte[] Data = "Meet me at noon.".getBytes();

    private static KeyService bcKeys;
    private static KeyService gpgKeys;
    private static CryptoService bc;
    private static CryptoService gpg;

    /** GPG's test keys, copied into PGP's key rings: a GnuPG home for the pgp stand-in. */
    @BeforeClass
    public static void makeTestKeys() throws Exception {
        File home = TestHome.create("crypto");
        bcKeys = KeyServiceFactory.getService("BC");
        gpgKeys = KeyServiceFactory.getService("GPG");
        bc = (CryptoService) bcKeys;
        gpg = (CryptoService) gpgKeys;
        new TestKeys(gpgKeys).addKeys();
        Gui.stopGpgAgent();
        assertEquals(0, new ProcessBuilder("sh", "-c", "cp -a .gnupg .pgp && rm -f .pgp/S.*").directory(home)
                     .start().waitFor());
        TestHome.write(home, ".pgp/gpg.conf", "pinentry-mode loopback\npassphrase-fd 0\n");
        TestHome.write(home, ".pgp/gpg-agent.conf", "default-cache-ttl 0\nmax-cache-ttl 0\n");
        bcKeys.create(Bea, "bea's passphrase");
        gpgKeys.create(Gus, "gus's passphrase");
    }

    @AfterClass
    public static void stopAgents() throws Exception {
        Gui.stopGpgAgent();
    }

    @Test
    public void firstCommitSuitesPassForEachCryptoProgram() throws Exception {
        EnvelopesOptions options = TestHome.installedOptions();
        options.getCryptoServices().setServicesActive(Arrays.asList(new String[] {"BC", "GPG", "PGP"}));

        TestResult result = new TestRunner(new PrintStream(OutputStream.nullOutputStream()))
            .doRun(AllTests.suite(options.getCryptoServices(), new String[0]));
        assertTrue(Collections.list(result.failures()) + " " + Collections.list(result.errors()),
                   result.wasSuccessful());
        assertEquals(72, result.runCount());
    }

    @Test
    public void mailBetweenABCUserAndAGPGUser() throws Exception {
        bcKeys.importPublic(gpgKeys.exportPublic(Gus).getBytes());
        gpgKeys.importPublic(bcKeys.exportPublic(Bea).getBytes());

        assertArrayEquals(Data, gpg.decrypt(bc.signEncryptAndArmor(Data, Bea, Gus, "bea's passphrase"), "gus's passphrase"));
        assertTrue(gpg.verify(bc.sign(Data, Bea, "bea's passphrase"), Bea));
        assertArrayEquals(Data, bc.decrypt(gpg.signEncryptAndArmor(Data, Gus, Bea, "gus's passphrase"), "bea's passphrase"));
        assertEquals(Gus, bc.getSigner(gpg.sign(Data, Gus, "gus's passphrase")));
    }

    /** PGP keys are not made from Envelopes: they come from elsewhere, here from BC. */
    @Test
    public void aBCKeyInPGPsKeyRing() throws Exception {
        KeyService pgp = KeyServiceFactory.getService("PGP");
        assertFalse(pgp.isFunctionSupported("create"));
        pgp.importPublic(bcKeys.exportPublic(Bea).getBytes());
        assertTrue(pgp.isValid("bea@bc.example"));
        assertEquals(bcKeys.getFingerprint(Bea), pgp.getFingerprint(Bea));
        assertTrue(pgp.exportPublic(Bea).startsWith("-----BEGIN PGP PUBLIC KEY BLOCK-----"));
        pgp.delete(Bea);
        assertFalse(pgp.isValid(Bea));
    }

    @Test
    public void aWrongPassphraseDoesNotDecrypt() throws Exception {
        String[][] cases = {{"BC", Bea, "bea's passphrase"}, {"GPG", Gus, "gus's passphrase"},
                            {"PGP", "Test User2 <test2@keys.example>", "Memory F4800000"}};
        for (int i = 0; i < cases.length; i++) {
            CryptoService crypto = (CryptoService) KeyServiceFactory.getService(cases[i][0]);
            byte[] ciphertext = crypto.signEncryptAndArmor(Data, cases[i][1], cases[i][1], cases[i][2]);
            assertArrayEquals(Data, crypto.decrypt(ciphertext, cases[i][2]));
            try {
                crypto.decrypt(ciphertext, "not " + cases[i][2]);
                fail(cases[i][0] + " decrypted with a wrong passphrase");
            } catch (CryptoException expected) {
            }
        }
    }

    @Test
    public void keyCommandLineExportsThePublicKey() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            CommandLineUtility.main(new String[] {"BC", "export", Bea});
        } finally {
            System.setOut(stdout);
        }
        assertEquals(bcKeys.exportPublic(Bea), out.toString());
    }
}
