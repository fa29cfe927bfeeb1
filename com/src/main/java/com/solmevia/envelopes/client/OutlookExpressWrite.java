/*
 * Writes account settings into Outlook Express registry entries by handing the shared write logic
 * in AbstractOutlookWrite the account's registry key, the account number list, Outlook Express's
 * own value names and an OutlookExpressUtil for data conversion.
 */
package com.solmevia.envelopes.client;

import com.solmevia.envelopes.io.EmailClient;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.util.List;

final class OutlookExpressWrite extends AbstractOutlookWrite {

    final protected Log getLog() { return log; }
    
    final private static Log log = new LogFile();
    
    // public

    public OutlookExpressWrite(EnvelopesOptions options, EmailClient client, String registryKey, List numbers) {
        super(options, client);

        primaryKey = registryKey;
        accountNumbers = numbers;

        emailAddressSubkey = "SMTP Email Address";
        pop3LoginNameSubkey = "POP3 User Name";
        imapLoginNameSubkey = "IMAP User Name";

        util = new OutlookExpressUtil(); // TODO: push this into parent constructor?
    }

}
