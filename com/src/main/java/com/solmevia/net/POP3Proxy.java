package com.solmevia.net;

import com.solmevia.envelopes.io.ValidateProtocols;
import com.solmevia.io.LineInputStream;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.util.PicoParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

import com.sun.mail.pop3.POP3Folder;

/**
 * The POP3 proxy: the mail client fetches mail through it from the
 * user's remote POP3 server, and each message it retrieves passes
 * through the filters first.
 * <p>
 * The client logs in with "login@@address": the login for the
 * remote server, and the address of the Envelopes email account.
 */
public class POP3Proxy extends IncomingMessagingProxy implements JavamailConstants {
    protected static final LogFile log = new LogFile();

    public static final String Greeting = "+OK Tiger POP3 proxy ready";
    private static final String OK = "+OK";
    private static final String ERR = "-ERR";
    private static final String CRLF = "\r\n";

    private Store store;
    private Folder folder;
    private Message[] messages;

    public synchronized Service getInstance() {
	POP3Proxy proxy = new POP3Proxy();
	proxy.setName(getName());
	proxy.setHost(getHost());
	proxy.setPort(getPort());
	proxy.setFilters(this);
	return proxy;
    }

    public void run() {
	startSession();
	try {
	    writeResponse(Greeting);
	    while (isRunning()) {
		String commandLine = readCommand();
		if (commandLine == null) {
		    // the client closed the connection without QUIT
		    stop();
		} else {
		    getLog().println("POP> " + filterLogLine(commandLine));
		    respondToCommand(commandLine);
		}
	    }
	} catch (Throwable t) {
	    reportFinalException(t);
	} finally {
	    closeRemote(false);
	    endSession();
	}
    }

    protected Log getLog() {
	return log;
    }

    protected String filterLogLine(String line) {
	String filteredLine = line;
	if (line.toUpperCase().startsWith("PASS")) {
	    filteredLine = "PASS *****";
	}
	return filteredLine;
    }

    protected void respondToCommand(String line) throws Exception {
	PicoParser parser = new PicoParser(line.trim());
	String command = parser.nextToken();
	String arg1 = parser.nextToken();
	String arg2 = parser.nextToken();

	if (command == null || !ValidateProtocols.getInstance().isPop3CommandValid(line.trim())) {
	    writeResponse(ERR + " invalid command");
	} else {
	    command = command.toUpperCase();
	    if (command.equals("QUIT")) {
		quitCommand();
	    } else if (command.equals("NOOP")) {
		writeResponse(OK);
	    } else if (folder == null) {
		authorizationCommand(command, arg1, line);
	    } else if (command.equals("STAT")) {
		statCommand();
	    } else if (command.equals("LIST")) {
		listCommand(arg1, false);
	    } else if (command.equals("UIDL")) {
		listCommand(arg1, true);
	    } else if (command.equals("RETR")) {
		retrCommand(arg1, -1);
	    } else if (command.equals("TOP")) {
		retrCommand(arg1, toInt(arg2));
	    } else if (command.equals("DELE")) {
		deleCommand(arg1);
	    } else if (command.equals("RSET")) {
		rsetCommand();
	    } else {
		writeResponse(ERR + " " + command + " not allowed now");
	    }
	}
    }

    private final void authorizationCommand(String command, String arg, String line) throws IOException, ClientQuitException {
	if (command.equals("USER")) {
	    proxyUser = arg;
	    writeResponse(OK + " send PASS");
	} else if (command.equals("PASS")) {
	    if (proxyUser == null) {
		writeResponse(ERR + " send USER first");
	    } else {
		// the password is the rest of the line, which may hold spaces
		password = line.trim().substring(command.length()).trim();
		connectToRemoteServer();
	    }
	} else {
	    writeResponse(ERR + " not logged in");
	}
    }

    private final void connectToRemoteServer() throws IOException, ClientQuitException {
	try {
	    if (parseProxyUser("INCOMINGSERVER")) {
		getLog().println("connecting to " + getRemoteServerDescription());
		String protocol = isSecureLink(getRemoteServer()) ? Pop3sProtocol : Pop3Protocol;
		Properties props = new Properties(Messages.getDefaultJavamailProperties());
		if (getAllowSelfSignedCerts()) {
		    props.setProperty("mail." + protocol + ".ssl.trust", "*");
		}
		Session session = Session.getInstance(props);
		session.setDebugOut(Messages.getDebugOut());
		setSession(session);
		store = session.getStore(protocol);
		store.connect(getRemoteServer().getHost(), getRemoteServer().getPort(), login, password);
		folder = store.getFolder(InboxFolder);
		folder.open(Folder.READ_WRITE);
		messages = folder.getMessages();
		writeResponse(OK + " " + messages.length + " messages");
	    } else {
		logException("no Envelopes account for " + proxyUser);
		proxyUser = null;
		writeResponse(ERR + " " + UserNameRequiresHostDelimiter);
	    }
	} catch (AuthenticationFailedException afe) {
	    logException("remote server rejected the login", afe);
	    closeRemote(false);
	    writeResponse(ERR + " Credentials Rejected by " + getRemoteServerDescription());
	} catch (Exception e) {
	    logException(e);
	    closeRemote(false);
	    writeResponse(ERR + " " + ServiceNotAvailableMsg + ": " + e.getMessage());
	    stop();
	}
    }

    private final void statCommand() throws Exception {
	int count = 0;
	int size = 0;
	for (int i = 0; i < messages.length; i++) {
	    if (!messages[i].isSet(Flags.Flag.DELETED)) {
		count++;
		size += messages[i].getSize();
	    }
	}
	writeResponse(OK + " " + count + " " + size);
    }

    private final void listCommand(String arg, boolean uids) throws Exception {
	if (arg == null) {
	    StringBuffer lines = new StringBuffer(OK + CRLF);
	    for (int i = 0; i < messages.length; i++) {
		if (!messages[i].isSet(Flags.Flag.DELETED)) {
		    lines.append(i + 1).append(' ').append(getListValue(messages[i], uids)).append(CRLF);
		}
	    }
	    lines.append('.');
	    writeResponse(lines.toString());
	} else {
	    Message message = getMessage(arg);
	    if (message != null) {
		writeResponse(OK + " " + arg + " " + getListValue(message, uids));
	    }
	}
    }

    /**
     * Sends the filtered message; for TOP, only its headers and the
     * first <CODE>bodyLines</CODE> lines of its body.
     */
    private final void retrCommand(String arg, int bodyLines) throws Exception {
	Message message = getMessage(arg);
	if (message != null) {
	    EmailMessage filteredMessage = filterMessage(new EmailMessage((MimeMessage) message));
	    if (filteredMessage == null) {
		logException(MessageRemovedByFilter + ": " + arg);
		writeResponse(ERR + " " + MessageRemovedByFilter);
	    } else {
		byte[] text = new BasicMessage(filteredMessage).toBytes();
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		response.write((OK + " " + text.length + " octets" + CRLF).getBytes());
		LineInputStream lines = new LineInputStream(new ByteArrayInputStream(text));
		boolean inBody = false;
		int bodyLineCount = 0;
		byte[] line = lines.readLineBytes();
		while (line != null && (bodyLines < 0 || !inBody || bodyLineCount < bodyLines)) {
		    if (inBody) {
			bodyLineCount++;
		    } else if (line.length == 0) {
			inBody = true;
		    }
		    if (line.length > 0 && line[0] == '.') {
			response.write('.');
		    }
		    response.write(line);
		    response.write(CRLF.getBytes());
		    line = lines.readLineBytes();
		}
		response.write('.');
		response.write(CRLF.getBytes());
		getLog().println("POP< " + OK + " " + text.length + " octets");
		writeClient(response.toByteArray());
	    }
	}
    }

    private final void deleCommand(String arg) throws Exception {
	Message message = getMessage(arg);
	if (message != null) {
	    message.setFlag(Flags.Flag.DELETED, true);
	    writeResponse(OK + " message " + arg + " deleted");
	}
    }

    private final void rsetCommand() throws Exception {
	for (int i = 0; i < messages.length; i++) {
	    if (messages[i].isSet(Flags.Flag.DELETED)) {
		messages[i].setFlag(Flags.Flag.DELETED, false);
	    }
	}
	writeResponse(OK);
    }

    private final void quitCommand() throws IOException, ClientQuitException {
	// deletes marked messages on the remote server
	boolean ok = closeRemote(true);
	writeResponse(ok ? OK + " Tiger POP3 proxy signing off" : ERR + " some deleted messages not removed");
	stop();
    }

    /**
     * @return the message numbered by <CODE>arg</CODE>, or null after
     * telling the client there is no such message
     */
    private final Message getMessage(String arg) throws Exception {
	Message message = null;
	int number = toInt(arg);
	if (number >= 1 && number <= messages.length && !messages[number - 1].isSet(Flags.Flag.DELETED)) {
	    message = messages[number - 1];
	} else {
	    writeResponse(ERR + " no such message");
	}
	return message;
    }

    private final String getListValue(Message message, boolean uids) throws MessagingException {
	String value;
	if (uids) {
	    value = ((POP3Folder) folder).getUID(message);
	} else {
	    value = String.valueOf(message.getSize());
	}
	return value;
    }

    /**
     * Closes the remote folder and store.
     * @return false if closing failed
     */
    private final boolean closeRemote(boolean expunge) {
	boolean ok = true;
	try {
	    if (folder != null && folder.isOpen()) {
		folder.close(expunge);
	    }
	    if (store != null && store.isConnected()) {
		store.close();
	    }
	} catch (MessagingException me) {
	    ok = false;
	    logException(me);
	}
	folder = null;
	store = null;
	messages = null;
	return ok;
    }

    private final void writeResponse(String response) throws IOException, ClientQuitException {
	getLog().println("POP< " + response);
	writeClientLine(response);
    }

    private static final int toInt(String number) {
	int value = -1;
	try {
	    value = Integer.parseInt(number);
	} catch (NumberFormatException nfe) {
	    value = -1;
	}
	return value;
    }

    public POP3Proxy() {
	super();
	store = null;
	folder = null;
	messages = null;
	setLogIOPrefix("mail client");
    }
}
