/*
 * Rewrites Outlook mail account settings in the Windows registry so that accounts matching Tiger
 * accounts point at Tiger's incoming and outgoing servers. configure first writes a text backup
 * for each matched Tiger account. It then finds, for each client account, the registry account key
 * whose stored email address matches, exports that key to a .reg backup, and overwrites its
 * server, login, port and security values. Subclasses supply primaryKey, the three subkey names,
 * accountNumbers and util, which all start as null and are never assigned here. Every backup goes
 * to the shared backup directory under a file name derived from the email address.
 */
package com.solmevia.envelopes.client;

import com.valbeza.io.FileSystem;
import com.valbeza.runtime.WindowsRegistry;
import com.solmevia.envelopes.control.DirFilesUtil;
import com.solmevia.envelopes.io.AbstractMailServers;
import com.solmevia.envelopes.io.EmailAccount;
import com.solmevia.envelopes.io.EmailAccounts;
import com.solmevia.envelopes.io.EmailClient;
import com.solmevia.envelopes.io.EmailClientAccount;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.envelopes.io.MailServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/** Writes the Tiger account and server settings to Outlook's registry
 *  entries, backing up the previous settings first. */
abstract class AbstractOutlookWrite extends AbstractMailWrite implements OutlookConstants {

    /**
     * Extension for registry export backups; text backups use the extension on the next line, and
     * getLastBackupFile searches only for text backups.
     */
    private static final String RegBackupExt    = ".reg";
    private static final String TxtBackupExtension = ".txt";

    /* instance variables */

    /** Key in registry that holds account properties. */
    protected String primaryKey;

    /** Email address sub-key. */
    protected String emailAddressSubkey;

    /** POP3 login name sub-key. */
    protected String pop3LoginNameSubkey;

    /** Imap login name sub-key. */
    protected String imapLoginNameSubkey;

    /** List of account numbers. */
    protected List accountNumbers;

    /** Outlook utilities. */
    protected AbstractOutlookUtil util;

    /**
     *  Configures the account settings on the mail server.  Returns true if
     *  successful, false if failure.
     */
    protected boolean configure(List clientAccounts) {
        boolean success = false;
        // The constant is always true, so configure always takes the Tiger branch of
        // updateRegistry.
        final boolean ForTiger = true;

        success = configClient(clientAccounts, ForTiger);
        getLog().println("configured accounts: " + success);
        return success;
    }

    /**
     *  Restores nothing; always returns true.
     */
    protected boolean restore(EmailAccounts removedAccounts) {
        boolean restored = true;

        return restored;
    }

    /** Backs up the client accounts' settings, then updates the accounts. */
    private final boolean configClient(List clientAccounts, boolean forTiger) {
        boolean success = false;

        try {
            // Backups must come first: backupAccounts creates a fresh text file per address, and
            // saveLogin, reached later through updateAccounts, appends the old login to the newest
            // text file for that address.
            backupAccounts(clientAccounts);
            success = updateAccounts(clientAccounts, forTiger);
        } catch(Exception e) {
            // Any exception from the backup or the update is logged and reported as false, so
            // callers never see it thrown.
            getLog().print(e);
        }
        return success;
    }
            
    /** Uses a list of account numbers to process the accounts and servers
        from the selected email clients. */
    private final boolean updateAccounts(List clientAccounts, boolean forTiger)
    {
        // Starts true, so a null or empty accountNumbers list, or an empty clientAccounts list,
        // only logs and still returns true.
        boolean success = true;
        
        if (accountNumbers == null || accountNumbers.size() <= 0) {
            getLog().println("unable to get any accounts");
        } else {
            Iterator iterator = clientAccounts.iterator();
            EmailClientAccount account = null;
            while (iterator.hasNext()) {
                account = (EmailClientAccount)iterator.next();
                // Every client account is attempted even after one fails; a single failed lookup
                // makes the overall result false.
                if (!updateAccount(account.getEmailAddress(), accountNumbers, forTiger)) {
                    success = false;
                }
            }
        }
        return success;
    }
    
    /** Sets the client account specified by the email address and the associated
        server settings to the settings for the Tiger account.  True is returned
        if successful, false if failure.
        
        If the account and or its settings cannot be found, this method does not
        throw an exception.
     */
    private final boolean updateAccount(String emailAddress,
                                        List accountNumbers,
                                        boolean forTiger)
    {
        boolean success = true;
        // The Tiger account is looked up in the inherited map by the client's address; no match is
        // logged but still counts as success.
        EmailAccount tigerAccount = clientEmailAccounts.get(emailAddress);
        if (tigerAccount == null) {
            getLog().println("matching Tiger account not found for " + emailAddress);
        } else {
            boolean accountFound = false;
            Iterator acctIterator = accountNumbers.iterator();
            // Stops at the first registry account whose stored address matches, ignoring case, so
            // a later account with the same address is left unchanged.
            while (acctIterator.hasNext() && !accountFound) {
                String accountNumber = (String)acctIterator.next();
                String key = util.getAcctNumberKeyName(primaryKey, accountNumber);
                String address = util.getSpecialData(key, emailAddressSubkey);
                // A null stored address simply fails the match, but emailAddress itself must be
                // non-null for this call.
                if (emailAddress.equalsIgnoreCase(address)) {
                    getLog().println("updating settings for " + address);
                    updateRegistry(key, tigerAccount, forTiger);
                    accountFound = true;
                }
            }
            // Only a missing registry account counts as failure; a missing server inside
            // updateRegistry is logged but does not change the result.
            if (!accountFound) {
                success = false;
                getLog().println("unable to find account for " + emailAddress);
            }
        }
        return success;
    }
    
    /** Updates the following registry settings to the specified settings:
        .*Server
        .*User
        .*Port
        .*Security
        .*Use SSL
     */
    private final void updateRegistry(String key,
                                      EmailAccount account,
                                      boolean forTiger)
    {
        // When forTiger is false nothing in the registry changes and only a message is logged.
        if (forTiger) {
            // The export happens before either server is touched, so the .reg file holds the key's
            // values as they were before this update.
            backupRegistryEntry(account.getEmailAddress(), key);
            // Servers are looked up by the names stored on the Tiger account; if one side is
            // missing, the other side is still updated.
            AbstractMailServers clientIncomingServers = envelopesOptions.getRemoteIncomingServers();
            MailServer incomingServer = clientIncomingServers.get(account.getInServerName());
            if (incomingServer == null) {
                getLog().println("unable to get incoming server for " + account.getInServerName());
            } else {
                updateIncomingServer(key, account.getEmailAddress(),
                                     incomingServer.getProtocol(), incomingServer.getHost());
            }
            AbstractMailServers clientOutgoingServers = envelopesOptions.getRemoteOutgoingServers();
            MailServer outgoingServer = clientOutgoingServers.get(account.getOutServerName());
            if (outgoingServer == null) {
                getLog().println("unable to get outgoing server for " + account.getOutServerName());
            } else {
                updateOutgoingServer(key, outgoingServer.getHost());
            }
        } else {
            getLog().println("need to get the previously used settings");
        }
    }
    
    
    /** Updates the incoming server settings. */
    private final void updateIncomingServer(String key, String emailAddress, String protocol, String incomingHost) {
        // POP3 value names are the default; only a protocol exactly equal to "IMAP", case
        // included, switches to the IMAP names, so "imap" would use the POP3 ones.
        String serverRegSubkey = "POP3 Server";
        String loginNameSubkey = pop3LoginNameSubkey;
        String portRegSubkey = "POP3 Port";
        String secureSubkey = "POP3 Secure Connection";
        String useSslSubkey = "POP3 Use SSL";
        if (protocol.equals("IMAP")) {
            serverRegSubkey = "IMAP Server";
            loginNameSubkey = imapLoginNameSubkey;
            portRegSubkey = "IMAP Port";
            secureSubkey = "IMAP Secure Connection";
            useSslSubkey = "IMAP Use SSL";
        }
        String host = util.getSpecialData(key, serverRegSubkey);
        // The registry host must equal the host of the remote server named on the Tiger account,
        // ignoring case, for example "Mail.Example.com" against "mail.example.com"; otherwise
        // nothing under this key changes.
        if (host == null || !host.equalsIgnoreCase(incomingHost)) {
            getLog().println("hosts do not match; client: " + host + " tiger: " + incomingHost);
        } else {
            String oldLogin = util.getSpecialData(key, loginNameSubkey);
            String port = util.getPlainData(key, portRegSubkey);
            String security = util.getPlainData(key, secureSubkey);
            String useSsl = util.getPlainData(key, useSslSubkey);

            String linkSecurity = util.getLinkSecurity(security, useSsl);
            // The client's current values are captured in the inherited field before any registry
            // write and before getProxyUser and getTigerIncomingServer are called; name and host
            // both take the registry host.
            currentIncomingServer = new MailServer();
            currentIncomingServer.setProtocol(protocol);
            currentIncomingServer.setName(host);
            currentIncomingServer.setHost(host);
            currentIncomingServer.setPort(port);
            currentIncomingServer.setLinkSecurity(linkSecurity);

            String newLogin = getProxyUser(oldLogin, emailAddress, host);
            //  Protect against a missing login to avoid emptying the old
            //  value.
            if (newLogin != null && newLogin.length() > 0) {
                // The old login is appended to the backup only when a new one was written, so the
                // backup records exactly the value that was replaced.
                util.setSpecialData(key, loginNameSubkey, newLogin);
                //  Save the old login to the backup file.
                saveLogin(emailAddress, protocol, oldLogin);
            }
            // If Tiger's incoming server is unavailable, the login may already have changed while
            // host, port and security keep their old values.
            MailServer server = getTigerIncomingServer();
            if (server == null) {
                getLog().println("unable to get Tiger's incoming host");
            } else {
                util.setSpecialData(key, serverRegSubkey, server.getHost());
                getLog().println("  new host: " + server.getHost());
                util.setPlainData(key, portRegSubkey, server.getPort());
                getLog().println("  new port: " + server.getPort());
                //  Clear the security and use SSL settings.
                util.setPlainData(key, secureSubkey, 0);
                getLog().println("  new security: 0");
                util.setPlainData(key, useSslSubkey, 0);
                getLog().println("  new use ssl: 0");
            }
        }
    }

    /** Updates the outgoing server settings. */
    private final void updateOutgoingServer(String key, String outgoingHost) {
        // Unlike updateIncomingServer, the outgoing side has no login rewrite and always uses the
        // SMTP value names.
        String protocol = "SMTP";
        String host = util.getSpecialData(key, "SMTP Server");
        // Same host check as for incoming: a case-insensitive mismatch, or a missing registry
        // host, leaves the key untouched.
        if (host == null || !host.equalsIgnoreCase(outgoingHost)) {
            getLog().println("hosts do not match; client: " + host + " tiger: " + outgoingHost);
        } else {
            String port = util.getPlainData(key, "SMTP Port");
            String security = util.getPlainData(key, "SMTP Secure Connection");
            String useSsl = util.getPlainData(key, "SMTP Use SSL");

            String linkSecurity = util.getLinkSecurity(security, useSsl);
            // The client's current SMTP values are captured in the inherited field before
            // getTigerOutgoingServer is called.
            currentOutgoingServer = new MailServer();
            currentOutgoingServer.setProtocol(protocol);
            currentOutgoingServer.setName(host);
            currentOutgoingServer.setHost(host);
            currentOutgoingServer.setPort(port);
            currentOutgoingServer.setLinkSecurity(linkSecurity);

            MailServer server = getTigerOutgoingServer();
            if (server == null) {
                getLog().println("unable to get Tiger's outgoing host");
            } else {
                util.setSpecialData(key, "SMTP Server", server.getHost());
                getLog().println("  new host: " + server.getHost());
                util.setPlainData(key, "SMTP Port", server.getPort());
                getLog().println("  new port: " + server.getPort());
                //  Clear the security and use SSL settings.
                util.setPlainData(key, "SMTP Secure Connection", 0);
                getLog().println("  new security: 0");
                util.setPlainData(key, "SMTP Use SSL", 0);
                getLog().println("  new use ssl: 0");
            }
        }
    }

    /** Backup the registry entry before it changes. */
    private final void backupRegistryEntry(String emailAddress, String key) {
        File backupFile = getNewRegBackupFile(emailAddress);
        String filename = backupFile.getPath();
        boolean success = WindowsRegistry.exportEntries(filename, key);
        getLog().println("exported " + key + " to " + filename + ": " + success);
        // The copy is made only after a successful export; its name is the new backup's name plus
        // ".pre.envelopes", so "a.example.com.reg" gives "a.example.com.reg.pre.envelopes" and
        // "a.example.com.1.reg" gives its own copy, and an existing copy is never overwritten.
        if (success) {
        //  Save a copy of the pre-envelopes registry entries.
            String basename = backupFile.getName();
            File f = new File(backupFile.getParent(), basename + ".pre.envelopes");
            if (!f.exists()) {
                try {
                    FileSystem.copyFile(backupFile, f);
                    getLog().println("saved " + key + " to " + f.getPath());
                } catch (Exception e) {
                    // A failed copy is only logged; the exported .reg file stays in place.
                    getLog().println("unable to save pre-envelopes registry entry to " + f.getPath());
                    getLog().print(e);
                }
            }
        }
    }

    /** Saves the settings to a text file. */
    private final void backupAccounts(List clientAccounts) {
        // Only client accounts with a Tiger account of the same address get a text backup; the
        // rest are skipped without a log line.
        Iterator iterator = clientAccounts.iterator();
        EmailClientAccount clientAccount;
        EmailAccount tigerAccount;
        while (iterator.hasNext()) {
            clientAccount = (EmailClientAccount)iterator.next();
            tigerAccount = clientEmailAccounts.get(clientAccount.getEmailAddress());
            if (tigerAccount != null) {
                saveSettings(tigerAccount);
            }
        }
    }

    /** Save some settings to a file.  This will cause any existing data to
        be overwritten. */
    private final boolean saveSettings(EmailAccount tigerAccount) {
        boolean success = true;
        String emailAddress = tigerAccount.getEmailAddress();
        PrintWriter outputData = null;
        FileOutputStream outputStream = null;
        // The file name comes from getNewTextBackupFile, which only returns a name not yet in use,
        // so each run starts a new numbered text file.
        File outputFile = getNewTextBackupFile(emailAddress);

        try {
            outputStream = new FileOutputStream(outputFile.getPath(), false);
            outputData = new PrintWriter(outputStream);
            // Lines are written in a fixed order: EMAILADDRESS, then the OUTGOING server lines,
            // then the INCOMING ones, each as name=value.
            saveOutputLine("EMAILADDRESS", emailAddress, outputData);
            saveServer(tigerAccount.getOutServerName(),
                       envelopesOptions.getRemoteOutgoingServers(),
                       "OUTGOING", outputData);
            saveServer(tigerAccount.getInServerName(),
                       envelopesOptions.getRemoteIncomingServers(),
                       "INCOMING", outputData);
        } catch (Exception e) {
            success = false;
            getLog().print(e);
        }
        // Closing runs whether or not writing failed; the result is false only when an exception
        // escaped the try block.
        closeOutputFile(outputStream, outputData);
        return success;
    }

    /** Saves the login name to file. */
    private final boolean saveLogin(String emailAddress, String protocol,
                                    String login)
    {
        boolean success = true;
        PrintWriter outputData = null;
        FileOutputStream outputStream = null;
        // Appends to the newest text backup for the address, normally the one backupAccounts
        // created earlier in the same configure run; if none exists, a new file is started.
        File outputFile = getLastBackupFile(emailAddress);
        try {
            outputStream = new FileOutputStream(outputFile.getPath(), true);
            outputData = new PrintWriter(outputStream);
            // The line's key is the registry value name of the login, so a POP3 login is written
            // as that subkey name, "=", and the old login; a null old login is logged and not
            // written.
            String loginNameSubkey = pop3LoginNameSubkey;
            if (protocol.equals("IMAP")) {
                loginNameSubkey = imapLoginNameSubkey;
            }
            saveOutputLine(loginNameSubkey, login, outputData);
        } catch (Exception e) {
            success = false;
            getLog().print(e);
        }
        closeOutputFile(outputStream, outputData);
        return success;
    }

    /** Saves a server's settings to the output file. */
    private final void saveServer(String serverName, AbstractMailServers servers, String typeServer, PrintWriter outputData) {
        // An unknown server name writes nothing for that side; otherwise six lines are written
        // with typeServer as a prefix, such as "INCOMINGHOST=..." and "INCOMINGPORT=..." with the
        // port turned into text by String.valueOf.
        MailServer server = servers.get(serverName);
        if (server != null) {
            saveOutputLine(typeServer + "NAME", server.getName(), outputData);
            saveOutputLine(typeServer + "PROTOCOL", server.getProtocol(), outputData);
            saveOutputLine(typeServer + "HOST", server.getHost(), outputData);
            saveOutputLine(typeServer + "PORT", String.valueOf(server.getPort()), outputData);
            saveOutputLine(typeServer + "AUTHENTICATION", server.getAuthentication(), outputData);
            saveOutputLine(typeServer + "LINKSECURITY", server.getLinkSecurity(), outputData);
        }
    }

    /** Outputs a line consisting of name=value. */
    private final void saveOutputLine(String attribute, String value, PrintWriter outputData)
    {
        try {
            // A null value is logged and skipped rather than written as "attribute=null".
            if (value == null) {
                getLog().println(attribute + " was not saved; no associated value");
            } else {
                outputData.println(attribute + '=' + value);
            }
        } catch (Exception e) {
            getLog().print(e);
        }
    }

    /** Closes the file without throwing if there is trouble. */
    private final void closeOutputFile(FileOutputStream outputStream, PrintWriter outputData) {
        // The writer is closed first so its buffered lines reach the stream before the stream
        // itself is closed.
        if (outputData != null) {
            try {
                outputData.close();
            } catch (Exception t) {
                getLog().print(t);
            }
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Exception t) {
                getLog().print(t);
            }
        }
    }

    private final File getNewRegBackupFile(String emailAddress) {
        return getNewBackupFile(emailAddress, RegBackupExt, "registry");
    }

    private final File getNewTextBackupFile(String emailAddress) {
        return getNewBackupFile(emailAddress, TxtBackupExtension, "settings");
    }

    /** Returns a File to use for backup purposes. If the suggested file
        already exists, increment it up to 100 times until one that doesn't
        exist is found.  Null is returned if no new backup file is available. */
    private final File getNewBackupFile(String emailAddress, String extension,
                                        String backupType)
    {
        // Tries the plain name first, then numbered names: if "a.example.com.reg" exists, it tries
        // "a.example.com.1.reg" and so on up to "a.example.com.100.reg", 101 names in all.
        final int MaxBackups = 100;
        File backupFile = null;
        File dir = DirFilesUtil.getInstance().getBackupDir();
        String address = getBaseFilename(emailAddress);
        int count = 0;
        String filename = address + extension;
        File f = new File(dir, filename);
        while (f.exists() && count < MaxBackups) {
            count++;
            filename = address + '.' + count + extension;
            f = new File(dir, filename);
        }
        // If all 101 names exist, the loop ends with f still existing and null is returned.
        if (!f.exists()) {
            backupFile = f;
            getLog().println("backing up " + backupType + " to " + backupFile.getPath());
        }
        return backupFile;
    }

    /** Returns the last text backup file for the given email address.  If
        the file doesn't exist, a new backup file is returned.
     */
    private final File getLastBackupFile(String emailAddress) {
        File backupFile = null;
        String filename = null;
        File dir = DirFilesUtil.getInstance().getBackupDir();
        String address = getBaseFilename(emailAddress);
        String name;
        File f;
        // File.list returns null when the directory can't be read, and then a new backup file is
        // used.
        String[] files = dir.list();
        if (files != null) {
            // Starting at 0 means a file whose modification time reads as 0 is never chosen.
            long lastModified = 0;
            for (int i = 0;i < files.length;i++) {
                name = files[i];
                f = new File(dir, name);
                // Any name beginning with the base name and ending in ".txt" qualifies, for
                // example "a.example.com.txt" and "a.example.com.2.txt", and the more recently
                // modified one wins.
                if (name.startsWith(address) && name.endsWith(TxtBackupExtension)
                        && (f.lastModified() > lastModified)) {
                    lastModified = f.lastModified();
                    filename = name;
                }
            }
        }
        if (filename == null) {
            backupFile = getNewBackupFile(emailAddress,
                                          TxtBackupExtension, "settings");
        } else {
            backupFile = new File(dir, filename);
        }
        return backupFile;
    }

    /** Replaces problem characters in an email address so it can be used
        as a filename. */
    private final String getBaseFilename(String emailAddress) {
        // A fixed English/US locale keeps lowercasing independent of the default locale; under a
        // Turkish default, for example, 'I' would otherwise become a dotless i.
        Locale locale = new Locale(Locale.ENGLISH.getLanguage(), Locale.US.getCountry());
        String baseFilename = emailAddress.toLowerCase(locale);
        baseFilename = baseFilename.replace('@', '.');
        baseFilename = baseFilename.replace('_', '.');
        baseFilename = baseFilename.replace('-', '.');
        return baseFilename;
    }

    /* **************************************************
     * Protected and private methods for internal use
     * **************************************************
     */

    private final void initFields() {
        // Every field starts null; a subclass must set them before configure runs, and a null
        // accountNumbers only produces the "unable to get any accounts" log line.
        primaryKey        = null;
        emailAddressSubkey = null;
        pop3LoginNameSubkey = null;
        imapLoginNameSubkey = null;
        accountNumbers    = null;
        util              = null;
    }

    /* **************************************************
     * Startup, shutdown, and other maintenance
     * **************************************************
     */

    public AbstractOutlookWrite(EnvelopesOptions options,
                         EmailClient client)
    {
        super(options, client);
        initFields();
    }
}
