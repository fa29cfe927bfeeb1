/*
 * Outlook client handler that finds the Outlook profile key in the registry, loads the configured
 * accounts through OutlookPost2KRead, and configures or restores them through OutlookPost2KWrite.
 * isInstalled may switch primaryKey to an alternate profile key, so it should run before the read
 * and write methods, which all use the current primaryKey. The account number list is static and
 * is filled by loadClientSettings, so every later write, even one from another instance, works on
 * the accounts that were last loaded.
 */
package com.solmevia.envelopes.client;

import com.solmevia.envelopes.io.EmailAccounts;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.util.List;

/**
 * Load and config Windows Outlook client.
 */
final class OutlookPost2KClient
extends AbstractOutlookClient {
    
    final public String getClientName() {
        return "Outlook";
    }
    
    final protected boolean isInstalled() {
        
        boolean installed = false;
        
        // Tries the default profile key first; only when it is missing is primaryKey replaced by
        // the alternate key, which then stays in effect for this instance even if that check fails
        // too.
        installed = isOutlookInstalled( primaryKey );
        if( !installed ) {
            getLog().println("installed " + primaryKey + ": " + installed);
            
            // fall back to the alternate profile key
            primaryKey = "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows NT\\CurrentVersion\\Windows Messaging Subsystem\\Profiles\\Microsoft Outlook Internet Settings\\9375CFF0413111d3B88A00104B2A6676";
            installed = isOutlookInstalled( primaryKey );
        }

        getLog().println("installed " + primaryKey + ": " + installed);

        return installed;
    }

    final protected boolean configureClientAccounts(List clientAccounts) {
        // A fresh writer is built per call, so it sees primaryKey and the shared account list as
        // they are at that moment.
        AbstractMailWrite mailWrite = new OutlookPost2KWrite(envelopesOptions, emailClient, primaryKey, accountNumbers);
        return mailWrite.configure(clientAccounts);
    }
    
    final protected boolean restoreAcctsAndServers(EmailAccounts removedAccounts) {
        AbstractMailWrite mailWrite = new OutlookPost2KWrite(envelopesOptions, emailClient, primaryKey, accountNumbers);
        return mailWrite.restore(removedAccounts);
    }

    final protected AbstractMailRead loadClientSettings() {
        OutlookPost2KRead mailRead;

        mailRead = new OutlookPost2KRead(envelopesOptions, primaryKey);
        if( mailRead != null ) {
            // Handing the current list in before load and taking the loaded list back keeps the
            // static list in step with what the read found.
            mailRead.setAccountNumbers( accountNumbers ); // MULTIACCOUNT
            mailRead.load();
            accountNumbers = mailRead.getAccountNumbers(); // MULTIACCOUNT: get loaded accounts
        }
        
        return mailRead;
    }
    
    final protected Log getLog() {
        return log;
    }

    final private static Log log = new LogFile();
    
    // registry
    private String primaryKey;

    private final void initialize() {
        primaryKey = null;
    }

    // MULTIACCOUNT: All read/write instances must use the same set of accounts
    private static List accountNumbers = null;

    public OutlookPost2KClient( EnvelopesOptions options ) {
        super( options );

        initialize();
        primaryKey = "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows NT\\CurrentVersion\\Windows Messaging Subsystem\\Profiles\\Outlook\\9375CFF0413111d3B88A00104B2A6676";
    }

}
