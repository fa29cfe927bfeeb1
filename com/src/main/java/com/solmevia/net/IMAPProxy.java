/*
 * Proxies IMAP between a mail client and a remote IMAP server. It answers some commands itself
 * (LOGIN, CAPABILITY, STARTTLS, AUTHENTICATE, APPEND and FETCH) and forwards every other command
 * line unchanged. getInstance makes one instance per session from a configured prototype, and run
 * greets the client and passes each command line to respondToCommand until the client goes away.
 * FETCH requests for message bodies are rewritten to fetch the whole message, which is buffered,
 * parsed, passed through filterMessage and returned with its literal sizes recomputed. APPEND and
 * FETCH stop the server pump during their own exchange with the server and restart it afterward;
 * init resets the login state and the remote server.
 */
package com.solmevia.net;

import com.solmevia.io.IgnoredLog;
import com.solmevia.io.LineInputStream;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.io.StreamBuffer;
import com.solmevia.util.Base64;
import com.solmevia.util.PicoParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.mail.MessagingException;

public class IMAPProxy extends IncomingMessagingProxy implements IMAPConstants {
    /**
     * Static, so all proxy instances write to one log.
     */
    protected static final LogFile log = new LogFile();

    private static final boolean Debugging = true;
    private static final boolean EncryptAPPENDedMessages = false;
    
    /**
     * Sent by run as the first line of every session, before any command is read.
     */
    public static final String Greeting = "* OK IMAP4 server ready";
    private static final String ServerNotConnectedMsg = "server not connected";
    
    private static final String AuthPlain = "PLAIN";
    private static final String AuthLogin = "LOGIN";

    /**
     * Used both to recognise a server continuation line and to prompt the client in the PLAIN
     * branch of authenticateCommand.
     */
    private static final String ContinuationTag = "+";

    /**
     * Set only by authenticateCommand. authLoginPassword keeps the client's raw base64 answer
     * line, and authenticateToRemoteServer sends that line to the remote server unchanged.
     */
    private String authLoginTag;
    private String authLoginUser;
    private String authLoginPassword;
    private String lastLoginResponse;
    
    /**
     * Hides the password in LOGIN lines before they are logged, and drops the tag. For the tokens
     * "a1 LOGIN bob secret", command is LOGIN and user is bob, so the result is "LOGIN bob *****".
     * Lines with other commands are returned unchanged.
     */
    public static String filterIMAPLogLine(String line) {
	String filteredLine; 
	PicoParser parser = new PicoParser(line);
	String tag = parser.nextToken();
	String command = parser.nextToken();
	String user = parser.nextToken();

	// the line may have no tag
	if ("LOGIN".equalsIgnoreCase(tag)) {
	    // An untagged "LOGIN bob secret" first parses as tag=LOGIN, command=bob, user=secret.
	    // Shifting the tokens left gives command=LOGIN and user=bob.
	    user = command;
	    command = tag;
        }
	if ("LOGIN".equalsIgnoreCase(command)) {
	    filteredLine = new StringBuffer().append(command).append(' ').append(user).append(" *****").toString();
	} else {
	    filteredLine = line;
	}

	return filteredLine;
    }

    /**
     * Each session gets a fresh proxy with its own remote server and auth state. Only the name,
     * host, port and filters are copied from this prototype.
     */
    public synchronized Service getInstance() {
	IMAPProxy proxy = new IMAPProxy();
	proxy.setName(getName());
	proxy.setHost(getHost());
	proxy.setPort(getPort());
	proxy.setFilters(this);
	return proxy;
    } 
    
    /**
     * TLS is decided only by whether the local port equals TLSPort. STARTTLS itself is always
     * refused.
     */
    public boolean isTLSService() {
	boolean tls = false;
	if (getLocalPort() == TLSPort) {
	    tls = true;
	}
	return tls;
    }

    /**
     * The finally block stops the remote server and ends the session whether the loop ends by
     * stop() or by an exception.
     */
    public void run() {
	startSession();
	try {
	    writeClientLine(Greeting);
	    while (isRunning()) {
		String commandLine = readCommand();
		
		if (commandLine == null) {
		    // the client closed the connection without logging out
		    stop();
		    
		} else {
		    respondToCommand(commandLine);
	        } 
	    }
	} catch (Throwable t) {
	    reportFinalException(t);
	} finally {
	    server.stop();
	    endSession();
	}
    }

    protected Log getLog() {
	return log;
    }
    
    protected String filterLogLine(String line) {
	return filterIMAPLogLine(line);
    }

    /**
     * The first token is the tag, the second is the command, and the rest of the line is passed on
     * as args.
     */
    protected void respondToCommand(String line) throws Exception {
	getLog().println("command: " + filterLogLine(line));
        PicoParser commandLine = new PicoParser(line);

        String tag = commandLine.nextToken();
        String command = commandLine.nextToken();
        String args = commandLine.toString();
	
        // A line with fewer than two tokens is only logged, and the client gets no reply.
        if (command == null) {
	    getLog().println("bad command: " + line);
        } else if (command.equalsIgnoreCase("LOGIN")) {
    	    loginCommand(tag, args);
        } else if (command.equalsIgnoreCase("CAPABILITY")) {
    	    capabilityCommand(tag);
        } else if (command.equalsIgnoreCase("STARTTLS")) {
    	    startTLSCommand(tag);
        } else if (command.equalsIgnoreCase("AUTHENTICATE")) {
    	    authenticateCommand(tag, args);
        } else if (command.equalsIgnoreCase("APPEND")) {
    	    appendCommand(tag, args);
        } else if (command.equalsIgnoreCase("FETCH")) {
    	    fetchCommand(tag, args);
        } else if (command.equalsIgnoreCase("UID")) {
    	    uidCommand(tag, args);
        } else {
	    // The reply to a forwarded command is not read here, so nothing in this branch waits for
	    // the server.
	    if (server.isConnected()) {
		getLog().println("writing unknown command to server: " + line);
		server.writeLine(line);
                // pump server response back to the client
            } else {
        	getLog().println("server not connected: " + line);
		writeBAD(tag, "not connected");
	    }
        }	
	getLog().println("command done: " + filterLogLine(line));
    }

    private final boolean isContinuationRequest(String response) {
	return response.startsWith(ContinuationTag);
    }

    /**
     * True when any requested item asks for message text, either the whole message or its TEXT
     * part. The scan stops at the first match, so spec ends up holding the matching item, or the
     * last item if none matched.
     */
    private final boolean isFullBodySpec(String args) {
	boolean isBodySpec = false;
	PicoParser parser = new PicoParser(stripParentheses(args));

	List specList = parser.toList();
	Iterator specs = specList.iterator();

	String spec = null;
	while (specs.hasNext() && !isBodySpec) {
	    spec = ((String)specs.next()).toUpperCase();
	    boolean matches = false;
	    if (spec.equals("FULL")) {
		matches = true;
	    } else if (spec.equals("BODY")) {
		matches = true;
	    } else if (spec.startsWith("BODY[]")) {
		matches = true;
	    } else if (spec.startsWith("BODY[TEXT]")) {
		matches = true;
	    } else if (spec.startsWith("BODY.PEEK[]")) {
		matches = true;
	    } else if (spec.startsWith("BODY.PEEK[TEXT]")) {
		matches = true; 
	    } else if (spec.equals("RFC822")) {
		matches = true;
	    } else if (spec.equals("RFC822.TEXT")) {
		matches = true;
	    } else if (spec.equals("RFC822.PEEK")) {
		matches = true;
	    } else if (spec.equals("RFC822.TEXT.PEEK")) {
		matches = true; 
	    } else if (spec.equals("RFC2822")) {
		matches = true;
	    } else if (spec.equals("RFC2822.TEXT")) {
		matches = true;
	    } else if (spec.equals("RFC2822.PEEK")) {
		matches = true;
	    } else if (spec.equals("RFC2822.TEXT.PEEK")) {
		matches = true;
	    } 
	    isBodySpec = matches;
	}
	
	// A range start is taken from the item. For example, "BODY[]<0.1024>" gives "<0.1024>", then
	// "0.1024", then "0", so the result stays true, while "BODY[]<100.50>" gives 100 and the
	// result becomes false.
	if (spec.indexOf('<') >= 0) {
	    String substringSpec = stripOuterStrings(spec.substring(spec.indexOf('<')), "<", ">");
	    if (substringSpec.indexOf('.') >= 0) {
		substringSpec = substringSpec.substring(0, substringSpec.indexOf('.'));
	    }
	    // a partial fetch that doesn't start at 0 is not a full body
	    if (Integer.parseInt(substringSpec) != 0) {
		isBodySpec = false;
	    }
	}

	return isBodySpec;
    }

    /**
     * A narrower test than isFullBodySpec: TEXT-only items do not count, because only the whole
     * message can be returned without removing the header. Here a range is checked only when the
     * item itself begins with '<'.
     */
    private final boolean isFullMessageSpec(String args) {
	boolean isFullMessageSpec = false;
	PicoParser parser = new PicoParser(stripParentheses(args));

	List specList = parser.toList();
	Iterator specs = specList.iterator();

	String spec = null;
	while (specs.hasNext() && !isFullMessageSpec) {
	    spec = ((String)specs.next()).toUpperCase();
	    boolean matches = false;
	    if (spec.equals("FULL")) {
		matches = true;
	    } else if (spec.equals("BODY")) {
		matches = true;
	    } else if (spec.startsWith("BODY[]")) {
		matches = true;
	    } else if (spec.startsWith("BODY.PEEK[]")) {
		matches = true;
	    } else if (spec.equals("RFC822")) {
		matches = true;
	    } else if (spec.equals("RFC822.PEEK")) {
		matches = true;
	    } else if (spec.equals("RFC2822")) {
		matches = true;
	    } else if (spec.equals("RFC2822.PEEK")) {
		matches = true;
	    } 
	    isFullMessageSpec = matches;
	}
	
	if (spec.startsWith("<")) {
	    String substringSpec = stripOuterStrings(spec, "<", ">");
	    // a partial fetch that doesn't start at 0 is not a full message
	    if (Integer.parseInt(substringSpec) != 0) {
		isFullMessageSpec = false;
	    }
	}

	return isFullMessageSpec;
    }
    
    /**
     * Treats only ASCII space, tab, CR and LF as whitespace. trimTrailingParen relies on it.
     */
    private final boolean isspace(byte b) {
	boolean isspace = false;
	if (b == ' ') {
	    isspace = true;
	} else if (b == '\t') {
	    isspace = true;
	} else if (b == '\r') {
	    isspace = true;
	} else if (b == '\n') {
	    isspace = true;
	}
	return isspace;
    }
    
    /**
     * Expects args shaped like "INBOX (\Seen) {310}": the mailbox comes first, then flag tokens up
     * to the literal, then the byte count. Here that gives flags ["(\Seen)"] and 310 bytes. The
     * message is not passed through filterMessage before it is forwarded.
     */
    private final void appendCommand(String tag, String args) throws Exception {
	PicoParser parser = new PicoParser(args);
	
	String mailbox = parser.nextToken();
	List flags = new Vector();
	String arg = parser.nextToken();
	// this only works if flags have no spaces in them
	while (!arg.startsWith("{")) {
	    flags.add(arg);
	    arg = parser.nextToken();
	}
	String rawMessageSize = stripOuterStrings(arg, "{", "}");
	int unfilteredMessageSize = Integer.parseInt(rawMessageSize);

	// The client sends the literal only after this continuation, so it must be written before
	// reading.
	writeTaggedResponse("+", "Ready");
    
	StreamBuffer messageBuffer = new StreamBuffer();
	getLog().println("unfiltered message size: " + unfilteredMessageSize);
	// Reads exactly the declared number of bytes from the client. Any CRLF that ends the command
	// after the literal is left for readBlankLine.
	for (int i = 0; i < unfilteredMessageSize; i++) {
	    messageBuffer.getOut().write(getIn().read());
	}
	messageBuffer.closeOutput();

	InputStream inMessage = messageBuffer.getIn();
	MessageValidator validator = new MessageValidator(inMessage);
	
	if (validator.isValidMessage()){
	    // The validator has already read from the buffer, so it is rewound before EmailMessage
	    // parses the same bytes again.
	    messageBuffer.getIn().reset();
	    EmailMessage unfilteredMessage = new EmailMessage(inMessage);
	    String unfilteredMessageString = unfilteredMessage.toString();
	    getLog().println("unfiltered message size: " + unfilteredMessageString.length());
	    getLog().println("unfiltered message:\n" + unfilteredMessageString);

	    getLog().println("sending unfiltered message:\n" + unfilteredMessage.toString());
	    appendMessage(tag, mailbox, flags, unfilteredMessage);
		
	    // read terminating newlines
	    readBlankLine();

	} else {
	    getLog().println("message is not parsable: " + validator.getWhy());
	    readBlankLine();
	    writeBAD(tag, "message is not parsable");
	}
    }
    
    /**
     * The literal size is taken from the message as serialised again, so it can differ from the
     * size the client declared. The pump is stopped so that this method can read the server's
     * continuation reply itself.
     */
    private final void appendMessage(String tag, String mailbox, List flags, EmailMessage message) throws IOException, ClientQuitException {
	byte outMessage [] = message.toString().getBytes();

	int messageSize = outMessage.length;

	server.stopPump();

	StringBuffer command = new StringBuffer();
	command.append(tag + " APPEND " + mailbox);
	Iterator flagArgs = flags.iterator();
	while (flagArgs.hasNext()) {
	    command.append(" " + (String)flagArgs.next());
	}
	command.append(" {" + messageSize + '}');
	server.writeLine(command.toString());

	String response = server.readLine();
	if (response == null) {
	    getLog().println("got null response");
	} else {
	    // Every server reply, continuation or not, is copied to the client. The server's final
	    // tagged reply to the APPEND is not read here.
	    writeClientLine(response);
	    if (isContinuationRequest(response)) {
		server.getOut().write(outMessage);
		// The empty line ends the APPEND command line after the literal bytes.
		server.writeLine("");
		getLog().println("appended message of " + messageSize + " bytes");
	    } else {
		getLog().println("got unexpected response: " + response);
	    }
	}

	server.startPump();
    }
    
    private final void capabilityCommand(String tag) throws Exception {
	// The capability list is fixed and does not depend on the remote server. STARTTLS is not
	// advertised.
	final String BaseCapabilities = "CAPABILITY IMAP4 IMAP4rev1 AUTH=LOGIN";
	writeUntaggedResponse(BaseCapabilities);
	writeOK(tag);
    }
        
    /**
     * Rewrites the last untagged line so its sizes match the filtered message. The token after
     * RFC822.SIZE and a trailing {n} literal marker both become literalSize. For example, "...
     * RFC822.SIZE 500 BODY[] {500}" with literalSize 480 becomes "... RFC822.SIZE 480 BODY[]
     * {480}" followed by CRLF. Lines before the last are copied unchanged.
     */
    private final StringBuffer changeLiteralSize(String untaggedLines, int literalSize) {
	StringBuffer newUntaggedLines = new StringBuffer();
	// Trimming removes the trailing CRLF, so lastIndexOf finds the break before the last line
	// rather than the one after it.
	String oldUntaggedLines = untaggedLines.trim();
	String sizeString = String.valueOf(literalSize);
	int lastCRLFIndex = oldUntaggedLines.lastIndexOf("\r\n");
	int lastLineIndex;
	if (lastCRLFIndex >= 0) {
	    lastLineIndex = lastCRLFIndex + "\r\n".length();
	} else {
	    lastLineIndex = 0;
	}
	
	String prefix = oldUntaggedLines.substring(0, lastLineIndex);
	String lastUntaggedLine = oldUntaggedLines.substring(lastLineIndex);
	    
	newUntaggedLines.append(prefix);
	PicoParser lastArgs = new PicoParser(lastUntaggedLine);
	String arg = lastArgs.nextToken();
	String prevArg = null;
	// Each token is written only once the next token is known to exist, so the last token can be
	// checked separately and replaced if it is a literal marker.
	while (arg != null) {
	    prevArg = arg;
	    arg = lastArgs.nextToken();
	    if (arg != null && prevArg.toUpperCase().equals("RFC822.SIZE")) { // changing all message body sizes to changed size
		newUntaggedLines.append(prevArg + ' ');
		prevArg = sizeString;
		arg = lastArgs.nextToken(); /* old message size */
	    }
	    if (arg != null) {
		newUntaggedLines.append(prevArg + ' ');
	    }
	}
	if (prevArg != null && (prevArg.startsWith("{") && prevArg.endsWith("}"))) {
	    newUntaggedLines.append("{" + sizeString + '}');
	    newUntaggedLines.append("\r\n");
	}
	return newUntaggedLines;
    }
    private final void fetchCommand(String tag, String args) throws Exception {
	fetchCommand(tag, "FETCH", args);
    }
    
    /**
     * Items that ask for no message text are forwarded unchanged. For TEXT-only requests the whole
     * message is fetched instead, so it can be parsed and filtered; for example, "a5 FETCH 3
     * (BODY[TEXT])" is sent as "a5 FETCH 3 (BODY.PEEK[])". The header is then cut off before the
     * text is returned.
     */
    private final void fetchCommand(String tag, String command, String args) throws Exception {
	PicoParser parser = new PicoParser(args);
	
	String sequenceSet = parser.nextToken();
	String itemsToFetch = parser.toString();
	server.stopPump();
	
	if (!isFullBodySpec(itemsToFetch)) {
	    server.writeLine(tag + ' ' + command + ' ' + args);
	} else { 
	    boolean clientWantsFullMessage = isFullMessageSpec(itemsToFetch);
	    
	    if (clientWantsFullMessage) {
	        server.writeLine(tag + ' ' + command + ' ' + args);
            } else {
		final String FullMessagePeek = "(BODY.PEEK[])";
		server.writeLine(tag + ' ' + command + ' ' + sequenceSet + " " + FullMessagePeek);
	    }

	    // correct response shape is
	    // 		first-untagged-line
	    //		other-untagged-lines
	    //		empty-line
	    //		message-text
	    //		empty-line))
	    //		tagged-line
		
	    StreamBuffer responseBuffer = new StreamBuffer();
	    // Collects the whole server reply into responseBuffer and returns the status that
	    // isStatusOk checks below.
	    String status = server.getMultilineResponse(tag, responseBuffer.getOut());
	    responseBuffer.closeOutput();
	    LineInputStream in = null;
	    try {
		in = new LineInputStream(responseBuffer.getIn());
		String line = in.readLine();
	
		// When the status is not OK, the buffered lines and the status are copied to the client
		// unchanged.
		if (!server.isStatusOk(status)) {
		    getLog().println("unexpected server status: " + status);
		    while (line != null) {
			writeClientLine(line);
			line = in.readLine();
		    }
		    writeTaggedResponse(tag, status);
		} else {
		    // Each pass handles one message: first its run of "*" lines, then the literal bytes
		    // that follow.
		    while (server.isRunning() && line != null) {
			StringBuffer untaggedLines = new StringBuffer();
			while (line != null && line.startsWith("*")) {
			    untaggedLines.append(line + "\r\n"); // multiple lines
			    line = in.readLine();
			}
			byte CRLFbytes [] = "\r\n".getBytes();
			ByteArrayOutputStream messageBytes = new ByteArrayOutputStream();
			int literalSize = IMAPRemoteServer.getLiteralSize(untaggedLines.toString());
			// A "*" line ends the message only after at least literalSize bytes have been
			// collected. This stops a body line that starts with "*" from being taken as the next
			// response.
			while (server.isRunning() && line != null && !(line.startsWith("*") && messageBytes.size() >= literalSize)) {
			    byte lineBytes [] = in.getLineBytes();
			    messageBytes.write(lineBytes);
			    getLog().println("message line: " + new String(lineBytes));
			    // readLine strips the CRLF, so it is added back to keep the bytes identical to the
			    // literal.
			    messageBytes.write(CRLFbytes); // in.readLine() removes trailing CRLF
			    line = in.readLine();
			}
			
			getLog().print("raw message", messageBytes.toByteArray());
			// toMessage removes the ")" that closes the FETCH response, then parses what remains.
			// It returns null if the message is invalid.
			EmailMessage inMessage = toMessage(messageBytes.toByteArray());
			
			messageBytes = new ByteArrayOutputStream();
			if (inMessage != null) {
			    getLog().println("in message:\n" + inMessage.toString());
			    EmailMessage filteredMessage = filterMessage(inMessage);
			    // A message removed by the filter ends the whole fetch with BAD. Any further
			    // buffered messages are not sent.
			    if (filteredMessage == null) {
				String why = "Message removed by filter";
				logException(why);
				writeBAD(tag, why);
				break;
			    }

			    String responseString;
			    if (clientWantsFullMessage) {
				responseString = filteredMessage.toString();
			    } else {
				// the text item: the message without its header, under the item's own name
				responseString = filteredMessage.toString();
				// The header ends at the first blank line. For example, "Subject:
				// x\r\n\r\nHello\r\n" leaves "Hello\r\n". The last "BODY[]" in the untagged lines
				// is then renamed to the item the client asked for.
				responseString = responseString.substring(responseString.indexOf("\r\n\r\n") + "\r\n\r\n".length());
				int item = untaggedLines.lastIndexOf("BODY[]");
				untaggedLines.replace(item, item + "BODY[]".length(),
				    itemsToFetch.toUpperCase().indexOf("RFC822.TEXT") >= 0 ? "RFC822.TEXT" : "BODY[TEXT]");
			    }				
			    getLog().println("filtered response:\n" + responseString);
			    // The CRLF is added before measuring, so the literal size includes it.
			    if (!responseString.endsWith("\r\n")) {
				responseString += "\r\n";
			    }
			    byte outMessage [] = responseString.getBytes();
			    
			    untaggedLines = changeLiteralSize(untaggedLines.toString(), outMessage.length);
				
			    writeClient(untaggedLines.toString());
			    getLog().println("wrote untagged lines");
			    writeClient(outMessage);
			    // Closes the parenthesised FETCH data that the untagged line opened.
			    writeClientLine(")");
			    getLog().println("wrote message");
			    // The tagged status goes out only after the last buffered line has been used.
			    if (line == null) {
				writeTaggedResponse(tag, status);
			    }
			} else {
			    writeBAD(tag, "Message is not valid");
			    break;
			}
		    }

		}
	    } finally {
	        if (in != null) {
		    in.close();
	        }
	    }
	}
	server.startPump();
    }
    
    /**
     * The client's quotes are removed, so "\"bob\"" becomes bob. The values are stored in
     * proxyUser and password before connecting.
     */
    private final void loginCommand(String tag, String args) throws IOException, ClientQuitException {
	// read tag, username, password
	if (server.isConnected()) {
	    // only allow one login
	    writeBAD(tag, "already logged in");
	} else {
	    PicoParser parser = new PicoParser(args);
	    proxyUser = stripQuotes(parser.nextToken());
	    password = stripQuotes(parser.nextToken());
	    connectToRemoteServer(tag);
        }
    }
        
    /**
     * parseProxyUser must succeed before any connection is attempted. After opening, TLS to the
     * remote server is started before start() and authentication. Any exception is logged and sent
     * to the client as BAD with the exception text.
     */
    private final void connectToRemoteServer(String tag) throws IOException, ClientQuitException {
	try {
	
	    if (parseProxyUser("INCOMINGSERVER")) { 
	        getLog().println("connecting to " + getRemoteServerDescription());
	
	        server.setClient(this);
	        server.open(getRemoteServer().getHost(), getRemoteServer().getPort());
	        if (server.isConnected()) {
		    if (isSecureLink(getRemoteServer())) {
			server.startTLS();
		    }
		    server.start();
		    authenticateToRemoteServer(tag);
	        } else {
	            getLog().println("Unable to connect to remote server");
	        }
	    } else {
		String error = "Unable to parse proxy user: " + proxyUser;
		logException(error);
		writeBAD(tag, error);
    	    }
	} catch (Exception e) {
	    logException(e);
	    writeBAD(tag, e.toString());
	}
    }
    
    /**
     * A missing or non-blank line is only logged and never fails the command.
     */
    private final void readBlankLine() throws IOException {
	String blankLine = readLine();
	if (blankLine == null) {
	    getLog().println("expected blank line, got null");
	} else if (blankLine.trim().length() > 0) {
	    getLog().println("expected blank line, got: " + blankLine);
	}
    }
    
    /**
     * Always refuses, since TLS toward the client is decided by port in isTLSService.
     */
    private final void startTLSCommand(String tag) throws Exception {
	writeTaggedResponse(tag, "NO");
    }
    
    /**
     * For LOGIN, the client answers two base64 challenges. The decoded answers become proxyUser
     * and password, and the raw answer lines are kept for authenticateToRemoteServer. For PLAIN,
     * only a continuation is sent, and nothing in this method reads the client's reply.
     */
    private final void authenticateCommand(String tag, String args) throws IOException, MessagingException, ClientQuitException {
	final String UsernameChallenge = "Username:";
	final String PasswordChallenge = "Password:";
	authLoginTag = tag;
	PicoParser parser = new PicoParser(args);
	String method = parser.nextToken();
	if (method.equalsIgnoreCase(AuthLogin)) {
	    proxyUser = getLoginResponse(UsernameChallenge);
            authLoginUser = lastLoginResponse;
	    if (proxyUser == null) {
		writeBAD(tag, "No valid user");
	    } else {
		password = getLoginResponse(PasswordChallenge);
                authLoginPassword = lastLoginResponse;
		if (password == null) {
		    writeBAD(tag, "No valid password");
		} else {
            getLog().println("DEBUG proxyUser: " + proxyUser);
            connectToRemoteServer(tag);
		}
	    }
	} else if (method.equalsIgnoreCase(AuthPlain)) {
	    writeClientLine(ContinuationTag);
                    
	    /* let client write */
	    log.println("let caller handle login command");
	} else {
	    writeTaggedResponse(tag, "NO - Unsupported authentication method " + method);
	}
    }
    
    /**
     * Trims the string, then removes one leading character if it starts with start and one
     * trailing character if it ends with end; each side is checked on its own. For example, "{42}"
     * gives "42" and "(FLAGS" gives "FLAGS". Every caller passes single-character markers, which
     * matches the fixed cut of one character.
     */
    private final String stripOuterStrings(String before, String start, String end) {
	String after = before.trim();
	if (after.startsWith(start)) {
	    after = after.substring(1);
	}
	if (after.endsWith(end)) {
	    after = after.substring(0, after.length()-1);
	}
	return after;
    }
    
    private final String stripParentheses(String before) {
	return stripOuterStrings(before, "(", ")");
    }
    
    private final String stripQuotes(String before) {
	return stripOuterStrings(before, "\"", "\"");
    }

    /**
     * Returns null when validation fails. In that case a notice is sent containing the error and
     * the message text, or a second error if even the basic parse fails.
     */
    private final EmailMessage toMessage(byte [] messageBytes) {
	EmailMessage message = null;
	byte trimmedMessage[] = trimTrailingParen(messageBytes);
	getLog().print("trimmed message", trimmedMessage);
    	getLog().print("trimmed message as String:\n" + (new String(trimmedMessage)));
	ByteArrayInputStream messageStream = new ByteArrayInputStream(trimmedMessage);
	try {
	    MessageValidator validator = new MessageValidator(messageStream);
	    message = validator.toValidMessage();
	} catch (MessagingException me) {
	    String Subject = "Got an invalid message";
            // The validator consumed the stream, and reset returns a ByteArrayInputStream to its
            // start, so the basic parse sees the whole message.
            messageStream.reset();
            try {
        	String messageString = new BasicMessage(messageStream).toString();
        	Notices.send(Subject, Subject + "." + "\n" + "\n" + "Error:" + "\n" + "\n" + me.toString() + "\n" + 
        	"\n" + "Invalid message follows:" + "\n" + "\n" + messageString);
            } catch (MessagingException me2) {
        	Notices.send(Subject, Subject + "." + "\n" + "\n" + "Error:" + "\n" + "\n" + me.toString() + "\n" + 
        	"\n" + "Followed by error:" + "\n" + "\n" + me2.toString());
            }
	    getLog().print(me);
	}
	
	try {
	 messageStream.close();
	} catch (IOException ioe) {
	 IgnoredLog.getLog().print(ioe);
	}

	return message;
    }
    
    /**
     * Drops trailing whitespace and then at most one ')'. For example, "body\r\n)\r\n" becomes
     * "body\r\n"; whitespace before the paren is kept.
     */
    private final byte[] trimTrailingParen(byte[] before) {
	int length = before.length;
	while (length > 0 && isspace(before[length-1])) {
	    length--;
	}
	if (length > 0 && before[length-1] == ')') {
	    length--;
	}
	
	byte after[] = new byte[length];
	System.arraycopy(before, 0, after, 0, length);
	return after;
    }

    /**
     * UID FETCH goes through the same filtering as FETCH, with "UID FETCH" as the command text
     * sent to the server. Other UID subcommands are forwarded unchanged.
     */
    private final void uidCommand(String tag, String args) throws Exception {
	PicoParser parser = new PicoParser(args);
	String subcommand = parser.nextToken();
	String subcommandArgs = parser.toString();
	
	if (subcommand.equalsIgnoreCase("FETCH")) {
	    fetchCommand(tag, "UID " + subcommand, subcommandArgs);
	} else {
	    server.writeLine(tag + " UID " + args);
	}
    }
    
    private final void writeBAD(String tag, String why) throws IOException, ClientQuitException {
	writeTaggedResponse(tag, "BAD " + why);
    }
    
    private final void writeOK(String tag) throws IOException, ClientQuitException {
	writeTaggedResponse(tag, "OK completed");
    }
    
    private final void writeTaggedResponse(String tag, String response) throws IOException, ClientQuitException {
	writeClientLine(tag + ' ' + response);
    }
    
    private final void writeUntaggedResponse(String response) throws IOException, ClientQuitException {
	// An untagged response is a tagged one whose tag is "*".
	writeTaggedResponse("*", response);
    }
    
    /**
     * The challenge is base64-encoded and sent as "+ <encoded>". The raw reply line is saved in
     * lastLoginResponse before decoding. The result is null when decoding fails.
     */
    private final String getLoginResponse(String challenge) throws IOException, MessagingException, ClientQuitException {
	String loginResponse = null;
	byte challengeBytes[] = Base64.encode(challenge.getBytes());
	writeTaggedResponse("+", new String(challengeBytes));
	String line = readLine();
        lastLoginResponse = line;
	byte responseBytes[] = getBase64Response(line);
	if (responseBytes != null) {
	    loginResponse = new String(responseBytes);
        }
	return loginResponse;
    }
    
    /**
     * A decode IOException is logged and turned into a null result.
     */
    private final byte[] getBase64Response(String response) throws MessagingException {
	byte decoded[] = null;
	try {
	    decoded = Base64.decode(response);
	} catch (IOException ioe) {
	    log.print(ioe);
	}
	return decoded;
    }

    /**
     * The client's AUTHENTICATE LOGIN is replayed only when the remote server advertises
     * AUTH=LOGIN and all three saved values exist. The two server challenges are read and
     * discarded, then the encoded login and the client's raw password line are sent. Otherwise a
     * LOGIN with both values quoted is used. Either way the server's tagged result becomes OK or
     * BAD toward the client.
     */
    private final boolean authenticateToRemoteServer(String tag) throws IOException, ClientQuitException {
	boolean ok = true;
	String serverTag = server.getNextTag();
	if (authMethodOk(AuthLogin) && authLoginTag != null && authLoginUser != null && authLoginPassword != null) {
	    // send the parsed login and the client's base64 password response to the server
	    server.writeLine(serverTag + " AUTHENTICATE " + AuthLogin);
	    server.readLine();
	    server.writeLine(new String(Base64.encode(login.getBytes())));
	    server.readLine();
	    server.writeLine(authLoginPassword);
	    
	} else {
	    server.writeLine(serverTag + " LOGIN \"" + login + "\" \"" + password + '"');
	}
	
	
	String authenticateResponse = server.readTaggedLine(serverTag);
	if (server.isStatusOk(authenticateResponse)) {
	    writeOK(tag);
	} else {
	    ok = false;
	    writeBAD(tag, authenticateResponse);
	}

	return ok;
    }
    
    /**
     * A case-insensitive substring search of the capability text. For example, "IMAP4rev1
     * AUTH=PLAIN AUTH=LOGIN" contains "AUTH=LOGIN".
     */
    private final boolean authMethodOk(String method) {
	boolean offered = false;
	if (server.getCapability().toUpperCase().indexOf("AUTH=" + method.toUpperCase()) >= 0) {
	    offered = true;
	}
	return offered;
    }
    
    /**
     * Clears all saved login state and creates a fresh remote server, so a new proxy starts with
     * no connection.
     */
    private final void init() {
	authLoginTag = null;
	authLoginUser = null;
	authLoginPassword = null;
        lastLoginResponse = null;
	server = new IMAPRemoteServer();
    }
    
    /**
     * One remote IMAP connection per proxy instance. loginCommand uses its connected state to
     * refuse a second login.
     */
    private IMAPRemoteServer server;
    
    public IMAPProxy() {
	init();
	setLogIOPrefix("mail client");
    }
}
