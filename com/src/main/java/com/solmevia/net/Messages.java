/*
 * Static helpers for JavaMail: build a Session whose debug output goes to javamail.log in the logs
 * directory, format and compare email addresses, and strip carriage returns from text.
 * getDefaultSession adds debug settings to the JVM system properties, then sends debug output to
 * the stream from getDebugOut, which reads the log file path from those same properties.
 */
package com.solmevia.net;

import com.solmevia.io.LogFile;
import com.solmevia.io.NullOutputStream;
import com.solmevia.io.Pathname;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;

/**
 * The <CODE>Messages</CODE> class contains static utility methods
 * for dealing with messages and addresses.
 *
 **/
public class Messages
implements Constants, JavamailConstants, MimeConstants
{
    private Messages() { }

    /**
     * The session is set with some options added to the system options.
     * @return the default session
     **/
    public static Session getDefaultSession() {
	// Session.getInstance builds a new session on each call, so every caller gets the debug
	// settings applied just before.
	Properties props = getDefaultJavamailProperties();
	Session session = Session.getInstance(props);
	session.setDebugOut(getDebugOut());
	return session;
    }

    /**
     * @return the stream for javamail debugging, the javamail.log file
     **/
    public static synchronized PrintStream getDebugOut() {
	// The stream is opened once and then reused; the method is synchronized so concurrent first
	// calls do not open the file twice.
	if (debugOut == null) {
	    try {
		String pathname = getDefaultJavamailProperties().getProperty("mail.debug.logfilename");
		new File(pathname).getParentFile().mkdirs();
		// Appends to an existing javamail.log and flushes on each println, so output from earlier
		// runs is kept.
		debugOut = new PrintStream(new FileOutputStream(pathname, true), true);
	    } catch (IOException ioe) {
		log.print(ioe);
		// If the file cannot be opened, debug output is discarded instead of failing session
		// creation.
		debugOut = new PrintStream(new NullOutputStream());
	    }
	}
	return debugOut;
    }

    private static PrintStream debugOut = null;

    public static Properties getDefaultJavamailProperties() {
	// System.getProperties returns the live JVM properties, so the settings added below are
	// visible process-wide, not only to one session.
	Properties props = System.getProperties();
	addDefaultJavamailProperties(props);
	return props;
    }

    public static void addDefaultJavamailProperties(Properties props) {
	final String JavamailLogFilename = "javamail.log";

	// Write a javamail.log file to the logs directory:
	props.setProperty("mail.debug", Boolean.TRUE.toString());
	props.setProperty("mail.debug.showtimestamp", Boolean.TRUE.toString());
	props.setProperty("mail.debug.showthread", Boolean.TRUE.toString());
	props.setProperty("mail.debug.logfilename",
			  Pathname.getPathname(LogFile.getLogsDirectory(),
					       JavamailLogFilename));
	log.println("set javamail debug properties");
    }

    /**
     * Joins addresses with a comma and a space, e.g. two addresses give "a, b"; an empty array
     * gives an empty string.
     */
    public static String getAddressString(javax.mail.Address[] addresses) {
	StringBuffer line = new StringBuffer();
	for (int i = 0; i < addresses.length; i++) {
	    if (i > 0) {
		line.append(", ");
	    }
	    line.append(addresses[i]);
	}
	return line.toString();
    }

    public static String getUserIdMatchingEmailAddress(String address,
						       String[] userIDs)
    {
	String userID = null;

	try {
	    InternetAddress inetAddress = new InternetAddress(address);
	    String email = inetAddress.getAddress();
	    // The loop stops at the first matching user ID; null is returned when none match or the
	    // address cannot be parsed.
	    for (int i=0; userID==null && i<userIDs.length; i++) {
		if (emailAddressesEqual(email, userIDs[i])) {
		    userID = userIDs[i];
		    log.println(email+" matches "+userIDs[i]);
		}
	    }
	} catch (javax.mail.internet.AddressException e) {
	    log.println("Invalid internet address: "+address);
	    log.print(e);
	}

	return userID;
    }

    /**
     * Compares only the bare addresses, ignoring case and any display name, so "Name <X@h>" equals
     * "x@h"; if either side fails to parse, the result is false.
     */
    public static boolean emailAddressesEqual(String address1,String address2)
    {
	boolean match = false;
	try {
	    String email1 = new InternetAddress(address1).getAddress();
	    try {
		String email2 = new InternetAddress(address2).getAddress();
		match = email1.equalsIgnoreCase(email2);
	    } catch (javax.mail.internet.AddressException e) {
		log.println("Invalid internet address: "+address2);
		log.print(e);
	    }
	} catch (javax.mail.internet.AddressException e) {
	    log.println("Invalid internet address: "+address1);
	    log.print(e);
	}
	return match;
    }

    static final String EmptyString = "";
    static final String HeaderFoldSeparater = "\\\\\n    ";

    static final boolean DebuggingConnection = true;

    private static com.solmevia.io.Log log = new LogFile();

    public static String mapLineEndings(String text) {
	String newText = text;

	int crIndex = newText.indexOf('\r');
	while (crIndex >= 0)
	{
	    // Removes every carriage return, not only those before a newline: "a\r\nb" becomes "a\nb"
	    // and "a\rb" becomes "ab".
	    newText = newText.substring(0,crIndex) + newText.substring(crIndex+1);
	    crIndex = newText.indexOf('\r');
	}

	return newText;
    }
}
