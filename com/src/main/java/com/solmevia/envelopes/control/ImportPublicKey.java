/*
 * Imports OpenPGP public keys, taken from pasted text or from a file, into each active crypto
 * service, and collects the user ids that were added. importKeys(String,String) picks the source
 * text, then importKeyData runs importKeys(String), which loops over the services and passes each
 * one to the five-argument importKeys. Per service, the text is parsed into PGP objects and
 * userIdsOk vets every user id that already has a valid key there, possibly asking the user; only
 * if all pass are the keys imported and their fingerprints checked. Failures leave a title,
 * message and notes in fields for the caller to read. Only the constructors clear these fields, so
 * results from one import stay until the next instance.
 */
package com.solmevia.envelopes.control;

import com.solmevia.crypto.CryptoException;
import com.solmevia.crypto.CryptoService;
import com.solmevia.crypto.OpenPGP;
import com.solmevia.crypto.key.KeyService;
import com.solmevia.envelopes.io.CryptoServices;
import com.solmevia.envelopes.io.EmailAccount;
import com.solmevia.envelopes.io.EmailAccounts;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.openpgp.PGPPublicKey;

final class ImportPublicKey implements ControlConstants {
	/**
	 * Upper limit in characters for key text, checked here against file contents and by the dialog
	 * against pasted text.
	 */
	public static final int MaxPublicKeyLength = 50000;
    private static final Log log = new LogFile ();
    /**
     * Looked up once, when the class loads, and reused by every generic import failure.
     */
    private static final String
    	ErrorTitle = Localize.strings().getString ("PublicKeyImportErrorTitle");
    private final CryptoServices cryptoServices;
    private final EmailAccounts tigerAccounts;
    /**
     * Null until an id is added; after that, a Vector of distinct, non-empty user id strings in
     * the order they were added.
     */
    private List importedKeyList;
    /**
     * Hold the last error set by any check; importKeyData adds its generic message only while
     * errorTitle is still null, so a more specific earlier error wins.
     */
    private String errorTitle, errorMessage;
    private List errorNotes;
    //------------------------------------------------------------------------
	public final List getNewUserIds () {
		// Returns the list itself, not a copy.
		return importedKeyList;
	}
    //------------------------------------------------------------------------
	public final boolean importKeys (final String publicKeyData,
			final String importFilename) {
		// importFilename must not be null, since length() is called on it. When it is non-empty,
		// the file's contents replace publicKeyData even if both were given.
		boolean ok = false;

		String keyData = publicKeyData;
		if (importFilename.length() > 0)
			keyData = getKeyDataFromFile (importFilename);
		// A null result from getKeyDataFromFile (missing, empty or too long) skips the import and
		// returns false, with the error fields already set by that method.
		if (keyData != null && keyData.length () > 0)
			ok = importKeyData (keyData);

		log.println ("imported keys: " + ok);
		return ok;
	}
    //------------------------------------------------------------------------
	public static final String loadKeyData (final File inputFile) {
		// Reads the whole file line by line and appends the platform line separator after every
		// line, including the last. For example, a two-line file "a", "b" becomes "a" + eol + "b"
		// + eol. Returns null for an empty file or when reading fails; the failure is logged, not
		// thrown.
		String keyData = null;
		FileReader inputFileReader = null;
		BufferedReader inputReader = null;
		try {
			inputFileReader = new FileReader (inputFile);
			inputReader = new BufferedReader (inputFileReader);
			final String eol = System.getProperties().getProperty ("line.separator");
			String inputLine = inputReader.readLine ();
			if (inputLine != null)
				log.println ("reading key from file");

			final StringBuffer data = new StringBuffer ();
			while (inputLine != null) {
				data.append (inputLine);
				data.append (eol);
				inputLine = inputReader.readLine ();
			}

			if (data.length () > 0)
				keyData = data.toString ();
			log.println ("finished reading key");
		} catch (final Exception e) {
			log.println ("unable to read file: " + inputFile.getPath ());
			log.print (e);
		} finally {
			// The reader is closed before the FileReader it wraps.
			try {
				if (inputReader != null)
					inputReader.close ();
				if (inputFileReader != null)
					inputFileReader.close ();
			} catch (final IOException ioe) {
				log.print (ioe);
			}
		}

		return keyData;
	}
    //------------------------------------------------------------------------
	public final String getErrorTitle () {
		return errorTitle;
	}
    //------------------------------------------------------------------------
	public final String getErrorMessage () {
		return errorMessage;
	}
    //------------------------------------------------------------------------
	public final List getErrorNotes () {
		return errorNotes;
	}
    //------------------------------------------------------------------------
	private final boolean importKeyData (final String keyData) {
		// Every path below reassigns ok, so this initial value is never returned.
		boolean ok = true;

		try {
			importedKeyList = importKeys (keyData);

			if (importedKeyList != null && importedKeyList.size() > 0) {
				ok = true;
				log.println ("keys imported: " + importedKeyList.size());
			}
			else {
				ok = false;
				log.println ("no new keys");
				// Keeps any specific error, such as a fingerprint mismatch or a duplicate account
				// key, and falls back to the generic message only when none was recorded.
				if (errorTitle == null) {
					errorTitle = ErrorTitle;
					errorMessage = Localize.strings().getString ("UnableToImportKey");
					log.println (errorMessage);
				}
			}
		} catch (final Exception e) {
			ok = false;
			log.print (e);
		}
		log.println ("importKeyData ok: " + ok);

		return ok;
	}
    //------------------------------------------------------------------------
	private final List importKeys (final String keyData) {
		// Stays null if no service adds an id.
		List newIds = null;

		try {
			// An exception while setting up one service ends the loop, but the ids already
			// gathered from earlier services are still returned.
			for (Iterator iterator = cryptoServices.getActiveNames().iterator();
					iterator.hasNext();) {
				final String name = (String) iterator.next();
				log.println ("importing key to " + name);
				final CryptoService cryptoInterface = CryptoServiceManager.getInstance().
					getInterface (cryptoServices, name);
				final OpenPGP openpgp = new OpenPGP (cryptoInterface);
				final KeyService keyService =
					CryptoServiceManager.getInstance().getKeyInterface (cryptoServices,
							name);
				// Passing newIds in and taking it back accumulates ids across services; addId
				// drops an id already added for an earlier service.
				newIds = importKeys (keyData, name, openpgp, keyService, newIds);
			}
		} catch (final Exception e) {
			log.print (e);
		}

		return newIds;
	}
    //------------------------------------------------------------------------
	private final List importKeys (final String keyData, final String serviceName,
			final OpenPGP openpgp, final KeyService keyService, final List oldIds) {
		// Starts from the ids of earlier services, so a failure here returns them unchanged.
		List newIds = oldIds;
        try {
            // getBytes uses the platform default charset.
            final InputStream in = new ByteArrayInputStream (keyData.getBytes ());
            final List pgpObjects = openpgp.getObjectList (in);
            // Vets the whole data set first: one rejected id means nothing in it is imported into
            // this service, because accepted is part of the loop condition.
            final boolean accepted = userIdsOk (pgpObjects, serviceName, openpgp,
            		keyService);

            for (final Iterator objects = pgpObjects.iterator();
            		accepted && objects.hasNext();) {
            	final Object object = objects.next ();
            	if (object instanceof PGPPublicKey) {
					final PGPPublicKey key = (PGPPublicKey) object;
					final List ids =
						importPgpKeys (key, keyData, serviceName, openpgp, keyService);
					newIds = addIds (newIds, ids);
				}
            }
            in.close ();
        }
        catch (final Exception e) {
            log.print (e);
        }

        return newIds;
	}
    //------------------------------------------------------------------------
	private final List importPgpKeys (final PGPPublicKey key, final String keyData,
			final String serviceName, final OpenPGP openpgp,
			final KeyService keyService) {
		// Null when no user id of this key passes importUserID.
		List newIds = null;

		for (final Iterator ids = key.getUserIDs(); ids.hasNext ();) {
			final String userID = (String) ids.next ();
			if (importUserID (keyService, openpgp, keyData, key, userID, serviceName))
				newIds = addId (newIds, userID);
		}

		return newIds;
	}
    //------------------------------------------------------------------------
	private final boolean userIdsOk (final List pgpObjects, final String serviceName,
			final OpenPGP openpgp, final KeyService keyService) throws CryptoException {
		// A CryptoException from fingerprint lookups propagates to the caller's catch, which logs
		// it and keeps the earlier ids.
		for (final Iterator objects = pgpObjects.iterator(); objects.hasNext();) {
			final Object object = objects.next ();
			if (object instanceof PGPPublicKey) {
				final PGPPublicKey key = (PGPPublicKey) object;
				final String dataFingerprint = openpgp.getFingerprint (key);
				for (final Iterator ids = key.getUserIDs(); ids.hasNext ();) {
					final String userID = (String) ids.next ();
					// Only ids that the service already holds as valid are checked. The service's
					// stored fingerprint is passed as the old one and the fingerprint from the key
					// data as the new one. A rejection by dupKeyOk sets no error fields, so
					// importKeyData then falls back to the generic message.
					if (keyService.isValid (userID) && !newKeyOk (serviceName, userID,
							keyService.getFingerprint (userID), dataFingerprint))
						return false;
				}
			}
		}
		return true;
	}
    //------------------------------------------------------------------------
	private final boolean importUserID (final KeyService keyService,
			final OpenPGP openpgp, final String keyData,
			final PGPPublicKey key, final String userID, final String serviceName) {
		boolean ok = true;
		try {
			final String dataFingerprint, newFingerprint;
			dataFingerprint = openpgp.getFingerprint(key);
			// The import runs before the comparison, so the fingerprint read back is what the
			// service now holds for this id.
			keyService.importPublic (keyData.getBytes());
			newFingerprint = keyService.getFingerprint (userID);
			// Fails when either fingerprint is null, or when the data fingerprint is non-empty and
			// differs. For example, data "AB12" against stored "AB13" fails, while an empty data
			// fingerprint against any non-null stored one passes.
			if (newFingerprint == null || dataFingerprint == null ||
					(dataFingerprint.length() > 0 &&
							!newFingerprint.equals (dataFingerprint))) {
				ok = false;
				reportFingerprintError (serviceName, userID, dataFingerprint,
						newFingerprint);
				log.println ("fingerprints didn't match");
			}
			else {
				log.println ("Imported a new key for " + userID + " into " +
						serviceName);
			}
		} catch (final CryptoException e) {
			ok = false;
			log.println ("Could not import key for " + userID + " into " +
					serviceName);
			log.print (e);
		}

		return ok;
	}
    //------------------------------------------------------------------------
	private final List addIds (final List currentIds, final List ids) {
		// Merges while keeping order and skipping duplicates; a null or empty ids list returns
		// currentIds unchanged.
		List newIds = currentIds;
		if (ids != null && !ids.isEmpty ())
			for (Iterator iterator = ids.iterator(); iterator.hasNext (); ) {
				final String newId = (String) iterator.next();
				newIds = addId (newIds, newId);
			}

		return newIds;
	}
    //------------------------------------------------------------------------
	private final List addId (final List currentIds, final String newId) {
		// Creates the Vector lazily, so the result stays null until the first non-empty id; null
		// and empty ids are ignored.
		List newIds = currentIds;

		if (newId != null && newId.length () > 0) {
			if (newIds == null)
				newIds = new Vector ();
			if (!newIds.contains (newId)) {
				newIds.add (newId);
				log.println ("added " + newId);
			}
		}

		return newIds;
	}
    //------------------------------------------------------------------------
	private final void reportFingerprintError (final String serviceName,
			final String userID, final String dataKeyFingerprint,
			final String newKeyFingerprint) {
		// Replaces any earlier error fields, so only the last mismatch is shown, with both
		// fingerprints formatted for display.
		final String dataFormattedPrint = OpenPGP.getPrintableFingerprint (dataKeyFingerprint);
		final String newFormattedPrint = OpenPGP.getPrintableFingerprint (newKeyFingerprint);

		log.println ("Fingerprints don't match " + userID + " in " + serviceName);
		log.println ("Original fingerprint " + dataFormattedPrint);
		log.println ("     " + serviceName + " fingerprint " + newFormattedPrint);

		errorTitle = ErrorTitle;
		errorMessage = Localize.strings().getString (
				"MismatchedFingerprints", serviceName);
		errorNotes = new Vector ();
		errorNotes.add (Localize.strings().getString ("OriginalFingerprint",
				dataFormattedPrint));
		errorNotes.add (Localize.strings().getString ("NewFingerprint",
				newFormattedPrint));
	}
    //------------------------------------------------------------------------
	private final boolean newKeyOk (final String serviceName, final String userID,
			final String oldFingerprint, final String newFingerprint) {
		boolean ok = true;

		// A user id that belongs to one of the configured email accounts is always rejected. Any
		// other id passes silently when the fingerprints are equal and needs the user's consent
		// when they differ.
		final EmailAccount account = tigerAccounts.get(userID);
		if (account == null) {
			if (!oldFingerprint.equals (newFingerprint))
				ok = dupKeyOk(serviceName, userID, oldFingerprint, newFingerprint);
		}
		else {
			ok = false;
			errorTitle = Localize.strings().getString (
				"DuplicateTigerKeyTitle", serviceName);
			errorMessage = Localize.strings().getString (
				"DuplicateTigerKey1", serviceName);
			errorNotes = new Vector ();
			errorNotes.add (Localize.strings().getString ("DuplicateTigerKey2",
				serviceName));
			log.println (Localize.strings().getString ("DuplicateTigerKeyTitle",
					serviceName));
		}

		log.println ("new key ok: " + ok);
		return ok;
	}
    //------------------------------------------------------------------------
	private final boolean dupKeyOk (final String serviceName, final String userID,
			final String oldFingerprint, final String newFingerprint) {
		// Asks a modal question listing the new and old fingerprints unformatted, and passes the
		// No label to ask. A true result means the user accepted replacing the existing key.
		final String noLabel = Localize.strings().getString ("NoButton");
		final String title = Localize.strings().getString (
				"ReplaceDuplicateKeyTitle", serviceName);
		final String question = Localize.strings().getString ("ImportNewFingerprint",
				serviceName);
		final String variables[] = new String[] {userID, serviceName};
		final List explanation = new Vector ();
		explanation.add (Localize.strings().getString ("ReplaceDuplicateKey1",
				variables));
		explanation.add (Localize.strings().getString ("NewFingerprint",
				newFingerprint));
		explanation.add (Localize.strings().getString ("OriginalFingerprint",
				oldFingerprint));
		explanation.add (Localize.strings().getString ("ReplaceDuplicateKey2"));

		log.println (title);

		boolean ok = ControlUtil.getInstance().ask (title, question, explanation,
				noLabel);
		log.println ("user accepted duplicate key: " + ok);
		return ok;
	}
    //------------------------------------------------------------------------
	private final String getKeyDataFromFile (final String importFilename) {
		// Returns null in three cases, each of which sets the error fields: the file is missing,
		// the file is empty or unreadable, or the text is too long. For example, 60000 characters
		// of file text (counting the added line separators) exceed 50000 and produce KeyTooLong
		// with "50000" and an empty notes list.
		String data = null;
		String keyData = null;
		final File inputFile = new File (importFilename);
		if (inputFile != null && inputFile.exists ())
			data = loadKeyData (inputFile);
		if (data != null && data.length () > 0) {
			if (data.length() > MaxPublicKeyLength) {
				final String max = String.valueOf (MaxPublicKeyLength);
				errorTitle = Localize.strings().getString ("KeyTooLongTitle");
				errorMessage = Localize.strings().getString ("KeyTooLong", max);
				errorNotes = new Vector ();
				log.println (errorTitle );
			}
			else
				keyData = data;
		}
		else {
			errorTitle = ErrorTitle;
			errorMessage = Localize.strings().getString ("PublicKeyImportErrorHeader",
					inputFile.getName ());
		}

		return keyData;
	}
    //------------------------------------------------------------------------
	private final void initFields () {
		// Runs from both constructors before the final fields are assigned.
		importedKeyList = null;
		errorTitle = null;
		errorMessage = null;
		errorNotes = null;
	}
    //------------------------------------------------------------------------
	public ImportPublicKey (final EmailAccounts accounts,
			final CryptoServices services) {
		initFields ();
		tigerAccounts = accounts;
		cryptoServices = services;
	}
    //------------------------------------------------------------------------
	public ImportPublicKey (final EmailAccounts accounts,
			final com.solmevia.envelopes.io.CryptoService cryptoService) {
		initFields ();
		tigerAccounts = accounts;
		cryptoServices = new CryptoServices ();
		cryptoServices.set (cryptoService);
	}
    //------------------------------------------------------------------------
}
