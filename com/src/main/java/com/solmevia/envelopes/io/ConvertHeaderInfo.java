/*
 * Reads the VERSION and COMMENTS attributes of the options root into a HeaderInfo and writes them
 * back. When either is missing, "0.8" or a fixed comment text is used instead. Both directions go
 * through one lazily created singleton.
 */
package com.solmevia.envelopes.io;

import com.solmevia.util.XML;

final class ConvertHeaderInfo implements com.solmevia.envelopes.server.Constants {
	private static final String DefaultComments = "Do NOT modify by hand. Use ant&apos;s run.control.panel target.";

	private static ConvertHeaderInfo 
		instance = null;
	public static final synchronized ConvertHeaderInfo getInstance() {
		if (instance == null) instance = new ConvertHeaderInfo();
		return instance;
	}

	/**
	 * Returns an uninited HeaderInfo when options is null. Otherwise each attribute must pass
	 * ValidateOptions before a missing value is replaced by its default, and a rejected value
	 * aborts with OptionsException.
	 */
	public final HeaderInfo getHeaderInfo(XML options) throws OptionsException {
		HeaderInfo info = new HeaderInfo();
		if (options != null) {
			// get version and comments
			String version = options.getValue("VERSION");
			if (ValidateOptions.getInstance().isVersionValid(version))
				version =  version != null ? version : "0.8";
			else throw new OptionsException("VERSION=\"" + version);
			info.setVersion(version);
			
			String comments = options.getValue("COMMENTS");
			if (ValidateOptions.getInstance().isCommentsValid(comments))
				comments = comments != null ? comments : DefaultComments;
			else throw new OptionsException("COMMENTS=\"" + comments);
			info.setComments(comments);

			info.setInited(true);
		}
		return info;
	}


	/**
	 * Both attributes are always written, so the defaults fill in when the info was never read or
	 * never set.
	 */
	public final void setXml(HeaderInfo info, XML optionsXml) {
		// set version in header
		String s = info.getVersion();
		if (s == null) s = "0.8";
		optionsXml.setValue("VERSION", s);
		// set comments in header
		s = info.getComments();
		if (s == null) s = DefaultComments;
		optionsXml.setValue("COMMENTS", s);
	}


	///////////////////////////////////////////////////////////
	//								  																		//
	// constructor											 																	//
	//								  																		//
	///////////////////////////////////////////////////////////
	private ConvertHeaderInfo() {}


}
