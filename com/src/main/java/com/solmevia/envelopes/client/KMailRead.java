/*
 * Reads a mail client's configuration files, with bracketed section headers followed by
 * attribute/value lines, into the base class's account, server and client containers. load parses
 * the server file first and then, only if that pass succeeded, the optional identity file, through
 * the same loadClientSettings parser. The parser fills a set of per-section working objects and
 * flushes them through saveSection whenever a new header or end of file is reached. Outboxes and
 * inboxes recorded along the way map configured names to saved names, and reconfigureServers uses
 * them after both files are read.
 */
package com.solmevia.envelopes.client;

import com.solmevia.envelopes.io.EmailAccount;
import com.solmevia.envelopes.io.EmailAccounts;
import com.solmevia.envelopes.io.EmailClient;
import com.solmevia.envelopes.io.EmailClientAccount;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.envelopes.io.MailServer;
import com.solmevia.envelopes.io.OutgoingServer;
import com.solmevia.envelopes.io.RemoteIncomingServers;
import com.solmevia.envelopes.io.RemoteOutgoingServers;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Locale;

// **************************************************************************
// *** CLASSES
// **************************************************************************
final class KMailRead extends AbstractMailRead implements KMailConstants {
  // **************************************************************************
  // *** CONSTANTS
  // **************************************************************************
  private final static String DefaultTransportServer = "DEFAULT_KDE_TRANSPORT";
  
  // *** DEBUGGING ***
  private final static Log log = new LogFile();
  
  // **************************************************************************
  // *** VARIABLES
  // **************************************************************************
  private String defaultServerName;
  /**
   * Set only for a section whose header starts with "[transport 1]"; cleared by
   * prepForNextSection, and read by saveOutgoingServer to record defaultServerName.
   */
  private boolean isDefaultServer;
  
  // *** CONTAINERS ***
  private Mailboxes kmailInboxes;
  /**
   * Working objects for the section being parsed; prepForNextSection replaces all of them after
   * every saveSection, so each section starts from fresh objects.
   */
  private Mailbox newInbox;
  /**
   * Outboxes keyed by an outgoing section's configured name and named with the name returned when
   * that server was saved; saveEmailAccount uses them to translate an identity's transport name.
   */
  private Mailboxes kmailOutboxes;
  private Mailbox newOutbox;
  private EmailClientAccount newClientAccount;
  private EmailAccount newEmailAccount;
  private MailServer newIncomingServer;
  private MailServer newOutgoingServer;
  
  // *** FILES ***
  private FileInputStream inputFile;
  /**
   * Reader over inputFile; openInputFile sets both and closeInputFile closes and nulls both.
   */
  private BufferedReader inData;
  
  // **************************************************************************
  // *** METHODS (PUBLIC)
  // **************************************************************************
  public final boolean load() {
    // Stays false when the server file is missing or cannot be opened, which also skips the
    // identity file and reconfigureServers.
    boolean ok = false;
    String serverConfigName = KMailUtil.getInstance().getServerFilename();
    if (MailUtil.getInstance().dataFileExists(serverConfigName)) {
      try {
        // Containers are rebuilt on every call, so a repeated load discards what an earlier load
        // collected.
        clientEmailAccounts = new EmailAccounts();
        clientIncomingServers = new RemoteIncomingServers();
        clientOutgoingServers = new RemoteOutgoingServers();
        kmailInboxes = new Mailboxes();
        kmailOutboxes = new Mailboxes();
        emailClient = new EmailClient();
        
        if (openInputFile(serverConfigName)) {
          ok = loadClientSettings();
          closeInputFile();
        }
        String idConfigName = KMailUtil.getInstance().getIdFilename();
        // The identity file is optional; when it is absent, the result of the server-file pass
        // stands.
        if (ok && MailUtil.getInstance().dataFileExists(idConfigName)) {
          if (openInputFile(idConfigName)) {
            ok = loadClientSettings();
            closeInputFile();
          }
        }
        if (ok) {
          // Runs only after both files are parsed, so every outbox and inbox recorded by either
          // pass is available.
          reconfigureServers();
        }
      } catch (Exception e) {
        getLog().print(e);
        // Ensures the streams are released when parsing or reconfiguration throws midway.
        closeInputFile();
      }
    } else {
      getLog().println(serverConfigName+" doesn't exist");
    }
    return ok;
  }
  
  protected final Log getLog() {
    return log;
  }
  
  // **************************************************************************
  // *** METHODS (PRIVATE)
  // **************************************************************************
  private final boolean loadClientSettings() {
    boolean ok = true;
    String dataLine;
    String activity = "unknown";
    String attribute;
    String value;
    String testLine;
    // A fixed English/US locale keeps lowercasing independent of the default locale, so a header
    // such as "[Identity 2]" always becomes "[identity 2]".
    Locale locale = new Locale(Locale.ENGLISH.getLanguage(), Locale.US.getCountry());
    dataLine = getInputLine();
    while (dataLine != null) {
      attribute = KMailUtil.getInstance().getAttribute(dataLine);
      value = KMailUtil.getInstance().getValue(dataLine);
      testLine = dataLine.toLowerCase(locale);

      if (testLine.startsWith("[identity")) {
        // Flushing the previous section before switching activity attaches each attribute line to
        // the header above it; attribute lines before any header fall under "unknown" and are
        // ignored.
        saveSection(activity);
        activity = "identity";
        getLog().println("---------reading new identity section---------");
        
      } else if (testLine.startsWith("[account ")) {
        saveSection(activity);
        activity = "incoming";
        getLog().println("---------reading new incoming section---------");
      } else if (testLine.startsWith("[transport")) {
        saveSection(activity);
        activity = "outgoing"; 
        getLog().println("---------reading new outgoing section---------");
        // Must follow saveSection, because its prepForNextSection call resets isDefaultServer to
        // false.
        if (testLine.startsWith("[transport 1]")) {
          isDefaultServer = true;
        } 
      } else if (testLine.startsWith("[sending mail]")) {
        saveSection(activity);
        activity = "old default outgoing";
        getLog().println("---------reading old default outgoing section---------");
        // The old-style section starts with the placeholder name and SMTP; a later "name", "smtp
        // host" or "method" line can override them.
        setServerName(DefaultTransportServer, newOutgoingServer);
        setProtocol("SMTP", newOutgoingServer);
      } else if (testLine.startsWith("[")) {
        saveSection(activity);
        activity = "unknown";
        getLog().println("---------reading unknown section---------");
      } else {
        setAttribute(activity, attribute, value);
      }

      dataLine = getInputLine();
    }
    // The last section has no following header to trigger its save, so it is flushed here at end
    // of file.
    saveSection(activity);
    
  
    return ok;
  }
  
  private final void setAttribute(String activity, String attribute, String value) {
    if (activity.equalsIgnoreCase("identity")) {
      setEmailAccountOption(attribute, value);
    } else if (activity.equalsIgnoreCase("incoming")) {
      setIncomingServerOption(attribute, value);
    } else if (activity.equalsIgnoreCase("outgoing")) {
      setOutgoingServerOption(attribute, value);
    } else if (activity.equalsIgnoreCase("old default outgoing")) {
      setOldDefaultOutgoingServerOption(attribute,value);
    }  
  }
  
  /**
   * Both outgoing activities save the same way; prepForNextSection runs even for "unknown" so no
   * data leaks into the next section.
   */
  private final void saveSection(String activity) {
    if (activity.equalsIgnoreCase("identity")) {
      saveEmailAccount();
    } else if (activity.equalsIgnoreCase("incoming")) {
      saveTempIncomingServer();
    } else if (activity.equalsIgnoreCase("outgoing") ||
        activity.equalsIgnoreCase("old default outgoing")) {
      saveOutgoingServer();
    }
    prepForNextSection();
  }
  
  private final void prepForNextSection() {
    newEmailAccount = new EmailAccount();
    newClientAccount = new EmailClientAccount();
    newOutgoingServer = new MailServer();
    newIncomingServer = new MailServer();
    newInbox = new Mailbox();
    newOutbox = new Mailbox();
    isDefaultServer = false;
  }
  
  /**
   * Saves only identities with a non-empty email address. The outgoing server name is chosen in
   * steps: the Transport value translated through kmailOutboxes, discarded if no such client
   * server exists, then the server built from a Transport URL, then DefaultTransportServer.
   * Example: Transport "Work" whose outbox was saved as "W2" becomes "W2" when "W2" exists.
   */
  private final void saveEmailAccount() {
    if (newEmailAccount != null &&
        newEmailAccount.getEmailAddress() != null &&
        newEmailAccount.getEmailAddress().length() > 0) {
      String outgoingServerName = newEmailAccount.getOutServerName();
      if (outgoingServerName != null && outgoingServerName.length() > 0) {
        Mailbox mailbox = kmailOutboxes.get(outgoingServerName);
        if (mailbox != null && mailbox.getName() != null) {
          if (!outgoingServerName.equals(mailbox.getName())) {
            log.println("changed outgoing server from "+outgoingServerName+" to "+mailbox.getName());
            outgoingServerName = mailbox.getName();
          }
        }
        if (!clientOutgoingServers.exists(outgoingServerName)) {
          log.println("**Warning**: unable to find matching outgoing server for "+
              outgoingServerName);
          outgoingServerName = "";
        }
      } 
      if (outgoingServerName == null || outgoingServerName.length() <= 0) {
        if (newOutgoingServer != null && newOutgoingServer.getName() != null &&
              newOutgoingServer.getName().length() > 0) {
          outgoingServerName = saveOutgoingServer();
        }
        if (outgoingServerName == null || outgoingServerName.length() <= 0) {
          outgoingServerName = DefaultTransportServer;
        }
      }
      setOutgoingServerName(outgoingServerName, newEmailAccount);
      // Incoming servers are not linked per identity here; the account gets the no-server
      // placeholder name.
      setIncomingServerName(MailUtil.getInstance().getNoServerName(), newEmailAccount);
      saveAccount(newEmailAccount, newClientAccount);
    }

  }
  
  private final void saveTempIncomingServer() {
    // Without an "Id" line the inbox is keyed by its name; it is recorded even if the server below
    // is not saved.
    if (newInbox.getKey() == null) {
      newInbox.setKey(newInbox.getName());
    }
    kmailInboxes.set(newInbox);
    saveTempIncomingServer(newIncomingServer);
  }
  
  /**
   * Returns the server name, or null when the server is missing, not ok or unnamed. Servers named
   * with the no-server placeholder or on a local host are not added to clientIncomingServers,
   * though their name is still returned.
   */
  private final String saveTempIncomingServer(MailServer server) {
    String serverName = null;
    boolean ok = true;
    if (server != null && MailUtil.getInstance().isServerOk(server)) {
      serverName = server.getName();
      if (serverName == null) {
        ok = false;
        getLog().println("server name is null");
      }
    } else {
      ok = false;
      getLog().println("incoming server is null or not ok");    
    }
    if (ok) {
      if (!serverName.equals(MailUtil.getInstance().getNoServerName())) {
        if (!isLocalIncomingHost(server.getHost(), server.getPort())) {
          MailUtil.getInstance().saveServer(server, clientIncomingServers);
          getLog().println("saved temp incoming server: "+serverName);
        }
      }
    }
    return serverName;
  }
  
  private final String saveOutgoingServer() {
    // The key is the configured name, taken before the save, so later lookups by that name find
    // the saved name set below.
    newOutbox.setKey(newOutgoingServer.getName());
    log.println("outbox key: "+newOutbox.getKey());
    String serverName = saveOutgoingServer(newOutgoingServer); 
    // A null result leaves the outbox unrecorded and the default name unchanged.
    if (serverName != null) {
      newOutbox.setName(serverName);
      log.println("outbox name: "+newOutbox.getName());
      kmailOutboxes.set(newOutbox);
      if (isDefaultServer) {
        defaultServerName = serverName;
        getLog().println("set default server name: "+defaultServerName);
      }
    }
    return serverName;
  }
  
  private final void setEmailAccountOption(String attribute, String value) {
    // Unrecognised identity attributes are ignored.
    if (attribute.equalsIgnoreCase("Email Address")) {
      setEmailAddress(value, newEmailAccount, newClientAccount);
    } else if (attribute.equalsIgnoreCase("Name")) {
      setUserName(value, newEmailAccount);
    } else if (attribute.equalsIgnoreCase("Identity")) {
      setEmailID(value, newClientAccount); 
    } else if (attribute.equalsIgnoreCase("Transport")) {
      setKmailTransport(value);
    }
  }
  
  private final void setIncomingServerOption(String attribute, String value) {
    if (attribute.equalsIgnoreCase("Type")) {
      setKmailProtocol(value, newIncomingServer);
    } else if (attribute.equalsIgnoreCase("host")) {
      setHostName(value, newIncomingServer);
    } else if (attribute.equalsIgnoreCase("port")) {
      setPortNumber(value, newIncomingServer);
    } else if (attribute.equalsIgnoreCase("use-ssl")) {
      setKmailIncomingSecurity("use-ssl", value,  newIncomingServer);
    } else if (attribute.equalsIgnoreCase("use-tls")) {
      setKmailIncomingSecurity("use-tls", value,  newIncomingServer);
    } else if (attribute.equalsIgnoreCase("Name")) {
      setServerName(value, newIncomingServer);
      // The name serves both as the server name and as the inbox name, which also becomes the
      // inbox key unless an "Id" line sets one.
      newInbox.setName(value);
    } else if (attribute.equalsIgnoreCase("Id")) {
      if (value != null) {
        newInbox.setKey(value);
      }
    } else if (attribute.equalsIgnoreCase("login")) {
      if (value != null) {
        newInbox.setLogin(value);
      }
    }
  }
  
  private final void setOutgoingServerOption(String attribute, String value) {
    if (attribute.equalsIgnoreCase("host")) {
      setHostName(value, newOutgoingServer);
    } else if (attribute.equalsIgnoreCase("port")) {
      setPortNumber(value, newOutgoingServer);
    } else if (attribute.equalsIgnoreCase("type")) {
      setKmailProtocol(value, newOutgoingServer);
    } else if (attribute.equalsIgnoreCase("name")) {
      setServerName(value, newOutgoingServer);
      newOutbox.setName(value);
      // Key and name start equal; saveOutgoingServer later overwrites the name with the name
      // returned by the save.
      newOutbox.setKey(value);
    } else if (attribute.equalsIgnoreCase("encryption")) {
      setKmailOutgoingSecurity(value, newOutgoingServer);
    }
  }
  
  /**
   * The old-style section uses its own attribute spellings for host, port and protocol.
   */
  private final void setOldDefaultOutgoingServerOption(String attribute, String value) {
    if (attribute.equalsIgnoreCase("smtp host")) {
      setHostName(value, newOutgoingServer);
    } else if (attribute.equalsIgnoreCase("smtp port")) {
      setPortNumber(value, newOutgoingServer);
    } else if (attribute.equalsIgnoreCase("method")) {
      setKmailProtocol(value, newOutgoingServer);
    } else if (attribute.equalsIgnoreCase("name")) {
      setServerName(value, newOutgoingServer);
    }
  }
  
  private final void setKmailTransport(String value) {
    if (value != null && value.length() > 0) {
      String ProtocolSeparator = "://";
      int index;
      String protocol = "";
      String hostName = "";
      String port = OutgoingServer.DefaultPort;
      getLog().println("transport: "+value);
      
      index = value.indexOf(ProtocolSeparator);
      if (index < 0) {
        setOutgoingServerName(value, newEmailAccount);
      } else {
        protocol = value.substring(0, index);
        String name = value.substring(index+ProtocolSeparator.length());
        index = name.indexOf(':');
        if (index == -1) {
          hostName = name;
        } else {
          hostName = name.substring(0, index);
          port = name.substring(index+1);            
        }
        setServerName(hostName, newOutgoingServer);
        setKmailProtocol(protocol, newOutgoingServer);
        setHostName(hostName, newOutgoingServer);
        setPortNumber(port, newOutgoingServer);
      }
    }
  }
    
  /**
   * Maps by prefix, so "pop3", "imaps" or "smtps" match too; any other value passes an empty
   * protocol to setProtocol, whose result is returned. The value must not be null.
   */
  private final boolean setKmailProtocol(String value, MailServer newServer) {
    Locale locale = new Locale(Locale.ENGLISH.getLanguage(), Locale.US.getCountry());
    String lcValue = value.toLowerCase(locale);
    String protocol = "";
    boolean supportProtocol = false;
    if (lcValue.startsWith("pop")) {
      protocol = "POP3";
    } else if (lcValue.startsWith("imap")) {
      protocol = "IMAP";
    } else if (lcValue.startsWith("smtp")) {
      protocol = "SMTP";
    }
    supportProtocol = setProtocol(protocol, newServer);
    return supportProtocol;
  }
  
  /**
   * The attribute name tells getIncomingSecurity whether value is the SSL or the TLS flag.
   */
  private final void setKmailIncomingSecurity(String attribute, String value, MailServer server) {
    String linkSecurity = KMailUtil.getInstance().getIncomingSecurity(
        attribute, value, server);
    setLinkSecurity(linkSecurity, server);
  }
  
  private final void setKmailOutgoingSecurity(String value, MailServer server) {
    String linkSecurity = KMailUtil.getInstance().getOutgoingSecurity(value);
    setLinkSecurity(linkSecurity, server);
  }
  
  /**
   * Passes the placeholder transport name together with the default name recorded from a
   * "[transport 1]" section, which stays empty if no such section was saved.
   */
  private final void reconfigureServers() {
    getLog().println("reconfiguring servers");
    KMailServers kmailServers = new KMailServers();
    kmailServers.setDefaultNames(DefaultTransportServer, defaultServerName);
    kmailServers.updateDefaultServer(knownOutgoingServers, clientOutgoingServers);
    kmailServers.updateServerNames(clientEmailAccounts, emailClient, knownIncomingServers, 
        clientIncomingServers, kmailInboxes);
  }
  
  /**
   * Decodes the file as UTF-8. On failure it logs and returns false; a stream opened before the
   * failure stays in its field for closeInputFile to release.
   */
  private final boolean openInputFile(String configFilename) {
    boolean ok = true;
    File iniFile =  new File(configFilename);
    try {
      inputFile = new FileInputStream(iniFile);
      inData = new BufferedReader(new InputStreamReader(inputFile, "UTF-8"));
      log.println("opened: "+configFilename);
    } catch (Exception e) {
      ok = false;
      log.print(e);
    }
    return ok;
  }
  
  /**
   * Closes the reader, then the raw stream, nulling each, so repeated calls do nothing; returns
   * false if either close throws.
   */
  private final boolean closeInputFile() {
    boolean ok = true;
    if (inData != null) {
      try {
        inData.close();
        log.println("closed data stream");
      } catch (Exception t) {
        log.print(t);
        ok = false;
      }
      inData = null;
    }
    if (inputFile != null) {
      try {
        inputFile.close();
        log.println("closed input stream");
      } catch (Exception t) {
        log.print(t);
        ok = false;
      }
      inputFile = null;
    }
    return ok;
  }
  
  /**
   * Returns null at end of file and also after a logged read error, and both end the parsing loop;
   * inData must already be open.
   */
  private final String getInputLine() {
    String dataLine = null;
    try {
      dataLine = inData.readLine();
    } catch (Exception e) {
      log.print(e);
    }
    return dataLine;
  }
  
  /**
   * Working objects stay null until the first header's saveSection calls prepForNextSection, and
   * the containers until load creates them.
   */
  private final void initState() {
    defaultServerName = "";
    isDefaultServer = false;
    kmailInboxes = null;
    newInbox = null;
    kmailOutboxes = null;
    newOutbox = null;
    newClientAccount = null;
    newEmailAccount = null;
    newIncomingServer = null;
    newOutgoingServer = null;
    inputFile = null;
    inData = null;
  }
  
  // **************************************************************************
  // *** CONSTRUCTORS (PUBLIC)
  // **************************************************************************
  public KMailRead(EnvelopesOptions envelopesOptions) {
    super(envelopesOptions);
    // Leaves the object ready for load, which must be called before any of the parsed data exists.
    initState();
  }
  
}
