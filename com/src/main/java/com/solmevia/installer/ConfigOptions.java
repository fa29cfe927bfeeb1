package com.solmevia.installer;

import com.valbeza.JExpress.Installer.CustomUninstaller;
import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.Installer.StatusPanel;
import com.valbeza.io.Log;
import com.valbeza.util.PropertyList;
import com.solmevia.envelopes.control.ConfigGeneralInfo;
import com.solmevia.envelopes.control.ConfigTestOptions;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.envelopes.io.GeneralInfo;
import com.solmevia.io.LogFile;

import java.io.File;
import java.util.List;

/**
 * ConfigOptions configures the options in the loaded options object.
 */
public final class ConfigOptions extends StatusPanel
		implements Runnable,
			InstallPropertyNames,
			TigerPanelNames,
			TigerInstallerAttributes {
	private static final LogFile log = new LogFile();
	private final Log errorLog;

	/**
	 * Called when this screen is shown, and when this screen is hidden.
	 *
	 * @param active true if this screen is shown, false when it is hidden.
	 */
	public final void setActive(boolean active) {
		if (active) {
			// The configuration work runs on its own thread, so this call returns at once and the
			// thread's run method moves to the next panel when the work is done.
			new Thread(this).start();
		}
	}

	/**
	 * Configure the options, then move on to the next panel.
	 */
	public final void run() {
		try {
			startProgressBar();
			configure();
		} catch (Exception e) {
			log.print(e);
		}
		// These steps also run after an exception, so a failed configuration never halts the
		// installer at this panel. The failure only shows up in the log.
		pauseProgressBar();
		showNextPanel();
	}

	/**
	 * Cancelling removes the installer's temporary files.
	 */
	public final void userCanceled() {
		InstallerOptions.getInstance().deleteTempFiles();
	}

	public final String getName() {
		return "ConfigOptions";
	}

	private final boolean init() {
		boolean ok = true;
		String configuringMessage = getLocalizedString("Configuring");
		String statusMessage = Localize.strings().getString("ConfiguringOptions");
		String barMessage = Localize.strings().getString("UpdatingOptions");
		initPanel(configuringMessage, statusMessage, barMessage);
		return ok;
	}

	/**
	 * Main configure method.  Configures the options.
	 *
	 * @return true if successful
	 */
	private final boolean configure() {
		boolean ok = true;

		String applicationDirectory = getPropertyList().getProperty("applicationDirectory");
		// Both the application directory property and the loaded options are required. If either
		// is missing, nothing is configured and only an error message is logged.
		if (applicationDirectory == null || InstallerOptions.get() == null) {
			ok = false;
			boolean envOk = false;
			if (InstallerOptions.get() != null) {
				envOk = true;
			}
			logError("App dir: " + applicationDirectory + " EnvelopesOps ok: " + envOk);
		} else {
			// Both configuration steps get the arguments of the "Envelopes Autostart" menu entry.
			List commandArguments = InstallerUtils.getInstance().getMenuArguments(getPropertyList(), "Envelopes Autostart");
			configOptions(applicationDirectory, commandArguments);
			configTestOptions(applicationDirectory, commandArguments);
		}
		return ok;
	}

	/**
	 * Configure the options.
	 *
	 * @param  applicationDirectory - directory that contains the Envelopes program
	 * @param  commandArguments     - command-line arguments for the initial startup menu command
	 * @return boolean              - true if successful
	 */
	private final boolean configOptions(String applicationDirectory, List commandArguments) {
		boolean ok = true;
		log.println("configuring options");

		// General info is filled in before setOptions, so that call sees the updated values.
		configGeneralInfo(InstallerOptions.get().getGeneralInfo(), applicationDirectory, commandArguments);

		ok = InstallerOptions.get().setOptions();

		// The uninstall entries are added whether or not setOptions succeeded.
		configUninstaller(applicationDirectory);
		log.println("options configured " + ok);
		return ok;
	}

	/**
	 * Configure the test options.
	 *
	 * @param  applicationDirectory - directory that contains the Envelopes program
	 * @param  commandArguments     - command-line arguments for the initial startup menu command
	 * @return boolean              - true if successful
	 */
	private final boolean configTestOptions(String applicationDirectory, List commandArguments) {
		boolean ok = true;
		log.println("configuring test options");

		ConfigTestOptions configTestOptions = new ConfigTestOptions();
		if (configTestOptions != null) {
			updateProgressBarLabel(Localize.strings().getString("UpdatingTestOptions"));

			// Copy the test options template into place before configuring it.
			ok = configTestOptions.copyTemplate(applicationDirectory);
			log.println("copied template " + ok);
			// The Kaffe path is set and the configuration runs only if the template copy
			// succeeded. A failed copy returns false.
			if (ok) {
				String kaffePath = getPropertyList().getProperty("KaffePath");
				configTestOptions.setKaffeFullpath(kaffePath);
				ok = configTestOptions.configure(applicationDirectory, commandArguments);
			}
		}

		log.println("test options configured " + ok);
		return ok;
	}

	private final void configGeneralInfo(GeneralInfo generalInfo, String applicationDirectory, List commandArguments) {
		log.println("configuring general info");
		ConfigGeneralInfo.configure(generalInfo, applicationDirectory, commandArguments);
	}

	/**
	 * Add the test options file and the Envelopes data directory to the uninstall list.
	 *
	 * @param applicationDirectory - directory in which the Envelopes application will be installed
	 */
	private final void configUninstaller(String applicationDirectory) {
		log.println("configuring uninstaller");

		File envelopesDir = EnvelopesOptions.getEnvelopesDataDir();
		// If the data directory is unknown or does not exist yet, nothing is added to the
		// uninstall list.
		if (envelopesDir != null && envelopesDir.exists()) {
			CustomUninstaller customUninstaller = new CustomUninstaller();

			// Add the test options file.
			File testFile = new File(envelopesDir, ConfigTestOptions.getFilename());
			customUninstaller.deleteFile(testFile.getPath());

			// Add the envelopes data directory, if it's empty.
			customUninstaller.deleteDirIfEmpty(envelopesDir.getPath());

			// Prepend the application dir.
			customUninstaller.prepend(applicationDirectory);
		}
	}

	private final void logError(String s) {
		log.println(s);
		// The error log may be null, in which case the message goes only to the class log.
		if (errorLog != null) {
			errorLog.write(s);
		}
	}

	public ConfigOptions(PropertyList properties, Log errorLogFile) {
		super(properties, errorLogFile);
		errorLog = errorLogFile;
		init();
	}

}
