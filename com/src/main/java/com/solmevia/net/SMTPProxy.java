package com.solmevia.net;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.util.Base64;
import com.solmevia.util.PicoParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;

/**
 * The SMTP proxy: receives mail from the mail client, passes each
 * message through the filters, and sends each filtered message to
 * its X-SolmeVia-SendTo recipients through the user's remote SMTP
 * server.
 * <p>
 * The client logs in with "login@@address": the login for the
 * remote server, and the address of the Envelopes email account.
 */
public class SMTPProxy extends MessagingProxy implements JavamailConstants {
    protected static final LogFile log = new LogFile();

    private static final String LocalHost = "127.0.0.1";
    private static final String ProxyName = "Tiger SMTP Proxy";
    private static final String UsernameChallenge = "Username:";
    private static final String PasswordChallenge = "Password:";
    private static final String AuthPlain = "PLAIN";
    private static final String AuthLogin = "LOGIN";

    private Transport transport;
    private boolean authenticated;
    private boolean readingCredentials;
    private String sender;
    private List recipients;

    public synchronized Service getInstance() {
	SMTPProxy proxy = new SMTPProxy();
	proxy.setName(getName());
	proxy.setHost(getHost());
	proxy.setPort(getPort());
	proxy.setFilters(this);
	return proxy;
    }

    public void run() {
	startSession();
	try {
	    writeResponse("220 " + LocalHost + ' ' + ProxyName + " at your service, " + new Date());
	    while (isRunning()) {
		String commandLine = readCommand();
		if (commandLine == null) {
		    // the client closed the connection without QUIT
		    stop();
		} else {
		    respondToCommand(commandLine);
		}
	    }
	} catch (Throwable t) {
	    reportFinalException(t);
	} finally {
	    closeTransport();
	    endSession();
	}
    }

    protected Log getLog() {
	return log;
    }

    protected String filterLogLine(String line) {
	String filteredLine = line;
	if (readingCredentials) {
	    filteredLine = "*****";
	} else if (line.toUpperCase().startsWith("AUTH ")) {
	    PicoParser parser = new PicoParser(line);
	    filteredLine = parser.nextToken() + ' ' + parser.nextToken() + " *****";
	}
	return filteredLine;
    }

    protected void respondToCommand(String line) throws Exception {
	PicoParser parser = new PicoParser(line);
	String command = parser.nextToken();
	String args = parser.toString().trim();
	if (command == null) {
	    writeResponse("500 5.5.2 Command unrecognized");
	} else {
	    command = command.toUpperCase();
	    if (command.equals("EHLO")) {
		ehloCommand();
	    } else if (command.equals("HELO")) {
		writeResponse("250 " + LocalHost + ' ' + ProxyName + " Hello [" + LocalHost + ']');
	    } else if (command.equals("AUTH")) {
		authCommand(args);
	    } else if (command.startsWith("MAIL")) {
		mailCommand(line);
	    } else if (command.startsWith("RCPT")) {
		rcptCommand(line);
	    } else if (command.equals("DATA")) {
		dataCommand();
	    } else if (command.equals("RSET")) {
		resetTransaction();
		writeResponse("250 2.0.0 Reset state");
	    } else if (command.equals("NOOP")) {
		writeResponse("250 2.0.0 OK");
	    } else if (command.equals("HELP")) {
		writeResponse("214 2.0.0 EHLO HELO AUTH MAIL RCPT DATA RSET NOOP QUIT");
	    } else if (command.equals("VRFY")) {
		writeResponse("252 2.5.2 Cannot VRFY user");
	    } else if (command.equals("QUIT")) {
		writeResponse("221 2.0.0 " + LocalHost + " closing connection");
		stop();
	    } else {
		writeResponse("502 5.5.1 Command not implemented: " + command);
	    }
	}
    }

    private final void ehloCommand() throws IOException, ClientQuitException {
	writeResponse("250-" + LocalHost + ' ' + ProxyName + " Hello [" + LocalHost + ']');
	writeResponse("250-AUTH LOGIN PLAIN");
	writeResponse("250-8BITMIME");
	writeResponse("250 HELP");
    }

    private final void authCommand(String args) throws IOException, ClientQuitException {
	PicoParser parser = new PicoParser(args);
	String method = parser.nextToken();
	String initialResponse = parser.nextToken();
	if (authenticated) {
	    writeResponse("503 5.5.0 Already authenticated");
	} else if (AuthLogin.equalsIgnoreCase(method)) {
	    String user = (initialResponse == null) ? getLoginResponse(UsernameChallenge) : decode(initialResponse);
	    String pass = null;
	    if (user != null) {
		pass = getLoginResponse(PasswordChallenge);
	    }
	    authenticate(user, pass);
	} else if (AuthPlain.equalsIgnoreCase(method)) {
	    String response = initialResponse;
	    if (response == null) {
		writeResponse("334 ");
		response = readCredentials();
	    }
	    String user = null;
	    String pass = null;
	    String plain = decode(response);
	    if (plain != null) {
		// authorization id NUL authentication id NUL password
		int first = plain.indexOf('\0');
		int second = plain.indexOf('\0', first + 1);
		if (first >= 0 && second > first) {
		    user = plain.substring(first + 1, second);
		    pass = plain.substring(second + 1);
		}
	    }
	    authenticate(user, pass);
	} else {
	    writeResponse("504 5.5.4 Unrecognized authentication type");
	}
    }

    /**
     * Logs in to the remote SMTP server of the account named by the
     * proxy user.
     */
    private final void authenticate(String user, String pass) throws IOException, ClientQuitException {
	if (user == null || pass == null) {
	    writeResponse("501 5.5.2 Bad authentication");
	} else {
	    proxyUser = user;
	    password = pass;
	    if (connectToRemoteServer()) {
		authenticated = true;
		writeResponse("235 2.0.0 OK Authenticated");
	    }
	}
    }

    private final boolean connectToRemoteServer() throws IOException, ClientQuitException {
	boolean ok = false;
	try {
	    if (parseProxyUser("OUTGOINGSERVER")) {
		getLog().println("connecting to " + getRemoteServerDescription());
		String protocol = isSecureLink(getRemoteServer()) ? SmtpsProtocol : SmtpProtocol;
		Properties props = new Properties(Messages.getDefaultJavamailProperties());
		if (password != null) {
		    props.setProperty("mail." + protocol + ".auth", Boolean.TRUE.toString());
		}
		if (getAllowSelfSignedCerts()) {
		    props.setProperty("mail." + protocol + ".ssl.trust", "*");
		}
		Session session = Session.getInstance(props);
		session.setDebugOut(Messages.getDebugOut());
		setSession(session);
		transport = session.getTransport(protocol);
		transport.connect(getRemoteServer().getHost(), getRemoteServer().getPort(), login, password);
		ok = true;
	    } else {
		String error = "no Envelopes account for " + proxyUser;
		logException(error);
		writeResponse("535 5.7.8 Credentials Rejected: " + UserNameRequiresHostDelimiter);
	    }
	} catch (AuthenticationFailedException afe) {
	    logException("remote server rejected the login", afe);
	    writeResponse("535 5.7.8 Credentials Rejected by " + getRemoteServerDescription());
	} catch (Exception e) {
	    logException(e);
	    writeResponse("421 4.4.1 " + ServiceNotAvailableMsg + ": " + e.getMessage());
	    stop();
	}
	return ok;
    }

    private final void mailCommand(String line) throws IOException, ClientQuitException {
	String address = getPathAddress(line, "FROM:");
	if (address == null) {
	    writeResponse("501 5.5.4 Syntax: MAIL FROM:<address>");
	} else {
	    resetTransaction();
	    if (transport == null) {
		// no AUTH: use the sender's account, without a login
		proxyUser = address;
		password = null;
		if (!connectToRemoteServer()) {
		    return;
		}
	    }
	    sender = address;
	    writeResponse("250 2.1.0 <" + address + ">... Sender ok");
	}
    }

    private final void rcptCommand(String line) throws IOException, ClientQuitException {
	String address = getPathAddress(line, "TO:");
	if (sender == null) {
	    writeResponse("503 5.0.0 Need MAIL before RCPT");
	} else if (address == null || address.length() <= 0) {
	    writeResponse("501 5.5.4 Syntax: RCPT TO:<address>");
	} else {
	    recipients.add(address);
	    writeResponse("250 2.1.5 <" + address + ">... Recipient ok");
	}
    }

    private final void dataCommand() throws IOException, ClientQuitException {
	if (sender == null) {
	    writeResponse("503 5.0.0 Need MAIL command");
	} else if (recipients.isEmpty()) {
	    writeResponse("503 5.0.0 Need RCPT (recipient)");
	} else {
	    writeResponse("354 Enter mail, end with \".\" on a line by itself");
	    byte[] messageBytes = readMessageData();
	    if (messageBytes != null) {
		try {
		    MessageValidator validator = new MessageValidator(new ByteArrayInputStream(messageBytes));
		    EmailMessage message = validator.toValidMessage();
		    addEnvelopeRecipients(message);
		    List out = new Vector();
		    applyFilters(message, out);
		    sendMessages(out);
		    writeResponse("250 2.0.0 Message accepted for delivery");
		} catch (Exception e) {
		    logException("unable to send message", e);
		    writeResponse("554 5.0.0 Message not sent: " + e.getMessage());
		}
		resetTransaction();
	    }
	}
    }

    /**
     * Reads message lines up to the line holding only ".", undoing
     * dot stuffing.
     * @return the message, or null if the client closed the connection
     */
    private final byte[] readMessageData() throws IOException {
	ByteArrayOutputStream message = new ByteArrayOutputStream();
	byte[] line = readLineBytes();
	while (line != null && !(line.length == 1 && line[0] == '.')) {
	    int start = (line.length > 0 && line[0] == '.') ? 1 : 0;
	    message.write(line, start, line.length - start);
	    message.write("\r\n".getBytes());
	    line = readLineBytes();
	}
	return (line == null) ? null : message.toByteArray();
    }

    /**
     * Envelope recipients the headers do not name are added as Bcc, so
     * the filters handle every recipient.
     */
    private final void addEnvelopeRecipients(EmailMessage message) throws MessagingException {
	Address[] headerRecipients = message.getAllRecipients();
	for (Iterator addresses = recipients.iterator(); addresses.hasNext(); ) {
	    String address = (String) addresses.next();
	    boolean named = false;
	    for (int i = 0; headerRecipients != null && i < headerRecipients.length && !named; i++) {
		named = Messages.emailAddressesEqual(address, headerRecipients[i].toString());
	    }
	    if (!named) {
		message.addRecipient(Message.RecipientType.BCC, new InternetAddress(address));
	    }
	}
    }

    /**
     * Sends each message to the recipients in its X-SolmeVia-SendTo
     * headers, or to the envelope recipients if it has none.
     */
    private final void sendMessages(List messages) throws MessagingException, IOException {
	getSession().getProperties().setProperty("mail.smtp.from", sender);
	getSession().getProperties().setProperty("mail.smtps.from", sender);
	for (Iterator items = messages.iterator(); items.hasNext(); ) {
	    EmailMessage message = (EmailMessage) items.next();
	    Address[] sendTo;
	    String[] sendToHeaders = message.getHeader(SendToHeader);
	    if (sendToHeaders == null) {
		sendTo = InternetAddress.parse(listToString(recipients));
	    } else {
		StringBuffer addresses = new StringBuffer();
		for (int i = 0; i < sendToHeaders.length; i++) {
		    if (i > 0) {
			addresses.append(", ");
		    }
		    addresses.append(sendToHeaders[i]);
		}
		sendTo = InternetAddress.parse(addresses.toString());
		message.removeHeader(SendToHeader);
	    }
	    if (!transport.isConnected()) {
		transport.connect(getRemoteServer().getHost(), getRemoteServer().getPort(), login, password);
	    }
	    getLog().println("sending message to " + Messages.getAddressString(sendTo));
	    transport.sendMessage(message, sendTo);
	    getLog().println("sent message to " + Messages.getAddressString(sendTo));
	}
    }

    private final void resetTransaction() {
	sender = null;
	recipients.clear();
    }

    private final void closeTransport() {
	if (transport != null) {
	    try {
		transport.close();
	    } catch (MessagingException me) {
		getLog().print(me);
	    }
	    transport = null;
	}
    }

    private final String readCommand() throws IOException {
	String command = null;
	try {
	    command = readLine();
	} catch (IOException ioe) {
	    if (isConnectionClosedException(ioe) || !isRunning()) {
		getLog().println("connection closed while reading command: " + ioe.getMessage());
	    } else {
		throw ioe;
	    }
	}
	if (command != null) {
	    getLog().println("SMTP> " + filterLogLine(command));
	}
	return command;
    }

    private final void writeResponse(String response) throws IOException, ClientQuitException {
	getLog().println("SMTP< " + response);
	writeClientLine(response);
    }

    private final String getLoginResponse(String challenge) throws IOException, ClientQuitException {
	writeResponse("334 " + new String(Base64.encode(challenge.getBytes())).trim());
	return decode(readCredentials());
    }

    /**
     * Reads a client's answer to an AUTH challenge, which the logs don't show.
     */
    private final String readCredentials() throws IOException {
	readingCredentials = true;
	try {
	    return readCommand();
	} finally {
	    readingCredentials = false;
	}
    }

    private static final String decode(String base64) {
	String text = null;
	if (base64 != null && !base64.equals("*")) {
	    try {
		text = new String(Base64.decode(base64.trim()));
	    } catch (IOException ioe) {
		log.print(ioe);
	    }
	}
	return text;
    }

    /**
     * @return the address in "MAIL FROM:&lt;address&gt;" or "RCPT TO:&lt;address&gt;"
     */
    private static final String getPathAddress(String line, String keyword) {
	String address = null;
	int index = line.toUpperCase().indexOf(keyword);
	if (index >= 0) {
	    String path = line.substring(index + keyword.length()).trim();
	    int open = path.indexOf('<');
	    int close = path.indexOf('>');
	    if (open >= 0 && close > open) {
		address = path.substring(open + 1, close).trim();
	    } else {
		PicoParser parser = new PicoParser(path);
		address = parser.nextToken();
	    }
	}
	return address;
    }

    private static final String listToString(List items) {
	StringBuffer text = new StringBuffer();
	for (Iterator i = items.iterator(); i.hasNext(); ) {
	    if (text.length() > 0) {
		text.append(", ");
	    }
	    text.append(i.next());
	}
	return text.toString();
    }

    public SMTPProxy() {
	super();
	transport = null;
	authenticated = false;
	sender = null;
	recipients = new Vector();
	setLogIOPrefix("mail client");
    }
}
