package com.solmevia.envelopes.io;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

/**
 * Decides whether an options file written by another version of
 * Envelopes can be read as it is, or must be replaced by a template.
 * Options files of the same major and minor version as
 * EnvelopesOptions.CurrentVersion are compatible.
 */
final class CompatibleOptions implements com.solmevia.envelopes.server.Constants {

	private static final Log log = new LogFile();

	private static CompatibleOptions instance = null;

	/** Returns the one and only instance of the CompatibleOptions class. */
	public static final synchronized CompatibleOptions getInstance() {
		if (instance == null) {
			instance = new CompatibleOptions();
		}
		return instance;
	}

	/**
	 * Returns true if options of the given version can be used
	 * by the current version.
	 */
	public final boolean isVersionCompatible(String version) {
		boolean compatible = false;
		if (version != null && version.length() > 0) {
			String current = getMajorMinor(EnvelopesOptions.CurrentVersion);
			compatible = current.equals(getMajorMinor(version.trim()));
		}
		log.println("options version " + version + " compatible with "
			+ EnvelopesOptions.CurrentVersion + ": " + compatible);
		return compatible;
	}

	/** Returns the first two parts of a dotted version, e.g. "0.8" of "0.8.2". */
	private final String getMajorMinor(String version) {
		String majorMinor = version;
		int firstDot = version.indexOf('.');
		if (firstDot >= 0) {
			int secondDot = version.indexOf('.', firstDot + 1);
			if (secondDot >= 0) {
				majorMinor = version.substring(0, secondDot);
			}
		}
		return majorMinor;
	}

	/** Private so that only getInstance creates the instance. */
	private CompatibleOptions() {
		/* empty */
	}
}
