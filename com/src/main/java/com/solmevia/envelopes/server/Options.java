package com.solmevia.envelopes.server;

import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.envelopes.io.GeneralInfo;
import com.solmevia.envelopes.io.OptionsException;
import com.solmevia.io.ExceptionLog;
import com.solmevia.io.LogFile;

import java.io.File;

/**
 * Static access to the server's options.
 */
public final class Options {

	/** Name of the folder under the data directory that holds the logs. */
	private static final String LogsDirname = "logs";

	/** Subdirectory of the logs folder for the server's programs. */
	private static final String ServerLogsSubdirname = "server";

	/**
	 * Returns the data directory, which holds the options, logs and
	 * restarter.xml.
	 */
	public static String getDataDirectory() {
		return Main.getDataDirectory();
	}

	/** The options as last read, and when their file was last changed then. */
	private static EnvelopesOptions savedOptions;
	private static long savedTime;

	/**
	 * Returns the general options as last saved (the installer or the control
	 * panel may have saved them since this program first read the options),
	 * or null if the options are not available. The file is read again only
	 * when it has changed.
	 */
	public static synchronized GeneralInfo getGeneralInfo() {
		GeneralInfo generalInfo = null;
		try {
			if (savedOptions == null
				|| new File(savedOptions.getOptionsFilename()).lastModified() != savedTime) {
				savedOptions = new EnvelopesOptions();
				savedTime = new File(savedOptions.getOptionsFilename()).lastModified();
			}
			generalInfo = savedOptions.getGeneralInfo();
		}
		catch (OptionsException e) {
			ExceptionLog.getLog().print(e);
		}
		return generalInfo;
	}

	/**
	 * Send the logs of this program to the server's folder in the data
	 * directory's logs folder.
	 */
	public static void setLogsDirectory() {
		setLogsDirectory(ServerLogsSubdirname);
	}

	/**
	 * Send the logs of this program to a subdirectory of the
	 * data directory's logs folder, e.g. "server" or "test".
	 */
	public static void setLogsDirectory(String subdirectory) {
		File logsDir = new File(EnvelopesOptions.getEnvelopesDataDir(), LogsDirname);
		File dir = new File(logsDir, subdirectory);
		LogFile.setLogsDirectory(dir.getPath());
	}

	private Options() {
	}
}
