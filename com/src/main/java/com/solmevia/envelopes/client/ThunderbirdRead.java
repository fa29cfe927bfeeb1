/*
 * Reads a mail client's line-based settings file and turns it into email accounts, incoming and
 * outgoing servers and client account IDs. Each line's parameter splits into section, subsection
 * and attribute; consecutive lines sharing a section and subsection are collected into builder
 * fields, and when that prefix changes the finished group is saved and fresh builders are made.
 * Account lines record which identities use which incoming server, and identity groups read later
 * look that mapping up. After the whole file is read, a second pass resolves each account's server
 * IDs to saved server names, replaces the "defaultserver" placeholder with the default SMTP
 * server, and drops accounts whose data is incomplete.
 */
package com.solmevia.envelopes.client;

import com.solmevia.envelopes.control.EmailUtil;
import com.solmevia.envelopes.io.AbstractMailServers;
import com.solmevia.envelopes.io.EmailAccount;
import com.solmevia.envelopes.io.EmailAccounts;
import com.solmevia.envelopes.io.EmailClient;
import com.solmevia.envelopes.io.EmailClientAccount;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.envelopes.io.MailServer;
import com.solmevia.envelopes.io.RemoteIncomingServers;
import com.solmevia.envelopes.io.RemoteOutgoingServers;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Settings reader for one client; the inherited save and set helpers store what the parsing here
 * collects.
 */
final class ThunderbirdRead
         extends AbstractMailRead
         implements ThunderbirdConstants {

   private static
   final Log log = new LogFile();

   /**
    * Returns true only when the settings file exists, opens, and is parsed; on an exception it
    * logs, closes the input, and returns whatever ok held by then.
    */
   public
   final boolean load() {
      boolean ok = false;
      String serverConfigName =
         ThunderbirdUtil.getInstance()
            .getConfigFilename();
      if (MailUtil.getInstance().
             dataFileExists(serverConfigName)) {
         // Fresh collections on every call, so a second load does not mix with the first;
         // defaultSmtpServer and lastOutgoingID are not reset here and keep their earlier values.
         try {
            clientEmailAccounts =
               new EmailAccounts();
            clientIncomingServers =
               new RemoteIncomingServers();
            clientOutgoingServers =
               new RemoteOutgoingServers();
            emailClient =
               new EmailClient();
            inboxes =
               new Mailboxes();
            outboxes =
               new Mailboxes();
            accountInboxes =
               new Mailboxes();
            if (ThunderbirdUtil.getInstance().
                   openInputFile(
                      serverConfigName)) {
               ok = loadClientSettings();
               ThunderbirdUtil.getInstance().
                  closeInputFile();
            }
            // The server-name pass needs every section already saved, so it runs only after the
            // whole file was read and closed.
            if (ok)
               reconfigureServers();
         } catch (Exception e) {
            getLog().print(e);
            ThunderbirdUtil.getInstance().
               closeInputFile();
         }
      } else {
         getLog().println(serverConfigName +
                          " doesn't exist");
      }
      return(ok);
   }

   /**
    * Builders for the group being read. They are null after resetState and first created when the
    * first line's prefix differs from the empty starting prefix, which calls prepForNextSection
    * before any attribute is set.
    */
   private
   EmailClientAccount newClientAccount;

   private
   EmailAccount newEmailAccount;

   private
   MailServer newIncomingServer;

   private
   MailServer newOutgoingServer;

   private
   Mailbox newInbox;

   /**
    * Incoming server subsection ID, such as "server1", mapped to the saved server name and login.
    */
   private
   Mailboxes inboxes;

   /**
    * Outgoing counterpart of newInbox; after saving, outboxes maps the SMTP subsection ID to the
    * saved server name.
    */
   private
   Mailbox newOutbox;

   /**
    * Set from the mail.smtp defaultserver line; stays "defaultserver" when the file has none.
    */
   private
   String defaultSmtpServer;

   /**
    * Comma-separated identity list from the current account group, consumed by the next server
    * attribute of that group.
    */
   private
   String identities;

   /**
    * Identity ID mapped to its account's incoming server ID, with the account's first identity as
    * login.
    */
   private
   Mailboxes accountInboxes;

   /**
    * Largest SMTP subsection ID seen, as judged by nextIDLarger; starts at "smtp".
    */
   private
   String lastOutgoingID;

   /**
    * Logs and returns the largest outgoing ID, or "smtp" when no outgoing server section was read.
    */
   public
   final String getLastOutgoingID() {
      getLog().println("last outgoing ID: " +
                       lastOutgoingID);
      return(lastOutgoingID);
   }

   protected
   final Log getLog() {
      return(log);
   }

   /**
    * Lines are read until getInputLine returns null; ok is never changed, so this returns true
    * once input ends.
    */
   private
   final boolean loadClientSettings() {
      boolean ok = true;
      String line;
      String param;
      String section;
      String subsection;
      String attribute;
      String value;
      String lastSection = "";
      String lastSubsection = "";
      // A fixed English/US locale keeps lowercasing independent of the default locale, so keys
      // like "mail.identity" always match the literals used below.
      Locale locale =
         new Locale(Locale.ENGLISH.getLanguage(),
                    Locale.US.getCountry());

      for (line = ThunderbirdUtil.
                     getInstance().getInputLine();
           line != null;
           line = ThunderbirdUtil.
                     getInstance().getInputLine()) {
         param =
            ThunderbirdUtil.getInstance().
               getFirstParam(line);
         section =
            ThunderbirdUtil.getInstance().
               getSection(param).
               toLowerCase(locale);
         subsection =
            ThunderbirdUtil.getInstance().
               getSubsection(param).
               toLowerCase(locale);
         attribute =
            ThunderbirdUtil.getInstance().
               getAttribute(param).
               toLowerCase(locale);
         value =
            ThunderbirdUtil.getInstance().
               getValue(line);
         // Same prefix as the previous line: the attribute belongs to the group still being built.
         if (section.equals(lastSection) &&
             subsection.equals(lastSubsection)) {
            setAttribute(section, attribute,
                         value);
         } else {
            // the key prefix changed, so the previous section is complete
            String sectionName = section;
            String subsectionName = subsection;
            // Both checks pick the previous line's names, so the group saved is always
            // lastSection.lastSubsection; the new line's attribute is then applied to the freshly
            // made builders.
            if (!section.equals(lastSection)) {
               sectionName = lastSection;
               getLog().println(
                  "new section: " + section);
            }
            if (!subsection.equals(lastSubsection)) {
               subsectionName = lastSubsection;
               getLog().
                  println("new subsection: " +
                          subsection);
            }
            getLog().println("saving " +
                             sectionName + '.' +
                             subsectionName);
            saveSection(sectionName, subsectionName);
            setAttribute(section, attribute,
                         value);
         }
         lastSection = section;
         lastSubsection = subsection;
      }
      // The last group has no following prefix change, so it is saved once more after the loop.
      saveSection(lastSection, lastSubsection);
      return(ok);
   }

   /**
    * Dispatches a finished group by section; any other section, including the empty one at
    * startup, saves nothing but still gets new builders.
    */
   private
   final void saveSection(String section,
                          String subsection) {
      // For an identity the subsection is the identity ID; for servers it is the server ID used as
      // the mailbox key.
      if (section.equals("mail.identity")) {
         saveEmailAccount(subsection);
         getLog().println("---------------------");
      } else if (section.equals("mail.server")) {
         saveIncomingServer(subsection);
         getLog().println("---------------------");
      } else if (section.equalsIgnoreCase(
                    "mail.smtpserver")) {
         saveOutgoingServer(subsection);
         getLog().println("---------------------");
      }
      prepForNextSection();
   }

   /**
    * Routes one attribute to the builder for its section; sections not listed and unknown
    * attributes are ignored.
    */
   private
   final void setAttribute(String section,
                           String attribute,
                           String value) {
      if (section.equals("mail.account"))
         setClientInfo(attribute, value);
      else if (section.equals("mail.identity"))
         setEmailAccountOption(attribute, value);
      else if (section.equals("mail.server"))
         setIncomingServerOption(attribute,
                                 value);
      else if (section.equals("mail.smtpserver"))
         setOutgoingServerOption(attribute,
                                 value);
      else if (section.equals("mail.smtp")) {
         if (attribute.equals("defaultserver")) {
            defaultSmtpServer = value;
            getLog().
               println("set default smtp server: " +
                       defaultSmtpServer);
         }
      }
   }

   /**
    * New, empty builders so values from the saved group cannot leak into the next one.
    */
   private
   final void prepForNextSection() {
      newEmailAccount = new EmailAccount();
      newClientAccount = new EmailClientAccount();
      newOutgoingServer = new MailServer();
      newIncomingServer = new MailServer();
      newInbox = new Mailbox();
      newOutbox = new Mailbox();
   }

   /**
    * Saves an identity only when it has a non-empty email address; groups without one are dropped
    * silently.
    */
   private
   final void saveEmailAccount(
                 String subsection) {
      if (newEmailAccount != null &&
          newEmailAccount.getEmailAddress()
                         != null &&
          newEmailAccount.getEmailAddress().
             length() > 0) {
         // The lookup only finds identities listed by account lines already read earlier in the
         // file; otherwise the incoming server becomes the no-server name.
         Mailbox accountInbox =
            accountInboxes.get(subsection);
         if (accountInbox == null)
            setIncomingServerName(
               MailUtil.getInstance().
                  getNoServerName(),
               newEmailAccount);
         else {
            String incomingServer =
               accountInbox.getName();
            // The stored name here is still the server ID, such as "server1"; reconfigureServers
            // later resolves it to a real server name.
            setIncomingServerName(
               incomingServer,
               newEmailAccount);
            String primaryIdentity =
               accountInbox.getLogin();
            // Only the account's first identity gets the incoming ID, so one server is tied to one
            // client account.
            setIncomingID(subsection,
                          primaryIdentity,
                          incomingServer,
                          newClientAccount);
         }
         String outgoingServer =
            newEmailAccount.getOutServerName();
         // An identity with no SMTP server uses the placeholder, swapped for defaultSmtpServer
         // after loading.
         if (outgoingServer == null ||
             outgoingServer.length() <= 0) {
            outgoingServer = "defaultserver";
            setOutgoingServerName(
               outgoingServer,
               newEmailAccount);
         }
         setOutgoingID(outgoingServer,
                       newClientAccount);
         setEmailID(subsection,
                    newClientAccount);
         saveAccount(newEmailAccount,
                     newClientAccount);
      }
   }

   /**
    * Sets the incoming ID only when this identity is the account's primary one; a null primary
    * identity sets nothing.
    */
   private
   final void setIncomingID(
                 String subsection,
                 String primaryIdentity,
                 String incomingServer,
                 EmailClientAccount account) {
      if (primaryIdentity != null &&
          primaryIdentity.equals(subsection))
         setIncomingID(incomingServer,
                       account);
   }

   /**
    * The inherited save returns the accepted server name, or null or empty when rejected; only
    * accepted servers get an entry in inboxes.
    */
   private
   final String saveIncomingServer(
                   String subsection) {
      String serverName =
         saveIncomingServer(newIncomingServer);
      if (serverName != null &&
          serverName.length() > 0) {
         newInbox.setKey(subsection);
         newInbox.setName(serverName);
         inboxes.set(newInbox);
         getLog().println(subsection +
                          " is incoming server: " +
                          serverName);
      } else {
         getLog().println(subsection +
                          " rejected");
      }
      return(serverName);
   }

   /**
    * Same pattern as saveIncomingServer, with the protocol fixed to SMTP and the outgoing mailbox
    * map.
    */
   private
   final String saveOutgoingServer(
                   String subsection) {
      // Tracks the highest SMTP ID seen whether or not the server itself is later accepted.
      if (ThunderbirdUtil.getInstance().
             nextIDLarger(lastOutgoingID,
                          subsection, "smtp"))
         lastOutgoingID = subsection;
      setProtocol("SMTP", newOutgoingServer);
      String serverName =
         saveOutgoingServer(newOutgoingServer);
      if (serverName != null &&
          serverName.length() > 0) {
         newOutbox.setKey(subsection);
         newOutbox.setName(serverName);
         outboxes.set(newOutbox);
         getLog().println(subsection +
                          " is outgoing server: " +
                          serverName);
      } else {
         getLog().println(subsection +
                          " rejected");
      }
      return(serverName);
   }

   /**
    * An account group must give its identities before its server; the server attribute uses them
    * and then clears them.
    */
   private
   final void setClientInfo(String attribute,
                            String value) {
      if (attribute.
             equalsIgnoreCase("identities")) {
         identities = value;
      }
      else if (attribute.
                  equalsIgnoreCase("server")) {
         saveAccountInboxes(value);
         // Cleared so a later account without an identities line cannot reuse this account's list.
         identities = null;
      }
   }

   /**
    * Example: identities "id1,id2" and server "server1" add id1 and id2, both mapped to server1
    * with login id1; the loop trims the field after each comma, and the final piece is added after
    * the loop.
    */
   private
   final void saveAccountInboxes(
                 String value) {
      if (identities != null) {
         String firstIdentity = null;
         for (int index =
                 identities.indexOf(',');
              index >= 0;
              index =
                 identities.indexOf(',')) {
            String id =
               identities.substring(0, index);
            if (firstIdentity == null)
               firstIdentity = id;
            addAccountInbox(id, value,
                            firstIdentity);
            identities =
               identities.substring(index + 1);
         }
         // With no comma the whole list is the single, and first, identity.
         if (firstIdentity == null)
            firstIdentity = identities;
         addAccountInbox(identities, value,
                         firstIdentity);
      } else {
         getLog().
            println("unknown identities for " +
                    value);
      }
   }

   /**
    * A later entry with the same identity key goes to accountInboxes.set with the newer server.
    */
   private
   final void addAccountInbox(String id,
                              String serverName,
                              String firstIdentity) {
      Mailbox accountInbox = new Mailbox();
      accountInbox.setKey(id);
      accountInbox.setName(serverName);
      if (firstIdentity != null)
         accountInbox.setLogin(firstIdentity);
      accountInboxes.set(accountInbox);
      getLog().
         println("added account inbox key: " +
                 id + " for " + serverName);
   }

   /**
    * The smtpserver attribute holds an outgoing server ID; an empty one is stored as the
    * placeholder.
    */
   private
   final void setEmailAccountOption(
                 String attribute,
                 String value) {
      if (attribute.
             equalsIgnoreCase("useremail")) {
         setEmailAddress(value,
                         newEmailAccount,
                         newClientAccount);
      }
      else if (attribute.
                  equalsIgnoreCase("fullName")) {
         setUserName(value, newEmailAccount);
      }
      else if (attribute.
                  equalsIgnoreCase("smtpserver")) {
         String newValue = value;
         if (newValue == null ||
             newValue.length() <= 0)
            newValue = "defaultserver";
         setOutgoingServerName(newValue,
                               newEmailAccount);
      }
   }

   /**
    * Host and login each have a "real" attribute that wins regardless of order: realhostname
    * always overwrites, while hostname fills only an empty host; realusername and username work
    * the same way on the inbox login.
    */
   private
   final void setIncomingServerOption(
                 String attribute,
                 String value) {
      if (attribute.
             equalsIgnoreCase("type")) {
         setThunderbirdProtocol(value,
                                newIncomingServer);
      }
      else if (attribute.
                  equalsIgnoreCase(
                     "realhostname")) {
         setHostName(value, newIncomingServer);
         getLog().
            println("realhostname: " +
                    newIncomingServer.getHost());
      }
      else if (attribute.
                  equalsIgnoreCase(
                     "hostname")) {
         if (newIncomingServer.getHost() ==
             null ||
             newIncomingServer.getHost().
                length() <= 0) {
            setHostName(value,
                        newIncomingServer);
         }
      }
      else if (attribute.
                  equalsIgnoreCase("port")) {
         setPortNumber(value,
                       newIncomingServer);
      }
      else if (attribute.
                  equalsIgnoreCase("name")) {
         // The name attribute is only logged; the saved server name comes from the inherited save.
         getLog().
            println("incoming server name: " +
                    value);
      }
      else if (attribute.
                  equalsIgnoreCase(
                     "sockettype")) {
         setThunderbirdSecurity(value,
                                newIncomingServer);
      }
      else if (attribute.
                  equalsIgnoreCase(
                     "realusername")) {
         if (value != null)
            newInbox.setLogin(value);
      }
      else if (attribute.
                  equalsIgnoreCase(
                     "username")) {
         if (newInbox.getLogin() == null ||
             newInbox.getLogin().length() <= 0)
            newInbox.setLogin(value);
      }
   }

   /**
    * Same host and login precedence as for incoming servers; description sets the server's name,
    * and try_ssl is mapped to a link security value.
    */
   private
   final void setOutgoingServerOption(
                 String attribute,
                 String value) {
      if (attribute.
             equalsIgnoreCase(
                "realhostname")) {
         setHostName(value, newOutgoingServer);
      }
      else if (attribute.
                  equalsIgnoreCase(
                     "hostname")) {
         if (newOutgoingServer.getHost() ==
             null ||
             newOutgoingServer.getHost().
                length() <= 0) {
            setHostName(value,
                        newOutgoingServer);
         }
      }
      else if (attribute.
                  equalsIgnoreCase("port")) {
         setPortNumber(value,
                       newOutgoingServer);
      }
      else if (attribute.
                  equalsIgnoreCase("description")) {
         setServerName(value,
                       newOutgoingServer);
      }
      else if (attribute.
                  equalsIgnoreCase(
                     "try_ssl")) {
         setThunderbirdSecurity(value,
                                newOutgoingServer);
      }
      else if (attribute.
                  equalsIgnoreCase(
                     "realusername")) {
         if (value != null)
            newOutbox.setLogin(value);
      }
      else if (attribute.
                  equalsIgnoreCase(
                     "username")) {
         if (newOutbox.getLogin() == null ||
             newOutbox.getLogin().length() <= 0)
            newOutbox.setLogin(value);
      }
   }

   /**
    * Maps pop3 and imap to the protocol names; any other type passes an empty protocol and the
    * result tells whether setProtocol accepted it.
    */
   private
   final boolean setThunderbirdProtocol(
                    String value,
                    MailServer newServer) {
      Locale locale =
         new Locale(Locale.ENGLISH.getLanguage(),
                    Locale.US.getCountry());
      String lcValue =
         value.toLowerCase(locale);
      String protocol = "";
      boolean supportProtocol = false;
      if (lcValue.equals("pop3"))
         protocol = "POP3";
      else if (lcValue.equals("imap"))
         protocol = "IMAP";
      supportProtocol =
         setProtocol(protocol, newServer);
      return(supportProtocol);
   }

   /**
    * Runs once after parsing, over every saved account address, passing each through
    * EmailUtil.getAddress before the lookup.
    */
   private
   final void reconfigureServers() {
      getLog().println("reconfiguring servers");
      List accounts =
         clientEmailAccounts.getAddressList();
      if (accounts != null &&
          !accounts.isEmpty()) {
         Iterator iterator =
            accounts.iterator();
         while (iterator.hasNext()) {
            String emailAddress =
               EmailUtil.getInstance().
                  getAddress((String)
                                iterator.
                                next());
            updateAccountServers(emailAddress);
         }
      }
   }

   /**
    * Resolves the account's servers first, then deletes it from both the accounts and the client
    * when isEmailAccountOk rejects it, logging the fields that were checked.
    */
   private
   final void updateAccountServers(
                 String emailAddress) {
      EmailAccount emailAccount =
         clientEmailAccounts.get(emailAddress);
      if (emailAccount != null) {
         updateAccountServers(emailAccount);
      }
      if (emailAccount != null &&
          !MailUtil.getInstance().
             isEmailAccountOk(emailAccount)) {
         clientEmailAccounts.
            delete(emailAccount);
         EmailClientAccount clientAccount =
            emailClient.get(emailAddress);
         if (clientAccount != null)
            emailClient.delete(clientAccount);
         final String BlankSpace = "    ";
         getLog().println("deleted " +
                          emailAddress +
                          " because data missing:");
         getLog().println(BlankSpace +
                          emailAccount.
                             getEmailAddress());
         getLog().
            println(BlankSpace +
                    emailAccount.getUserName());
         getLog().
            println(BlankSpace +
                    emailAccount.
                       getInServerName());
         getLog().
            println(BlankSpace +
                    emailAccount.
                       getOutServerName());
      }
   }

   /**
    * Incoming and outgoing names go from subsection ID to saved server name, then through the
    * server collection; the account is stored back afterwards.
    */
   private
   final void updateAccountServers(
                 EmailAccount emailAccount) {
      String emailAddress =
         emailAccount.getEmailAddress();
      getLog().println("---final " +
                       "server names for: " +
                       emailAddress + "---");
      String incomingName =
         getServerName(emailAccount.
                          getInServerName(),
                       inboxes,
                       clientIncomingServers);
      setIncomingServerName(incomingName,
                            emailAccount);
      String outgoingName =
         emailAccount.getOutServerName();
      // Example: outgoing "defaultserver" with mail.smtp.defaultserver "smtp1" becomes "smtp1",
      // and the client account's outgoing ID is updated to match before name lookup.
      if (outgoingName != null &&
          outgoingName.
             equals("defaultserver")) {
         outgoingName = defaultSmtpServer;
         EmailClientAccount clientAccount =
            emailClient.get(emailAddress);
         if (clientAccount != null) {
            setOutgoingID(outgoingName,
                          clientAccount);
            emailClient.set(clientAccount);
            getLog().println("    changed " +
                             "outgoing id from " +
                             "defaultserver to " +
                             outgoingName);
         }
      }
      outgoingName =
         getServerName(outgoingName, outboxes,
                       clientOutgoingServers);
      setOutgoingServerName(outgoingName,
                            emailAccount);
      clientEmailAccounts.set(emailAccount);
   }

   /**
    * Example: id "server1" finds the inbox named by its saved server name, and that name's server
    * in the collection supplies the final name; an empty id, the no-server name, a missing mailbox
    * or a missing server all yield the no-server name.
    */
   private
   final String getServerName(String id,
                              Mailboxes mailboxes,
                              AbstractMailServers servers) {
      String serverName = null;
      String serverID = id;
      if (serverID == null ||
          serverID.length() <= 0) {
         serverID =
            MailUtil.getInstance().
               getNoServerName();
      }
      else if (!serverID.
                   equals(MailUtil.
                             getInstance().
                             getNoServerName())) {
         if (mailboxes == null) {
            getLog().
               println("no mailboxes are defined");
         } else {
            Mailbox mailbox =
               mailboxes.get(serverID);
            if (mailbox == null)
               getLog().
                  println("no mailbox for " +
                          serverID);
            else
               serverName =
                  getServerName(
                     mailbox.getName(), servers);
         }
      }
      if (serverName == null)
         serverName =
            MailUtil.getInstance().
               getNoServerName();
      else
         getLog().println("changed server from " +
                          serverID + " to " +
                          serverName);
      return(serverName);
   }

   /**
    * Returns the name of the server stored under oldServerName, or null when the collection has no
    * such entry.
    */
   private
   final String getServerName(
                   String oldServerName,
                   AbstractMailServers servers) {
      String newServerName = null;
      MailServer server =
         servers.get(oldServerName);
      if (server == null)
         getLog().println("server doesn't exist: " +
                          oldServerName);
      else
         newServerName = server.getName();
      return(newServerName);
   }

   /**
    * Converts the client's security value to a link security setting before applying it to the
    * server.
    */
   private
   final void setThunderbirdSecurity(
                 String value,
                 MailServer newServer) {
      String linkSecurity =
         ThunderbirdUtil.getInstance().
            getThunderbirdSecurity(value);
      setLinkSecurity(linkSecurity, newServer);
   }

   /**
    * Builders and maps are nulled here; load creates the maps, and the first prefix change creates
    * the builders.
    */
   private
   final void resetState() {
      newClientAccount = null;
      newEmailAccount = null;
      newIncomingServer = null;
      newOutgoingServer = null;
      newInbox = null;
      inboxes = null;
      newOutbox = null;
      defaultSmtpServer = "defaultserver";
      identities = null;
      accountInboxes = null;
      lastOutgoingID = "smtp";
   }

   /**
    * Starts with cleared state; load must be called to read anything.
    */
   public ThunderbirdRead(
             EnvelopesOptions envelopesOptions) {
      super(envelopesOptions);
      resetState();
   }

}
