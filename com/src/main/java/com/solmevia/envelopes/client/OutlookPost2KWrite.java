/*
 * Writes account settings into Outlook registry entries under the given profile key, supplying
 * AbstractOutlookWrite with this client's value names Email, POP3 User and IMAP User and an
 * OutlookPost2KUtil for converting values to registry data.
 */
package com.solmevia.envelopes.client;

import com.solmevia.envelopes.io.EmailClient;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.util.List;

final class OutlookPost2KWrite extends AbstractOutlookWrite {

    final protected Log getLog() { return log; }
    
    final private static Log log = new LogFile();
    
    // public

    public OutlookPost2KWrite( EnvelopesOptions options, EmailClient client, String registryKey, List numbers ) {
        super( options, client );

        primaryKey = registryKey;
        accountNumbers = numbers;

        emailAddressSubkey = "Email";
        pop3LoginNameSubkey = "POP3 User";
        imapLoginNameSubkey = "IMAP User";

        util = new OutlookPost2KUtil(); // TODO: push this into parent constructor?
    }

}
