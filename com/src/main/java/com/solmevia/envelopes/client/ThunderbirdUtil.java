/*
 * Reads and rewrites a Thunderbird prefs.js mail configuration. It finds the file by reading
 * profiles.ini from a per-OS config directory and taking the Path of a profile whose Name starts
 * with "default". It splits user_pref lines into a dotted parameter (section, subsection,
 * attribute) and a value, and rewrites outgoing-server lines with new host, port, name and id.
 * Input and output streams are static fields shared through one lazily created instance. The
 * expected order is open, read or write lines, close, then renameFile to swap the .tmp output in
 * place of the original.
 */
package com.solmevia.envelopes.client;

import com.valbeza.io.FileSystem;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.WindowsDirs;
import com.solmevia.envelopes.io.MailServer;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Locale;

final class ThunderbirdUtil implements ThunderbirdConstants {

	private final static Log log = new LogFile();
	/**
	 * Cached after the first successful lookup and shared by all callers; it stays null, and is
	 * retried, while no profile path can be found.
	 */
	private static String configFilename = null;
	/**
	 * The reader and writer pairs are shared, so only one input and one output session can be open
	 * at a time, and each open should be matched by its close before reopening.
	 */
	private static FileInputStream inputFile = null;
	private static BufferedReader inData = null;
	private static FileOutputStream outputStream = null;
	private static PrintWriter outputData = null;
	private static ThunderbirdUtil instance = null;

	/**
	 * Synchronized so that concurrent first calls still create a single instance.
	 */
	public final static synchronized ThunderbirdUtil getInstance()
	{
		if (instance == null) {
			instance = new ThunderbirdUtil();
		}
		return instance;
	}

	/**
	 * Returns the quoted name after user_pref(" up to the quote-comma-space separator. For
	 * example, user_pref("mail.smtpserver.smtp1.port", 25); gives mail.smtpserver.smtp1.port.
	 * Without that exact separator it returns "".
	 */
	public final String getFirstParam(String line)
	{
		String param = "";
		int i = line.indexOf("user_pref(\"");
		if (i >= 0 && line.length() > i + "user_pref(\"".length()) {
			line = line.substring(i + "user_pref(\"".length());
			i = line.indexOf("\", ");
			if (i != -1) {
				param = line.substring(0, i);
				log.println("param: " + param);
			}
		}
		return param;
	}

	public final String getSection(String param)
	{
		// Keeps the first two dot-separated parts: "mail.smtpserver.smtp1.port" gives
		// "mail.smtpserver" and "a.b" gives "a". A name with no dot is returned unchanged, and
		// null is returned as null.
		String section = param;
		if (param == null) {
			log.println("param is null");
		} else {
			String remaining = param;
			int i = remaining.indexOf(".");
			boolean done = (i < 0);
			if (!done) {
				StringBuffer sectionName = new StringBuffer();
				sectionName.append(remaining.substring(0,i));
				remaining = remaining.substring(i + 1);
				if (remaining != null) {
					i = remaining.indexOf(".");
					done = (i < 0);
				}
				if (!done) {
					sectionName.append(".");
					sectionName.append(remaining.substring(0,i));
				}
				section = sectionName.toString();
				log.println("section: " + section);
			}
		}
		return(section);
	}

	public final String getSubsection(String param)
	{
		String subsection = "";
		String section = getSection(param);
		// Takes the third dotted part, "smtp1" in the example above. The length test needs at
		// least one character after the section's dot. A name with no dot equals its own section,
		// so it yields "".
		if (section != null && param.length() > (section.length() + 1)) {
			subsection = param.substring(section.length() + 1);
			int i = subsection.indexOf(".");
			if (i >= 0) {
				subsection = subsection.substring(0,i);
			}
			log.println("subsection: " + subsection);
		}
		return subsection;
	}

	/**
		Gets everything after the final period as the attribute name.
		Returns the empty string if no attribute name was found.
	*/

	public final String getAttribute(String param)
	{
		String attribute = null;
		int i = param.lastIndexOf(".");
		// The test is i > 0 rather than >= 0, so a name whose only dot is its first character
		// yields "".
		if (i > 0) {
			attribute = param.substring(i + 1);
			log.println("attribute: " + attribute);
		}
		if (attribute == null) {
			attribute = "";
		}
		return(attribute);
	}

	/**
	 * Takes the text after the separator, cuts it at the first ");" and strips one pair of
	 * enclosing quotes. For example, 25); gives "25" and "smtp1"); gives smtp1. If ");" is absent,
	 * the rest of the line is kept.
	 */
	public final String getValue(String line)
	{
		String value = "";
		int i = line.indexOf("user_pref(\"");
		if (i >= 0 && line.length() > i + "user_pref(\"".length()) {
			line = line.substring(i + "user_pref(\"".length());
			i = line.indexOf("\", ");
			if (i >= 0) {
				if (line.length() > i + "\", ".length()) {
					value = line.substring(i + "\", ".length());
				}
			}
		}
		i = value.indexOf(");");
		if (i >= 0) {
			value = value.substring(0,i);
		}
		if (value.startsWith("\"") && value.endsWith("\"")) {
			value = value.substring(1,value.length() - 1);
		}
		if (value.length() > 0) {
			log.println("value: " + value);
		}
		return(value);
	}

	public final String getConfigFilename()
	{
		// An empty cached name is treated like null and resolved again.
		if (configFilename == null || configFilename.length() <= 0) {
			String path = getPrefsPath();
			if (path != null) {
				File file = new File(path,"prefs.js");
				configFilename = file.getPath();
				log.println("config filename: " + configFilename);
			}
		}
		return configFilename;
	}

	/**
	 * Reads as UTF-8. Any failure, such as a missing file, is logged and returns false.
	 */
	public final boolean openInputFile(String configFilename)
	{
		boolean ok = true;

		// open the existing file for data input
		File iniFile = new File(configFilename);
		try
		{
			inputFile = new FileInputStream(iniFile);
			inData = new BufferedReader(new InputStreamReader(inputFile, "UTF-8"));
			log.println("opened: " + configFilename);
		}
		catch (Exception e)
		{
			ok = false;
			log.print(e);
		}
		return(ok);
	}

	public final boolean closeInputFile()
	{
		boolean ok = true;

		// close the input stream used to get the file's data
		if (inData != null) {
			try {
				inData.close();
				log.println("closed data stream");
			} catch (Exception t) {
				log.print(t);
				ok = false;
			}
			inData = null;
		}

		// close the input stream used to open the file
		if (inputFile != null) {
			try {
				inputFile.close();
				log.println("closed input stream");
			} catch (Exception t) {
				log.print(t);
				ok = false;
			}
			inputFile = null;
		}
		return(ok);
	}

	/**
	 * Returns null at end of file, on a read error, or when no input is open, because the
	 * resulting NullPointerException is caught.
	 */
	public final String getInputLine()
	{
		String dataLine = null;

		try
		{
			dataLine = inData.readLine();
		}
		catch (Exception e)
		{
			log.print(e);
		}
		return(dataLine);
	}

	/**
	 * Writes to a sibling ".tmp" file and truncates any earlier one. The real configuration is
	 * untouched until renameFile.
	 */
	public final boolean openOutputFile(String configFilename)
	{
		boolean ok = true;

		// open a file to store the mail configuration data
		File outputFile = new File(configFilename + ".tmp");
		try
		{
			outputStream = new FileOutputStream(outputFile.getPath(), false);
			outputData = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"));
		}
		catch (Exception e)
		{
			ok = false;
			log.print(e);
		}
		return(ok);
	}

	public final boolean closeOutputFile()
	{
		boolean ok = true;
		if (outputData != null) {
			try
			{
				outputData.close();
				// PrintWriter swallows write errors, so checkError after close is where failed
				// writes surface. The result ignores the stream close below.
				ok = !outputData.checkError();
			}
			catch (Exception t)
			{
				log.print(t);
			}
			outputData = null;
		}
		if (outputStream != null) {
			try
			{
				outputStream.close();
			}
			catch (Exception t)
			{
				log.print(t);
			}
			outputStream = null;
		}
		return(ok);
	}

	/**
	 * PrintWriter does not throw on I/O failure, so false here means no output is open. Write
	 * errors appear in closeOutputFile instead.
	 */
	public final boolean putOutputLine(String line)
	{
		boolean ok = true;
		try
		{
			outputData.println(line);
		}
		catch (Exception e)
		{
			ok = false;
			log.print(e);
		}
		return(ok);
	}

	/**
	 * Expects the .tmp written by the output methods to be complete and closed. A failure midway
	 * is logged and returns false, and renames already done are not undone.
	 */
	public final boolean renameFile(String configFilename)
	{
		boolean ok = false;
		File oldFile = new File(configFilename);
		File newFile = new File(configFilename + ".tmp");
		try
		{
			if (okToRename(oldFile,newFile)) {
				File backupFile = new File(configFilename + ".bak");
				// Any older .bak is removed so that the rename or copy below can create it.
				backupFile.delete();
				File preEnvelopesFile = new File(configFilename + ".pre.envelopes");
				// On the first swap the untouched original is kept as .pre.envelopes and copied to
				// .bak. On later swaps .pre.envelopes is left alone and the current file becomes
				// .bak.
				if (preEnvelopesFile.exists() && preEnvelopesFile.length() > 0) {
					if (!oldFile.renameTo(backupFile)) {
						throw new IOException("Unable to rename " + oldFile.getPath() + " to " + backupFile.getPath());
					}
					log.println("Renamed " + oldFile.getPath() + " to " + backupFile.getPath());
				} else {
					preEnvelopesFile.delete();
					if (!oldFile.renameTo(preEnvelopesFile)) {
						throw new IOException("Unable to rename " + oldFile.getPath() + " to " + preEnvelopesFile.getPath());
					}
					log.println("Renamed " + oldFile.getPath() + " to " + preEnvelopesFile.getPath());
					FileSystem.copyFile(preEnvelopesFile,backupFile);
					log.println("Backed up " + oldFile.getPath() + " to " + backupFile.getPath());
				}
				if (!newFile.renameTo(oldFile)) {
					throw new IOException("Unable to rename " + newFile.getPath() + " to " + oldFile.getPath());
				}
				log.println("Renamed " + newFile.getPath() + " to " + oldFile.getPath());
				ok = true;
			} else {
				ok = false;
				log.println("Unable to rename " + oldFile.getPath() + " to " + newFile.getPath());
			}
		}
		catch (Exception t)
		{
			ok = false;
			log.print(t);
		}
		return(ok);
	}

	/**
		Returns true if the file to rename still exists and has data and
		the new file already exists and has data.
	*/

	public final boolean okToRename(File oldFile, File newFile)
	{
		boolean ok;
		// An empty file counts as missing, so an empty rewrite never replaces the configuration.
		ok = (oldFile.exists() && oldFile.length() > 0 && newFile.exists() && newFile.length() > 0);
		return(ok);
	}

	/**
	 * Replaces the first occurrence of oldValue anywhere in the line. For an empty old value it
	 * inserts between the first pair of empty quotes: user_pref("x", ""); with "abc" becomes
	 * user_pref("x", "abc");.
	 */
	public final String replaceValue(String line, String oldValue, String newValue)
	{
		String newLine = line;

		// assume we'll be unable to find the existing value
		int index = -1;

		// see if the old value was an empty string
		if (oldValue.length() > 0) {
			index = line.indexOf(oldValue);
		} else {
			index = line.indexOf("\"\"");
			if (index >= 0) {
				index++; // skip the first double-quote
			}
		}

		// if we found the old value, replace it with the new one
		if (index >= 0) {
			// Both substrings come from the same unmodified string at this point. The suffix skips
			// oldValue's length, which is 0 for the empty-quote case.
			newLine = line.substring(0, index) + newValue + newLine.substring(index + oldValue.length());
			log.println("changed from: " + line);
			log.println("          to: " + newLine);
		} else {
			log.println("unable to find " + oldValue + " in " + line);
		}
		return(newLine);
	}

	public final String getThunderbirdSecurity(String value)
	{
		// Any value other than the three constants maps to "none", so the result is never null.
		String linkSecurity = "none";
		if (value.equals(TlsSecurity)) {
			linkSecurity = "TLS";
		} else if (value.equals(SslSecurity)) {
			linkSecurity = "SSL";
		} else if (value.equals(TlsIfAvailable)) {
			linkSecurity = "auto";
		}
		return(linkSecurity);
	}

	public final void setThunderbirdSecurity(String value, MailServer newServer)
	{
		// get the Thunderbird name for the setting
		String linkSecurity = getThunderbirdSecurity(value);
		if (linkSecurity != null) {
			newServer.setLinkSecurity(linkSecurity);
		}
	}

	/**
	Returns true if the number in the next ID is larger than the number in the last ID.
	*/

	public final boolean nextIDLarger(String lastID, String nextID, String idPrefix)
	{
		// Compares numerically, so "smtp10" beats "smtp3" with prefix "smtp". An unparsable last
		// ID counts as -1, so any valid next ID is larger.
		boolean nextLarger = false;
		int lastNumber = getIDNumber(lastID, idPrefix);
		int nextNumber = getIDNumber(nextID, idPrefix);
		if (nextNumber > lastNumber) {
			nextLarger = true;
			log.println(nextID + " is larger than " + lastID);
		}
		return nextLarger;
	}

	/**
	 * For example, "smtp3" gives "smtp4". It returns null when the last ID yields no number.
	 */
	public final String getNextID(String lastID, String idPrefix)
	{
		String nextID = null;
		int lastNumber = getIDNumber(lastID, idPrefix);
		if (lastNumber >= 0) {
			lastNumber++;
			nextID = idPrefix + lastNumber;
		} else {
			log.println("unable to get the next " + idPrefix + " id after " + lastID);
		}
		return nextID;
	}

	public final String getOutgoingLine(String line, String newID, MailServer server, String serverName)
	{
		Locale locale = new Locale(Locale.ENGLISH.getLanguage(), Locale.US.getCountry());
		String newLine = line;
		String param = getFirstParam(line);
		String attribute = getAttribute(param);
		attribute = attribute.toLowerCase(locale);
		String value = getValue(line);
		if (attribute.equals("description") ) {

			// change the server name
			newLine = replaceValue(line, value, serverName);
			log.println("changed outgoing name from " + value + " to " + serverName);

		} else if (attribute.equals("realhostname") || attribute.equals("hostname")) {

			// change the host name
			newLine = replaceValue(line, value, server.getHost());
			log.println("changed outgoing host from " + value + " to " + server.getHost());

		} else if (attribute.equals("port")) {

			// change the port number
			String port = String.valueOf(server.getPort());
			newLine = replaceValue(line, value, port);
			log.println("changed outgoing port from " + value + " to " + port);

		} else if (attribute.equals("try_ssl")) {

			// change the security
			newLine = replaceValue(line, value, NoSecurity);
			log.println("changed outgoing secuity from " + value + " to 0");
		}
		// The server id is then swapped on every line. For example,
		// user_pref("mail.smtpserver.smtp1.port", 25); with port 587 and newID smtp4 becomes
		// user_pref("mail.smtpserver.smtp4.port", 587);.
		String oldID = getSubsection(param);
		newLine = replaceValue(newLine, oldID, newID);
		return(newLine);
	}

	private final String getPrefsPath()
	{
		String prefsPath = null;
		String profilesName = getProfilesName();
		if (profilesName != null) {
			File profilesFile = new File(profilesName);
			if (profilesFile.exists()) {
				prefsPath = getPrefsPath(profilesFile);
			}
		}
		return(prefsPath);
	}

	/**
	 * The Path entry is resolved relative to the directory holding profiles.ini.
	 */
	private final String getPrefsPath(File profilesFile)
	{
		String prefsPath = null;
		try
		{
			FileInputStream inFile = new FileInputStream(profilesFile);
			BufferedReader dataStream = new BufferedReader(new InputStreamReader(inFile, "UTF-8"));
			log.println("opened: " + profilesFile.getPath());
			String path = getPrefsPath(dataStream);
			if (path != null && path.length() > 0) {
				File file = new File(profilesFile.getParent(), path);
				prefsPath = file.getPath();
			}
			dataStream.close();
			inFile.close();
		}
		catch (IOException e)
		{
			log.print(e);
		}
		return prefsPath;
	}

	/**
	 * "[Profile" opens a section and a blank line closes it. Name=default must precede Path=
	 * within that section, and it matches by prefix, so "Name=default-x" also qualifies. Scanning
	 * stops at the first accepted Path, which is trimmed.
	 */
	private final String getPrefsPath(BufferedReader inData)
	{
		String path = null;
		try {
			String line;
			boolean profileSection = false;
			boolean defaultProfile = false;
			line = inData.readLine();
			while (line != null && path == null) {
				if (line.startsWith("[Profile")) {
					profileSection = true;
					log.println("profile: " + line);
				} else if (line.startsWith("Name=default") && profileSection) {
					defaultProfile = true;
					log.println("default profile: " + line);
				} else if (line.startsWith("Path=") && profileSection && defaultProfile) {
					if (line.length() > "Path=".length()) {
						path = line.substring("Path=".length());
						log.println("prefs path: " + path);
					}
				} else if (line.trim().length() == 0) {
					profileSection = false;
					defaultProfile = false;
				}
				line = inData.readLine();
			}
		}
		catch (Exception e)
		{
			log.print(e);
		}
		if (path != null) {
			path = path.trim();
		}
		return path;
	}

	/**
	 * If getConfigDir returns null, new File(null, name) yields the bare relative name
	 * "profiles.ini".
	 */
	private final String getProfilesName()
	{
		String filename = null;
		String homeDirname = System.getProperty("user.home");
		if (homeDirname != null && homeDirname.length() > 0) {
			File dir = getConfigDir(homeDirname);
			File file = new File(dir, "profiles.ini");
			filename = file.getPath();
		}
		return filename;
	}

	/**
	 * macOS is tested before Unix, so it wins if both checks report true. On Unix,
	 * ~/.mozilla-thunderbird is used only when it holds profiles.ini; otherwise ~/.thunderbird is
	 * used. Other systems, or Windows without an AppData directory, give null.
	 */
	private final File getConfigDir(String homeDirname)
	{
		File configDir = null;
		String dirName;
		if (OS.isMacOsX()) {
			dirName = "Library/Thunderbird".replace('/', File.separatorChar);
			configDir = new File(homeDirname, dirName);
		} else if (OS.isUnix()) {
			dirName = ".mozilla-thunderbird";
			configDir = new File(homeDirname, dirName);
			File file = new File(configDir, "profiles.ini");
			if (file.exists() == false) {
				dirName = ".thunderbird";
				configDir = new File(homeDirname, dirName);
			}
		} else if (OS.isWindows()) {
			dirName = WindowsDirs.getAppDataDirectory();
			if (dirName != null) {
				configDir = new File(dirName, "Thunderbird");
			}
		}
		return configDir;
	}

	/**
	 * The prefix may occur anywhere, and everything after it must be a decimal integer. For
	 * example, "smtp12" with "smtp" gives 12. Trailing non-digits make Integer.valueOf throw
	 * NumberFormatException, which is not caught here. A null input or nothing after the prefix
	 * gives -1.
	 */
	private final int getIDNumber(String id, String idPrefix)
	{
		int number = -1;
		if (id == null) {
			log.println("unable to get the number because the id is null");
		} else if (idPrefix == null) {
			log.println("unable to get the number because the id prefix is null");
		} else {

			// parse the number at the end of the ID
			int index = id.indexOf(idPrefix);
			if (index >= 0 && index + idPrefix.length() < id.length()) {
				String num = id.substring(index + idPrefix.length());
				number = Integer.valueOf(num);
				log.println("number of " + id + ": " + number);
			} else {
				log.println("unable to get a number from " + id + " (prefix: " + idPrefix + ')');
			}
		}
		return number;
	}

	/**
	The constructor is kept private since it should not be called externally.
	One instance would be sufficient for the lifetime of the application.
	*/

	private ThunderbirdUtil()
	{
	}

}
