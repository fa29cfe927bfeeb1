/*
 * Builds a README from a language-specific template and installs it. run() first reads the install
 * properties into fields. configReadme() then picks one of four templates and expands it line by
 * line into a README in the temporary install directory. Whole-line markers pull in more template
 * files through insertFile(), which calls updateLines() again with the same writer. saveReadme()
 * then copies the result into the application directory, and configUninstallerForReadme() adds it
 * to the uninstall list. readmeDir must be set before getLanguagePrefix() is first called, because
 * the prefix is chosen by checking for a file in that directory and is then cached.
 */
package com.solmevia.installer;

import com.valbeza.JExpress.Installer.CustomUninstaller;
import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.Installer.StatusPanel;
import com.valbeza.io.FileSystem;
import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;
import com.valbeza.runtime.OS;
import com.valbeza.util.PropertyList;
import com.valbeza.util.StringConversions;
import com.solmevia.envelopes.control.ControlConstants;
import com.solmevia.envelopes.control.EnvelopesServer;
import com.solmevia.io.LogFile;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * ConfigReadme builds the README file from language-specific templates and copies it to the
 * installation directory.
 */
public final class ConfigReadme extends StatusPanel
		implements Runnable,
			TigerPanelNames,
			TigerInstallerAttributes,
			InstallPropertyNames,
			ControlConstants {
	private static final String EmptyString = "";
	/**
	 * These three markers, plus ErrorsVariable, are found anywhere inside a line; every occurrence
	 * is replaced in place.
	 */
	private static final String MailClientVariable = "%MAILCLIENT%";
	private static final String MenuTypeVariable = "%MENUTYPE%";
	private static final String AppDirVariable = "%APPDIR%";
	private static final String ErrorsVariable = "%ERRORS";
	/**
	 * The four markers from here down only match when they make up the whole line. That line is
	 * then dropped and replaced by the text of an inserted file.
	 */
	private static final String WarningVariable = "%WARNING.TEXT%";
	private static final String PasswordVariable = "%PASSWORD.TEXT%";
	private static final String BeginVariable = "%BEGIN.TEXT%";
	private static final String EndVariable = "%END.TEXT%";

	private static final LogFile log = new LogFile();
	private String applicationDirectory;
	private String clientNames;
	private String errors;
	/**
	 * Set by configReadme() as applicationDirectory/tools/installer/resources; every template and
	 * inserted file is read from here.
	 */
	private File readmeDir;
	/**
	 * Cached prefix such as "english.", set on first use by setLanguagePrefix().
	 */
	private String languagePrefix;
	/**
	 * Set by addStartupWarning() while a template is expanded; run() reads it afterwards.
	 */
	private boolean startControlPanel;

	/**
	 * Called when this screen is shown, and when this screen is hidden.
	 *
	 * @param active true if this screen is shown, false when it is hidden.
	 */
	public final void setActive(boolean active) {
		if (active) {
			// Each activation starts a new thread, so showing the panel twice would run the whole
			// build twice.
			new Thread(this).start();
		}
	}

	/**
	 * Read the install properties, build the README, then move on to the next panel.
	 */
	public final void run() {
		try {
			startProgressBar();
			// Missing properties default to the empty string, so the later length checks treat
			// them as absent.
			applicationDirectory = getPropertyList().getProperty("applicationDirectory", EmptyString);
			log.println("install dir: " + applicationDirectory);
			clientNames = getPropertyList().getProperty("ClientNames", EmptyString);
			log.println("client names: " + clientNames);
			errors = getPropertyList().getProperty("AutoConfigErrors", EmptyString);
			boolean clientReady = getPropertyList().getBooleanProperty("ClientReady", false);
			log.println("client ready: " + clientReady);
			boolean reconfig = getPropertyList().getBooleanProperty("Reconfig", false);
			log.println("reconfigure: " + reconfig);

			configReadme(clientReady, reconfig);

			// Only ever sets the property to true; when the flag is false, the property is left as
			// it was.
			if (startControlPanel) {
				getPropertyList().setBooleanProperty("StartControlPanel", true);
			}
		} catch (Exception e) {
			log.print(e);
		}
		// Reached even when building the README threw, so the installer always moves on to the
		// next panel.
		pauseProgressBar();
		showNextPanel();
	}

	/**
	 * All navigation buttons stay disabled; the panel leaves only through showNextPanel() at the
	 * end of run().
	 */
	public final boolean isCancelButtonEnabled() {
		return false;
	}

	public final boolean isPreviousButtonEnabled() {
		return false;
	}

	public final boolean isNextButtonEnabled() {
		return false;
	}

	public final String getName() {
		return "ConfigReadme";
	}

	private final void init() {
		String configuringMessage = getLocalizedString("Configuring");
		String statusMessage = "README";
		String barMessage = Localize.strings().getString("UpdatingFile", statusMessage);
		initPanel(configuringMessage, statusMessage, barMessage);
	}

	/**
	 * Main configure method; picks the README template and saves the result.
	 *
	 * @param  clientReady - true if the mail client is ready.
	 * @param  reconfig    - true if the mail client is being reconfigured.
	 */
	private final void configReadme(boolean clientReady, boolean reconfig) {
		File toolsDir = new File(applicationDirectory, "tools");
		File installerDir = new File(toolsDir, "installer");
		readmeDir = new File(installerDir, "resources");

		// ready needs both the ClientReady flag and a non-empty client name list.
		boolean ready = (clientReady && clientNames != null && clientNames.length() > 0) ? true : false;
		boolean gotErrors = (errors != null && errors.length() > 0) ? true : false;
		// Precedence is errors, then reconfigure, then ready, then to-do. For example, errors
		// present with Reconfig true still selects the errors template.
		if (gotErrors) {
			setupErrorReadme();
		} else if (reconfig) {
			setupRedoReadme();
		} else if (ready) {
			setupDoneReadme();
		} else {
			setupToDoReadme();
		}
		saveReadme();
		configUninstallerForReadme();
	}

	private final void setupDoneReadme() {
		configReadmeFile("mail.readme.txt");
	}

	private final void setupRedoReadme() {
		configReadmeFile("redo.readme.txt");
	}

	private final void setupToDoReadme() {
		configReadmeFile("todo.readme.txt");
	}

	private final void setupErrorReadme() {
		configReadmeFile("errors.readme.txt");
	}

	private final void configReadmeFile(String extension) {
		try {
			String filename = getLanguagePrefix() + extension;
			File inFile = new File(readmeDir, filename);
			log.println("inFile: " + inFile.getPath());
			File tempInstallDir = TempFiles.getDefaultDirectory();
			File outFile = new File(tempInstallDir, "README");
			log.println("outFile: " + outFile.getPath());

			// Deleted before the template is opened. If the template is missing, no stale README
			// stays in the temp directory, and saveReadme() only logs that it was not found.
			outFile.delete();

			FileInputStream fin = new FileInputStream(inFile);
			DataInputStream in = new DataInputStream(fin);

			// false truncates any existing file instead of appending to it.
			FileOutputStream o = new FileOutputStream(outFile.getPath(), false);
			PrintWriter pWriter = new PrintWriter(o);

			try {
				updateLines(in, pWriter);
			} catch (Exception e) {
				log.print(e);
			}

			pWriter.close();
			o.close();
			in.close();
			fin.close();
		} catch (Exception e) {
			log.println("Error configuring README");
		}
	}

	private final void updateLines(DataInputStream in, PrintWriter pWriter) {
		String NullLine = null;
		try {
			int iterations = 0;
			String line = in.readLine();
			while (line != null) {
				if (line.equals(BeginVariable)) {
					insertFile("begin.txt", pWriter);
					// A null line tells the code below not to print the marker line itself.
					line = NullLine;
				} else if (line.equals(EndVariable)) {
					insertFile("end.txt", pWriter);
					line = NullLine;
				} else if (line.equals(PasswordVariable)) {
					addPasswordWarning(pWriter);
					line = NullLine;
				} else if (line.equals(WarningVariable)) {
					addStartupWarning(pWriter);
					line = NullLine;
				} else {
					line = updateLine(line, pWriter);
				}

				if (line != null) {
					pWriter.println(line);
				}

				// Counts lines and yields roughly every 51 lines, letting other threads run during
				// long templates.
				if (iterations > 50) {
					Thread.yield();
					iterations = 0;
				}
				iterations++;

				line = in.readLine();
			}
		} catch (Exception e) {
			log.print(e);
		}
	}

	/**
	 * Substitutions run in this order on the same string. An errors marker replaces the whole
	 * line, including anything already substituted, with an empty string.
	 */
	private final String updateLine(String line, PrintWriter pWriter) {
		String newLine = line;
		if (newLine.indexOf(MailClientVariable) != -1) {
			newLine = replaceVariable(newLine, MailClientVariable, clientNames);
		}
		if (newLine.indexOf(AppDirVariable) != -1) {
			newLine = replaceAppDir(newLine);
		}
		if (newLine.indexOf(MenuTypeVariable) != -1) {
			newLine = replaceMenuType(newLine);
		}
		if (newLine.indexOf(ErrorsVariable) != -1) {
			// The errors are printed straight to the writer before the (empty) returned line, so a
			// blank line follows them.
			newLine = replaceErrors(pWriter);
		}
		return newLine;
	}

	private final String replaceVariable(String line, String constant, String variable) {
		String newLine = line;
		int index = newLine.indexOf(constant);
		while (index != -1) {
			// Each pass cuts out the first occurrence and splices in the value, then searches
			// again from the start. For example, "use %MAILCLIENT%" with clientNames "Mail"
			// becomes "use Mail".
			newLine = newLine.substring(0, index) + variable + newLine.substring(index + constant.length());
			index = newLine.indexOf(constant);
		}
		log.println("new line: " + newLine);
		return newLine;
	}

	/**
	 * Converts the path that follows the first "%APPDIR%/" to platform separators, then
	 * substitutes the directory. For example, "see %APPDIR%/docs/a.txt now" becomes "see
	 * %APPDIR%\docs\a.txt now" on Windows, then "%APPDIR%" becomes applicationDirectory.
	 */
	private final String replaceAppDir(String line) {
		String newLine = line;
		int startIndex = newLine.indexOf(AppDirVariable + "/");
		if (startIndex != -1) {
			// The path runs up to the next space after the marker, or to the end of the line if
			// there is none.
			int endIndex = newLine.substring(startIndex).indexOf(" ");
			if (endIndex == -1) {
				endIndex = newLine.length();
			} else {
				endIndex += startIndex;
			}
			if (endIndex != -1) {
				String appDirVariable = newLine.substring(startIndex, endIndex);
				log.println("appDirVariable: " + appDirVariable);
				appDirVariable = appDirVariable.replace('/', File.separatorChar);
				newLine = newLine.substring(0, startIndex) + appDirVariable + newLine.substring(endIndex);
			}
		}
		log.println("interium line: " + newLine);
		newLine = replaceVariable(newLine, AppDirVariable, applicationDirectory);

		return newLine;
	}

	private final String replaceMenuType(String line) {
		String newLine = line;
		String menuType;
		// Checks Windows first, then Mac OS X, then KDE, and falls back to the generic Unix
		// wording.
		if (OS.isWindows()) {
			menuType = Localize.strings().getString("WindowsMenuType");
		} else if (OS.isMacOsX()) {
			menuType = Localize.strings().getString("MacMenuType");
		} else if (InstallerUtils.getInstance().isKDE()) {
			menuType = Localize.strings().getString("KdeMenuType");
		} else {
			menuType = Localize.strings().getString("UnixMenuType");
		}
		newLine = replaceVariable(newLine, MenuTypeVariable, menuType);
		return newLine;
	}

	private final String replaceErrors(PrintWriter pWriter) {
		String newLine = EmptyString;
		if (errors != null && errors.length() > 0) {
			log.println("reporting errors");
			// Writes each element of the list that StringConversions.toList builds from the errors
			// property on its own output line, and also logs it.
			List errorList = StringConversions.toList(errors);
			Iterator errorIterator = errorList.iterator();
			while (errorIterator.hasNext()) {
				String error = (String) errorIterator.next();
				pWriter.println(error);
				log.println(error);
			}
		}
		return newLine;
	}

	private final void addPasswordWarning(PrintWriter pWriter) {
		if (clientPromptsForPassword()) {
			log.println("adding warning about passwords");
			insertFile("password.txt", pWriter);
		} else {
			log.println("mail client unknown or doesn't need warning");
		}
	}

	/**
	 * Linux is checked first, so on Linux the flag is cleared even if the server is down. When
	 * Envelopes is running elsewhere, the flag keeps its earlier value.
	 */
	private final void addStartupWarning(PrintWriter pWriter) {
		if (OS.isLinux()) {
			log.println("adding warning to start control panel on linux");
			insertFile("linux.warning.txt", pWriter);
			startControlPanel = false;
		} else if (EnvelopesServer.isDown()) {
			log.println("adding warning that Envelopes is not running");
			insertFile("warning.txt", pWriter);
			startControlPanel = true;
		} else {
			log.println("Envelopes is running; no need to start control panel");
		}
	}

	private final boolean clientPromptsForPassword() {
		String MacMail = com.solmevia.envelopes.control.Localize.strings().getString("MacMail");
		String Thunderbird = com.solmevia.envelopes.control.Localize.strings().getString("Thunderbird");
		boolean prompts = false;
		// Substring match of the localized client names, taken from the control package's string
		// bundle, against the comma-free text in clientNames.
		if (clientNames != null && (clientNames.indexOf(MacMail) >= 0 || clientNames.indexOf(Thunderbird) >= 0)) {
			prompts = true;
		}
		return prompts;
	}

	/**
	 * The inserted file goes back through updateLines(), so its own markers and variables are
	 * expanded too, using the same writer.
	 */
	private final void insertFile(String readmeExtension, PrintWriter pWriter) {
		StringBuffer filename = new StringBuffer(getLanguagePrefix());
		try {
			filename.append(readmeExtension);
			File inFile = new File(readmeDir, filename.toString());
			log.println("inserting file: " + inFile.getPath());

			FileInputStream fin = new FileInputStream(inFile);
			DataInputStream in = new DataInputStream(fin);

			try {
				updateLines(in, pWriter);
			} catch (Exception e) {
				log.print(e);
			}

			in.close();
			fin.close();
		} catch (Exception e) {
			log.println("Error inserting " + filename.toString());
		}
	}

	private final String getLanguagePrefix() {
		if (languagePrefix == null) {
			setLanguagePrefix();
		}
		return languagePrefix;
	}

	/**
	 * For example, active language "french" becomes "french."; if resources/french.readme.txt does
	 * not exist, "english." is used for every template instead.
	 */
	private final void setLanguagePrefix() {
		StringBuffer prefix = new StringBuffer(Localize.strings().getActiveLanguage());

		if (prefix == null) {
			prefix = new StringBuffer("english");
		}

		if (!prefix.toString().endsWith(".")) {
			prefix.append('.');
		}

		File f = new File(readmeDir, prefix.toString() + "readme.txt");
		if (!f.exists()) {
			log.println("native language files do not exist: " + f.getPath());
			log.println("using default readme files");
			prefix = new StringBuffer("english.");
		}

		languagePrefix = prefix.toString();
	}

	/**
	 * Copy mail's README file to the installation directory.
	 */
	private final void saveReadme() {
		File tempInstallDir = TempFiles.getDefaultDirectory();
		if (tempInstallDir != null) {
			File mailReadmeFile = new File(tempInstallDir, "README");
			if (mailReadmeFile == null || !mailReadmeFile.exists()) {
				log.println("README not found in " + tempInstallDir);
			} else {
				// A fixed English/US locale keeps the upper- and lower-case file names independent
				// of the default locale.
				Locale locale = new Locale(Locale.ENGLISH.getLanguage(), Locale.US.getCountry());
				// The temporary README is scheduled for deletion when the JVM exits, after it has
				// been copied.
				mailReadmeFile.deleteOnExit();

				String filename = "README";
				// Removes README, readme and ReadMe so that, on case-sensitive file systems, no
				// old variant survives next to the new copy.
				getFreshReadmeFile(applicationDirectory, filename.toUpperCase(locale));
				getFreshReadmeFile(applicationDirectory, filename.toLowerCase(locale));
				getFreshReadmeFile(applicationDirectory, "ReadMe");

				File readmeFile = new File(applicationDirectory, "README");
				if (readmeFile.exists()) {
					readmeFile.delete();
				}

				try {
					FileSystem.copyFile(mailReadmeFile, readmeFile);
					log.println("copied " + mailReadmeFile.getPath() + " to the "
							+ readmeFile.getPath());
				} catch (Exception e) {
					logException("Unable to copy mail's readme file to the installation dir", e);
				}
			}
		}
	}

	/**
	 * Deletes the named file if it exists and returns its File; the callers ignore the return
	 * value.
	 */
	private final File getFreshReadmeFile(String dir, String filename) {
		File readmeFile = new File(dir, filename);

		if (readmeFile != null && readmeFile.exists()) {
			readmeFile.delete();
		}
		return readmeFile;
	}

	/**
	 * Add README to the uninstall list.
	 */
	private final void configUninstallerForReadme() {
		// Only registers the README if the copy into the application directory actually produced
		// it.
		File readmeFile = new File(applicationDirectory, "README");

		if (readmeFile != null && readmeFile.exists()) {
			CustomUninstaller customUninstaller = new CustomUninstaller();
			customUninstaller.deleteFile(readmeFile.getPath());

			// Add the README's directory, if it's empty.
			customUninstaller.deleteDirIfEmpty(readmeFile.getParent());

			// Prepend the application dir.
			customUninstaller.prepend(applicationDirectory);
		}
	}

	private final void logException(String message, Throwable e) {
		// Puts the exception's message on an indented second line under the caller's message.
		String errorMessage = message + "\n     " + e.getMessage();
		log.printStackTrace(errorMessage);
	}

	private final void initFields() {
		applicationDirectory = EmptyString;
		clientNames = EmptyString;
		errors = EmptyString;
		readmeDir = null;
		languagePrefix = null;
		startControlPanel = false;
	}

	/**
	 * Order matters: initFields() resets the state before init() sets up the panel texts through
	 * initPanel().
	 */
	public ConfigReadme(PropertyList properties, Log errorLogFile) {
		super(properties, errorLogFile);
		initFields();
		init();
	}

}
