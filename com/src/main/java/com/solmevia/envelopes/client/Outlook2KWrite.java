package com.solmevia.envelopes.client;

import com.solmevia.envelopes.io.EmailClient;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.util.List;

// configures an Outlook client
// from one or more EmailAccount specified
// in mailboxes and servers
final class Outlook2KWrite extends AbstractOutlookWrite {


    // logging
    private final static Log log = new LogFile();


    // get log
    protected final Log getLog() {
        // accountNumbers is stored as given: the client's static list, or null before any load.
        return log;
    }


    // cstr
    public Outlook2KWrite(final EnvelopesOptions options,
                          final EmailClient emailClient,
                          final String primaryKey,
                          final List accountNumbers) {

        // construct base
        super(options, emailClient);

        // set the registry section
        this.primaryKey = primaryKey;

        // tiger accounts numbers
        this.accountNumbers = accountNumbers;

        // super's email attributes
        emailAddressSubkey = ExpressEmailAddressSubkey;
        // POP3 and IMAP accounts keep the login under different value names, so both are set. All
        // three names come from the Express constants.
        pop3LoginNameSubkey = ExpressPop3LoginNameSubkey;
        imapLoginNameSubkey = ExpressImapLoginNameSubkey;

        // get utility functions
        util = new Outlook2KUtil();
    }
}
