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
final class Outlook2KClient extends AbstractOutlookClient {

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
    public Outlook2KClient(EnvelopesOptions envelopesOptions) {
        // accountNumbers is static, so every instance of this class shares the numbers from the
        // last load. Each writer gets that list, which stays null until loadClientSettings has run
        // once.
        super(envelopesOptions);
        // Reader and writer both work on the Accounts subsection below the main section, not on
        // the main section itself.
        primaryKey = TwoKPrimaryKey + "\\Accounts";
    }


    // get client name
    public final String getClientName() {
        return TwoKClientName;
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
        final Outlook2KRead mailRead =
            new Outlook2KRead(envelopesOptions, primaryKey);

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
        final Outlook2KWrite mailWrite =
            new Outlook2KWrite(envelopesOptions,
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
        final Outlook2KWrite mailWrite =
            new Outlook2KWrite(envelopesOptions,
                               emailClient,
                               primaryKey,
                               accountNumbers);

        // restore accounts
        return mailWrite.restore(updAccounts);
    }

    // get log
    protected final Log getLog() {
        return log;
    }

}
