package com.solmevia.envelopes.client;

import com.solmevia.envelopes.io.EmailAccounts;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.util.List;

// implements EmailClient but needs to
// be extended to use a specific
// registry section and hold
// account numbers
final class OutlookExpressClient extends AbstractOutlookClient {


    // logging
    private final static Log log = new LogFile();

    // email clients have many email accounts
    // each account is numbered 1, 2, 3..n
    // we are recording the numbers of the
    // Tiger accounts, for later removal or restoration
    private static List accountNumbers = null;


    // outlook registry main section
    private final String primaryKey;


    // constructor
    public OutlookExpressClient(EnvelopesOptions envelopesOptions) {
        // accountNumbers is static and shared with every instance of this class. Configure and
        // restore pass null to the writer until loadClientSettings has run.
        super(envelopesOptions);
        // Accounts are read and written under the Accounts subsection of the main section.
        primaryKey = ExpressPrimaryRegKey + "\\Accounts";
    }


    // get client name
    public final String getClientName() {
        return ExpressClientName;
    }


    // is client installed?
    protected final boolean isInstalled() {
        final boolean installed = isOutlookInstalled(primaryKey);
        getLog().println("installed: " + installed);
        return installed;
    }

    // load mail client settings
    protected final AbstractMailRead loadClientSettings() {

        // get reader
        final OutlookExpressRead mailRead =
            new OutlookExpressRead(envelopesOptions,
                                   primaryKey);

        // defined?
        if (mailRead != null) {

            // set account numbers read from client
            mailRead.setAccountNumbers(accountNumbers);

            // load
            mailRead.load();

            // get account numbers read from client
            accountNumbers = mailRead.getAccountNumbers();
        }

        // return
        return mailRead;
    }

    // configure client accounts
    protected final boolean configureClientAccounts(List email) {

        // get writer
        final OutlookExpressWrite mailWrite =
            new OutlookExpressWrite(envelopesOptions,
                                    emailClient,
                                    primaryKey,
                                    accountNumbers);

        // configure account
        return mailWrite.configure(email);
    }

    // restore email accounts and their servers
    protected final boolean restoreAcctsAndServers
        (EmailAccounts updAccounts) {

        // get writer
        final OutlookExpressWrite mailWrite =
            new OutlookExpressWrite(envelopesOptions,
                                    emailClient,
                                    primaryKey,
                                    accountNumbers);

        // restore accounts
        return mailWrite.restore(updAccounts);
    }

    /**
     * Returns this class's own static log, so its lines stay apart from the 2K client's.
     */
    protected final Log getLog() {
        return log;
    }
}
