/*
 * Connects the Mac Mail application to the shared client flow. loadClientSettings reads the
 * settings with MacMailRead and keeps its Tiger outgoing servers and outboxes.
 * configureClientAccounts and restoreAcctsAndServers then pass these to a new MacMailWrite on each
 * call. Before loading they are null, as the constructor leaves them.
 */
package com.solmevia.envelopes.client;

import com.solmevia.envelopes.io.EmailAccounts;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.envelopes.io.TigerOutgoingServers;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.util.List;

final class MacMailClient extends AbstractMailClient 
                                implements MacMailConstants {

    private static final Log log = new LogFile();
    
    /**
     * Filled by loadClientSettings and handed to every MacMailWrite this client creates.
     */
    private TigerOutgoingServers clientTigerServers;
    private Mailboxes outboxes;
    
    public final String getClientName() {
        return MacMailClientName;
    }

    protected final boolean configureClientAccounts
                                    (List clientAccounts) {
        // A new writer is created for each call, so no write state carries over between configure
        // and restore.
        AbstractMailWrite mailWrite = 
            new MacMailWrite
                (envelopesOptions, emailClient,
                 clientTigerServers, outboxes);
        return mailWrite.configure (clientAccounts);
    }

    protected final boolean restoreAcctsAndServers
                                    (EmailAccounts removedAccounts) {
        AbstractMailWrite mailWrite = 
            new MacMailWrite
                (envelopesOptions, emailClient,
                 clientTigerServers, outboxes);
        return mailWrite.restore (removedAccounts);
    }

    // installed if the standard Mail config file exists

    protected final boolean isInstalled() {
        boolean installed = false;
        String filename = MacMailUtil.getInstance().getStdConfigName();
        installed = MailUtil.getInstance().dataFileExists (filename);
        getLog().println ("installed: " + installed);
        return installed;
    }

    protected final AbstractMailRead loadClientSettings() {
        MacMailRead mailRead = new MacMailRead (envelopesOptions);
        if (mailRead != null) {
            mailRead.load();
            clientTigerServers = mailRead.getTigerClientServers();
            if (clientTigerServers != null &&
                        clientTigerServers.getServerNames() != null) {
                // Logging is skipped when the reader gave no servers or no name list.
                getLog().println ("Tiger outgoing servers: " +
                        clientTigerServers.getServerNames());
            }
            outboxes = mailRead.getOutboxes();
            if (outboxes != null &&
                        outboxes.getMailboxes() != null) {
                getLog().println ("Outboxes: " +
                        outboxes.getMailboxes().size());
            }
        }
        return mailRead;
    }
    
    protected final Log getLog() {
        return log;
    }
    
    private final void resetFields() {
        clientTigerServers = null;
        outboxes = null;
    }
    
public MacMailClient (EnvelopesOptions options) {
        super (options);
        resetFields();
    }

}
