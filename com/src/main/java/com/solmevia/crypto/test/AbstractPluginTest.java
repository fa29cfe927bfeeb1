package com.solmevia.crypto.test;

import com.solmevia.crypto.CryptoException;
import com.solmevia.crypto.CryptoService;
import com.solmevia.crypto.CryptoServiceFactory;
import com.solmevia.crypto.OpenPGP;
import com.solmevia.crypto.OpenPGPAnalyzer;
import com.solmevia.crypto.PGPPlugin;
import com.solmevia.io.IgnoredLog;

public abstract class AbstractPluginTest 
	extends junit.framework.TestCase
	implements Constants, com.solmevia.crypto.Constants
{
	private static final boolean RunAllTests = true;

	private static final String BadPassphrase = "bad passphrase that no one uses, fubar, snafu";

	private static com.solmevia.io.LogFile log = new com.solmevia.io.LogFile();

	/** An analyzer class for the current crypto plugin. */
	private OpenPGPAnalyzer openpgpAnalyzer;
	/** The CryptoPlugin plugin to run tests on. */
	private CryptoService plugin;

	public static junit.framework.TestSuite suite() {
		junit.framework.TestSuite suite = new junit.framework.TestSuite();

		return suite;
	}

	/**
	 * Get the name of the plugin we're testing.
	 * @return	the plugin to test
	 */
	public abstract String getPluginName();

	/**
	 * Test whether the current plugin is available.
	 */
	public void testAvailability() {
		try {
			assertNotNull("Plugin not available", plugin);
			log.println(getPluginName()+" is available");
		} catch (Exception e) {
			log.print(e);
			fail("Exception: "+e.toString());
		}
	}

	/**
	 * Test whether data can be decrypted.
	 * This test calls signEncryptAndArmor() to get encrypted data.
	 * 
	 * @throws Throwable	if a fatal error occurs
	 */
	public void testDecrypt() throws Throwable {
		try {
			byte[] ciphertext = getEncryptedData();
			byte[] data = plugin.decrypt(ciphertext, "Memory F4800000");
			checkDataExists("Decrypted", data);

			assertFalse("Did not decrypt; returned ciphertext", 
							java.util.Arrays.equals(ciphertext, data));

			String decrypted = new String(data);
			assertEquals("Decrypted incorrectly", "This is a test.", decrypted);

			log.println("Decrypted successfully");
		} catch (Exception e) {
			log.print(e);
			fail("Exception: "+e.toString());
		}
	}

	/**
	 * Test whether signed data can be encrypted.
	 * 
	 * @throws Throwable	if a fatal error occurs
	 */
	public void testEncrypt() throws Throwable {
		try {
			log.println("DEBUG: plugin name is "+plugin.getName());
			byte[] data = getEncryptedData();
			checkDataExists("Encrypted", data);

			assertFalse("Did not encrypt; returned plaintext", 
							java.util.Arrays.equals(getTestData(), data));

			assertTrue("Data is not openpgp encrypted", 
						openpgpAnalyzer.isEncrypted(data, fixPGPPassphrase("Memory F4800000")));
			if (! isPluginPGP()) {
				// the signature check is skipped for the pgp plugin
				assertTrue("Data is not signed", 
						openpgpAnalyzer.isSigned(data, fixPGPPassphrase("Memory F4800000")));
			}

			log.println("Encrypted successfully");
		} catch (Exception e) {
			log.print(e);
			fail("Exception: "+e.toString());
		}
	}

	/**
	 * Test whether signed data cannot be encrypted with the wrong 
	 * passphrase.
	 */
	public void testEncryptWithBadPassphrase() throws Throwable {
		try {
			plugin.signEncryptAndArmor(getTestData(), "Test User <test@keys.example>", "Test User2 <test2@keys.example>", BadPassphrase);
			fail("Signed and encrypted with bad passphrase");
		} catch (com.solmevia.crypto.CryptoException ce) {
			IgnoredLog.getLog().print(ce);
		}
	}

	/**
	 * Test getting the crypto version.
	 */
	public void testGetCryptoVersion() throws Throwable {
		String version = plugin.getCryptoVersion().trim();
		log.println("Crypto version is "+version);
		
		boolean hasVersion = false;
		if (version.length() > 0) {
			hasVersion = true;
		}
		assertTrue("No crypto version", hasVersion);
	}

	/**
	 * Test getting the plugin name.
	 */
	public void testGetName() throws Throwable {
		String name = plugin.getName().trim();
		log.println("Plugin name is "+name);
		
		boolean hasName = false;
		if (name.length() > 0) {
			hasName = true;
		}
		assertTrue("No plugin name", hasName);
		assertEquals(
						"Expected plugin \""
						+getPluginName()
						+"\", but got plugin \""
						+name
						+'"',
					getPluginName(), 
					name);
	}

	/**
	 * Test getting the plugin version.
	 */
	public void testGetPluginVersion() throws Throwable {
		String version = plugin.getPluginVersion().trim();
		log.println("Plugin version is "+version);
		
		boolean hasVersion = false;
		if (version.length() > 0) {
			hasVersion = true;
		}
		assertTrue("No plugin version", hasVersion);
	}

	/**
	 * Test whether the signer of data can be identified.
	 * 
	 * @throws Throwable	if a fatal error occurs
	 */
	public void testGetSigner() throws Throwable {
		String userID = plugin.getSigner(getSignedData());
		log.println("Signer is "+userID);
					
		assertEquals("Incorrectly identified signer as "+userID
					+" instead of "+"Test User <test@keys.example>", 
					"Test User <test@keys.example>", userID);
	}

	/**
	 * Test whether user IDs can be retrieved.
	 * 
	 * @throws Throwable	if a fatal error occurs
	 */
	public void testGetUserIDs() throws Throwable {
		String[] userIDs = plugin.getUserIDs();
		assertNotNull("User ID array is null", userIDs);
		
		boolean hasUserIDs = false;
		if (userIDs.length > 0) {
			hasUserIDs = true;
		}
		assertTrue("No user IDs", hasUserIDs);

		log.println("Got user IDs successfully");

		log.println("Plugin tests completed");
	}

	/**
	 * Test whether signing works.
	 * 
	 * @throws Throwable	if a fatal error occurs
	 */
	public void testSign() throws Throwable {
		byte[] data = getSignedData();
		checkDataExists("Signed", data);

		// verification using openpgp is still to be added
		log.println("Signed successfully");
	}

	/**
	 * Test whether signing with a bad 
	 * passphrase fails.
	 */
	public void testSignWithBadPassphrase() throws Throwable {
		try {
			plugin.sign(getTestData(), "Test User <test@keys.example>", BadPassphrase);
			fail("Signed with bad passphrase");
		} catch (com.solmevia.crypto.CryptoException ce) {
			IgnoredLog.getLog().print(ce);
		}
	}

	/**
	 * Test whether signed data can be verified.
	 * 
	 * @throws Throwable	if a fatal error occurs
	 */
	public void testVerify() throws Throwable {
		// encrypted/armored data is not tested here yet
		byte[] data = getSignedData();
		assertTrue("Unable to verify signed by "+"Test User <test@keys.example>", 
					plugin.verify(data, "Test User <test@keys.example>"));
		assertFalse(
					"Incorrectly \"verified\" as signed by "+"Test User2 <test2@keys.example>"
					+" when signed by "+"Test User <test@keys.example>", 
					plugin.verify(data, "Test User2 <test2@keys.example>"));

		log.println("Verified signature successfully");
	}

	/**
	 * Return the test names for the tests in this class.
	 * 
	 * @return	the names of tests in this class
	 */
	protected static String[] getTestNames() {
		String[] names = {
			"testAvailability",
			"testGetName", 
			"testGetPluginVersion", 
			"testGetCryptoVersion",

			"testEncrypt", 
			"testEncryptWithBadPassphrase",
			"testDecrypt", 

			"testSign", 
			"testSignWithBadPassphrase",
			"testVerify", 
			"testGetSigner",

			"testGetUserIDs" 
		};

		return names;
	}

	private final byte[] getEncryptedData() throws Throwable {
		byte[] data = plugin.signEncryptAndArmor(getTestData(), "Test User <test@keys.example>", "Test User2 <test2@keys.example>", "256 AV Audio");
		checkDataExists("Encrypted", data);
		return data;
	}

	private final byte[] getSignedData() throws Throwable {
		byte[] data = plugin.sign(getTestData(), "Test User <test@keys.example>", "256 AV Audio");
		checkDataExists("Signed", data);
		return data;
	}

	/**
	 * Return some test data used in (some) tests.
	 * 
	 * @return	the data
	 */
	private final byte[] getTestData() {
		byte[] data = "This is a test.".getBytes();
		boolean hasData = false;
		if (data.length > 0) {
			hasData = true;
		}
		assertTrue("Test data returned as zero length", hasData);
		return data;
	}

	private final boolean isPluginPGP() {
		return isPluginName("com.solmevia.crypto.PGPPlugin") || isPluginName("com.solmevia.crypto.key.PGPPlugin");
	}

	private final boolean isPluginName(String name) {
		boolean isName = false;

		try {
			isName = plugin.getName().equals(name);
		} catch (CryptoException ce) {
			isName = false;
		}

		return isName;
	}

	private final void checkDataExists(String name, byte[] data) {
		assertNotNull(name+" data returned as null", data);
		String msg = name+" data returned as zero length";
		boolean hasData = false;
		if (data.length > 0) {
			hasData = true;
		}
		assertTrue(msg, hasData);
	}

	/**
	 * The passphrase fixer for pgp.
	 * For the pgp plugin the passphrase is passed through 
	 * PGPPlugin.fixPassphrase().
	 * If passphrase is not for pgp, it is unmodified.
	 * 
	 * @param passphrase	the passphrase to get a version for
	 * @return	a string to use as the passphrase, which is the same 
	 * if the plugin isn't pgp
	 */
	private final String fixPGPPassphrase(String passphrase) {
		String fixedPassphrase = null;

		if (isPluginPGP()) {
			fixedPassphrase = PGPPlugin.fixPassphrase(passphrase);
		} else {
			fixedPassphrase = passphrase;
		}

		return fixedPassphrase;
	}

	/**
	 * Create a test-case to run on a CryptoService plugin.
	 * 
	 * @param	name	the name of the test
	 */
	public AbstractPluginTest(String name, String[] corbaArgs) {
		super(name);
		String[] args = new String[corbaArgs.length];
		System.arraycopy(corbaArgs, 0, args, 0, corbaArgs.length);
		try {
			this.plugin = CryptoServiceFactory.getService(getPluginName(), corbaArgs);

			OpenPGP openpgp = new OpenPGP(this.plugin);
			this.openpgpAnalyzer = new OpenPGPAnalyzer(openpgp);
		} catch (CryptoException ce) {
			log.print(ce);
			fail(ce.toString());
		}
	}

}
