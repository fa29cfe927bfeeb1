package com.solmevia.envelopes.client;

import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

// reads settings in Microsoft Outlook Express
// into collections of mailboxes and servers
final class OutlookExpressRead extends AbstractOutlookRead {

    // logging
    private final static Log log = new LogFile();


    // get log
    protected final Log getLog() {
        return log;
    }


    // cstr
    public OutlookExpressRead(final EnvelopesOptions envelopesOptions,
                              final String primaryKey) {

        // construct base
        super(envelopesOptions);

        // set the registry section
        this.primaryKey = primaryKey;

        // get sections and subsections
        emailAddressSubkey = ExpressEmailAddressSubkey;
        // These run after super(), so the base constructor sees none of them. Reader and writer
        // must set matching value names.
        userNameSubkey = ExpressUserNameSubkey;

        // get utility functions
        util = new OutlookExpressUtil();
    }
}
