/*
 * Base class for mail proxies that relay messages between a mail client and a remote server. It
 * holds the state for one connection: the login and user parsed from the client's user name, the
 * remote MailServer chosen from configured accounts, the JavaMail session, the filter chain and a
 * cache of filtered results. A session calls startSession, then parseProxyUser to resolve the
 * server, then filterMessage and archiveMessage for each message, and ends with endSession, which
 * writes the notices the filters gathered. The instance count and session log are static and
 * shared by all proxies.
 */
package com.solmevia.net;

import com.solmevia.envelopes.io.EmailAccount;
import com.solmevia.envelopes.io.EmailAccounts;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.envelopes.io.MailServer;
import com.solmevia.envelopes.server.Main;
import com.solmevia.io.ExceptionLog;
import com.solmevia.io.LogFile;
import com.solmevia.util.Localize;
import com.solmevia.util.PicoParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public abstract class MessagingProxy
extends Proxy
implements Constants
{
    public static final String
    MessageRemovedByFilter = "Message removed by filter";

    public static final String
    MessageUnparsable = "Not able to parse message";

    /**
     * Counts sessions started but not yet ended across all proxies.
     */
    public static int getInstanceCount() { return instanceCount; }

    public void setSession(Session session) {
	this.session = session;
    }

    /**
     * Returns the live list, so changes made by the caller alter the chain that applyFilters runs.
     */
    public List getFilters() {
	return messageFilters;
    }

    public MailServer getRemoteServer() {
	return remoteServer;
    }

    /**
     * E.g. a server named in on host mailhost, port 995, gives "remote server in (mailhost:995)".
     */
    public String getRemoteServerDescription() {
	String description;
	if (getRemoteServer() == null) {
	    description = "unknown remote server";
	} else {
	    description = "remote server "+getRemoteServer().getName()
		+" ("+getRemoteServer().getHost()
		+':'+getRemoteServer().getPort()+')';
	}
	return description;
    }

    public Session getSession() {
	return session;
    }

    /**
     * Filters run in the order they are added.
     */
    public void addFilter(MessageFilter filter) {
	messageFilters.add(filter);
	getLog().println("added filter "+filter.getClass().getName()
			 +" to "+getClass().getName());
    }

    /**
     * Reads the first line from a connection, throwing
     * ClientQuitException if the client dropped the connection.
     **/
    public String readFirstLine()
    throws ClientQuitException, IOException {
	// A null line means the stream ended before the client sent anything.
	String line = readLine();
	if (line == null) {
	    String msg = "client dropped connection immediately";
	    throw new ClientQuitException(msg);
	}
	return line;
    }

    public void appendMessages(List from,List to) {
	for (Iterator items = from.iterator(); items.hasNext(); ) {
	    to.add(items.next());
	}
    }

    public void copyMessages(List from,List to) {
	// The target is emptied first, so it ends up holding only the source's items.
	to.clear();
	appendMessages(from,to);
    }

    /**
     * Filters <CODE>message</CODE> once, remembering the result by
     * message ID. If the filters produce more than one message, a
     * notice is sent and a <CODE>MessagingException</CODE> is thrown.
     *
     * @param message the input message
     * @return filtered message, null if message removed by filter
     **/
    public EmailMessage filterMessage(EmailMessage message)
    throws javax.mail.MessagingException, IOException {
	EmailMessage filteredMessage = null;

	String id = message.getMessageID();
	if (id == null) {
	    // Without a Message-ID, the cache key comes from the hash that BasicMessage computes for
	    // the message.
	    id = "Missing-Message-ID-using-hashcode-"
	       + new BasicMessage(message).getHashcode();
	}

	// containsKey is used rather than a null check on get, because a message removed by filtering
	// is cached as null.
	if (filteredMessages.containsKey(id)) {
	    getLog().println("already filtered message: "+id);
	    filteredMessage = (EmailMessage) filteredMessages.get(id);
	} else {
	    getLog().println("filtering message: "+id);
	    List oneMessage = new Vector();
	    oneMessage.add(message);
	    List oneOutMessage = new Vector();
	    // Notices raised by the filters go into noticeMessages and stay there until
	    // writeNewNotices.
	    applyFilters(oneMessage,oneOutMessage, noticeMessages);
	    if (oneOutMessage.size() > 0) {
		// More than one output from a single message is an error: every output is logged and sent
		// in a notice, and the thrown exception skips the cache put below, so a later call filters
		// the message again.
		if (oneOutMessage.size() > 1) {
		    int total = oneOutMessage.size();
		    String noticeSubject
			= Localize.strings()
			.getString("GotExtraMessages",
				   String.valueOf(total));
		    getLog().println(noticeSubject);

		    StringBuffer noticeText = new StringBuffer(noticeSubject);
		    noticeText.append(".\n\n");
		    int count = 1;
		    // count starts at 1, so with three outputs the FilteredMessage string gets the
		    // variable pairs (1,3), (2,3) and (3,3).
		    for (Iterator outMsgs = oneOutMessage.iterator();
			 outMsgs.hasNext();
			 count++)
		    {
			EmailMessage outMessage = (EmailMessage) outMsgs.next();
			String[] variables
			    = { String.valueOf(count), String.valueOf(total) };
			String messageString
			    = Localize.strings()
				.getString("FilteredMessage",variables)
				+'\n'+outMessage.toString()
				+"\n\n";
			getLog().println(messageString);
			noticeText.append(messageString);
		    }
		    Notices.send(noticeSubject, noticeText.toString());
		    throw new MessagingException(noticeSubject);
		} else {
		    // Exactly one output messages.
		    filteredMessage = (EmailMessage) oneOutMessage.iterator().next();
		}
	    } else {
		getLog().println("Message removed by filtering: "+id);
	    }
	    // A null result is cached too, so a removed message stays removed on later calls.
	    filteredMessages.put(id,filteredMessage);
	}

	return filteredMessage;
    }

    public void writeNewNotices() {
	Notices.write(noticeMessages);
    }

    /**
     * Copies references, so this proxy runs the same filter objects as proxy.
     */
    protected void setFilters(MessagingProxy proxy) {
	messageFilters.clear();
	for (Iterator filters = proxy.messageFilters.iterator();
	     filters.hasNext(); )
	{
	    messageFilters.add(filters.next());
	}
    }

    protected List getInMessages() { return inMessages; }
    protected Notices getNotices() { return notices; }
    protected List getOutMessages() { return outMessages; }

    /**
     * serverType must be INCOMINGSERVER or OUTGOINGSERVER; any other value, an unknown account or
     * an unconfigured server name yields null.
     */
    protected MailServer getRemoteServer(String email,String serverType) {
	MailServer remoteServer = null;

	EmailAccount account = getEmailAccount(email);
	if (account == null) {
	    getLog().println("No server matching "+email+" and "+serverType);
	} else {
	    String serverName = null;
	    EnvelopesOptions options = Main.getEnvelopesOptions();
	    if ("INCOMINGSERVER".equals(serverType)) {
		serverName = account.getInServerName();
		remoteServer =
		    options.getRemoteIncomingServers().get(serverName);
	    } else if ("OUTGOINGSERVER".equals(serverType)) {
		serverName = account.getOutServerName();
		remoteServer =
		    options.getRemoteOutgoingServers().get(serverName);
	    }
	}
	return remoteServer;
    }

    /**
     * True only when the link security is SSL or TLS, in any letter case; null or any other value
     * gives false.
     */
    protected boolean isSecureLink(MailServer remoteServer) throws Exception {
	final String SSL = "SSL";
	final String TLS = "TLS";
	boolean isSecure = false;
	String linkSecurity = remoteServer.getLinkSecurity();
	if (linkSecurity != null) {
	    boolean secure = false;
	    if (SSL.equalsIgnoreCase(linkSecurity)
		    || TLS.equalsIgnoreCase(linkSecurity))
	    {
		secure = true;
	    }
	    isSecure = secure;
	}
	return isSecure;
    }

    /**
     * Errors that isConnectionClosedException reports as a closed connection become
     * ClientQuitException, so callers can tell a client hang-up from other I/O errors, which are
     * rethrown unchanged.
     */
    protected void writeClientLine(String line)
    throws java.io.IOException, ClientQuitException {
	try {
	    writeLine(line);
	} catch (java.io.IOException ioe) {
	    if (isConnectionClosedException(ioe)) {
		log.print(ioe);
		throw new ClientQuitException(ioe.getMessage());
	    } else {
		throw ioe;
	    }
	}
    }

    /**
     * Synchronized, so two writeClient calls on one proxy never overlap.
     */
    protected synchronized void writeClient(String text)
    throws java.io.IOException, ClientQuitException {
	try {
	    write(text);
	} catch (java.io.IOException ioe) {
	    if (isConnectionClosedException(ioe)) {
		log.print(ioe);
		throw new ClientQuitException(ioe.getMessage());
	    } else {
		throw ioe;
	    }
	}
    }

    protected synchronized void writeClient(byte[] bytes)
    throws java.io.IOException, ClientQuitException {
	try {
	    write(bytes);
	} catch (java.io.IOException ioe) {
	    if (isConnectionClosedException(ioe)) {
		log.print(ioe);
		throw new ClientQuitException(ioe.getMessage());
	    } else {
		throw ioe;
	    }
	}
    }

    protected void applyFilters(EmailMessage unfilteredMessage,List out)
    throws MessagingException, IOException {
	applyFilters(unfilteredMessage,out,noticeMessages);
    }

    protected void
    applyFilters(EmailMessage unfilteredMessage,List out,List notices)
    throws MessagingException, IOException
    {
	List inMessage = new Vector();
	inMessage.add(unfilteredMessage);
	applyFilters(inMessage,out,notices);
	// The wrapper list is emptied after use; the results stay in out.
	inMessage.clear();
    }

    /**
     * Runs the filters as a pipeline. With filters A and B, A maps in to out, then out is copied
     * into in and cleared, then B maps in to out, so out holds B's results and in holds B's input.
     */
    protected void applyFilters(List in,List out, List notices)
    throws MessagingException, IOException
    {
	int filterCount = messageFilters.size();
	getLog().println("message filter count: "+filterCount);
	if (filterCount > 0) {
	    for (Iterator filters = messageFilters.iterator();
		 filters.hasNext();)
	    {
		MessageFilter filter = (MessageFilter) filters.next();
		getLog().println("running filter: "+filter.getClass().getName());
		// Each filter gets the current session before it runs; the session stays null until
		// setSession is called.
		filter.setSession(getSession());
		filter.filterMessages(in,out, notices);
		// Each filter's session log is appended to the static sessionLog that all proxies share.
		sessionLog.append(filter.getSessionLog());
		getLog().println("filter done: "+filter.getClass().getName());
		if (filters.hasNext()) {
		    in.clear();
		    copyMessages(out,in);
		    out.clear();
		    getLog().println("messages copied for next filter");
		}
	    }
	} else {
	    // With no filters, the input passes through unchanged and in is left empty.
	    copyMessages(in,out);
	    in.clear();
	    getLog().println("messages just copied");
	}
    }

    /**
     * @param originalMessage is the unfiltered message received from remote server
     * @param message the message returned by filter
     **/
    protected void archiveMessage(EmailMessage originalMessage,EmailMessage message)
    throws MessagingException
    {
	final String
	Warning = "WARNING: message not archived!";

	try {
	    // A null message means a filter removed it, so only the original is archived.
	    if (message == null) {
		getLog().println("message removed by filter and archived");
		archiveOriginalMessage(originalMessage);
	    } else {
		// The filtered copy goes to the in archive directory; the unfiltered original goes to the
		// originals directory under the archives.
		String inDir = MessageDirectories.getArchivesDirectory("in");
		new BasicMessage(message).writeToDirectory(inDir);
		archiveOriginalMessage(originalMessage);
	    }
	} catch (javax.mail.MessagingException me) {
	    // Either failure raises a notice naming the message and is then rethrown; an IOException
	    // is wrapped, so callers only handle MessagingException.
	    Notices.noticeMessageException(Warning,message,me);
	    throw me;
	} catch (java.io.IOException ioe) {
	    Notices.noticeMessageException(Warning,message,ioe);
	    throw new MessagingException(Warning,ioe);
	}
    }

    protected void archiveOriginalMessage(javax.mail.Message originalMessage)
    throws java.io.IOException, MessagingException {
	if (originalMessage == null) {
	    getLog().println("unable to archive null original message");
	} else {
	    String originalsDirectory
		= MessageDirectories.getDirectory(MessageDirectories.getArchivesDirectory(),
						  "originals");
	    new BasicMessage(originalMessage).writeToDirectory(originalsDirectory);
	}
    }

    protected void startSession() {
	getLog().println("Session started");
	instanceCount++;
	setRunning(true);
    }

    protected void endSession() {
	writeNewNotices();
	stop();
	instanceCount--;
	getLog().println("Session stopped");
    }

    /**
     * A client hang-up is only logged; any other closed-connection error is reported as a
     * ServerQuitException carrying its message, unless it already is one; everything else is
     * reported as is.
     */
    protected void reportFinalException(Throwable e) {
	if (e instanceof ClientQuitException) {
	    getLog().println("mail client disconnected: "+e.getMessage());
	} else if (isConnectionClosedException(e)
	    && !(e instanceof ServerQuitException))
	{
	    getLog().print(e);
	    Notices.noticeException(new ServerQuitException(e.getMessage()));
	} else {
	    Notices.noticeException(e);
	}
    }

    /**
     * Each logException variant writes to both this proxy's log and the shared exception log.
     */
    protected void logException(Throwable t) {
	getLog().print(t);
	ExceptionLog.getLog().print(t);
    }

    protected void logException(String logMessage,Throwable e) {
	getLog().println(logMessage);
	getLog().print(e);
	ExceptionLog.getLog().println(logMessage);
	ExceptionLog.getLog().print(e);
    }

    protected void logException(String logMessage) {
	getLog().println(logMessage);
	ExceptionLog.getLog().println(logMessage);
    }

    /**
     * Logs <CODE>logMessage</CODE> and <CODE>t</CODE> to the default
     * and exception logs, and, if <CODE>message</CODE> is not null,
     * the message to the default log.
     *
     * @param t the exception
     * @param message the message being processed, or null
     * @param logMessage the text to log
     **/
    protected void logMessageException(Throwable t,
				       javax.mail.Message message,
				       String logMessage)
    {
	logException(logMessage,t);

	if (message != null) {
	    try {
		// A failure to render the message is only logged, so it cannot hide the exception being
		// reported.
		getLog().println("message:\n"+new EmailMessage(message).toString());
	    } catch (Exception e2) {
		getLog().print("unable to log message: "+e2.toString());
	    }
	}
    }

    /**
     * Accepts two forms. With @@, the PicoParser token before it becomes the login and the token
     * after it becomes the user; a third token is only logged. Without @@, the login is the first
     * token split on @ and the user is the whole string.
     */
    protected boolean parseProxyUser(String serverType) throws AddressException {
	boolean ok = false;

	final String
	DoubleAt = "@@";

	if (proxyUser.indexOf(DoubleAt) >= 0) {
	    PicoParser parser = new PicoParser(proxyUser,DoubleAt);
	    login = parser.nextToken();
	    if (login == null) {
		getLog().println("nothing to left of @@: "+proxyUser);
	    } else {
		user = parser.nextToken();
		if (user == null) {
		    getLog().println("nothing to right of @@: "+proxyUser);
		}
	    }
	    if (parser.nextToken() != null) {
		getLog().println("proxy user has more than one @@: "+proxyUser);
	    }
	} else {
	    PicoParser parser = new PicoParser(proxyUser,EmailAddressDelimiter);
	    login = parser.nextToken();
	    if (login == null) {
		getLog().println("nothing to left of "+EmailAddressDelimiter+": "+proxyUser);
	    }
	    user = proxyUser;
	}

	if (login == null || user == null) {
	    getLog().println(UserNameRequiresHostDelimiter
			     +", User: "
			     +proxyUser);
	} else {
	    // The user must parse as an internet address, or an AddressException propagates; its bare
	    // address selects the configured account.
	    InternetAddress addr = new InternetAddress(user);
	    remoteServer = getRemoteServer(addr.getAddress(),serverType);
	}

	// The result is true only when the remoteServer field holds a server at this point.
	if (remoteServer == null) {
	    getLog().println("no remote server");
	} else {
	    ok = true;
	}

	return ok;
    }

    protected static final LogFile log = new LogFile();

    protected static final String EmailAddressDelimiter = "@";

    protected static final String ServiceNotAvailableMsg =
    "Service not available, closing connection";

    protected static final String UserNameRequiresHostDelimiter =
    "You must use your complete email address as your user name. Add \"@yourmailserver.com\"";

    protected String login;
    protected String password;

    /**
     * The user as received from the client, before parsing.
     **/
    protected String proxyUser;

    protected String user;

    private final EmailAccount getEmailAccount(String email) {
	EnvelopesOptions envelopesOptions = Main.getEnvelopesOptions();
	EmailAccounts emailAccounts = envelopesOptions.getEmailAccounts();
	return emailAccounts.get(email);
    }

    /**
     * Builds a report of the shared session log, with each line indented by four spaces, between
     * the outgoing and incoming summary headings. E.g. the log "a\nb" gives the outgoing heading,
     * "    a", "    b", then the incoming heading. An empty log gives only the incoming heading.
     */
    private final String sessionLogToString() {
	StringBuffer text = new StringBuffer();

	String logText = sessionLog.toString();
	if (logText.length() > 0) {
	    text.append("\n"+SessionOutgoingSummary+'\n');
	    text.append("    ");
	    for (int i=0; i<logText.length(); i++) {
		char ch = logText.charAt(i);
		text.append(ch);
		if (ch == '\n') {
		    text.append("    ");
		}
	    }
	}
	text.append("\n"+SessionIncomingSummary+'\n');

	return text.toString();
    }

    /**
     * Resets every per-instance field; the session is not set here and stays null until setSession
     * is called.
     */
    private final void init() {
	login = null;
	password = null;
	proxyUser = null;
	user = null;
	filteredMessages = new HashMap();
	inMessages = new Vector();
	messageFilters = new Vector();
	noticeMessages = new Vector();
	notices = new Notices();
	outMessages = new Vector();
	remoteServer = null;
    }

    public MessagingProxy() {
	init();
    }

    /**
     * Maps each message key to its filtered result, or to null when a filter removed the message.
     */
    private Map filteredMessages;
    private List inMessages;

    /**
     * <CODE>MessageFilter</CODE> instances.
     **/
    private List messageFilters;

    /**
     * Notices produced by filters, passed to Notices.write by writeNewNotices.
     */
    private List noticeMessages;
    private Notices notices;
    private List outMessages;

    private MailServer remoteServer;

    private Session session;

    private static int instanceCount = 0;

    private static final boolean MailingSessionLog = false;

    /**
     * Private, shared by all proxies and only ever appended to, so it gathers filter logs across
     * sessions.
     */
    private static StringBuffer sessionLog = new StringBuffer();
}
