/*
 * Checks, through the default KeyService, that exporting a user's public key, deleting it and
 * importing it back preserves the key's fingerprint. The test leaves a freshly created key for
 * TestUser behind.
 */
package com.solmevia.crypto.test;

import com.solmevia.crypto.CryptoException;
import com.solmevia.crypto.key.KeyService;
import com.solmevia.crypto.key.KeyServiceFactory;
import com.solmevia.io.LogFile;

import junit.framework.TestCase;
import junit.framework.TestSuite;

/**
 * Tests org.openpgp classes.
 */
public class OpenPGPTest extends TestCase implements Constants {

    private static LogFile log = new LogFile();

    private KeyService keyService;

    // create test suite out of all test cases
    public static TestSuite suite() {
        TestSuite suite = new TestSuite();
        
        suite.addTest(new OpenPGPTest("testGetFingerprint"));

        return suite;
    }

    // Checks that a key's fingerprint is unchanged after exporting,
    // deleting and re-importing the key.
    public void testGetFingerprint() throws Throwable {
        try {
            // A key is created only when TestUser has no valid key, so an existing key is reused,
            // and its fingerprint is the one compared.
            if (!keyService.isValid(TestUser)) {
                keyService.create(TestUser, TestPassphrase);
            }
            assertTrue("Invalid key", keyService.isValid(TestUser));
            String oldFingerprint = keyService.getFingerprint(TestUser);
            String asciiKey = keyService.exportPublic(TestUser);
            keyService.delete(TestUser);
            assertFalse("Unable to delete key", keyService.isValid(TestUser));
            // The exported string is re-imported as bytes encoded in the platform default charset.
            keyService.importPublic(asciiKey.getBytes());
            assertTrue("User not valid", keyService.isValid(TestUser));
            String newFingerprint = keyService.getFingerprint(TestUser);
            boolean matched = oldFingerprint.equals(newFingerprint);
            if (!matched) {
                log.println("old fingerprint for " + TestUser + ": "
                        + oldFingerprint);
                log.println("new fingerprint for " + TestUser + ": "
                        + newFingerprint);
            }
            assertTrue("Imported key's fingerprint different from exported"
                    + " key's fingerprint", matched);
            
            // clean up and restore to a good state
            keyService.delete(TestUser);
            // This runs only after every assertion has passed: an assertion failure is an Error,
            // not an Exception, so it bypasses the catch below and this step. Because create makes
            // a new key, TestUser's fingerprint changes with each run.
            keyService.create(TestUser, TestPassphrase);
        } catch (Exception e) {
            log.print(e);
            throw e;
        }
    }

    public OpenPGPTest(String s) {
        super(s);
        // If no default service can be obtained, fail throws from the constructor, so building the
        // suite itself fails.
        try {
            keyService =
                KeyServiceFactory.getDefaultService();
        } catch (CryptoException ce) {
            fail(ce.toString());
        }
    }
}
