/*
 * Builds an anonymized copy of the Envelopes options, plus a map from each original sensitive
 * value to the placeholder that replaced it. The constructor copies the named options file in the
 * data directory to anonymized-options.xml and loads that copy. getOptionsMap then walks general
 * info, remote incoming and outgoing servers, email accounts, the address book and email client
 * accounts in that order. Along the way it replaces paths, hosts, addresses, user names and ids
 * with tag strings, most of them numbered, and clears passphrases, before calling setOptions on
 * the copy. The map and the numberOfAddresses counter are shared by all steps, so later steps find
 * addresses that earlier steps already tagged and reuse their numbers.
 */
package com.solmevia.envelopes.control;

import com.valbeza.io.FileSystem;
import com.solmevia.envelopes.io.AddressBook;
import com.solmevia.envelopes.io.Addressee;
import com.solmevia.envelopes.io.CryptoPersona;
import com.solmevia.envelopes.io.CryptoPersonas;
import com.solmevia.envelopes.io.EmailAccount;
import com.solmevia.envelopes.io.EmailAccounts;
import com.solmevia.envelopes.io.EmailClient;
import com.solmevia.envelopes.io.EmailClientAccount;
import com.solmevia.envelopes.io.EmailClients;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.envelopes.io.GeneralInfo;
import com.solmevia.envelopes.io.MailServer;
import com.solmevia.envelopes.io.RemoteIncomingServers;
import com.solmevia.envelopes.io.RemoteOutgoingServers;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Use one instance per anonymization: construct it, check getOk, then call getOptionsMap once,
 * since each call restarts numbering and works on the already altered copy.
 */
public class AnonymizeOptions implements ControlConstants {

   /**
    * Name of the copy, created in the Envelopes data directory and replaced on every construction.
    */
   public static final String AnonymizedOptions = "anonymized-options.xml";

   /**
    * Tags serve both as placeholder values and as map values; numbered ones get a counter
    * appended, e.g. EmailAddress becomes EmailAddress1, which getNumber later parses back to 1.
    */
   private static final String InstallDirTag = "InstallationDirectory";
   private static final String DataDirTag = "DataDirectory";
   private static final String ValidationCodeTag = "ValidationCode";
   private static final String EmailAccountTag = "EmailAccount";
   private static final String EmailAddressTag = "EmailAddress";
   private static final String AddressBookTag = "AddressBook";
   private static final String UserNameTag = "UserName";
   private static final String PassphraseTag = "Passphrase";
   private static final String IncomingServerTag = "IncomingServer";
   private static final String OutgoingServerTag = "OutgoingServer";
   private static final String EmailIdTag = "EmailId";
   private static final String IncomingIdTag = "IncomingId";
   private static final String OutgoingIdTag = "OutgoingId";
   private static final String RemoteIncomingNameTag = "RemoteIncomingName";
   private static final String RemoteIncomingHostTag = "RemoteIncomingHost";
   private static final String RemoteOutgoingNameTag = "RemoteOutgoingName";
   private static final String RemoteOutgoingHostTag = "RemoteOutgoingHost";

   private static final Log log = new LogFile();

   /**
    * Options loaded from the copy; stays null when copying or loading fails, which makes every
    * step of getOptionsMap throw and leaves ok false.
    */
   private EnvelopesOptions anonymousOptions;
   /**
    * True only when the last constructor run or getOptionsMap call caught no failure.
    */
   private boolean ok;
   /**
    * Last number given to an email address; shared by accounts, address book and client accounts
    * so one distinct address keeps one number across all three.
    */
   private int numberOfAddresses;

   public boolean getOk() {
      return ok;
   }

   public Map getOptionsMap() {
      Map optionsMap = new HashMap();
      // Reset per call so address numbering restarts at 1.
      ok = true;
      numberOfAddresses = 0;
      try {
         prepGeneralInfo(optionsMap);
      } catch (Exception ex) {
         ok = false;
         log.print(ex);
      }

      try {
         prepRemoteIncomingServers(optionsMap);
      } catch (Exception ex) {
         ok = false;
         log.print(ex);
      }

      try {
         prepRemoteOutgoingServers(optionsMap);
      } catch (Exception ex) {
         ok = false;
         log.print(ex);
      }

      // Accounts must run before the address book and client steps, which look up addresses
      // already in the map to reuse their numbers.
      try {
         prepEmailAccounts(optionsMap);
      } catch (Exception ex) {
         ok = false;
         log.print(ex);
      }

      try {
         prepAddressBook(optionsMap);
      } catch (Exception ex) {
         ok = false;
         log.print(ex);
      }

      try {
         prepEmailClients(optionsMap);
      } catch (Exception ex) {
         ok = false;
         log.print(ex);
      }

      try {
         // Runs last so it sees every change the steps above made to the copy.
         anonymousOptions.setOptions();
      } catch (Exception ex) {
         ok = false;
         log.print(ex);
      }

      log.println("anonymized options ok: " + ok);

      return optionsMap;
   }

   private final void prepGeneralInfo(Map optionsMap) {
      log.println("anonymizing general info");

      GeneralInfo generalInfo = anonymousOptions.getGeneralInfo();
      if (generalInfo == null) {
         log.println("no general info");
         return;
      } else {
         // One value of each kind, so these tags carry no number; the data directory is read from
         // EnvelopesOptions rather than from generalInfo, but its placeholder is still written
         // into generalInfo.
         addToMap(InstallDirTag, generalInfo.getInstallationDirname(), optionsMap);
         generalInfo.setInstallationDirname(InstallDirTag);

         addToMap(DataDirTag, EnvelopesOptions.getEnvelopesDataDir().getPath(), optionsMap);
         generalInfo.setDataDirname(DataDirTag);

         addToMap(ValidationCodeTag, generalInfo.getValidationCode(), optionsMap);
         generalInfo.setValidationCode(ValidationCodeTag);
      }
   }

   private final void prepRemoteIncomingServers(Map optionsMap) {
      log.println("anonymizing remote incoming servers");

      RemoteIncomingServers remoteIncomingServers = anonymousOptions.getRemoteIncomingServers();
      if (remoteIncomingServers == null) {
         log.println("no remote incoming servers");
         return;
      } else {
         List serverNames = remoteIncomingServers.getServerNames();
         if (serverNames == null || serverNames.isEmpty()) {
            return;
         } else {
            prepRemoteIncomingServers(remoteIncomingServers, serverNames.iterator(), optionsMap);
         }
      }
   }

   /**
    * Numbering is per section and starts at 1, apart from numberOfAddresses; e.g. the first server
    * named mail on host imap.x maps mail to RemoteIncomingName1 and imap.x to RemoteIncomingHost1.
    * A null server from get throws, ending the section through the catch in getOptionsMap.
    */
   private final void prepRemoteIncomingServers(RemoteIncomingServers remoteIncomingServers, Iterator iterator, Map optionsMap) {
      MailServer server;
      String count;
      int n = 0;
      while (iterator.hasNext()) {
         String name = (String) iterator.next();
         server = remoteIncomingServers.get(name);
         n++;
         count = String.valueOf(n);

         addToMap(RemoteIncomingNameTag + count, server.getName(), optionsMap);
         server.setName(RemoteIncomingNameTag + count);

         addToMap(RemoteIncomingHostTag + count, server.getHost(), optionsMap);
         server.setHost(RemoteIncomingHostTag + count);

         // Stores the renamed server back into the collection.
         remoteIncomingServers.set(server);
      }
   }

   private final void prepRemoteOutgoingServers(Map optionsMap) {
      log.println("anonymizing remote outgoing servers");

      RemoteOutgoingServers remoteOutgoingServers = anonymousOptions.getRemoteOutgoingServers();
      if (remoteOutgoingServers == null) {
         log.println("no remote outgoing servers");
         return;
      } else {
         List serverNames = remoteOutgoingServers.getServerNames();
         if (serverNames == null || serverNames.isEmpty()) {
            return;
         } else {
            prepRemoteOutgoingServers(remoteOutgoingServers, serverNames.iterator(), optionsMap);
         }
      }
   }

   /**
    * Same scheme as the incoming servers, with RemoteOutgoing tags and its own counter starting at
    * 1.
    */
   private final void prepRemoteOutgoingServers(RemoteOutgoingServers remoteOutgoingServers, Iterator iterator, Map optionsMap) {
      MailServer server;
      String count;
      int n = 0;
      while (iterator.hasNext()) {
         String name = (String) iterator.next();
         server = remoteOutgoingServers.get(name);
         n++;
         count = String.valueOf(n);

         addToMap(RemoteOutgoingNameTag + count, server.getName(), optionsMap);
         server.setName(RemoteOutgoingNameTag + count);

         addToMap(RemoteOutgoingHostTag + count, server.getHost(), optionsMap);
         server.setHost(RemoteOutgoingHostTag + count);

         remoteOutgoingServers.set(server);
      }
   }

   private final void prepEmailAccounts(Map optionsMap) {
      log.println("anonymizing email accounts");

      EmailAccounts emailAccounts = anonymousOptions.getEmailAccounts();
      if (emailAccounts == null) {
         log.println("no email accounts");
         return;
      } else {
         List addresses = emailAccounts.getAddressList();
         if (addresses == null || addresses.isEmpty()) {
            return;
         } else {
            prepEmailAccounts(emailAccounts, addresses.iterator(), optionsMap);
         }
      }

   }

   /**
    * Addresses with no matching account are skipped without using up a number.
    */
   private final void prepEmailAccounts(EmailAccounts emailAccounts, Iterator iterator, Map optionsMap) {
      while (iterator.hasNext()) {
         String emailAddress = (String) iterator.next();
         EmailAccount emailAccount = emailAccounts.get(emailAddress);
         if (emailAccount != null) {
            numberOfAddresses++;
            prepEmailAccount(emailAccount, optionsMap);
            emailAccounts.set(emailAccount);
         }
      }
   }

   /**
    * Every tag of this account uses the number the caller just assigned. Server names are first
    * looked up as keys, so a name already mapped by a remote server step or an earlier account
    * keeps that placeholder; e.g. two accounts on the same incoming server both get
    * IncomingServer1. A null or blank server name is never a key, so it gets a fresh tag that is
    * not recorded.
    */
   private final void prepEmailAccount(EmailAccount emailAccount, Map optionsMap) {
      String emailAddressCount = String.valueOf(numberOfAddresses);

      addToMap(EmailAddressTag + emailAddressCount, emailAccount.getEmailAddress(), optionsMap);
      emailAccount.setEmailAddress(EmailAddressTag + emailAddressCount);

      addToMap(UserNameTag + emailAddressCount, emailAccount.getUserName(), optionsMap);
      emailAccount.setUserName(UserNameTag + emailAddressCount);

      // reuse the tag if the incoming server name was already anonymized
      String s = (String) optionsMap.get(emailAccount.getInServerName());
      if (s == null) {
         s = IncomingServerTag + emailAddressCount;
         addToMap(s, emailAccount.getInServerName(), optionsMap);
      }
      emailAccount.setInServerName(s);

      // outServerName using same approach
      s = (String) optionsMap.get(emailAccount.getOutServerName());
      if (s == null) {
         s = OutgoingServerTag + emailAddressCount;
         addToMap(s, emailAccount.getOutServerName(), optionsMap);
      }
      emailAccount.setOutServerName(s);

      CryptoPersonas cryptoPersonas = emailAccount.getCryptoPersonas();
      if (cryptoPersonas != null) {
         // Passphrase tags carry the account number, e.g. EmailAccount1Passphrase1.
         prepPersonas(cryptoPersonas, (EmailAccountTag + emailAddressCount), optionsMap);
         emailAccount.setCryptoPersonas(cryptoPersonas);
      }
   }

   private final void prepAddressBook(Map optionsMap) {
      log.println("anonymizing address book");

      AddressBook addressBook = anonymousOptions.getAddressBook();
      if (addressBook == null) {
         log.println("no address book");
         return;
      } else {
         List addresses = addressBook.getAddressList();
         if (addresses == null || addresses.isEmpty()) {
            return;
         } else {
            prepAddressBook(addressBook, addresses.iterator(), optionsMap);
         }
      }
   }

   /**
    * An address already in the map, for example one that is also an email account, keeps its
    * EmailAddress number; an unseen address takes the next number from the shared counter.
    */
   private final void prepAddressBook(AddressBook addressBook, Iterator iterator, Map optionsMap) {
      while (iterator.hasNext()) {
         String emailAddress = (String) iterator.next();
         Addressee addressee = addressBook.get(emailAddress);
         if (addressee == null) {
            log.println("no matching address book entry for " + emailAddress);
            continue;
         }

         // The lookup uses the list key, while the value recorded below comes from the addressee
         // itself.
         String s = (String) optionsMap.get(emailAddress);
         if (s == null) {
            numberOfAddresses++;
            String emailAddressCount = String.valueOf(numberOfAddresses);

            addToMap(EmailAddressTag + emailAddressCount, addressee.getEmailAddress(), optionsMap);
            addressee.setEmailAddress(EmailAddressTag + emailAddressCount);

            addToMap(UserNameTag + emailAddressCount, addressee.getUserName(), optionsMap);
            addressee.setUserName(UserNameTag + emailAddressCount);
         } else {
            addressee.setEmailAddress(s);
            // If the mapped placeholder lacks the EmailAddress tag, e.g. an address equal to an
            // earlier user name that maps to UserName1, getNumber hands out a new number instead.
            int n = getNumber(EmailAddressTag, s);
            // When the number cannot be parsed, the entry keeps the new address placeholder but
            // its user name is left as it was.
            if (n < 0) {
               log.println("unable to get number for " + s + " (" + emailAddress + ')');
               addressBook.set(addressee);
               continue;
            } else {
               String userName = UserNameTag + n;
               // Looks up the placeholder string itself as a key; when it is absent, the
               // addressee's name is recorded under AddressBook plus the tag, e.g.
               // AddressBookUserName2 for n 2, while the entry still gets UserName2.
               String s2 = (String) optionsMap.get(userName);
               if (s2 == null) {
                  addToMap(AddressBookTag + userName, addressee.getUserName(), optionsMap);
               }
               addressee.setUserName(userName);
            }
         }
         addressBook.set(addressee);
      }
   }

   private final void prepEmailClients(Map optionsMap) {
      log.println("anonymizing email clients");

      EmailClients emailClients = anonymousOptions.getEmailClients();
      if (emailClients == null) {
         log.println("no email clients");
         return;
      } else {
         List eMailClientList = emailClients.getClientList();
         if (eMailClientList == null || eMailClientList.isEmpty()) {
            log.println("no client list");
            return;
         } else {
            prepEmailClients(emailClients, eMailClientList.iterator(), optionsMap);
         }
      }
   }

   /**
    * Clients missing from the collection or with no addresses are left untouched.
    */
   private final void prepEmailClients(EmailClients emailClients, Iterator iterator, Map optionsMap) {
      while (iterator.hasNext()) {
         String emailClientName = (String) iterator.next();
         EmailClient emailClient = emailClients.get(emailClientName);
         if (emailClient == null) {
            log.println("no email client");
            continue;
         } else {
            List clientAddresses = emailClient.getClientAddresses();
            if (clientAddresses != null && clientAddresses.size() > 0) {
               log.println("anonymizing " + emailClientName + " client accounts");
               prepClientAddresses(emailClientName, emailClient, optionsMap);
               emailClients.set(emailClient);
            } else {
               log.println("no client accounts for " + emailClientName);
            }
         }
      }
   }

   private final void prepClientAddresses(String emailClientName, EmailClient emailClient, Map optionsMap) {
      List clientAddresses = emailClient.getClientAddresses();
      Iterator iterator = clientAddresses.iterator();
      while (iterator.hasNext()) {
         String emailAddress = (String) iterator.next();
         EmailClientAccount clientAccount = emailClient.get(emailAddress);
         if (clientAccount == null) {
            log.println("unable to find client account for " + emailAddress);
            continue;
         }

         prepClientAddresses(emailClientName, clientAccount, emailAddress, optionsMap);
         emailClient.set(clientAccount);
      }
   }

   /**
    * A new address gets a number, and its ids map to unprefixed tags such as EmailId3, while the
    * account stores the client-prefixed form such as FooEmailId3 for client Foo. An address
    * already mapped reuses its number and maps the ids to the prefixed form, e.g. Foo with
    * EmailAddress1 gives FooEmailId1.
    */
   private final void prepClientAddresses(String emailClientName, EmailClientAccount clientAccount, String emailAddress, Map optionsMap) {
      String s = (String) optionsMap.get(emailAddress);
      if (s == null) {
         // this email address has not been anonymized yet
         numberOfAddresses++;
         String emailAddressCount = String.valueOf(numberOfAddresses);

         addToMap(EmailAddressTag + emailAddressCount, clientAccount.getEmailAddress(), optionsMap);
         clientAccount.setEmailAddress(EmailAddressTag + emailAddressCount);

         addToMap(EmailIdTag + emailAddressCount, clientAccount.getEmailID(), optionsMap);
         clientAccount.setEmailID(emailClientName + EmailIdTag + emailAddressCount);

         addToMap(IncomingIdTag + emailAddressCount, clientAccount.getIncomingID(), optionsMap);
         clientAccount.setIncomingID(emailClientName + IncomingIdTag + emailAddressCount);

         addToMap(OutgoingIdTag + emailAddressCount, clientAccount.getOutgoingID(), optionsMap);
         clientAccount.setOutgoingID(emailClientName + OutgoingIdTag + emailAddressCount);
         return;
      } else {
         // this email address has already been anonymized
         int n = getNumber(EmailAddressTag, s);
         // The account is left unchanged when the number cannot be parsed.
         if (n < 0) {
            log.println("unable to get number for " + s + " (" + emailAddress + ')');
            return;
         } else {
            String emailAddressCount = String.valueOf(n);
            clientAccount.setEmailAddress(EmailAddressTag + emailAddressCount);

            addToMap(emailClientName + EmailIdTag + emailAddressCount, clientAccount.getEmailID(), optionsMap);
            clientAccount.setEmailID(emailClientName + EmailIdTag + emailAddressCount);

            addToMap(emailClientName + IncomingIdTag + emailAddressCount, clientAccount.getIncomingID(), optionsMap);
            clientAccount.setIncomingID(emailClientName + IncomingIdTag + emailAddressCount);

            addToMap(emailClientName + OutgoingIdTag + emailAddressCount, clientAccount.getOutgoingID(), optionsMap);
            clientAccount.setOutgoingID(emailClientName + OutgoingIdTag + emailAddressCount);
         }
      }
   }

   /**
    * Numbering is per account and counts only personas with a non-blank passphrase; each
    * passphrase is recorded in the map and emptied in the copy, e.g. the second such persona of
    * account 1 maps to EmailAccount1Passphrase2.
    */
   private final void prepPersonas(CryptoPersonas cryptoPersonas, String accountTag, Map optionsMap) {
      List services = cryptoPersonas.getServicesList();
      Iterator iterator = services.iterator();
      int count = 0;
      while (iterator != null && iterator.hasNext()) {
         String serviceName = (String) iterator.next();
         CryptoPersona cryptoPersona = cryptoPersonas.get(serviceName);
         if (cryptoPersona == null) {
            log.println("unable to get persona for " + serviceName);
            continue;
         }
         String passphrase = cryptoPersona.getPassphrase();
         if (passphrase != null && passphrase.trim().length() > 0) {
            count++;
            addToMap(accountTag + PassphraseTag + count, passphrase, optionsMap);
            cryptoPersona.setPassphrase("");
         }
         cryptoPersonas.set(cryptoPersona);
      }
   }

   /**
    * Records oldValue to newValue only when oldValue is non-blank and newValue is non-null, so
    * null or blank originals never become keys; a repeated original overwrites its earlier
    * placeholder.
    */
   private final void addToMap(String newValue, String oldValue, Map optionsMap) {
      if (oldValue != null && oldValue.trim().length() > 0 && newValue != null) {
         optionsMap.put(oldValue, newValue);
      }
   }

   /**
    * Reads the integer after the tag, e.g. tag EmailAddress in EmailAddress12 gives 12. When the
    * tag is absent it uses up and returns the next shared number instead; text after the tag that
    * is not an integer gives -1.
    */
   private final int getNumber(String tag, String emailAddressTag) {
      int n = -1;
      int index = emailAddressTag.indexOf(tag);
      if (index == -1) {
         log.println("unable to find tag: " + tag + " in " + emailAddressTag);
         numberOfAddresses++;
         n = numberOfAddresses;
      } else {
         try {
            String s = emailAddressTag.substring(index + tag.length());
            n = Integer.valueOf(s);
         } catch (Exception ex) {
            n = -1;
            log.print(ex);
         }
      }
      return n;
   }

   /**
    * Deletes any earlier copy before copying. Returns false only when an exception is thrown; a
    * copy missing afterwards is only logged.
    */
   private final boolean copyOptions(String optionsFilename) {
      log.println("copying options");
      ok = true;
      try {
         File envelopesDataDir = EnvelopesOptions.getEnvelopesDataDir();
         File oldOptionsFile = new File(envelopesDataDir, optionsFilename);
         File newOptionsFile = new File(envelopesDataDir, AnonymizedOptions);
         newOptionsFile.delete();
         FileSystem.copyFile(oldOptionsFile, newOptionsFile);
         if (newOptionsFile.exists()) {
            log.println("copied options successfully");
         } else {
            log.println("unable to copy options");
         }
      } catch (Exception ex) {
         ok = false;
         log.print(ex);
      }

      return ok;
   }

   /**
    * Puts the object in the failed state before the constructor tries to copy and load.
    */
   private final void initFields() {
      anonymousOptions = null;
      ok = false;
      numberOfAddresses = 0;
   }

   /**
    * On any failure ok stays false and anonymousOptions stays null, so callers should check getOk
    * before calling getOptionsMap.
    */
   public AnonymizeOptions(String optionsFilename) {
      initFields();
      if (copyOptions(optionsFilename)) {
         log.println("copied options");
         try {
            anonymousOptions = new EnvelopesOptions(AnonymizedOptions);
         } catch (Exception ex) {
            ok = false;
            log.println("unable to anonymize options");
         }
      } else {
         ok = false;
         log.println("unable to copy options");
      }
   }
}
