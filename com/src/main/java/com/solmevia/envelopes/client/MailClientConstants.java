package com.solmevia.envelopes.client;

/**
 * This interface includes constants related to the implementation of client mail
 * configuration. 
 *
 */
public interface MailClientConstants {
	
	/**
	 * Default port of the POP3 mail proxy, which appears as the POP3 host 
	 * to the mail client (e.g. "localhost" - 127.0.0.1).  In this
	 * default configuration, the user must configure the POP mail server port
	 * as specified by {@link #ProxyServerPop3Port}.
	 */
	final static int ProxyServerPop3Port = 9110;
	
	/**
	 * Default port of the IMAP mail proxy, which appears as the IMAP host  
	 * to the mail client (e.g. "localhost" - 127.0.0.1).  In this
	 * default configuration, the user must configure the IMAP mail server  
	 * port as specified by {@link #ProxyServerImapPort}.
	 */
	final static int ProxyServerImapPort = 9143;
	
	/**
	 * Default port of the SMTP mail proxy, which appears as the SMTP host  
	 * to the mail client (e.g. "localhost" - 127.0.0.1).  In this
	 * default configuration, the user must configure the SMTP mail server  
	 * port as specified by {@link #ProxyServerSmtpPort}.
	 */
	final static int ProxyServerSmtpPort = 9025;
	
	/**
	 * Default IP address of the localhost.
	 */
	final static String DefaultLocalHostIp = "127.0.0.1";
	
	/**
	 * Default domain name of the localhost.
	 */
	final static String DefaultLocalHostName = "localhost";
	
	/**
	 * Name of the subdirectory holding mail restore files.
	 */
	final static String RestoreSubdirName = "restore";
}
