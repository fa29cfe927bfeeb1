package com.solmevia.net;

/**
 * IMAP settings and command words shared by implementing classes. TLS is flagged supported on port
 * 993 while STARTTLS is flagged unsupported, although its command word is still declared.
 */
public interface IMAPConstants {

	/** Standard IMAP over TLS port. */
	public static final int TLSPort = 993;

	/** Support for TLS connection. */
	public static final boolean TLSSupported = true;

	/** Support for STARTTLS command. */
	public static final boolean STARTTLSSupported = false;

	/** IMAP CAPABILITY command. */
	public static final String CapabilityCommand = "CAPABILITY";

	/** IMAP STARTTLS command. */
	public static final String StartTLSCommand = "STARTTLS";

	/** IMAP AUTHENTICATE command. Case insensitive. */
	public static final String AuthenticateCommand = "AUTHENTICATE";

	/** IMAP LOGIN command. Case insensitive. */
	public static final String LoginCommand = "LOGIN";

	/** IMAP APPEND command. */
	public static final String AppendCommand = "APPEND";

	/** IMAP FETCH command. */
	public static final String FetchCommand = "FETCH";

	/** IMAP UID command prefix. */
	public static final String UIDCommand = "UID";
}
