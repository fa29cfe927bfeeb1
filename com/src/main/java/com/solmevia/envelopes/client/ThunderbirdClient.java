/*
 * Thunderbird client handler that detects an install by looking for its prefs file, loads accounts
 * with ThunderbirdRead, and configures or restores them with ThunderbirdWrite. The outboxes and
 * last outgoing server id captured while loading are handed to every write, so loadClientSettings
 * has to run first; until it does, both are still null from initialize.
 */
package com.solmevia.envelopes.client;

import com.solmevia.envelopes.io.EmailAccounts;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.util.List;

/**
 * The Mozilla Thunderbird mail client info manager.
 */
final class ThunderbirdClient
extends AbstractMailClient 
implements ThunderbirdConstants {

    private final static Log log = new LogFile();
    
    final public String getClientName() { return ThunderbirdClientName; }

    final protected boolean isInstalled() {
        boolean installed = true;
        
        // there are multiple possible config locations, so just search for prefs.js in appropriate spot
        String filename = ThunderbirdUtil.getInstance().getConfigFilename();
        // The initial true is always overwritten; only the existence of the prefs file named by
        // ThunderbirdUtil decides the result.
        installed = MailUtil.getInstance().dataFileExists(filename);
        getLog().println("installed: " + installed);

        return installed;
    }
    
    final protected boolean configureClientAccounts(List clientAccounts) {
        // A fresh writer is built per call, so it sees the outboxes and server id as they are at
        // that moment.
        AbstractMailWrite mailWrite = new ThunderbirdWrite(envelopesOptions, emailClient, outboxes, lastOutgoingID);
        return mailWrite.configure(clientAccounts);
    }

    final protected boolean restoreAcctsAndServers(EmailAccounts removedAccounts) {
        AbstractMailWrite mailWrite = new ThunderbirdWrite(envelopesOptions, emailClient, outboxes, lastOutgoingID);
        return mailWrite.restore(removedAccounts);
    }
    
    final protected AbstractMailRead loadClientSettings() {
        // load settings if we can
        ThunderbirdRead mailRead = null;
        mailRead = new ThunderbirdRead(envelopesOptions);
        if( mailRead != null ) {
            mailRead.load();
            // Both values are kept so a later write can re-save them; the outbox count is logged
            // only when the read produced outboxes with a mailbox list.
            outboxes = mailRead.getOutboxes();
            if (outboxes != null && outboxes.getMailboxes() != null) {
                getLog().println("Outboxes: " + outboxes.getMailboxes().size());
            }
            lastOutgoingID = mailRead.getLastOutgoingID();
            getLog().println("last outgoing server id: " + lastOutgoingID);
        }

        return mailRead;
    }

    final protected Log getLog() { return log; }
    
    // items from loaded prefsfile saved for re-save
    private Mailboxes outboxes; // outboxes
    private String lastOutgoingID; // final smtp server id pref item
    
    private final void initialize() {
        outboxes = null;
        lastOutgoingID = null;
    }

    public ThunderbirdClient( EnvelopesOptions envelopesOptions ) {
        super(envelopesOptions);

        initialize();
    }

}
