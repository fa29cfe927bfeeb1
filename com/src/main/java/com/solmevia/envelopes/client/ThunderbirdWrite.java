package com.solmevia.envelopes.client;

import com.solmevia.envelopes.io.EmailAccount;
import com.solmevia.envelopes.io.EmailAccounts;
import com.solmevia.envelopes.io.EmailClient;
import com.solmevia.envelopes.io.EmailClientAccount;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.envelopes.io.MailServer;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.util.PicoParser;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * This class provides the mechanism to rewrite the Thunderbird email client.
 */
final class ThunderbirdWrite extends AbstractMailWrite implements ThunderbirdConstants {
  // static exception log
  private static final Log log = new LogFile();

  /**
   * Indicate if an email client should be configured--or restored to its original state.
   *
   * @param clientAccounts indicate the new email accounts to use
   * @return true if email client is configured or false otherwise
   */
  protected final boolean configure(List clientAccounts) {
    boolean ok = true;
    final boolean forTiger = true;

    if ((clientAccounts != null) && (!clientAccounts.isEmpty())) {
      ok = changeClient(clientAccounts, forTiger);
    }

    return ok;
  }

  /**
   * Indicate if an email client was restored from configurator
   *
   * @param removedAccounts indicate the accounts to remove from the email client
   * @return always true
   */
  protected final boolean restore(EmailAccounts removedAccounts) {
    boolean ok = true;

    return ok;
  }

  /**
   * Obtain access to the static log
   * @return exception log
   */
  protected final Log getLog() {
    return log;
  }

  // static integers
  private static final int MinTimeout = 600;

  // Thunderbird emailClient
  private final boolean changeClient(List accounts, boolean forTiger) {
    boolean ok = false;

    // obtain configuration file
    String filename = ThunderbirdUtil.getInstance().getConfigFilename();

    // open file for input
    if (ThunderbirdUtil.getInstance().openInputFile(filename)) {
      // open temp file for output
      if (ThunderbirdUtil.getInstance().openOutputFile(filename)) {
        // update and write lines
        try {
          ok = updateLines(accounts, forTiger);
        }
        catch (Exception e) {
          getLog().print(e);
        }
      }
    }

    // close input and output files
    ok = ThunderbirdUtil.getInstance().closeOutputFile() && ok;
    ThunderbirdUtil.getInstance().closeInputFile();

    // update configuration file by renaming temp
    if (ok) {
      ok = (ThunderbirdUtil.getInstance().renameFile(filename));
    }

    return ok;
  }

  // private context
  private Mailboxes newOutboxes;
  private String lastOutgoingID;
  private List activeSection;
  private boolean updatedTimeout;
  private Locale locale;

  /**
   * Update lines read in from EmailClient configuration file
   * 
   * @param accounts contains a list of all email client accounts to update
   * @param forTiger is true if email client is being converted for Tiger
   * @return true if all lines were updated or false otherwise
   */
  private final boolean updateLines(List accounts, boolean forTiger) {
    boolean ok = true;

    // process each line until end of input is reached
    String lastSection = "";
    String lastSubsection = "";
    activeSection = new Vector();
    prepForNextSection();

    String line = ThunderbirdUtil.getInstance().getInputLine();
    while (line != null) {
      // obtain current section and subsection
      String param = ThunderbirdUtil.getInstance().getFirstParam(line);
      String section = ThunderbirdUtil.getInstance().getSection(param).toLowerCase(locale);
      String subsection = ThunderbirdUtil.getInstance().getSubsection(param).toLowerCase(locale);

      // obtain current section information
      if ((section.equals(lastSection)) && (subsection.equals(lastSubsection))) {
        addLine(line, param, accounts);
      }
      else {
        String saveSectionName = section;
        String saveSubsectionName = subsection;

        // save last section when beginning a new section
        if (!section.equals(lastSection)) {
          saveSectionName = lastSection;
        }
        if (!subsection.equals(lastSubsection)) {
          saveSubsectionName = lastSubsection;
        }
        saveSection(saveSectionName, saveSubsectionName, accounts, forTiger);
        addLine(line, param, accounts);
      }
      lastSection = section;
      lastSubsection = subsection;

      // obtain next line
      line = ThunderbirdUtil.getInstance().getInputLine();
    }

    // save section
    saveSection(lastSection, lastSubsection, accounts, forTiger);

    // add time-out if necessary
    if (!updatedTimeout) {
      addTimeout();
    }

    return ok;
  }

  /**
   * Add line to current section.
   * 
   * @param line includes current line being parsed
   * @param firstParam includes first parameter of line
   * @param accounts contains a list of all email client accounts being processed
   */
  private final void addLine(String line, String firstParam, List accounts) {
    // obtain section, attribute, and value from line
    String section = ThunderbirdUtil.getInstance().getSection(firstParam).toLowerCase(locale);
    String attribute = ThunderbirdUtil.getInstance().getAttribute(firstParam).toLowerCase(locale);
    String value = ThunderbirdUtil.getInstance().getValue(line);

    // add current line to section
    activeSection.add(line);

    // obtain current client account
    if (section.equals("mail.identity")) {
      if (attribute.equals("useremail")) {
        String subsection = ThunderbirdUtil.getInstance().getSubsection(firstParam).toLowerCase(locale);
        setupCurrentClient(accounts, value, subsection);
      }
    }

    // obtain current server
    else if (section.equals("mail.server")) {
      setIncomingServerValue(attribute, value);
    }

    // obtain the current timeout
    else if (section.equals("mailnews")) {
      if (attribute.equals("tcptimeout")) {
        setTimeout(value);
      }
    }
  }

  /**
   * Set an incoming email server value given attribute and value
   *
   * @param attribute contains attribute to update
   * @param value contains attribute value to set
   */
  private final void setIncomingServerValue(String attribute, String value) {
    if (attribute.equals("type")) {
      // capitalize POP3 and IMAP
      String protocol = value;
      if (protocol.equalsIgnoreCase("pop3")) {
        protocol = "POP3";
      }
      else if (protocol.equalsIgnoreCase("imap")) {
        protocol = "IMAP";
      }
      currentIncomingServer.setProtocol(protocol);
      getLog().println("set protocol: " + protocol);
    }
    else if (attribute.equals("realhostname")) {
      currentIncomingServer.setHost(value);
      getLog().println("set host: " + value);
    }
    else if (attribute.equals("hostname")) {
      if ((currentIncomingServer.getHost() == null) || (currentIncomingServer.getHost().length() <= 0)) {
        currentIncomingServer.setHost(value);
        getLog().println("set alternate host: " + value);
      }
    }
    else if (attribute.equals("port")) {
      currentIncomingServer.setPort(value);
      getLog().println("set port: " + value);
    }
    else if (attribute.equals("name")) {
      currentIncomingServer.setName(value);
      getLog().println("set name: " + value);
    }
    else if (attribute.equals("sockettype")) {
      ThunderbirdUtil.getInstance().setThunderbirdSecurity(value, currentIncomingServer);
      getLog().println("set security: " + value);
    }
  }

  /**
   * Save section which includes updating, writing, and preparing for next section
   * 
   * @param section contains current section name
   * @param subsection contains current subsection name
   * @param accounts contains all current accounts in email client
   * @param forTiger is true if email client is being updated for Tiger
   */
  private final void saveSection(String section, String subsection, List accounts, boolean forTiger) {
    if ((section != null) && (subsection != null)) {
      if (section.equals("mail.identity")) {
        updateIdentitySection(forTiger, subsection);
      }
      else if (section.equals("mail.server")) {
        updateIncomingSection(subsection, accounts, forTiger);
      }
      else if (section.equals("mail.smtpserver")) {
        updateOutgoingSection(subsection, accounts);
      }
      else if (section.equals("mail")) {
        if (subsection.equals("smtpservers")) {
          updateSmtpListSection();
        }
      }
      else if (section.equals("mailnews")) {
        updateTimeout();
      }
    }

    // write section
    outputSection();

    // prepare for next section
    prepForNextSection();
  }

  /**
   * Prepare for next section that will be parsed.
   */
  private final void prepForNextSection() {
    activeSection.clear();
    currentClientAccount = null;
    currentIncomingServer = new MailServer();
    currentOutgoingServer = new MailServer();
    getLog().println("prepared for next section");
  }

  /**
   * Write out section to output file
   */
  private final void outputSection() {
    Iterator iterator = activeSection.iterator();
    while (iterator.hasNext()) {
      String line = (String)iterator.next();

      // write line to output file
      ThunderbirdUtil.getInstance().putOutputLine(line);
    }
  }

  /**
   * Identity section includes an outgoing server that needs to be replaced with a new server name.
   *
   * @param forTiger is true if email client is being updated for Tiger
   * @param subsection contains current identity subsection
   */
  private final void updateIdentitySection(boolean forTiger, String subsection) {
    // obtain the Tiger remote outgoing server
    MailServer server = null;
    boolean readyToUpdate = false;
    if (currentClientAccount == null) {
      readyToUpdate = false;
      getLog().println("current client account not defined");
    }
    else {
      if (forTiger) {
        server = getTigerOutgoingServer();
      }
      boolean serverFound = false;
      if (server != null) serverFound = true;
      readyToUpdate = serverFound;
      if (!readyToUpdate) {
        getLog().println("unable to find tiger outgoing server");
      }
    }

    // replace outgoing server value with new name
    if (readyToUpdate) {
      updateIdentitySection(server, subsection);
    }
  }

  private final void updateIdentitySection(MailServer server, String subsection) {
    // prepare to update line that contains outgoing server
    boolean outgoingServerUpdated = false;
    getLog().println("updating identity with " + server.getName());

    // check each line in the section for the mail.identity.smtpServer line
    int index = 0;
    Iterator iterator = activeSection.iterator();
    while (iterator.hasNext()) {
      String line = (String)iterator.next();

      // obtain attribute
      String param = ThunderbirdUtil.getInstance().getFirstParam(line);
      String attribute = ThunderbirdUtil.getInstance().getAttribute(param).toLowerCase(locale);

      // update value if outgoing server line
      if (attribute.equals("smtpserver")) {
        line = updateIdentityLine(line, server);
        outgoingServerUpdated = true;
      }

      // write updated line
      activeSection.set(index, line);
      index++;
    }

    // if Tiger outbox not set in identity section, add correct one
    if (!outgoingServerUpdated) {
      addOutgoingServer(server, subsection);
    }
  }

  /**
   * Update line found to contain outgoing server line.
   *
   * @param line contains identity line currently being manipulated
   * @param server contains Tiger outgoing server
   * @return updated line
   */
  private final String updateIdentityLine(String line, MailServer server) {
    String newLine = line;

    // extract value
    String value = ThunderbirdUtil.getInstance().getValue(line);

    if ((emailClient != null) && (currentEmailAccount != null)) {
      EmailClientAccount emailClientAccount = emailClient.get(currentEmailAccount.getEmailAddress());

      // obtain matching outgoing ID
      String newOutgoingID = getNewOutgoingID(server, emailClientAccount);
      if (newOutgoingID == null) {
        getLog().println("unable to add a new outbox for " + currentEmailAccount.getEmailAddress());
      }
      else {
        // replace value
        newLine = ThunderbirdUtil.getInstance().replaceValue(newLine, value, newOutgoingID);
        getLog().println("changed outgoing server from: " + value + " to: " + newOutgoingID);
      }
    }
    else {
      getLog().println("email client and/or current email account null");
    }

    return newLine;
  }

  /*
   * Add an outgoing server with for the Tiger server and for the current email client account.
   *
   * @param server contains outgoing server in Tiger
   * @param subsection contains identity subsection currently being parsed
   */
  private final void addOutgoingServer(MailServer server, String subsection) {
    if (emailClient == null) {
      getLog().println("email client is null; can't add outgoing server");
    }
    else if (currentEmailAccount == null) {
      getLog().println("current email account is null; can't add outgoing server");
    }
    else {
      // obtain email client account and matching Tiger email account
      EmailClientAccount emailClientAccount = emailClient.get(currentEmailAccount.getEmailAddress());
      String newOutgoingID = getNewOutgoingID(server, emailClientAccount);
      if (newOutgoingID == null) {
        getLog().println("new outgoing id is null; can't add outgoing server");
      }
      else {
        // add new line
        String line = "user_pref(\"mail.identity." + subsection + ".smtpServer\", \"" + newOutgoingID + "\");";
        activeSection.add(line);
        getLog().println("added smtpServer to section: " + line);
      }
    }
  }

  /**
   * Add new outbox key for matching Tiger server and client account
   *
   * @param tigerServer contains Tiger version of outgoing server
   * @param emailClientAccount contains email client account we are trying to match on
   * @return null if unable to find a match or an updated outgoing ID if a match was found
   */
  private final String getNewOutgoingID(MailServer tigerServer, EmailClientAccount emailClientAccount) {
    String newServerID = null;

    if (emailClientAccount == null) {
      getLog().println("no email client account");
    }
    else {
      // find matching outbox
      String id = emailClientAccount.getOutgoingID();
      Mailbox mailbox = outboxes.get(id);
      if (mailbox == null) {
        getLog().println("unable to find matching outbox for " + id);
      }
      else {
        // add the matching Tiger server
        String newServerName = tigerServer.getName() + " for " + emailClientAccount.getEmailID().toUpperCase(locale);
        newServerID = addNewOutbox(id, newServerName);
      }
    }

    return newServerID;
  }

  /**
   * Create a new entry in the mail.smtpserver section and add the corresponding ID to mail.smtpservers.
   *
   * @param oldID contains client outgoing server ID
   * @param serverName contains outgoing server
   * @return new server key or null if unable to add a new outbox
   */
  private final String addNewOutbox(String oldID, String serverName) {
    // add a new outbox
    if (newOutboxes == null) {
      newOutboxes = new Mailboxes();
    }

    // obtain new outgoing id
    String nextID = ThunderbirdUtil.getInstance().getNextID(lastOutgoingID, "smtp");

    if (nextID == null) {
      getLog().println("unable to add outbox for " + serverName);
    }
    else {
      // add outbox
      Mailbox mailbox = new Mailbox();
      mailbox.setKey(nextID);
      mailbox.setName(serverName);
      mailbox.setLogin(oldID);
      newOutboxes.set(mailbox);
      getLog().println("added outbox (" + serverName + "): " + nextID);
      lastOutgoingID = nextID;
    }

    return nextID;
  }

  /**
   * Incoming section had an incoming_mail section added or replaced.
   *
   * @param subsection contains name of subsection either off mail.server or mail.server.server
   * @param accounts contains a list of all current email accounts in email client
   * @param forTiger is true if email client is being updated for Tiger
   */
  private final void updateIncomingSection(String subsection, List accounts, boolean forTiger) {
    // obtain Tiger account that matches the current EmailClient incoming server
    boolean ready = false;
    MailServer server = null;
    if (incomingServerMatches(accounts, subsection)) {
      // obtain appropriate Tiger server information
      if (forTiger) {
        server = getTigerIncomingServer();
        boolean serverFound = false;
        if (server != null) serverFound = true;
        ready = serverFound;
      }
    }

    // replace host, port, username, and security lines
    // based on current values and information obtained for matching server
    if (ready) {
      updateIncomingSection(subsection, server, forTiger);
    }
  }

  /**
   * Update a subsection on the incoming server section with information and add port value if the port
   * value is missing from the section.
   *
   * @param subsection contains current subsection being parsed
   * @param server contains those server properties whose values we want to retain
   * @param forTiger is true if email client is being updated for Tiger
   */
  private final void updateIncomingSection(String subsection, MailServer server, boolean forTiger) {
    // set to true after updating port
    boolean portSet = false;

    // prepare to update server lines
    getLog().println("updating " + subsection);

    // check each line in the section for valid settings
    int index = 0;
    Iterator iterator = activeSection.iterator();
    while (iterator.hasNext()) {
      String line = (String)iterator.next();

      line = manageIncomingLine(line, server, forTiger);

      // write updated line
      activeSection.set(index, line);
      String lineParam = ThunderbirdUtil.getInstance().getFirstParam(line);
      if (ThunderbirdUtil.getInstance().getAttribute(lineParam).toLowerCase(locale).equals("port")) {
        portSet = true;
      }
      index++;
    }

    // if port not set, add it to section
    if (!portSet) {
      addPortToSection(server.getPort(), "mail.server", subsection);
    }
  }

  /**
   * Find the correct email client account and corresponding email account that matches the current
   * incoming server section that is currently being updated, and obtain the matching remote incoming server.
   *
   * @param accounts contains list of all EmailClient accounts
   * @param subsection contains current server subsection
   * @return true if an account's incoming ID matches the subsection
   */
  private final boolean incomingServerMatches(List accounts, String subsection) {
    boolean found = false;
    String emailAddress = null;

    // search for matching account that has an incoming ID that matches subsection
    Iterator iterator = accounts.iterator();
    while (iterator.hasNext() && !found) {
      EmailClientAccount emailClientAccount = (EmailClientAccount)iterator.next();

      // update first match
      String incomingID = emailClientAccount.getIncomingID();
      if (incomingID.equals(subsection)) {
        found = true;
        emailAddress = emailClientAccount.getEmailAddress();
      }
    }

    if (found) {
      // find matching email account given email address
      currentEmailAccount = clientEmailAccounts.get(emailAddress);
      if (currentEmailAccount == null) {
        getLog().println("unable to find matching email account for " + emailAddress);
      }
      else {
        // obtain current incoming server
        String serverName = currentEmailAccount.getInServerName();
        if (serverName != null) {
          currentIncomingServer = envelopesOptions.getRemoteIncomingServers().get(serverName);
        }
        if (currentIncomingServer == null) {
          getLog().println("unable to find " + emailAddress + "'s matching server for " + serverName);
        }
      }
    }

    return found;
  }

  /**
   * Update line that is currently being manipulated in incoming section.
   *
   * @param line contains current line to update
   * @param server contains server with values to apply to the line
   * @param forTiger is true if email client is being updated for Tiger
   * @return updated version of line
   */
  private final String manageIncomingLine(String line, MailServer server, boolean forTiger) {
    String newLine = line;

    // obtain first parameter and value
    String param = ThunderbirdUtil.getInstance().getFirstParam(line);
    String attribute = ThunderbirdUtil.getInstance().getAttribute(param).toLowerCase(locale);
    String value = ThunderbirdUtil.getInstance().getValue(line);

    // update hostname or realhostname
    if (attribute.equals("realhostname") || attribute.equals("hostname")) {
      newLine = ThunderbirdUtil.getInstance().replaceValue(line, value, server.getHost());
      getLog().println("changed incoming host from " + value + " to " + server.getHost());
    }
    else if (attribute.equals("port")) {
      // replace value with what is in the server
      String port = String.valueOf(server.getPort());
      newLine = ThunderbirdUtil.getInstance().replaceValue(line, value, port);
      getLog().println("changed incoming port from " + value + " to " + port);
    }
    else if (attribute.equals("realusername") || attribute.equals("username")) {
      newLine = updateLoginLine(line, forTiger);
    }
    else if (attribute.equals("sockettype")) {
      // replace value with none
      newLine = ThunderbirdUtil.getInstance().replaceValue(line, value, NoSecurity);
      getLog().println("changed incoming security from " + value + " to 0");
    }

    return newLine;
  }

  /**
   * In update mode, replace the login value with the proxy user.  In restore mode, restore login value to
   * the part before the last "@@" or "@".
   *
   * @param line contains current line to update
   * @param forTiger is true if email client is being updated for Tiger
   * @return updated version of line
   */
  private final String updateLoginLine(String line, boolean forTiger) {
    String newLine = line;

    // obtain value
    String value = ThunderbirdUtil.getInstance().getValue(line);

    // create new login value
    if (forTiger) {
      String emailAddress = null;
      if (currentEmailAccount != null) emailAddress = currentEmailAccount.getEmailAddress();
      String host = null;
      if (currentIncomingServer != null) host = currentIncomingServer.getHost();
      String loginValue = getProxyUser(value, emailAddress, host);
      newLine = ThunderbirdUtil.getInstance().replaceValue(line, value, loginValue);
    }

    // restore to original login
    else {
      String login = null;

      // extract portion of login string before email address
      int index = value.lastIndexOf("@@");
      if (index < 0) {
        index = value.lastIndexOf('@');
      }
      if (index >= 0) {
        // use only up until either @ or @@
        login = value.substring(0, index);
        newLine = ThunderbirdUtil.getInstance().replaceValue(line, value, login);
        getLog().println("restore login line");
      }
    }

    return newLine;
  }

  /**
   * The smtpservers list contains a list of outboxes.  The IDs of the new outboxes created by this
   * configurator are appended to it.
   */
  private final void updateSmtpListSection() {
    if (newOutboxes == null) return;

    // update mail.smtpservers line in section
    int index = 0;
    Iterator iterator = activeSection.iterator();
    while (iterator.hasNext()) {
      String line = (String)iterator.next();

      // update line
      line = manageSmtpListLine(line);
      
      // write updated line
      activeSection.set(index, line);
      index++;
    }
  }

  /**
   * Update smtp entries list entry with the new outgoing server IDs.
   *
   * @param line contains current line to update
   * @return updated version of line
   */
  private final String manageSmtpListLine(String line) {
    // extract original IDs
    String oldValue = ThunderbirdUtil.getInstance().getValue(line);

    // place original values into a parseable string
    StringBuffer newValue = new StringBuffer();
    newValue.append(oldValue);

    // turn into list
    PicoParser parser = new PicoParser(oldValue, ",");
    List ids = parser.toList();
    List newIDs = newOutboxes.getMailboxes();
    Iterator iterator = newIDs.iterator();
    while (iterator.hasNext()) {
      // obtain next new server
      Mailbox box = (Mailbox)iterator.next();

      // add new ID if doesn't exist in current list
      String id = box.getKey();
      if (!ids.contains(id)) {
        // add new ID to list
        ids.add(id);

        // concatenate name to end of existing ids
        if (newValue.length() > 0) {
          newValue.append(',');
        }
        newValue.append(id);
      }
    }

    // replace value
    String newLine = ThunderbirdUtil.getInstance().replaceValue(line, oldValue, newValue.toString());
    getLog().println("changed smtp ids to " + newValue);

    return newLine;
  }

  /**
   * Updated outgoing server section to include new Tiger servers.
   *
   * @param subsection contains name of subsection off mail.smtpserver
   * @param accounts contains a list of all current email accounts in email client
   */
  private final void updateOutgoingSection(String subsection, List accounts) {
    if (subsection == null) {
      getLog().println("subsection is null");
      return;
    }
    if ((newOutboxes != null) && (newOutboxes.getMailboxes() != null)
        && (newOutboxes.getMailboxes().size() > 0)) {
      getLog().println("updating " + subsection);
    }
    else {
      getLog().println("no new outboxes");
      return;
    }

    // find match for current subsection
    List newIDs = newOutboxes.getMailboxes();
    Iterator iterator = newIDs.iterator();

    while (iterator.hasNext()) {
      Mailbox mailbox = (Mailbox)iterator.next();

      // convert if match to client outgoing server
      String oldID = mailbox.getLogin();
      if (subsection.equals(oldID)) {
        // output current section unchanged
        outputSection();

        // create a new outgoing server section
        addTigerServer(accounts, mailbox, oldID);
      }
    }
  }

  /**
   * Obtain Tiger Server name from given authentication ID.  Add a Tiger configuration to the Thunderbird
   * file.
   * 
   * @param accounts contains all EmailClient accounts
   * @param mailbox contains current outbox created by this configurator
   * @param oldID contains ID indicated in entry in current subsection section
   * @return true if server ID matched an account and corresponding outgoing host name, or false otherwise
   */
  private final boolean addTigerServer(List accounts, Mailbox mailbox, String oldID) {
    boolean ok = false;

    // manage each account
    Iterator iterator = accounts.iterator();
    while (iterator.hasNext()) {
      EmailClientAccount emailClientAccount = (EmailClientAccount)iterator.next();

      // check for matching email client account
      if (emailClientAccount == null) {
        getLog().println("no matching email client account");
      }
      else if (oldID.equals(emailClientAccount.getOutgoingID())) {
        // obtain Tiger server paired with email client account
        ok = addTigerServer(emailClientAccount, mailbox);
      }
    }

    return ok;
  }

  /**
   * Write Tiger configuration to Thunderbird file.
   * 
   * @param emailClientAccount contains current client we are manipulating
   * @param mailbox contains current outbox created by this configurator
   * @return true if sever name was found and successful, or false otherwise
   */
  private final boolean addTigerServer(EmailClientAccount emailClientAccount, Mailbox mailbox) {
    boolean ok = false;

    // obtain outgoing server name associated with client email account
    String emailAddress = emailClientAccount.getEmailAddress();
    EmailAccount account = clientEmailAccounts.get(emailAddress);
    if (account == null) {
      getLog().println("no matching account for " + emailAddress);
    }
    else {
      String serverName = account.getOutServerName();
      if (serverName == null) {
        getLog().println("no outgoing server defined");
      }
      else {
        ok = addTigerServer(mailbox, serverName);
      }
    }

    return ok;
  }

  /**
   * Create a Tiger outgoing server section from the current section, using the remote outgoing server
   * with the given name.  If no such server exists, then no Tiger server will be created.
   *
   * @param mailbox contains current outbox created by this configurator
   * @param serverName contains outgoing server that matches server name found in Tiger server list
   * @return true if server name found in Tiger server list or false otherwise
   */
  private final boolean addTigerServer(Mailbox mailbox, String serverName) {
    boolean ok = false;

    // find matching remote outgoing server
    MailServer nonTigerServer = envelopesOptions.getRemoteOutgoingServers().get(serverName);
    if (nonTigerServer == null) {
      getLog().println("no matching outgoing server for " + serverName);
    }
    
    // write out a new section with the ID and name of the new outbox and the Tiger server settings
    else {
      String line = null;

      // prepare for update
      boolean portSet = false;

      // copy active section found for EmailClient to Tiger server section and modify relevant lines
      currentOutgoingServer = nonTigerServer;  // currentOutgoingServer is best looked at as the "convert to" server
      MailServer tigerServer = getTigerOutgoingServer();

      // obtain ID and name for outbox
      String newID = mailbox.getKey();
      String newServerName = mailbox.getName();

      // change each line in section
      int index = 0;
      Iterator iterator = activeSection.iterator();
      while (iterator.hasNext()) {
        // obtain new outgoing server section for matching Tiger server
        line = (String)iterator.next();

        line = ThunderbirdUtil.getInstance().getOutgoingLine(line, newID, tigerServer, newServerName);

        // write updated line
        activeSection.set(index, line);
        String lineParam = ThunderbirdUtil.getInstance().getFirstParam(line);
        if (ThunderbirdUtil.getInstance().getAttribute(lineParam).toLowerCase(locale).equals("port")) {
          portSet = true;
        }
        index++;
      }

      // if port not set from before, add line to section
      if (!portSet) {
        addPortToSection(tigerServer.getPort(), "mail.smtpserver", newID);
      }
      ok = true;
      getLog().println("created \"" + newID + "\" from " + mailbox.getLogin());
    }

    return ok;
  }

  /**
   * Add port value to section.
   *
   * @param portNumber contains port number to add to section
   * @param section contains name of section to add port to
   * @param subsection contains name of subsection to add port to
   */
  private final void addPortToSection(int portNumber, String section, String subsection) {

    // create line to add
    String port = String.valueOf(portNumber);
    String line = "user_pref(\"" + section + '.' + subsection + ".port\", " + port + ");";
    activeSection.add(line);
    getLog().println("added port to " + section + ": " + line);
  }

  /**
   * Add timeout to the active section.
   */
  private final void addTimeout () {

    // update section by adding timeout
    updateTimeout();

    // overwrite section
    outputSection();

    // prepare for next section
    prepForNextSection();
  }

  /**
   * Update time-out section by adding time-out at end of section if it does not exist.
   */
  private final void updateTimeout() {
    if (!updatedTimeout) {
      // add timeout to section
      String line = "user_pref(\"mailnews.tcptimeout\", " + MinTimeout + ");";
      activeSection.add(line);
      getLog().println("added tcptimeout to section: " + line);
    }
  }

  /**
   * If existing timeout is less than the minimum timeout value, then the timeout is set to the minimum.
   *
   * @param value contains the time-out value read in from the configuration file
   */
  private final void setTimeout(String value) {
    int timeout = MinTimeout;
    try {
      int t = Integer.valueOf(value).intValue();
      if (t > timeout) {
        timeout = t;
        getLog().println("changed timeout from " + t + " to " + timeout);
      }
      else {
        getLog().println("left timeout unchanged at " + t);
      }
    }
    catch (Exception e) {
      log.print(e);
    }

    // locate timeout line in active section
    int i = activeSection.size() - 1;
    if (i >= 0) {
      String oldLine = (String)activeSection.get(i);
      String newLine = ThunderbirdUtil.getInstance().replaceValue(oldLine, value, String.valueOf(timeout));

      // overwrite timeout line
      activeSection.set(i, newLine);
      updatedTimeout = true;
      getLog().println("updated timeout");
    }
  }

  /**
   * Perform any initialization required.
   */
  private final void initialize() {
    newOutboxes = null;
    lastOutgoingID = null;
    activeSection = null;
    updatedTimeout = false;
    locale = new Locale(Locale.ENGLISH.getLanguage(), Locale.US.getCountry());
  }

  /**
   * Create a <code>ThunderbirdWrite</code> object.
   *
   * @param options contain current options
   * @param client contains the email client
   * @param oldOutboxes contains the existing outboxes
   * @param lastID contains last used outbox ID used by this configurator
   */
  public ThunderbirdWrite(EnvelopesOptions options, EmailClient client, Mailboxes oldOutboxes, String lastID) {
    super(options, client, oldOutboxes);
    initialize();
    lastOutgoingID = lastID;

    // default to the first outbox ID
    if ((lastOutgoingID == null) || (lastOutgoingID.length() <= 0)) {
      lastOutgoingID = "smtp0";
    }
  }
}
