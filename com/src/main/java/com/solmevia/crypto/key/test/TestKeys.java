package com.solmevia.crypto.key.test;

import com.solmevia.crypto.CryptoException;
import com.solmevia.crypto.FatalError;
import com.solmevia.crypto.key.KeyService;
import com.solmevia.crypto.key.KeyServiceFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the test users' keys for one KeyService in a known state and records each key's
 * fingerprint, so a key replaced by a test is noticed and rebuilt.
 */
public class TestKeys
	implements com.solmevia.crypto.key.Constants, 
				com.solmevia.crypto.test.Constants
{
//	---------------------------------------------------------< members >--
	private static com.solmevia.io.Log log = new com.solmevia.io.LogFile();

	/** Mappings of services to public keys. */
	private static java.util.Map pubKeys = new HashMap();

	/** The service we are using keys for. */
	private KeyService service;
	
	/** The name for the service, set when the instance is created. */
	private String keyServiceName;
	
//	--------------------------------------------------------< methods >---
	/**
	 * Add the keys for the test users.
	 * Calls add on each of the test users.
	 */
	public void addKeys() {
		add("Test User <test@keys.example>");
		add("Test User2 <test2@keys.example>");
	}

	/**
	 * Add the key specified by the userID.
	 * 
	 * @param userID	the user ID to add a key for
	 */
	public void add(String userID) {

		try {
			// Without both delete and create the key cannot be rebuilt, so only the existence
			// check at the end runs and no fingerprint is recorded.
			if (service.isFunctionSupported("delete")
				&& service.isFunctionSupported("create")) {
				// A key that has no recorded fingerprint, or one that differs, is deleted and
				// created again; so on first use each key is always recreated.
				if (! isValid(userID)) {
					if (service.isValid(userID)) {
						getLog().println("recreating "+keyServiceName+" key for "+userID);
						service.delete(userID);
					} else {
						getLog().println("creating "+keyServiceName+" key for "+userID);
					}
					service.create(userID, TestKeys.getPassphrase(userID));
				}

				// The fingerprint is recorded even when no key was created, which refreshes the
				// map entry.
				String key = service.getFingerprint(userID);
				getLog().println("new "+keyServiceName+" fingerprint for "+userID+": "+key);
				
				Map pubKeysForService = getPubKeysForService();
				pubKeysForService.put(userID, key);
			}
			
			// This check applies even when delete or create is unsupported: the key must already
			// exist.
			if (! service.isValid(userID)) {
				throw new com.solmevia.crypto.CryptoException(
					"Unable to add "+keyServiceName+" key for "+userID);
			}
		} catch (com.solmevia.crypto.CryptoException e) {
			// Any failure stops the whole program, since the other tests rely on these keys.
			getLog().print(e);
			FatalError.stopProgram(e);
		}
	}

	/**
	 * Delete the key specified by the userID.
	 * 
	 * @param userID	the userID to delete a key for
	 */
	public void delete(String userID) {
		try {
			if (service.isFunctionSupported("delete")) {
				getLog().println("deleting "+keyServiceName+ " key for "+userID);
				service.delete(userID);

				Map pubKeysForService = getPubKeysForService();
				// Forget the fingerprint so a later add recreates the key.
				pubKeysForService.remove(userID);
			}
			
			if (service.isValid(userID)) {
				throw new com.solmevia.crypto.CryptoException(
					"Unable to delete "+keyServiceName+" key for "+userID);
			}
		} catch (com.solmevia.crypto.CryptoException e) {
			getLog().print(e);
			FatalError.stopProgram(e);
		}
	}

	/**
	 * Check if the key specified by the userID is valid.
	 * 
	 * @param userID	the user ID to check for
	 * @return	<code>true</code> if the key is valid for userID.
	 * @throws com.solmevia.crypto.CryptoException	if the 
	 * fingerprint cannot be read
	 */
	public boolean isValid(String userID)
		throws com.solmevia.crypto.CryptoException 
	{
		String key = service.getFingerprint(userID);
		String oldKey = (String) getPubKeysForService().get(userID);
		boolean valid = false;
		// A key is valid only when a fingerprint was recorded and it matches. A null fingerprint
		// from the service, or a user ID never recorded, counts as invalid.
		if ((key != null) && (oldKey != null) && key.equals(oldKey)) {
			valid = true;
		}
		
		if (! valid) {
			String infix = keyServiceName
							+" fingerprint for "
							+userID
							+": ";
			getLog().println("old "+infix+oldKey);
			getLog().println(infix+key);
		}
			
		return valid;
	}
	
	/**
	 * Set the log to use for entries.
	 * 
	 * @param log	the log to use
	 */
	public static void setLog(com.solmevia.io.Log log) {
		TestKeys.log = log;
	}
	
	/**
	 * Return the Log to use for entries.
	 * 
	 * @return	the log to use
	 */
	public static com.solmevia.io.Log getLog() {
		return log;
	}

	/**
	 * Return the password for the given userID.
	 * 
	 * @param userID	the user ID to get a passphrase for
	 * @return	the passphrase for the userID, or <code>null</code> 
	 * for an unknown user ID
	 */
	public static String getPassphrase(String userID) {
		// Any user ID other than the two test users gets null.
		String passphrase = null;

		if ("Test User <test@keys.example>".equals(userID)) {
			passphrase = "256 AV Audio";
		} else if ("Test User2 <test2@keys.example>".equals(userID)) {
			passphrase = "Memory F4800000";
		}
			
		return passphrase;
	}

	/**
	 * Return the public keys map for the service.
	 * 
	 * @return	the mapping of public keys for the service instance.
	 */
	private final Map getPubKeysForService() {
		// Values map user IDs to fingerprints, one map per KeyService instance, created on first
		// access.
		Map pubKeysForService = (Map) pubKeys.get(service);
		if (pubKeysForService == null) {
			pubKeysForService = new HashMap();
			pubKeys.put(service, pubKeysForService);
		}
		
		return pubKeysForService;
	}
	
	/**
	 * Create a TestKeys instance for the given service.
	 * 
	 * @param service	the service to get test keys for
	 */
	public TestKeys(KeyService service) {
		this.service = service;
		
		try {
			this.keyServiceName = KeyServiceFactory.getName(service);
		} catch (CryptoException ce) {
			// The name is only used in log messages, so an unknown service gets an empty name.
			this.keyServiceName = "";
		}
	}
}
