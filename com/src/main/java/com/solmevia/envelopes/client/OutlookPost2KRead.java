/*
 * Reads Outlook account settings from the given registry profile key, supplying
 * AbstractOutlookRead with the value names Email and Display Name and an OutlookPost2KUtil to
 * convert the stored values.
 */
package com.solmevia.envelopes.client;

import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

final class OutlookPost2KRead extends AbstractOutlookRead {

    // public
    
    public OutlookPost2KRead( EnvelopesOptions options, String mainKey ) {
        super( options );

        primaryKey = mainKey;
        emailAddressSubkey = "Email";
        userNameSubkey = "Display Name";

        util = new OutlookPost2KUtil(); // TODO: push this into parent constructor?
    }

    // override

    final protected Log getLog() { return log; }
    
    private final static Log log = new LogFile();
    
}
