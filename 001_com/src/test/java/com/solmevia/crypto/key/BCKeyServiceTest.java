package com.solmevia.crypto.key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solmevia.crypto.CryptoService;
import com.solmevia.crypto.OpenPGP;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.bouncycastle.openpgp.PGPPublicKey;
import org.junit.Test;

/**
 * BC keys as the control panel and the key command line reach them.
 */
public class BCKeyServiceTest {
    private static final String Carol = "Carol BC <carol@bc.example>";
    private static final String Dave = "Dave BC <dave@bc.example>";

    @Test
    public void createExportDeleteAndImportBack() throws Exception {
        KeyService keys = KeyServiceFactory.getService("BC");
        if (keys.isValid(Carol)) {
            keys.delete(Carol);
        }
        keys.create(Carol, "carol's passphrase");

        assertTrue(keys.isValid(Carol));
        assertTrue(keys.isValid("<carol@bc.example>"));
        assertTrue(keys.isValid("carol@bc.example"));
        assertTrue("key rings kept in files", new BCPlugin().isValid(Carol));
        assertTrue(Arrays.asList(((CryptoService) keys).getUserIDs()).contains(Carol));

        String armor = keys.exportPublic(Carol);
        OpenPGP openpgp = new OpenPGP((CryptoService) keys);
        PGPPublicKey key = (PGPPublicKey) openpgp.getPublicKeys(armor.getBytes()).next();
        assertEquals(keys.getFingerprint(Carol), openpgp.getFingerprint(key));

        keys.delete(Carol);
        assertFalse(keys.isValid(Carol));
        assertNull(keys.getFingerprint(Carol));
        keys.importPublic(armor.getBytes());
        assertEquals(armor, keys.exportPublic(Carol));
        keys.delete(Carol);
    }

    @Test
    public void keyCommandLine() throws Exception {
        KeyService keys = KeyServiceFactory.getService("BC");
        if (keys.isValid(Dave)) {
            keys.delete(Dave);
        }
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            CommandLineUtility.main(new String[] {"BC", "create", Dave, "dave's passphrase"});
            assertTrue(keys.isValid(Dave));
            out.reset();
            CommandLineUtility.main(new String[] {"BC", "export", Dave});
            assertEquals(keys.exportPublic(Dave), out.toString());
            CommandLineUtility.main(new String[] {"BC", "delete", Dave});
            assertFalse(keys.isValid(Dave));
        } finally {
            System.setOut(stdout);
        }
    }
}
