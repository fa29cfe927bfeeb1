/*
 * Validates configuration option values given as strings (plus one int port), each method
 * returning true or false and writing a line to the shared log when it rejects a value. Most
 * checks accept null or an empty string as an unset option. The exceptions are the executable,
 * directory and file name checks, which pass the value unchanged to ValidateFiles. The checks
 * combine length caps, regular expressions from OptionsPatterns, fixed word lists, JavaMail
 * address parsing and Subprogram's command checks. isUserNameValid and isInternetAddressValid
 * chain into isEmailAddressValid, and the boolean options share booleanValue; callers reach the
 * one instance through getInstance.
 */
package com.solmevia.envelopes.io;

import com.solmevia.envelopes.client.MailClients;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.util.Subprogram;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

import javax.mail.internet.InternetAddress;

public final class ValidateOptions
    implements Constants, OptionsPatterns
{
    /********************
     * Class Data Members
     ********************/
    private static final Log log = new LogFile();
    /**
     * Set on the first getInstance call; the constructor is private, so no other instance can be
     * made.
     */
    private static ValidateOptions instance = null;

    /********************
     * Class Methods
     ********************/
    /**
     * Get the single instance of this class.
     */
    public static final synchronized ValidateOptions getInstance()
    {
	// The method is synchronized, so two threads calling at once cannot each create an instance.
	if (instance == null) {
	    instance = new ValidateOptions();
	}
	return instance;
    }

    /********************
     * Instance Methods
     ********************/
    /**
     * Validate the server name, handling nulls and empty strings.
     */
    public final boolean isServerNameValid(String serverName)
    {
	final String Info = "server name ";
	boolean valid = true;
	// Null or empty means the option is unset and is accepted; only non-empty names are checked.
	if ((serverName != null) && (serverName.length() > 0)) {
	    // Length is tested before the pattern, so a name over 255 characters is rejected without
	    // running the regex.
	    if (serverName.length() > 255) {
		valid = false;
		log.println(Info + "too long");
	    } else {
		Matcher matcher = ServerNamePattern.matcher(serverName);
		valid = matcher.matches();
		if (!valid) {
		    log.println("bad characters in server name: " +
				serverName);
		}
	    }
	}
	return valid;
    }

    /**
     * Validate a host name, handling nulls and empty strings.
     */
    public final boolean isHostValid(String host)
    {
	final String Info = "host ";
	boolean valid = true;
	if ((host != null) && (host.length() > 0)) {
	    if (host.length() > 255) {
		valid = false;
		log.println(Info + "too long");
	    } else {
		// Splits the host at each dot and checks every label against HostLabelPattern with a
		// 63-character cap, stopping at the first bad label. endIndex comes from indexOf on the
		// remaining suffix, so it is relative and is shifted by startIndex before use. For
		// "mail.example.org" the loop checks "mail" (0 to 4), then "example" (5 to 12); "org" has
		// no dot after it and is checked after the loop.
		int startIndex = 0;
		int endIndex = host.indexOf('.');
		String label = host;
		while ((endIndex >= 0) && valid) {
		    endIndex += startIndex;
		    label = host.substring(startIndex, endIndex);
		    Matcher matcher = HostLabelPattern.matcher(label);
		    boolean isLabelValid = false;
		    if ((label.length() <= 63) &&
			matcher.matches()) {
			isLabelValid = true;
		    }
		    valid = isLabelValid;
		    startIndex = endIndex + 1;
		    endIndex = host.substring(startIndex).indexOf('.');
		}
		// Reached with valid still true only when every dotted label passed; this checks the text
		// after the last dot, or the whole host if it has no dot.
		if (valid) {
		    label = host.substring(startIndex);
		    Matcher matcher = HostLabelPattern.matcher(label);
		    boolean isLabelValid = false;
		    if ((label.length() <= 63) &&
			matcher.matches()) {
			isLabelValid = true;
		    }
		    valid = isLabelValid;
		}
		// label still holds the label that failed, because both the loop and the tail check stop
		// assigning it once valid turns false.
		if (!valid) {
		    log.println("invalid label: " + label);
		}
	    }
	}
	return valid;
    }

    /**
     * Validate the protocol string, handling nulls and empty strings.
     */
    public final boolean isProtocolValid(String protocol)
    {
	// Only the exact, case-sensitive words POP3, IMAP and SMTP pass, so "pop3" is rejected.
	boolean protocolValid = true;
	if ((protocol != null) && (protocol.length() > 0) &&
	    (!protocol.equals("POP3")) && (!protocol.equals("IMAP")) &&
	    (!protocol.equals("SMTP"))) {
	    protocolValid = false;
	    log.println("bad protocol: " + protocol);
	}
	return protocolValid;
    }

    /**
     * Validate port numbers.
     */
    public final boolean isPortValid(int port)
    {
	boolean valid = true;
	// Accepts 0 through 16384 inclusive; -1 and 16385 are rejected.
	if ((port < 0) || (port > 16384)) {
	    valid = false;
	    log.println("invalid port: " + port);
	}
	return valid;
    }

    /**
     * Validate port String, handling nulls and empty strings.
     */
    public final boolean isPortValid(String portString)
    {
	boolean valid = true;
	if ((portString != null) && (portString.length() > 0)) {
	    try {
		// A non-numeric string such as "abc", or one with surrounding spaces, throws
		// NumberFormatException and is rejected; "99999" parses but then fails the range check.
		int port = Integer.valueOf(portString).intValue();
		valid = isPortValid(port);
	    } catch (NumberFormatException e) {
		valid = false;
		log.print(e);
	    }
	}
	return valid;
    }

    /**
     * Validate the security option, handling nulls and empty strings.
     */
    public final boolean isSecurityValid(String security)
    {
	boolean valid = true;
	// Case-sensitive list of none, auto, TLS and SSL, so "tls" fails.
	if ((security != null) && (security.length() > 0) &&
	    (!security.equals("none")) &&
	    (!security.equals("auto")) &&
	    (!security.equals("TLS")) &&
	    (!security.equals("SSL"))) {
	    valid = false;
	    log.println("bad security: " + security);
	}
	return valid;
    }

    /**
     * Validate a class name.
     */
    public final boolean isClassnameValid(String classname)
    {
	final String ClassnameMsg = "classname ";
	boolean valid = true;
	if ((classname != null) && (classname.length() > 0)) {
	    if (classname.length() > 255) {
		valid = false;
		log.println(ClassnameMsg + "is too long: " + classname);
	    } else {
		Matcher matcher = ClassnamePattern.matcher(classname);
		valid = matcher.matches();
		if (!valid) {
		    log.println(ClassnameMsg + "not valid");
		}
	    }
	}
	return valid;
    }

    /**
     * Validate a client executable name.
     */
    public final boolean isExecutableValid(String executable)
    {
	final String ExecutableMsg = "executable ";
	// No null or empty handling here; whatever ValidateFiles.isPathnameValid decides for such
	// input is returned.
	boolean valid =
	    ValidateFiles.getInstance().isPathnameValid(executable);
	if (!valid) {
	    log.println(ExecutableMsg + "is invalid");
	}
	return valid;
    }

    /**
     * Validate an email address.
     */
    public final boolean isEmailAddressValid(String emailAddr)
    {
	boolean valid = true;
	if ((emailAddr != null) && (emailAddr.length() > 0)) {
	    try {
		// Building the InternetAddress parses the address and throws on malformed input; the
		// toString result is discarded. Any exception, not only a parse error, marks the address
		// invalid.
		InternetAddress inetAddr = new InternetAddress(emailAddr);
		inetAddr.toString();
	    } catch (Exception e) {
		valid = false;
		log.println("bad email address: " + emailAddr);
		log.print(e);
	    }
	}
	return valid;
    }

    /**
     * Validate a user's name.
     */
    public final boolean isUserNameValid(String userName)
    {
	// The name is validated by pairing it with this fixed address and handing both to
	// isInternetAddressValid, whose name check runs only after the address itself passes.
	final String Email = "test@test.com";
	boolean valid = true;
	if ((userName != null) && (userName.length() > 0)) {
	    valid = isInternetAddressValid(Email, userName);
	}
	return valid;
    }

    /**
     * Validate the Internet address.
     */
    public final boolean isInternetAddressValid(String emailAddr,
						String userName)
    {
	boolean valid = true;
	// A null or empty address makes the pair valid without looking at userName. Otherwise the
	// address is checked first, and only a good address with a non-empty name reaches the
	// two-argument constructor; an exception there is logged as a bad user name.
	if ((emailAddr != null) && (emailAddr.length() > 0)) {
	    try {
		valid = isEmailAddressValid(emailAddr);
		if (valid && (userName != null) && (userName.length() > 0)) {
		    InternetAddress inetAddr =
			new InternetAddress(emailAddr, userName);
		    inetAddr.toString();
		}
	    } catch (Exception e) {
		valid = false;
		log.println("bad user name: " + userName);
		log.print(e);
	    }
	}
	return valid;
    }

    /**
     * Validate the crypto name, handling nulls and empty Strings.
     */
    public final boolean isCryptoNameValid(String cryptoName)
    {
	boolean valid = true;
	// Exact, case-sensitive matches BC, GPG and PGP only.
	if ((cryptoName != null) && (cryptoName.length() > 0) &&
	    (!cryptoName.equals("BC")) &&
	    (!cryptoName.equals("GPG")) && (!cryptoName.equals("PGP"))) {
	    valid = false;
	    log.println("bad crypto name: " + cryptoName);
	}
	return valid;
    }

    /**
     * Validate the boolean value, handling nulls and empty strings.
     */
    public final boolean isAutoGeneratedValid(String autoGenerated)
    {
	final String Info = "auto generated";
	boolean valid = true;
	if ((autoGenerated != null) && (autoGenerated.length() > 0)) {
	    valid = booleanValue(autoGenerated, Info);
	}
	return valid;
    }

    /**
     * Validate the passphrase.
     */
    public final boolean isPassphraseValid(String passphrase)
    {
	boolean valid = true;
	if ((passphrase != null) && (passphrase.length() > 0)) {
	    // Only the length is limited, to 1024 characters; the content is not inspected.
	    if (passphrase.length() > 1024) {
		valid = false;
		log.println("passphrase is too long (" +
			    passphrase.length() + ')');
	    }
	}
	return valid;
    }

    /**
     * Validate the mail client name.
     */
    public final boolean isMailClientNameValid(String clientName)
    {
	boolean valid = true;
	if ((clientName != null) && (clientName.length() > 0)) {
	    // If the supported-client list is null, no comparison is possible and the name is
	    // accepted.
	    List clients = MailClients.getSupportClients();
	    if (clients != null) {
		valid = false;
		Iterator iterator = clients.iterator();
		// Stops at the first exact, case-sensitive match; list entries are cast to String, so the
		// list must hold strings.
		while (iterator.hasNext() && !valid) {
		    String client = (String) iterator.next();
		    valid = client.equals(clientName);
		}
		if (!valid) {
		    log.println("invalid client name: " + clientName);
		}
	    }
	}
	return valid;
    }

    /**
     * Validate the email identity.
     */
    public final boolean isEmailIdValid(String identity)
    {
	boolean valid = true;
	if ((identity != null) && (identity.length() > 0)) {
	    valid = false;
	    // Content is not inspected; any identity of up to 255 characters passes.
	    if (identity.length() <= 255) {
		valid = true;
	    }
	    if (!valid) {
		log.println("invalid identity: " + identity);
	    }
	}
	return valid;
    }

    /**
     * Validate the incoming id.
     */
    public final boolean isIncomingIdValid(String id)
    {
	boolean valid = true;
	if ((id != null) && (id.length() > 0)) {
	    valid = false;
	    // Same length-only rule as isEmailIdValid.
	    if (id.length() <= 255) {
		valid = true;
	    }
	    if (!valid) {
		log.println("invalid incoming id: " + id);
	    }
	}
	return valid;
    }

    /**
     * Validate the outgoing id.
     */
    public final boolean isOutgoingIdValid(String id)
    {
	boolean valid = true;
	if ((id != null) && (id.length() > 0)) {
	    valid = false;
	    // Same length-only rule as isEmailIdValid.
	    if (id.length() <= 255) {
		valid = true;
	    }
	    if (!valid) {
		log.println("invalid outgoing id: " + id);
	    }
	}
	return valid;
    }

    /**
     * Validate the active option, handling nulls and empty strings.
     */
    public final boolean isActiveValid(String active)
    {
	final String Info = "active";
	boolean valid = true;
	if ((active != null) && (active.length() > 0)) {
	    valid = booleanValue(active, Info);
	}
	return valid;
    }

    /**
     * Validate a directory name.
     */
    public final boolean isDirNameValid(String dirname)
    {
	final String Info = "dirname ";
	// Delegates entirely to ValidateFiles; the log line here gives only the prefix, not the
	// rejected name.
	boolean valid =
	    ValidateFiles.getInstance().isDirNameValid(dirname);
	if (!valid) {
	    log.println(Info + "contains bad characters");
	}
	return valid;
    }

    /**
     * Validate a filename.
     */
    public final boolean isFilenameValid(String filename)
    {
	final String Info = "filename ";
	// Delegates entirely to ValidateFiles, like isDirNameValid.
	boolean valid =
	    ValidateFiles.getInstance().isFilenameValid(filename);
	if (!valid) {
	    log.println(Info + "contains bad characters");
	}
	return valid;
    }

    /**
     * Validate the auto exchange boolean value, handling nulls and
     * empty strings.
     */
    public final boolean isAutoExchangeValid(String autoExchange)
    {
	final String Info = "auto exchange";
	boolean valid = true;
	if ((autoExchange != null) && (autoExchange.length() > 0)) {
	    valid = booleanValue(autoExchange, Info);
	}
	return valid;
    }

    /**
     * Validate the self signed certs boolean value, handling nulls
     * and empty strings.
     */
    public final boolean isSelfSignedCertsValid(String selfSignedCert)
    {
	final String Info = "self signed cert";
	boolean valid = true;
	if ((selfSignedCert != null) && (selfSignedCert.length() > 0)) {
	    valid = booleanValue(selfSignedCert, Info);
	}
	return valid;
    }

    /**
     * Validate the splash screen boolean value, handling nulls and
     * empty strings.
     */
    public final boolean isSplashScreenValid(String splashScreen)
    {
	final String Info = "splash screen";
	boolean valid = true;
	if ((splashScreen != null) && (splashScreen.length() > 0)) {
	    valid = booleanValue(splashScreen, Info);
	}
	return valid;
    }

    /**
     * Validate the validation code.
     */
    public final boolean isValidationCodeValid(String validationCode)
    {
	final String Info = "validation code ";
	boolean valid = true;
	if ((validationCode != null) && (validationCode.length() > 0)) {
	    // A cap of 100 characters comes first, then ValidationCodePattern must match the whole
	    // string.
	    if (validationCode.length() > 100) {
		valid = false;
		log.println(Info + "too long");
	    } else {
		Matcher matcher =
		    ValidationCodePattern.matcher(validationCode);
		valid = matcher.matches();
		if (!valid) {
		    log.println(Info + "contains bad characters");
		}
	    }
	}
	return valid;
    }

    /**
     * Validate the command line argument.
     */
    public final boolean isCommandLineArgValid(String arg)
    {
	final String Info = "arg ";
	boolean valid = true;
	if ((arg != null) && (arg.length() > 0)) {
	    // The 1024-character cap is checked first, so Subprogram only sees arguments within it.
	    if (arg.length() > 1024) {
		valid = false;
		log.println(Info + "is too long: " + arg);
	    }
	    if (valid) {
		valid = Subprogram.isValidCommandArgument(arg);
		if (!valid) {
		    log.println
			("invalid characters in arg: " + arg);
		}
	    }
	}
	return valid;
    }

    /**
     * Validate the start command.
     */
    public final boolean isStartCommandValid(String startCommand)
    {
	final String Info = "start command ";
	boolean valid = true;
	if ((startCommand != null) && (startCommand.length() > 0)) {
	    // A whole command line gets a larger 2048-character cap than a single argument before
	    // Subprogram.isValidCommandLine is consulted.
	    if (startCommand.length() > 2048) {
		valid = false;
		log.println(Info + "is too long: " + startCommand);
	    }
	    if (valid) {
		valid = Subprogram.isValidCommandLine(startCommand);
		if (!valid) {
		    log.println
			("invalid characters in start command: " +
			 startCommand);
		}
	    }
	}
	return valid;
    }

    /**
     * Validate the version.
     */
    public final boolean isVersionValid(String version)
    {
	final String Info = "version ";
	boolean valid = true;
	if ((version != null) && (version.length() > 0)) {
	    // A cap of 100 characters, then VersionPattern must match the entire string.
	    if (version.length() > 100) {
		valid = false;
		log.println(Info + "too long: " + version);
	    } else {
		Matcher matcher = VersionPattern.matcher(version);
		valid = matcher.matches();
		if (!valid) {
		    log.println(Info + "contains bad characters: " +
				version);
		}
	    }
	}
	return valid;
    }

    /**
     * Validate the comments.
     */
    public final boolean isCommentsValid(String comments)
    {
	final String Info = "comments ";
	boolean valid = true;
	if ((comments != null) && (comments.length() > 0)) {
	    // A cap of 255 characters, then CommentsPattern must match the entire string.
	    if (comments.length() > 255) {
		valid = false;
		log.println(Info + "too long: " + comments);
	    } else {
		Matcher matcher = CommentsPattern.matcher(comments);
		valid = matcher.matches();
		if (!valid) {
		    log.println("comments valid: " + valid);
		}
	    }
	}
	return valid;
    }

    /********************
     * Helper Methods
     ********************/
    /**
     * Check that the string is "true" or "false", ignoring case.
     */
    private final boolean booleanValue(String boolString, String prefix)
    {
	// Callers pass only non-null, non-empty strings. "TRUE" and "False" pass because case is
	// ignored, while "yes" or "1" fail; prefix only names the option in the log line.
	boolean valid = false;
	if ((!boolString.equalsIgnoreCase("true")) &&
	    (!boolString.equalsIgnoreCase("false"))) {
	    log.println(prefix + "'s value isn't a boolean: " + boolString);
	} else {
	    valid = true;
	}
	return valid;
    }

    /********************
     * Constructors
     ********************/
    private ValidateOptions()
    {
    }
}
