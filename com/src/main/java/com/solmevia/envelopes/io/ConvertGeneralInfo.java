/*
 * Converts the GENERAL subtree of an options XML document to and from a GeneralInfo object.
 * Reading walks the subtree's children and dispatches each one by tag to a section parser. Every
 * value is checked through the ValidateOptions singleton, and accepted values are written into one
 * shared GeneralInfo; the first rejected value throws OptionsException. Writing replaces any
 * existing GENERAL child with a new one holding the DIRECTORIES, PREFERENCES, COMMANDLINE and
 * VERSION sections. The class keeps no per-call state, so its single lazily created instance is
 * shared by all callers.
 */
package com.solmevia.envelopes.io;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.util.XML;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

final class ConvertGeneralInfo implements com.solmevia.envelopes.server.Constants {
	private static final String Quote = "\"";
	/**
	 * Joined with a tag name and the offending value to build OptionsException messages; for
	 * example, DATA with value abc gives DATA="abc".
	 */
	private static final String EqualQuote = "=\"";
	private static final Log log = new LogFile();

	private static ConvertGeneralInfo 
		instance = null;
	/**
	 * Synchronized so that concurrent first calls cannot create two instances; every later call
	 * returns the same object.
	 */
	public static final synchronized ConvertGeneralInfo getInstance() {
		if (instance == null) instance = new ConvertGeneralInfo();
		return instance;
	}

	/**
	 * The result is marked inited even when options is null or has no GENERAL child, and then it
	 * keeps GeneralInfo's own defaults. A validation failure inside GENERAL propagates as
	 * OptionsException, and no partial result is returned.
	 */
	public final GeneralInfo getGeneralInfo(XML options) throws OptionsException {
		GeneralInfo info = new GeneralInfo();
		if (options != null) {
			// get general data
			XML child = options.getChild("GENERAL");
			if (child != null) info = getGenInfo(child);
		}
		info.setInited(true);
		return info;
	}


	/**
	 * Deleting first keeps optionsXml from ending up with two GENERAL children after repeated
	 * saves. When info is null, the old subtree is removed and nothing replaces it. optionsXml
	 * must be non-null because it is dereferenced at once.
	 */
	public final void setXml(GeneralInfo info, XML optionsXml) {
		XML infoXml = null;
		// delete subtree if it exists
		XML child = optionsXml.getChild("GENERAL");
		if (child != null) optionsXml.deleteChild(child);
		// create and add new subtree if info is valid
		if (info != null) {
			infoXml = getGeneralXml(info);
			if (infoXml != null) optionsXml.addChild(infoXml);
		}
	}



	///////////////////////////////////////////////////////////
	//								  																		//
	// constructor											 																	//
	//								  																		//
	///////////////////////////////////////////////////////////
	private ConvertGeneralInfo() {}



	///////////////////////////////////////////////////////////
	//								  																		//
	// options into gui objects							 															//
	//								  																		//
	///////////////////////////////////////////////////////////
	private final GeneralInfo getGenInfo(XML infoXml) throws OptionsException {
		// Children are applied in document order to the same object, so if a section appears
		// twice, the later one overwrites values set by the earlier one.
		GeneralInfo info = new GeneralInfo();
		// parse general subtree
		for (Iterator children = infoXml.getChildren().iterator(); children.hasNext(); ) {
			XML child = (XML) children.next();
			info = parseChild(child, info);
		}
		return info;
	}


	/**
	 * Tags other than the four listed are ignored and the info is returned unchanged; each branch
	 * mutates and returns the very object it was given.
	 */
	private final GeneralInfo parseChild(XML child, GeneralInfo info) throws OptionsException {
		GeneralInfo updatedInfo = info;
		String tagName = child.getName();
		if (tagName.equals("DIRECTORIES"))			updatedInfo = getDirectories(child, info);
		else if (tagName.equals("PREFERENCES"))	updatedInfo = getPreferences(child, info);
		else if (tagName.equals("COMMANDLINE"))	updatedInfo = getCommandLine(child, info);
		else if (tagName.equals("VERSION"))			updatedInfo = getVersion(child, info);
		return updatedInfo;
	}


	private final GeneralInfo getDirectories(XML child, GeneralInfo info) throws OptionsException {
		GeneralInfo newInfo = info;
		for (Iterator iterator = child.getChildren().iterator(); iterator.hasNext(); ) {
			XML attribute = (XML) iterator.next();
			String name = attribute.getValue("NAME");
			String value = attribute.getValue("VALUE");
			// Entries without a NAME attribute are skipped silently; names other than INSTALLATION
			// and DATA are only logged.
			if (name != null) {
				// store values in info object
				if (name.equals("INSTALLATION")) {
					if (ValidateOptions.getInstance().isDirNameValid(value))
						newInfo.setInstallationDirname(value);
					else {
						log.println("install directory name corrupt: " + value);
						throw new OptionsException("INSTALLATION" + EqualQuote + value + '"');
					}
				}
				else if (name.equals("DATA")) {
					if (ValidateOptions.getInstance().isDirNameValid(value))
						newInfo.setDataDirname(value);
					else {
						log.println("data directory name corrupt: " + value);
						throw new OptionsException("DATA" + EqualQuote + value + '"');
					}
				}
				log.println("got " + name + ": " + value);
			}
		}
		return newInfo;
	}


	private final GeneralInfo getPreferences(XML child, GeneralInfo info) throws OptionsException {
		GeneralInfo newInfo = info;
		for (Iterator iterator = child.getChildren().iterator(); iterator.hasNext(); ) {
			XML attribute = (XML) iterator.next();
			String name = attribute.getValue("NAME");
			String value = attribute.getValue("VALUE");
			// store values in info object
			if (name.equals("AUTOEXCHANGEKEYS"))						setAutoExchangeKeys(value, newInfo);
			else if (name.equals("SHOWSPLASHSCREEN"))				setSplashScreen(value, newInfo);
			else if (name.equals("SELFSIGNEDCERTSOK"))			setSelfSignedCerts(value, newInfo);
			else if (name.equals("VALIDATIONCODE"))					setValidationCode(value, newInfo);
			log.println("got " + name + ": " + value);
		}
		return newInfo;
	}


	/**
	 * Validation runs before parsing, so getBoolean only sees values the validator accepted. Its
	 * default of true applies to any accepted value that is neither true nor false, ignoring case.
	 */
	private final void setAutoExchangeKeys(String value, GeneralInfo newInfo) throws OptionsException {
		if (ValidateOptions.getInstance().isAutoExchangeValid(value)) {
			boolean b = getBoolean(value, true);
			newInfo.setAutoExchangeKeys(b);
		}
		else {
			log.println("auto exchange corrupt: " + value);
			throw new OptionsException("AUTOEXCHANGEKEYS" + EqualQuote + value + '"');
		}
	}
	

	/**
	 * Same pattern as setAutoExchangeKeys: a rejected value throws OptionsException, and an
	 * accepted one is parsed with a default of true.
	 */
	private final void setSplashScreen(String value, GeneralInfo newInfo) throws OptionsException {
		if (ValidateOptions.getInstance().isSplashScreenValid(value)) {
			boolean b = getBoolean(value, true);
			newInfo.setShowSplashScreen(b);
		}
		else {
			log.println("splash screen corrupt: " + value);
			throw new OptionsException("SHOWSPLASHSCREEN" + EqualQuote + value + '"');
		}
	}
	

	/**
	 * Same pattern as setAutoExchangeKeys: a rejected value throws OptionsException, and an
	 * accepted one is parsed with a default of true.
	 */
	private final void setSelfSignedCerts(String value, GeneralInfo newInfo) throws OptionsException {
		if (ValidateOptions.getInstance().isSelfSignedCertsValid(value)) {
			boolean b = getBoolean(value, true);
			newInfo.setSelfSignedCertsOk(b);
		}
		else {
			log.println("certs corrupt: " + value);
			throw new OptionsException("SELFSIGNEDCERTSOK" + EqualQuote + value + '"');
		}
	}
	

	/**
	 * The validation code is stored as the raw string, with no conversion.
	 */
	private final void setValidationCode(String value, GeneralInfo newInfo) throws OptionsException {
		if (ValidateOptions.getInstance().isValidationCodeValid(value))
			newInfo.setValidationCode(value);
		else {
			log.println("validation code corrupt: " + value);
			throw new OptionsException("VALIDATIONCODE" + EqualQuote + value + '"');
		}
	}
	
	

	private final GeneralInfo getCommandLine(XML child, GeneralInfo info) throws OptionsException {
		// init storage
		GeneralInfo newInfo = info;
		List commandLine = null;

		// Null VALUE attributes that pass validation are skipped rather than stored, so three ARG
		// children with one missing VALUE give a two-element list.
		List v = new Vector();
		// build list of args
		for (Iterator iterator = child.getChildren().iterator(); iterator.hasNext(); ) {
			XML attribute = (XML) iterator.next();
			String value = attribute.getValue("VALUE");
			if (ValidateOptions.getInstance().isCommandLineArgValid(value)) {
				if (value != null) v.add(value);
			}
			else {
				log.println("command line arg corrupt: " + value);
				throw new OptionsException("COMMANDLINE" + EqualQuote + value + '"');
			}
		}

		// store values in info object
		if (!(v.isEmpty())) {
			commandLine = v;
			newInfo.setCommandLine(commandLine);
		}
		log.println("got commandLine: " + commandLine);

		return newInfo;
	}


	private final GeneralInfo getVersion(XML child, GeneralInfo info) throws OptionsException {
		GeneralInfo newInfo = info;
		// The version comes from the NUMBER attribute of the VERSION element itself, not from its
		// children. A missing or empty number that passes validation leaves the stored version
		// unchanged.
		String version = child.getValue("NUMBER");
		// store values in info object
		if (ValidateOptions.getInstance().isCommandLineArgValid(version)) {
			if ((version != null) && (version.length() > 0)) newInfo.setVersion(version);
			log.println("got version: " + version);
		}
		else {
			log.println("version corrupt: " + version);
			throw new OptionsException("NUMBER" + EqualQuote + version + '"');
		}
		return newInfo;
	}



	///////////////////////////////////////////////////////////
	//								  																		//
	// gui into options												 														//
	//								  																		//
	///////////////////////////////////////////////////////////
	private final XML getGeneralXml(GeneralInfo info) {
		// Sections are always written in the same fixed order: DIRECTORIES, PREFERENCES,
		// COMMANDLINE, VERSION.
		XML infoXml = new XML("GENERAL");
		if (infoXml != null) {
			addDirectories(infoXml, info);
			addPreferences(infoXml, info);
			addCommandLine(infoXml, info);
			addVersion(infoXml, info);
		}
		return infoXml;
	}


	/**
	 * Both directory entries are always written; a null directory name becomes VALUE="" through
	 * addChild.
	 */
	private final void addDirectories(XML parent, GeneralInfo info) {
		XML child = parent.addChild("DIRECTORIES");
		addChild(child, "DIRECTORY", "INSTALLATION", info.getInstallationDirname());
		addChild(child, "DIRECTORY", "DATA",         info.getDataDirname());
	}


	private final void addPreferences(XML parent, GeneralInfo info) {
		XML child = parent.addChild("PREFERENCES");
		// Booleans are written as lowercase true or false, which getBoolean reads back to the same
		// value.
		String value = getBooleanString(info.autoExchangeKeys());
		addChild(child, "PREFERENCE", "AUTOEXCHANGEKEYS",   value); 
		value = getBooleanString(info.selfSignedCertsOk());
		addChild(child, "PREFERENCE", "SELFSIGNEDCERTSOK",  value); 
		value = getBooleanString(info.showSplashScreen());
		addChild(child, "PREFERENCE", "SHOWSPLASHSCREEN",   value); 
		addChild(child, "PREFERENCE", "VALIDATIONCODE",     info.getValidationCode());
	}


	/**
	 * The COMMANDLINE element is added even when the list is null, so the output always has this
	 * section, possibly with no ARG children.
	 */
	private final void addCommandLine(XML parent, GeneralInfo info) {
		XML child = parent.addChild("COMMANDLINE");
		List commandLine = info.getCommandLine();
		if (commandLine != null) {
			log.println("parsing commandLine: " + commandLine);
			for (Iterator iterator = commandLine.iterator(); iterator.hasNext(); ) {
				String value = (String) iterator.next();
				// The ARG element is created before the null check, so a null list entry yields an
				// ARG without a VALUE attribute.
				XML arg = child.addChild("ARG");
				if ((arg != null) && (value != null)) {
					arg.setValue("VALUE", value);
					log.println("added arg: " + value);
				}
			}
		}
		else log.println("commandLine is null");
	}


	private final void addVersion(XML parent, GeneralInfo info) {
		// The VERSION element is always written, but its NUMBER attribute is set only when the
		// info has a version.
		XML child = parent.addChild("VERSION");
		String value = info.getVersion();
		if (value == null) log.println("version is null");
		else {
			child.setValue("NUMBER", value);
			log.println("version: " + value);
		}
	}


	/**
	 * Writes one tag element with NAME=key and VALUE=v. A null value becomes the empty string, so
	 * the VALUE attribute is always present.
	 */
	private final void addChild(XML parent, String tag, String key, String value) {
		XML child = parent.addChild(tag);
		if (child != null) {
			String v = value;
			if (v == null) v = "";
			child.setValue("NAME",  key);
			child.setValue("VALUE", v);
			log.println("added " + key + ": " + v + " to " + tag);
		}
	}



	///////////////////////////////////////////////////////////
	//								  																		//
	// util																 												//
	//								  																		//
	///////////////////////////////////////////////////////////
	private final boolean getBoolean(String value, boolean defaultValue) {
		// Matching ignores case, so "TRUE" and "False" parse normally, while any other string such
		// as "yes" returns defaultValue. value must be non-null because equalsIgnoreCase is called
		// on it.
		boolean b = defaultValue;
		if (value.equalsIgnoreCase("true"))			b = true;
		else if (value.equalsIgnoreCase("false")) b = false;
		return b;
	}
	
	
	private final String getBooleanString(boolean b) {
		String value = "true";
		if (b == false) value = "false";
		return value;
	}

}
