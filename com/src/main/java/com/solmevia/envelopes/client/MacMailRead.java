/*
 * Reads Mac Mail's preference plist and turns its outgoing servers and mail accounts into the
 * program's server and account records. load resets the outbox map and calls loadClientSettings,
 * which opens the plist through MacMailUtil, parses it into macMailPlist, and calls
 * getAcctsAndServers. Outgoing servers are read first, and each saved one is recorded as an outbox
 * keyed by its name in the plist. Accounts are read afterwards, and each account's SMTPIdentifier
 * is looked up in those outboxes and replaced by the saved name, so the two passes must stay in
 * this order. Local outgoing servers not already known are also collected in tigerClientServers.
 */
package com.solmevia.envelopes.client;

import com.solmevia.envelopes.control.ServerUtil;
import com.solmevia.envelopes.io.EmailAccount;
import com.solmevia.envelopes.io.EmailAccounts;
import com.solmevia.envelopes.io.EmailClient;
import com.solmevia.envelopes.io.EmailClientAccount;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.envelopes.io.MailServer;
import com.solmevia.envelopes.io.RemoteIncomingServers;
import com.solmevia.envelopes.io.RemoteOutgoingServers;
import com.solmevia.envelopes.io.TigerOutgoingServers;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.util.XML;

import java.io.FileReader;
import java.util.Iterator;
import java.util.List;

/** 
 *  Reads the email accounts and outgoing servers from Mac Mail's
 *  com.apple.mail.plist.
 */
final class MacMailRead extends AbstractMailRead implements MacMailConstants {
    //
    //  Local outgoing servers that are not yet known.
    //
    private final TigerOutgoingServers tigerClientServers;
    
    /** 
     *  Read the email accounts and outgoing servers from the Mail
     *  configuration file, if it exists.
     */
    public final boolean load() {
        // Stays false when the configuration file is absent, so load then returns false and leaves
        // the outboxes from any earlier load in place.
        boolean ok = false;
        
        //  If the Mail configuration file exists, load the client settings.
        if (MailUtil.getInstance().dataFileExists(MacMailUtil.getInstance().getStdConfigName())) {
            //
            //  Clear out any results from earlier loads.
            //
            outboxes = new Mailboxes();
            //
            ok = loadClientSettings();
        }
        
        return ok;
    }
    
    
    /**
     * The collection is created once in the constructor and load never clears it, so servers found
     * by earlier loads stay in it.
     */
    public final TigerOutgoingServers getTigerClientServers() { return tigerClientServers; }
    
    
    protected final Log getLog() { return log; }
    
    
    /** 
     *  Open the Mail configuration file and read its accounts and servers.
     */
    private final boolean loadClientSettings() {
        // The reader starts as null so that the catch block can pass it to closePlist, which skips
        // a null reader.
        boolean ok = false;
        FileReader plistFileReader = null;
            
        try {
            // openPlist may first convert a binary plist into an interim XML copy. It returns null
            // when opening or conversion throws.
            plistFileReader = MacMailUtil.getInstance().openPlist();
            if (plistFileReader == null) {
                ok = false;
                log.println("Unable to open Mac Mail preferences");
            } else {
                // The whole plist is parsed into a tree and kept in macMailPlist, which
                // readOutgoingServers and readEmailAccounts both read.
                macMailPlist = new XML(plistFileReader);
                ok = getAcctsAndServers();
                
                MacMailUtil.getInstance().closePlist(plistFileReader);
                
                // delete the interim xml copy, if one was made
                MacMailUtil.getInstance().deleteInteriumPlist();
            }
        } catch (Exception e) {
            // Cleanup matches the success path. closePlist accepts null, and deleteInteriumPlist
            // keeps the interim copy unless the original file is present and non-empty.
            MacMailUtil.getInstance().closePlist(plistFileReader);
            MacMailUtil.getInstance().deleteInteriumPlist();
            log.println("Unable to read options.");
            log.print(e);
        }
        
        return ok;
    }
    
    
    /** 
     *  Gather information about the available outgoing email servers, 
     *  and the incoming email accounts.  This information was gathered 
     *  from the Mail configuration files.
     *
     *  Returns true on success; false on failure.
     */
    private final boolean getAcctsAndServers() {
        boolean ok = false;
        
        try {
            //
            //  Preset the inventory vectors.
            //
            clientEmailAccounts = new EmailAccounts();
            // Fresh collections on each call, so repeated loads do not mix servers from different
            // reads.
            clientIncomingServers = new RemoteIncomingServers();
            clientOutgoingServers = new RemoteOutgoingServers();
            
            emailClient = new EmailClient();
            
            //  Read any existing outgoing servers.
            ok = readOutgoingServers();
            
            //  Read any existing email accounts and their servers.
            if (ok && readEmailAccounts()) {
                log.println("email accounts and servers ok");
            } else {
                // Reached when outgoing servers failed, because the short-circuit && then skips
                // readEmailAccounts, and also when reading the accounts failed.
                ok = false;
                log.println("error reading email accounts or servers");
            }
        } catch (Exception e) {
            log.println("Unable to read email accounts and servers.");
            log.print(e);
        }
        
        return ok;
    }
    
    
    /**
     * Walks the DeliveryAccounts array and adds one server per dict. If the array is missing,
     * getOutgoingServersArray returns null, getChildren throws, and the catch returns false.
     */
    private final boolean readOutgoingServers() {
        boolean ok = false;
        
        log.println("reading outgoing servers");
        try {
            XML clientOutgoingServersArray = MacMailUtil.getInstance().getOutgoingServersArray(macMailPlist);
            XML severDict;
            
            Iterator arrayIterator = clientOutgoingServersArray.getChildren().iterator();
            while (arrayIterator.hasNext()) {
                severDict = (XML) arrayIterator.next();
                addNextOutgoingServer(severDict);
            }
            
            // True even when some dicts were skipped as unsupported, since addNextOutgoingServer
            // drops those silently.
            ok = true;
        } catch (Exception e) {
            log.println("Unable to read outgoing servers");
            log.print(e);
        }
        
        return ok;
    }
    
    
    /**
     * Builds a MailServer from one dict and saves it only if its AccountType is supported. A
     * server is recorded as an outbox only when saveOutgoingServer returns a name.
     */
    private final void addNextOutgoingServer(XML severDict) {
        MailServer  server = new MailServer();
        
        log.println("----adding next outgoing server----");
        boolean supportAccountType = getOutgoingServerOptions(severDict.getChildren(), server);
        if (supportAccountType) {
            // id is the name built by getOutgoingServerOptions, either the host or host:login. It
            // becomes the outbox key, and the name returned by saveOutgoingServer becomes the
            // outbox name.
            String id = server.getName();
            String serverName = saveOutgoingServer(server);
            if (serverName != null) {
                addMacOutbox(serverName, id);
                // Checked after the server has been saved, so the result depends on what
                // clientOutgoingServers holds at that point.
                if (isUnknownLocalServer(server)) {
                    tigerClientServers.set(server);
                    log.println("added Tiger client server: " + serverName);
                }
            }
        }
    }
    
    
    /**
     *  Return true if the server is a local server, but it is not one of
     *  the known servers.
     */
    private final boolean isUnknownLocalServer(MailServer server) {
        // False unless all of the following hold: server, both collections, name and host are
        // non-null; the host and port are local; the name is not the no-server placeholder; and
        // the name is in neither collection.
        boolean unknown = false;
        
        if (server != null && clientOutgoingServers != null && tigerClientServers != null) {
            String serverName = server.getName();
            String host = server.getHost();
            if (serverName != null && host != null) {
                boolean unknownLocal = false;
                if (isLocalOutgoingHost(server.getHost(), server.getPort())) {
                    //
                    //  Skip the placeholder "no server" name.
                    // 
                    if (!serverName.equals(MailUtil.getInstance().getNoServerName())) {
                        //
                        //  Check to see if we already have a server with this name,
                        //  either in the client's outgoing servers or in the
                        //  Tiger client servers.
                        // 
                        if (!clientOutgoingServers.exists(serverName)
                                && !tigerClientServers.exists(serverName)) {
                            unknownLocal = true;
                        }
                    }
                }
                unknown = unknownLocal;
            }
        }
        
        return unknown;
    }
    
    
    /** 
     *  Remember the saved name of an outgoing server, keyed by its
     *  original name in the Mail configuration file.
     */
    private final void addMacOutbox(String newServerName, String originalServerName) {
        // Maps the plist name (key) to the saved name (name). updateOutgoingXmlValue and
        // setOutgoingServerID later look accounts up through this mapping.
        Mailbox mailbox = new Mailbox();
        mailbox.setKey(originalServerName);
        mailbox.setName(newServerName);
        
        log.println("saved outbox: " + originalServerName + " -> " + newServerName);
        outboxes.set(mailbox);
    }
    
    
    /**
     * If MailUtil.getMailbox finds no outbox for the account's outgoing server name, the client
     * account's outgoing ID is left as it was.
     */
    private final void setOutgoingServerID(EmailAccount newEmailAccount,
            EmailClientAccount newClientAccount) {
        String serverName = newEmailAccount.getOutServerName();
        Mailbox mailbox = MailUtil.getInstance().getMailbox(serverName, outboxes);
        if (mailbox != null) {
            setOutgoingID(mailbox.getName(), newClientAccount);
        }
    }
    
    
    /**
     * A plist dict's children alternate key and value, so each pass consumes two elements. An odd
     * count makes the second next() throw, and that exception reaches the catch in
     * readOutgoingServers. The loop stops at the first unsupported AccountType. The name becomes
     * the host, or host:login when a Username is present. For example, host "mail.host" with
     * Username "ann" gives "mail.host:ann".
     */
    private final boolean getOutgoingServerOptions(List dict, MailServer newServer) {
        boolean supportAccountType = true;
        String loginName = null;
        Iterator dictIterator = dict.iterator();
        while (dictIterator.hasNext() && supportAccountType) {
            String key = MacMailUtil.getInstance().getKeyValue((XML) dictIterator.next());
            XML xmlValue = (XML) dictIterator.next();
            supportAccountType = getServerOption(key, xmlValue, newServer);
            // Only the first Username key is kept; later ones are ignored.
            if (supportAccountType && loginName == null) {
                loginName = getLoginOption(key, xmlValue);
            }
        }
        
        if (supportAccountType) {
            if (loginName == null) {
                setServerName(newServer.getHost(), newServer);
            } else {
                StringBuffer serverName = new StringBuffer();
                serverName.append(newServer.getHost());
                serverName.append(':');
                serverName.append(loginName);
                setServerName(serverName.toString(), newServer);
            }
        }
        
        return supportAccountType;
    }
    

    /**
     * Keys arrive lower-cased from getKeyValue, so equalsIgnoreCase is needed for them to match.
     * Only AccountType can return false; unknown keys are ignored and return true.
     */
    private final boolean getServerOption(String keyValue, XML xmlValue, MailServer newServer) {
        boolean supportAccountType = true;
    
        if (keyValue.equalsIgnoreCase("AccountType")) {
            supportAccountType = setMacProtocol(xmlValue, newServer);
        } else if (keyValue.equalsIgnoreCase("Hostname")) {
            setMacHostName(xmlValue, newServer);
        } else if (keyValue.equalsIgnoreCase("PortNumber")) {
            setMacPortNumber(xmlValue, newServer);
        } else if (keyValue.equalsIgnoreCase("SSLEnabled")) {
            setMacSSLEnabled(xmlValue, newServer);
        }
            
        return supportAccountType;
    }
    
    
    /**
     * Uses getValue rather than getKeyValue, so the login name keeps its original case. Returns
     * null for any other key.
     */
    private final String getLoginOption(String keyValue, XML value) {
        String loginName = null;
    
        if (keyValue.equalsIgnoreCase("Username")) {
            loginName = MacMailUtil.getInstance().getValue(value);
            log.println("user name: " + loginName);
        }
            
        return loginName;
    }
    
    
    /**
     * Same pattern as readOutgoingServers, applied to the MailAccounts array. A missing array
     * causes an exception that is caught and turned into false.
     */
    private final boolean readEmailAccounts() {
        boolean ok = false;
        
        log.println("reading email accounts");
        try {
            XML mailAccountsArray = MacMailUtil.getInstance().getMailAccountsArray(macMailPlist);
            XML accountDict;
            
            Iterator arrayIterator = mailAccountsArray.getChildren().iterator();
            while (arrayIterator.hasNext()) {
                accountDict = (XML) arrayIterator.next();
                addNextAccount(accountDict);
            }
            
            ok = true;
        } catch (Exception e) {
            log.println("Unable to read email accounts");
            log.print(e);
        }
        
        return ok;
    }

    
    /**
     * Each account dict gets fresh account, client account and server objects. Nothing is saved
     * when the dict's AccountType is unsupported.
     */
    private final void addNextAccount(XML accountDict) {
        EmailAccount newEmailAccount = new EmailAccount();
        EmailClientAccount newClientAccount = new EmailClientAccount();
        MailServer newServer = new MailServer();
        
        log.println("----adding next email account----");
        boolean supportAccountType = 
            getAccountOptions(accountDict.getChildren(), newEmailAccount, 
                newClientAccount, newServer);
        if (supportAccountType) {
            saveAccountServer(newEmailAccount, newClientAccount, newServer);
        }
        log.println("----ending next email account----");
    }

    
    /**
     * The incoming server is saved first so that its saved name can be set on the account. Both
     * server IDs are then set before saveAccount stores the account. If there is no server, the
     * incoming name stays "".
     */
    private final void saveAccountServer(EmailAccount newEmailAccount,
            EmailClientAccount newClientAccount, MailServer newServer) {
        String newServerName = "";
        
        if (newServer != null) {
            newServerName = saveIncomingServer(newServer);
        }
        
        if (newEmailAccount != null) {
            setIncomingServerName(newServerName, newEmailAccount);
            setOutgoingServerID(newEmailAccount, newClientAccount);
            saveAccount(newEmailAccount, newClientAccount);
        }
    }
    
    
    /**
     * Account keys are tried first. Any key they do not consume falls through to getServerOption,
     * so an account dict's AccountType, Hostname, PortNumber and SSLEnabled describe its incoming
     * server. An unsupported type stops the loop and returns false.
     */
    private final boolean getAccountOptions(List dict, EmailAccount newEmailAccount, 
            EmailClientAccount newClientAccount, MailServer newServer) {
        boolean supportAccountType = true;
        
        Iterator iterator = dict.iterator();
        while (iterator.hasNext() && supportAccountType) {
            String keyValue = MacMailUtil.getInstance().getKeyValue((XML) iterator.next());
            XML xmlValue = (XML) iterator.next();
            
            if (!getAccountOption(keyValue, xmlValue, newEmailAccount, newClientAccount)) {
                supportAccountType = getServerOption(keyValue, xmlValue, newServer);
            }
        }
        
        return supportAccountType;
    }
    
    
    /**
     * Returns true when the key was consumed as an account option, which tells getAccountOptions
     * not to offer it to the server options.
     */
    private final boolean getAccountOption(String keyValue, XML xmlValue, 
            EmailAccount newEmailAccount, EmailClientAccount newClientAccount) {
        boolean found = true;
    
        if (keyValue.equalsIgnoreCase("AccountName")) {
            setMacAccountName(xmlValue, newClientAccount);
        } else if (keyValue.equalsIgnoreCase("EmailAddresses")) {
            setMacEmailAddresses(xmlValue, newEmailAccount, newClientAccount);
        } else if (keyValue.equalsIgnoreCase("FullUserName")) {
            setMacUserName(xmlValue, newEmailAccount);
        } else if (keyValue.equalsIgnoreCase("SMTPIdentifier")) {
            // The SMTP identifier is rewritten to the saved outbox name before it is stored on the
            // account.
            XML value = updateOutgoingXmlValue(xmlValue);
            setMacOutgoingServerName(value, newEmailAccount);
        } else {
            found = false;
        }
        
        return found;
    }
    
    
    /**
     * Looks the identifier up in outboxes. If there is no exact match, it retries with the part
     * before the first colon, so "mail.host:ann" falls back to "mail.host". A match overwrites the
     * content of the same XML node it was given, which changes the parsed plist tree in memory.
     * With no match the value is returned unchanged.
     */
    private final XML updateOutgoingXmlValue(XML xmlValue) {
        XML value = xmlValue;
        Mailbox mailbox = null;
        
        String serverName = MacMailUtil.getInstance().getValue(value);
        if (outboxes != null) {
            mailbox = outboxes.get(serverName);
            if (mailbox == null) {
                //
                //  Fall back to the part of the name before the first colon.
                //
                int colon = serverName.indexOf(':');
                if (colon >= 0) {
                    mailbox = outboxes.get(serverName.substring(0, colon));
                }
            }
            if (mailbox != null) {
                log.println(serverName + " outbox named: " + mailbox.getName());
                serverName = mailbox.getName();

                //  Set the outgoing server name to our outbox name.
                value.setContent(serverName);
            }
        } else {
            log.println("no matching outbox for server named: " + serverName);
        }
        
        return value;
    }
    
    
    private final void setMacAccountName(XML value, EmailClientAccount account) {
        setEmailID(MacMailUtil.getInstance().getValue(value), account);
    }
    
    
    private final void setMacEmailAddresses(XML addressesArray, 
            EmailAccount emailAccount, EmailClientAccount clientAccount) {
        // Only the first entry of the addresses array is used. An empty array sets no address, and
        // the log then shows whatever address the account already had.
        String emailAddress = "";
        
        List addresses = addressesArray.getChildren();
        Iterator iterator = addresses.iterator();
        
        if (iterator.hasNext()) {
            emailAddress = MacMailUtil.getInstance().getValue((XML) iterator.next());
            setEmailAddress(emailAddress, emailAccount, clientAccount);
        }
        
        log.println("EmailAddresses: " + emailAccount.getEmailAddress());
    }
    
    
    private final void setMacUserName(XML value, EmailAccount emailAccount) {
        setUserName(MacMailUtil.getInstance().getValue(value), emailAccount);
    }
    
    
    private final void setMacOutgoingServerName(XML value, EmailAccount account) {
        setOutgoingServerName(MacMailUtil.getInstance().getValue(value), account);
    }
    
    
    /**
     * The value is lower-cased by getKeyValue. An unrecognised type passes "" to setProtocol, and
     * setProtocol's result decides whether the account or server is supported.
     */
    private final boolean setMacProtocol(XML value, MailServer server) {
        String protocol = "";
        boolean supportProtocol = false;
        
        String accountType = MacMailUtil.getInstance().getKeyValue(value);
        log.println("AccountType: " + accountType);
        
        if (accountType.equalsIgnoreCase("POPAccount")) {
            protocol = "POP3";
        } else if (accountType.equalsIgnoreCase("IMAPAccount")) {
            protocol = "IMAP";
        } else if (accountType.equalsIgnoreCase("SMTPAccount")) {
            protocol = "SMTP";
        }
        
        supportProtocol = setProtocol(protocol, server);
        return supportProtocol;
    }
    
    
    private final void setMacHostName(XML value, MailServer server) {
        setHostName(MacMailUtil.getInstance().getValue(value), server);
    }
    
    
    private final void setMacPortNumber(XML value, MailServer server) {
        setPortNumber(MacMailUtil.getInstance().getValue(value), server);
    }
    
    
    /**
     * Compared after lower-casing, so any case of "yes" enables SSL. setSecurePort runs before
     * setLinkSecurity, so it still sees the earlier link security. A PortNumber key that comes
     * after SSLEnabled in the dict overwrites any port chosen here.
     */
    private final void setMacSSLEnabled(XML value, MailServer server) {
        String linkSecurity = "none";
        String enabled = MacMailUtil.getInstance().getKeyValue(value);
        if (enabled.equalsIgnoreCase("YES")) {
            linkSecurity = "SSL";
            setSecurePort(server);
        }
        setLinkSecurity(linkSecurity, server);
    }
    
    
    /**
     * The port changes only when it equals the standard port for the server's protocol and current
     * link security. It then moves to the standard SSL port. A result of -1 means there is no
     * standard SSL port, and the port is left unchanged.
     */
    private final void setSecurePort(MailServer server) {
        int serverPort = server.getPort();
        int stdPort = ServerUtil.getStandardPort(
            server.getProtocol(), 
            server.getLinkSecurity());
            
        if (serverPort == stdPort) {
            //
            //  The server uses the standard port for its current link
            //  security, so switch it to the standard SSL port.
            //
            stdPort = ServerUtil.getStandardPort(server.getProtocol(), "SSL");
            if (stdPort != -1) {
                setPortNumber(String.valueOf(stdPort), server);
            }
        }
    }

    
    /**
     * Drops the parsed tree. It is called only from the constructor.
     */
    private final void clearPlist() { macMailPlist = null; }
    
    
    //
    //  Members
    //
    private XML macMailPlist;
    
    /**
     * Static, so every instance writes to the same log.
     */
    private static final Log log = new LogFile(); 
    
    
    //
    //  Constructor
    //
    public MacMailRead(EnvelopesOptions envelopesOptions) {
        super(envelopesOptions);
        
        // No plist is parsed until load runs.
        clearPlist();
        tigerClientServers = new TigerOutgoingServers();
    }
    
}
