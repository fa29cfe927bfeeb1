/*
 * Tests PrivateStorage in three ways. It checks that createPassphrase returns non-blank text and
 * that data encrypted for a user and passphrase decrypts back. It also checks that encrypting the
 * same data twice gives different ciphertext, and that toString and toBytes round-trip arbitrary
 * bytes. The suite is wrapped by the base class's addSetUpTearDowns, and checkDataExists rejects
 * null or empty results before each content check.
 */
package com.solmevia.crypto.test;

import com.solmevia.crypto.PrivateStorage;
import com.solmevia.io.LogFile;
import com.solmevia.test.TestCase;

import java.util.Arrays;
import java.util.Random;

import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * JUnit test harness for PrivateStorage class.
 */
public class PrivateStorageTest extends TestCase implements Constants {
    /**
     * Pass count handed to the base TestCase through getTestPasses.
     */
    public static final int TestPasses = 1;

    private static LogFile log = new LogFile();

    // create test suite out of all test cases
    public static Test suite() {
        TestSuite suite = new TestSuite();
        
        suite.addTest(new PrivateStorageTest("testCreatePassphrase"));
        suite.addTest(new PrivateStorageTest("testEncryption"));
        suite.addTest(new PrivateStorageTest("testStringEncoding"));
        
        return addSetUpTearDowns(suite);
    }

    public void testCreatePassphrase() throws Throwable {
        String passphrase = PrivateStorage.createPassphrase();
        checkDataExists("passphrase", passphrase);
    }

    public void testEncryption() throws Throwable {
        String TestText = "This is a test";
        PrivateStorage privateStorage = new PrivateStorage(TestUser, TestPassphrase);
        byte[] ciphertext = privateStorage.encrypt(TestText.getBytes());
        checkDataExists("ciphertext", ciphertext);
        // The ciphertext is compared as a string decoded in the platform default charset, so it
        // must differ from the plaintext after that decoding.
        String ciphertextString = new String(ciphertext);
        assertFalse("encrypt() returned plaintext", ciphertextString.equals(TestText));
        log.println("ciphertext:\n" + ciphertextString);

        byte[] plaintext = privateStorage.decrypt(ciphertext);
        checkDataExists("plaintext", plaintext);
        String plaintextString = new String(plaintext);
        assertEquals("encrypted \"" + TestText + "\", but decrypt() returned \""
                + plaintextString + '"',
                TestText, plaintextString);

        // re-encrypt, and make sure a new ciphertext is generated
        byte[] bytes = plaintextString.getBytes();

        // sanity check of byte encoding/decoding
        encodeDecode(bytes);

        // Encrypting identical bytes a second time must give different ciphertext, so encryption
        // has to include a random or changing component such as a salt.
        byte[] newCiphertext = privateStorage.encrypt(bytes);
        checkDataExists("re-encrypted ciphertext", newCiphertext);
        String newCiphertextString = new String(newCiphertext);
        assertFalse("identical ciphertext after re-encryption, "
                + "implying no salt",
                ciphertextString.equals(newCiphertextString));

        // make sure reencrypted text still decrypts
        byte[] newPlaintext = privateStorage.decrypt(newCiphertext);
        checkDataExists("re-decrypted plaintext", newPlaintext);
        String newPlaintextString = new String(newPlaintext);
        assertEquals("encrypted \"" + TestText
                + "\" again, and this time decrypt() returned \""
                + newPlaintextString + '"',
                TestText, newPlaintextString);
    }

    public void testStringEncoding() throws Throwable {
        // The 100 bytes come from an unseeded Random, so each run tests a different mix of byte
        // values, including ones that are not valid text.
        final int MaxBytes = 100;
        byte[] bytes = new byte[MaxBytes];
        Random random = new Random();
        random.nextBytes(bytes);
        encodeDecode(bytes);
    }
    
    protected int getTestPasses() {
        return TestPasses;
    }

    /**
     * Returns the decoded bytes only after asserting, via Arrays.equals, that they match the input
     * element by element.
     */
    private final byte[] encodeDecode(byte[] bytes) throws Throwable {
        String encoded = PrivateStorage.toString(bytes);
        checkDataExists("encoded", encoded);
        log.println("encoded bytes: " + encoded);
        byte[] decoded = PrivateStorage.toBytes(encoded);
        checkDataExists("decoded", decoded);
        assertTrue("decoded bytes not equal", Arrays.equals(bytes, decoded));
        return decoded;
    }

    /**
     * Fails with a message such as "ciphertext data returned as null" when data is null, or with
     * the zero-length message when it has no bytes.
     */
    private final void checkDataExists(String name, byte[] data) {
        assertNotNull(new StringBuffer().append(name)
                      .append(" data returned as null").toString(), data);
        assertTrue(new StringBuffer().append(name)
                   .append(" data returned as zero length").toString(),
                   data.length > 0);
    }

    /**
     * The string check trims first, so a whitespace-only result such as two spaces counts as zero
     * length, unlike the byte-array check above.
     */
    private final void checkDataExists(String name, String data) {
        assertNotNull(new StringBuffer().append(name)
                      .append(" data returned as null").toString(), data);
        assertTrue(new StringBuffer().append(name)
                   .append(" data returned as zero length").toString(),
                   data.trim().length() > 0);
    }

    public PrivateStorageTest(String s) {
        super(s);
    }
}
