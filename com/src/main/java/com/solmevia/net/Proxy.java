package com.solmevia.net;

/**
Proxy service base class
 */
public abstract class Proxy extends Service {
	/** space string */
	static final String Space = " ";
	/** colon string */
	static final String Colon = ":";
	/** dot string */
	static final String Dot = ".";
	/** open angle bracket string */
	static final String OpenAngleBracket = "<";
	/** close angle bracket string */
	static final String CloseAngleBracket = ">";
}
