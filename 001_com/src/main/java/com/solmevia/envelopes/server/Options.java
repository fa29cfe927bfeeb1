package com.solmevia.envelopes.server;

import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.io.LogFile;

import java.io.File;

/**
 * Static access to the server's options.
 */
public final class Options {

	/** Name of the folder under the data directory that holds the logs. */
	private static final String LogsDirname = "logs";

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
