package com.solmevia.crypto.key.test;

/**
 * A test-case class for testing a KeyService plugin that supports
 * OpenPGPKeys functions.
 */
public class OpenPGPKeysTest 
	extends com.solmevia.test.TestCase 
	implements com.solmevia.crypto.test.Constants
{
//	--------------------------------------------------------< manifest >--
	private static final boolean RunAllTests = true;

	/**
	 * Reported to the base TestCase through getTestPasses().
	 */
	private static final int TestPasses = 1;

//	---------------------------------------------------------< members >--
	/** The log to write to. */
	private static final com.solmevia.io.LogFile log = new com.solmevia.io.LogFile();

	/** The OpenPGPKeys to run tests on. */
	private static final com.solmevia.crypto.key.OpenPGPKeys openPGPKeys = new com.solmevia.crypto.key.OpenPGPKeys();

	/** The TestKeys class to handle keys. */
	private TestKeys testKeys;

//	--------------------------------------------------------< methods >---
	/**
	 * Run the full set of tests defined in suite(). 
	 * 
	 * @param args	the command-line arguments
	 */
	public static void main(String[] args) {
		com.solmevia.test.TestRunner.run(suite());
	}

	/**
	 * Provide a full set tests to run.
	 * 
	 * @return	a {@link junit.framework.TestSuite}.
	 */
	public static junit.framework.Test suite() {
		junit.framework.TestSuite suite = new junit.framework.TestSuite();

		// When RunAllTests is false, the suite is returned empty and without the set-up/tear-down
		// wrapping.
		if (RunAllTests) {
			// Order matters: testDelete leaves the first test user without a key, and the later
			// tests recreate it through addKey when isValid reports it missing.
			suite.addTest(new OpenPGPKeysTest("testCreate"));
			suite.addTest(new OpenPGPKeysTest("testDelete"));
			suite.addTest(new OpenPGPKeysTest("testExportPublic"));
			suite.addTest(new OpenPGPKeysTest("testImportPublic"));
			return addSetUpTearDowns(suite);
		}

		return suite;
	}

	/**
	 * Create an OpenPGP key, and ensure it exists.
	 * 
	 * @throws Throwable	if a fatal error occurs
	 */
	public void testCreate() throws Throwable {
		try {
			// Start from a known state. addKey skips create for a user ID that is already valid,
			// so any existing key is deleted first to make sure create is really exercised.
			if (openPGPKeys.isValid("Test User <test@keys.example>")) {
				log.println("deleting existing key for "+"Test User <test@keys.example>");
				try {
					openPGPKeys.delete("Test User <test@keys.example>");
				} catch (Exception e) {
					log.print(e);
				}
			}
			assertFalse("Unable to delete key", openPGPKeys.isValid("Test User <test@keys.example>"));
			addKey("Test User <test@keys.example>", "256 AV Audio");

			assertTrue("Unable to create key", openPGPKeys.isValid("Test User <test@keys.example>"));
		} catch (Exception e) {
			log.print(e);
			throw e;
		}
	}

	/**
	 * Delete an OpenPGP key, and ensure it does not exist.
	 * 
	 * @throws Throwable	if a fatal error occurs
	 */
	public void testDelete() throws Throwable {
		try {
			// An earlier test may have deleted the key, so recreate it to give the delete below
			// something to remove.
			if (! openPGPKeys.isValid("Test User <test@keys.example>")) {
				addKey("Test User <test@keys.example>", "256 AV Audio");
			}
			assertTrue("Unable to add key", openPGPKeys.isValid("Test User <test@keys.example>"));

			openPGPKeys.delete("Test User <test@keys.example>");
			assertFalse("Unable to delete key", openPGPKeys.isValid("Test User <test@keys.example>"));
		} catch (Exception e) {
			log.print(e);
			throw e;
		}
	}

	/**
	 * Export a public OpenPGP key, and check for information.
	 * This test does not check the format of the public key.
	 * 
	 * @throws Throwable	if a fatal error occurs
	 */
	public void testExportPublic() throws Throwable {
		try {
			if (! openPGPKeys.isValid("Test User <test@keys.example>")) {
				addKey("Test User <test@keys.example>", "256 AV Audio");
			}
			assertTrue("Unable to add key", openPGPKeys.isValid("Test User <test@keys.example>"));

			String key = openPGPKeys.exportPublic("Test User <test@keys.example>");
			boolean hasKey = false;
			if (key.trim().length() > 0) {
				hasKey = true;
			}
			assertTrue("Public key is length zero", hasKey);

			log.println("key for "+"Test User <test@keys.example>"+":\n"+key);

			// No key is ever created for this third user ID. Export may return null, return a
			// blank string or throw CryptoException; any other result fails.
			try {
				key = openPGPKeys.exportPublic("Test User3 <test3@keys.example>");
				if (key == null) {
					log.println("key is null, which is ok");
				} else if (key.trim().length() <= 0) {
					log.println("key is zero length, which is ok");
				} else {
					fail("Public key should be null or length zero");
				}
			} catch (com.solmevia.crypto.CryptoException ce) {
				log.println("got a CryptoException, as expected");
			}
		} catch (Exception e) {
			log.print(e);
			throw e;
		}
	}

	/**
	 * Import a public OpenPGP key that was just exported.
	 * 
	 * @throws Throwable	if a fatal error occurs
	 */
	public void testImportPublic() throws Throwable {
		try {
			if (! openPGPKeys.isValid("Test User <test@keys.example>")) {
				addKey("Test User <test@keys.example>", "256 AV Audio");
			}
			assertTrue("Unable to add key", openPGPKeys.isValid("Test User <test@keys.example>"));

			// Export before deleting, so the import restores exactly what was removed; a second
			// export is then compared with the first.
			String key = openPGPKeys.exportPublic("Test User <test@keys.example>");
			openPGPKeys.delete("Test User <test@keys.example>");
			assertFalse("Unable to delete key", openPGPKeys.isValid("Test User <test@keys.example>"));

			openPGPKeys.importPublic(key.getBytes());
			assertTrue("User not valid", openPGPKeys.isValid("Test User <test@keys.example>"));

			String newKey = openPGPKeys.exportPublic("Test User <test@keys.example>");
			// Both keys are logged before the assertion so a mismatch can be inspected.
			if (! key.equals(newKey)) {
				log.println("old key for "+"Test User <test@keys.example>"+": "+key);
				log.println("new key for "+"Test User <test@keys.example>"+": "+newKey);
			}
			assertEquals("Imported key different from exported key", 
						key, newKey);

			// we've messed up the user ID, so revert it to its original state
			openPGPKeys.delete("Test User <test@keys.example>");
			// The key is created fresh here; tearDown then checks it against the fingerprint
			// TestKeys recorded and rebuilds it if they differ.
			addKey("Test User <test@keys.example>", "256 AV Audio");
		} catch (Exception e) {
			log.print(e);
			throw e;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.solmevia.test.TestCase#getTestPasses()
	 */
	protected int getTestPasses() {
		return TestPasses;
	}

	/*
	 * (non-Javadoc)
	 * @see junit.framework.TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		// tearDown runs after every test, including failed ones, so each test starts with both
		// test users' keys as TestKeys expects them.
		super.tearDown();
		// ensure that the specific keys we need are available to the other tests
		this.testKeys.addKeys();
	}

	/**
	 * Perform one time setup, installing the test error handler.
	 */
	protected void oneTimeSetUp() {
		super.oneTimeSetUp();
		com.solmevia.crypto.test.TestErrorHandler.makeDefault();
	}

	/**
	 * Add the test key specified by the user ID and passphrase.
	 * 
	 * @param userID	the user ID to add a key for
	 * @param passphrase	the passphrase to use
	 */
	private final void addKey(String userID, String passphrase) {
		try {
			// create is only called when no valid key exists, so repeated calls do not create a
			// second key.
			if (! openPGPKeys.isValid(userID)) {
				openPGPKeys.create(userID, passphrase);
			}
			assertTrue("Unable to add key for "+userID, 
						openPGPKeys.isValid(userID));
		} catch (com.solmevia.crypto.CryptoException e) {
			// A CryptoException stops the whole run through FatalError rather than failing just
			// this test, because the later tests depend on the key.
			log.print(e);
			com.solmevia.crypto.FatalError.stopProgram(e);
		}
	}

	/**
	 * Create a test-case to run on a OpenPGPKeys plugin.
	 * 
	 * @param	name	the name of the test
	 */
	public OpenPGPKeysTest(String name) {
		super(name);

		// Every test instance shares the static OpenPGPKeys, and TestKeys keeps its fingerprints
		// in a static map keyed by service, so recorded fingerprints carry over between tests.
		this.testKeys = new TestKeys(openPGPKeys);
	}

}
