/*
 * Locates the application's install directory, checks the JVM and crypto-program prerequisites,
 * and fills in or preconfigures the options model held by ControlOptions. The public checks return
 * booleans and record a failure as an integer error code, which reportError turns into a localized
 * dialog through ControlUtil. preconfigureOptions relies on envelopesInstalled having run first,
 * because it only works with the directory that method stores. The flag passed to the constructor
 * decides whether existing options are repaired or rebuilt from a template. prereqsOk fills the
 * crypto program list and count that the getters read back.
 */
package com.solmevia.envelopes.control;

import com.valbeza.runtime.OS;
import com.valbeza.util.PathEnumeration;
import com.solmevia.envelopes.io.GeneralInfo;
import com.solmevia.envelopes.io.OrbCommand;
import com.solmevia.envelopes.io.PreconfigOptions;
import com.solmevia.envelopes.server.Constants;
import com.solmevia.envelopes.server.JVM;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public final class InitConfig implements Constants {
	/**
	 * Error codes stored in errorCode. NoError is the value after resetState, and reportError maps
	 * each of the other codes to one warning dialog.
	 */
	private final static int NoError = 0;
	private final static int WrongJvmError = 1;
	private final static int EnvelopesNotFoundError = 2;
	private final static int CryptoPackageMissingError = 3;
	private final static int TemplateFileError = 4;
	private final static int PreconfigError = 5;

	private final static Log log = new LogFile();

	/**
	 * Localized header shared by the dialogs that abort start-up; it is read once in the
	 * constructor.
	 */
	private final String criticalErrorWarning;
	/**
	 * True means existing options are repaired. False means the options template is copied and
	 * preconfigured. The flag is also passed on to CheckCryptoPrereqs.
	 */
	private final boolean optionsFilePreexists;
	private List availableCryptoPrograms;
	private int totalCryptoProgramsConfigured;
	/**
	 * Empty after resetState and set by envelopesInstalled; null or empty means the install
	 * directory is unknown.
	 */
	private String applicationDirectory;
	/**
	 * Holds only the latest failure, because each failing step overwrites it; after several
	 * failures reportError describes the last one.
	 */
	private int errorCode;

	/**
	 * Searches for the install directory and keeps the result for preconfigureOptions. A null or
	 * empty result sets EnvelopesNotFoundError.
	 */
	public final boolean envelopesInstalled() {
		boolean ok = true;
		log.println("finding envelopes");
		applicationDirectory = findEnvelopesAppDir();
		if ( (applicationDirectory == null) || (applicationDirectory.length()<=0) ) {
			ok = false;
			errorCode = EnvelopesNotFoundError;
		}
		log.println("envelopes found "+ok);
		return ok;
	}

	/**
	 * Works only with the directory found by envelopesInstalled. While that is still empty it logs
	 * and returns false without changing errorCode; otherwise a failed configure sets
	 * PreconfigError.
	 */
	public final boolean preconfigureOptions() {
		boolean ok = false;
		if ((applicationDirectory != null) && (applicationDirectory.length() > 0)) {
			ok = configure(applicationDirectory);
			if (!ok) {
				errorCode = PreconfigError;
			}
		} else {
			log.println("install directory for Envelopes unknown; unable to configure options");
		}
		return ok;
	}
	
	/**
	 * The crypto check runs only after the JVM check passes, so a bad JVM yields WrongJvmError and
	 * leaves the crypto list and count untouched.
	 */
	public final boolean prereqsOk() {
		boolean ok = false;
		log.println("checking prerequisites");
		if (JVM.isOk()) {
			log.println("jvm ok");
			if (cryptoPrereqsOk()) {
				ok = true;
			}
			log.println("crypto apps ok: "+ok);
		} else {
			ok = false;
			errorCode = WrongJvmError;
			// The logged version comes from the java.runtime.version system property, while the
			// minimum is looked up for the current vendor.
			log.println("jvm "+System.getProperty("java.runtime.version")+" not ok");
			log.println(" min version for "+JVM.getCurrentVendor()+" jvm: "+JVM.getMinOkVersion());
		}
		log.println("prerequisites found: "+ok);
		return ok;
	}

	/**
	 * Passes the current list to CryptoServiceManager and stores whatever list it returns, so each
	 * call replaces the stored list before returning it.
	 */
	public final List getConfiguredCryptoPrograms() {
		availableCryptoPrograms = CryptoServiceManager.getInstance().configActiveCryptoPrograms(availableCryptoPrograms);
		return availableCryptoPrograms;
	}

	public final int getTotalCryptoProgramsConfigured() {
		return totalCryptoProgramsConfigured;
	}

	/**
	 * Any code not listed, including NoError, falls through to the generic unknown-fatal-error
	 * dialog and has its value logged.
	 */
	public final void reportError() {
		if (errorCode == WrongJvmError) {
			warnJvmIncompatible();
		} else if (errorCode == EnvelopesNotFoundError) {
			warnEnvelopesNotFound();
		} else if (errorCode == CryptoPackageMissingError) {
			warnNoCryptoPrereqs();
		} else if (errorCode == TemplateFileError) {
			warnTemplateFile();
		} else if (errorCode == PreconfigError) {
			warnBadPreconfig();
		} else {
			warnUnknownFatalError();
			log.println("Attempted to report an error, but errorCode is unknown: "+errorCode);
		}
	}

	/**
	 * Returns <code>true</code> if we're all set to roll, and
	 * <code>false</code> otherwise.
	 */
	private final boolean cryptoPrereqsOk() {
		// The ControlOptions check below only logs; setupActiveCryptoServices decides the result.
		// The list and count are copied only when it succeeds, and failure sets
		// CryptoPackageMissingError.
		boolean ok;
		if (ControlOptions.get() != null) {
			log.println("got options");
		}
		CheckCryptoPrereqs checkCryptoPrereqs = new CheckCryptoPrereqs(optionsFilePreexists);
		ok =  checkCryptoPrereqs.setupActiveCryptoServices();
		if (ok) {
			// Get a list of the available services
			availableCryptoPrograms = checkCryptoPrereqs.getAvailableServices();
			totalCryptoProgramsConfigured = checkCryptoPrereqs.getTotalAvailableCryptoServices();
			log.println("found preconfigured crypto programs: "+availableCryptoPrograms);
		} else {
			errorCode = CryptoPackageMissingError;
			log.println(errorCode);
		}
		return ok;
	}

	/**
	 * With pre-existing options this always returns true, since configureCurrentOptions only fills
	 * blanks. Otherwise success depends on copying and preconfiguring the template.
	 */
	private final boolean configure(String applicationDirectory) {
		boolean ok = true;
		if (optionsFilePreexists) {
			configureCurrentOptions(applicationDirectory);
		} else {
			ok = preconfigOptions(applicationDirectory);
			log.println("temporary options preconfigured: "+ok);
		}
		return ok;
	}

	/**
	 * Fills only the general-info fields that are null or empty, so saved values are kept; for
	 * example, a stored install directory stays even if it differs from applicationsDirectory.
	 * Nothing happens when the options or the general info are null.
	 */
	private final void configureCurrentOptions(String applicationsDirectory) {
		if (ControlOptions.get() != null) {
			GeneralInfo generalInfo = ControlOptions.get().getGeneralInfo();
			if (generalInfo != null) {
				// Set the install directory (the applications directory)
				String installDir = generalInfo.getInstallationDirname();
				if ( (installDir == null) || (installDir.length()<= 0) ) {
					generalInfo.setInstallationDirname(applicationsDirectory);
					log.println("set install dir: "+applicationsDirectory);
				}
				// Set the command line args
				List args = generalInfo.getCommandLine();
				if ( (args == null) || (args.size() <= 0) ) {
					ConfigGeneralInfo.configureArgs(generalInfo, args);
					log.println("configured command line args");
				}
				// Set the version
				String version = generalInfo.getVersion();
				if ( (version == null) || (version.length() <= 0) ) {
					ConfigGeneralInfo.configureVersion(generalInfo);
					log.println("configured version: "+generalInfo.getVersion());
				}
			}
		}
	}

	/**
	 * Tries four places in order and stops at the first that holds both template files: the
	 * install directory stored in the options, the working directory from user.dir, a fixed
	 * two-level subdirectory of the home.dir property, then the classpath. Returns null when none
	 * matches.
	 */
	private final String findEnvelopesAppDir() {
		String appDir = null;
		boolean found = false;
		String testDirectory = null;

		log.println("searching for Tiger Envelopes in...");

		if (ControlOptions.get() != null) {
			GeneralInfo generalInfo = ControlOptions.get().getGeneralInfo();
			if (generalInfo != null) {
				// Try the stored location
				testDirectory = generalInfo.getInstallationDirname();
				found = isEnvelopesAppDir(testDirectory);
			}
		}

		if (!found) {
			// Next, try the current working directory
			testDirectory = System.getProperty("user.dir");
			found = isEnvelopesAppDir(testDirectory);
		}

		if (!found) {
			// Then try the home.dir/SolmeVia/FreeEnvelopes directory
			File tigerDir = new File(System.getProperty("home.dir"), "SolmeVia");
			File envDir = new File(tigerDir, "FreeEnvelopes");
			testDirectory = envDir.getPath();
			found = isEnvelopesAppDir(testDirectory);
		}

		if (!found) {
			// Try in the classpath
			testDirectory = findAppDirInClasspath();
			// findAppDirInClasspath has already checked the template files, so any non-empty
			// result counts as found.
			if ( (testDirectory != null) && (testDirectory.length() > 0) ) {
				found = true;
			}
		}

		if (found) {
			appDir = testDirectory;
		}
		return appDir;
	}

	/**
	 * Walks the java.class.path entries in order and returns the first directory that holds both
	 * template files. Returns null when none does or when the classpath is null or empty.
	 */
	private final String findAppDirInClasspath() {
		String appDir = null;
		boolean found;
		String directory;
		String classpath = System.getProperty("java.class.path");

		log.println("searching for Tiger Envelopes in...");

		if ( (classpath != null) && (classpath.length() > 0) ) {
			found = false;

			// Lower-casing with a fixed English/US locale keeps the .jar and .zip suffix test
			// independent of the default locale.
			Locale locale = new Locale(Locale.ENGLISH.getLanguage(), Locale.US.getCountry());

			PathEnumeration paths = new PathEnumeration(classpath);
			while (!found && paths.hasMoreElements()) {
				directory = (String) paths.nextElement();
				String dirName = directory.toLowerCase(locale);
				File dir = new File(directory);

				// Anything that is not a directory, or whose name ends in .jar or .zip, is
				// replaced by its parent directory. For example, an entry lib/app.jar that
				// resolves canonically to /opt/app/lib/app.jar is tested as /opt/app/lib.
				if ( !dir.isDirectory() || dirName.endsWith(".jar") || dirName.endsWith(".zip") ) {
					// Use the directory that contains this non-directory entry
					try {
						dirName =  dir.getCanonicalPath();
					}
					catch (Exception e) {
						// If canonical resolution throws, the absolute path is used instead, which
						// still yields a parent to test.
						dirName = dir.getAbsolutePath();
					}
					dir = new File(dirName);
					directory = dir.getParent();
					// A root-level entry has no parent; the empty string makes isEnvelopesAppDir
					// reject it.
					if (directory == null) {
						directory = "";
					}
				}
				found = isEnvelopesAppDir(directory);
				if (found) {
					appDir = directory;
					log.println("found options files in "+ directory);
				}
			}
			if (!found) { // Now we give up completely
				log.println("unable to find options.xml and/or options.test.xml");
			}
		} else {
			log.println("Unable to get the classpath so unable to find Tiger Envelopes");
		}
		return appDir;
	}


	/**
	 * A directory qualifies only if the template subdirectory that PreconfigOptions gives for it
	 * contains both options.xml and options.test.xml. Null or empty input returns false without
	 * touching the file system.
	 */
	private final boolean isEnvelopesAppDir(String directory) {
		boolean found = false;
		if ( (directory != null) && (directory.length() > 0) ) {
			log.println("   "+directory);
			File templateSubdir = PreconfigOptions.getInstance().getTemplateSubdirectory(directory);
			File optionsFile = new File(templateSubdir, "options.xml");
			File testFile = new File(templateSubdir, "options.test.xml");
			if ( optionsFile.exists() &&
					 testFile.exists() ) {
				found = true;
				log.println("found template files in "+directory);
			}
		}
		return found;
	}

	/**
	 * Copies the template to the options filename first and configures the rest only if the copy
	 * succeeds. After the copy, general info gets the install directory, the orb command is
	 * configured when present, and the crypto services from the options go to
	 * CryptoServiceManager. A failed copy sets TemplateFileError.
	 */
	private final boolean preconfigOptions(String applicationDirectory) {
		log.println("preconfiguring options");
		boolean ok = true;
		String optionsFilename = ControlOptions.get().getOptionsFilename();
		// Copy the template file from applicationDirectory
		ok = PreconfigOptions.getInstance().copyTemplate(applicationDirectory,
				optionsFilename);
		if (ok) {
			// General Info -- needs to know install directory
			GeneralInfo generalInfo = ControlOptions.get().getGeneralInfo();
			ConfigGeneralInfo.configure(generalInfo, applicationDirectory, null);
			log.println("preconfigured general info");

			// Orb Command
			OrbCommand orbCommand = ControlOptions.get().getOrbCommand();
			if (orbCommand != null) {
				orbCommand.configCommand();
				log.println("preconfigured orb command");
			}

			// Crypto Services
			CryptoServiceManager.getInstance().setCryptoServices
				(ControlOptions.get().getCryptoServices());
			log.println("preconfigured crypto services");
		} else {
			errorCode = TemplateFileError;
			log.println(errorCode);
		}
		return ok;
	}


	/**
	 * Critical dialogs like this one use criticalErrorWarning as the header and two localized
	 * notes as the body.
	 */
	private final void warnEnvelopesNotFound() { // critical error
		String title = Localize.strings().getString("EnvelopesNotFoundTitle");
		List notes = new Vector();
		notes.add(Localize.strings().getString("NoTigerDirError"));
		notes.add(Localize.strings().getString("IncludeTigerDirError"));
		log.println("Unable to find Envelopes' install directory -- aborting");
		ControlUtil.getInstance().noteError(title, criticalErrorWarning, notes);
	}

	/**
	 * Unlike the list-based dialogs, this one passes a single note string and a header formatted
	 * with the minimum JVM version.
	 */
	private final void warnJvmIncompatible() { // critical error
		String title = Localize.strings().getString("MinJvmRequiredTitle");
		String header = Localize.strings().getString("MinJvmRequiredError", JVM.getMinOkVersion());
		String note = Localize.strings().getString("MinJvmRequiredNotes");
		log.println(header);
		ControlUtil.getInstance().noteError(title, header, note);
	}

	/**
	 * The dialog note gets a shortened copy of the system path while the log keeps the full path.
	 */
	private final void warnNoCryptoPrereqs() {
		String fullpath = OS.getSystemPath();
		String formattedpath = getFormattedSystemPath(fullpath);
		String title = Localize.strings().getString("CryptoPackageMissingTitle");
		String header = Localize.strings().getString("CryptoWarning");
		List notes = new Vector();
		notes.add(Localize.strings().getString("CryptoWarningNotes1"));
		notes.add(Localize.strings().getString("CryptoWarningNotes2", formattedpath));
		log.println(title);
		log.println("System path: "+fullpath);
		ControlUtil.getInstance().noteError(title, header, notes);
	}

	private final void warnTemplateFile() {
		String title = Localize.strings().getString("UnableToCopyTemplatesTitle");
		List notes = new Vector();
		notes.add(Localize.strings().getString("UnableToCopyTemplates"));
		notes.add(Localize.strings().getString("WriteProtected"));
		log.println("Unable to copy template file -- aborting");
		ControlUtil.getInstance().noteError(title, criticalErrorWarning, notes);
	}

	private final void warnBadPreconfig() {
		String title = Localize.strings().getString("UnableToPreconfigTitle");
		List notes = new Vector();
		notes.add(Localize.strings().getString("UnableToPreconfig"));
		notes.add(Localize.strings().getString("WriteProtected"));
		log.println("Unable to preconfigure options -- aborting");
		ControlUtil.getInstance().noteError(title, criticalErrorWarning, notes);
	}

	private final void warnUnknownFatalError() {
		String title = Localize.strings().getString("UnknownFatalErrorTitle");
        List notes = new Vector();
        notes.add(Localize.strings().getString("UnknownStartupError"));
        notes.add(Localize.strings().getString("PostMessage"));
        log.println("Unknown fatal error: "+errorCode);
        ControlUtil.getInstance().noteError(title, criticalErrorWarning, notes);
	}

	/**
	 * Replaces each path separator with a space. If the result is over 60 characters, it cuts it
	 * to 60, backs up to the last space when one lies past index 0, and appends "...". For
	 * example, 75 characters with the last space at index 52 become 52 characters plus "..."; with
	 * no usable space all 60 are kept, giving 63.
	 */
	private final String getFormattedSystemPath(String fullpath) {
		char SpecialSeparator = ' ';
		String formattedpath = fullpath.replace(File.pathSeparatorChar, SpecialSeparator);
		int MaxPathLength = 60;
		if ( formattedpath.length() > MaxPathLength) {
			formattedpath = formattedpath.substring(0, MaxPathLength);
			int index = formattedpath.lastIndexOf(SpecialSeparator);
			if (index > 0) {
				formattedpath = formattedpath.substring(0, index);
			}
			formattedpath+="...";
		}
		return formattedpath;
	}

	/**
	 * Clears the count and the error code and sets the directory to empty rather than null, which
	 * is what preconfigureOptions tests for.
	 */
	private final void resetState() {
		totalCryptoProgramsConfigured = 0;
		applicationDirectory = "";
		errorCode = NoError;
	}

	/**
	 * resetState runs first, so errorCode starts at NoError. If options already exist, their
	 * crypto services are pushed to CryptoServiceManager here, before any check runs.
	 */
	public InitConfig(boolean optionsPreexist) {
		resetState();
		criticalErrorWarning = Localize.strings().getString("CriticalError");
		optionsFilePreexists = optionsPreexist;
		if ( (ControlOptions.get() != null) &&
				 ControlOptions.get().optionsExist()) {
			CryptoServiceManager.getInstance().setCryptoServices(ControlOptions.get().getCryptoServices());
		}
	}

}
