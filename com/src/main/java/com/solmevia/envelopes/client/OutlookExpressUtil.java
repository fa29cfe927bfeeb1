package com.solmevia.envelopes.client;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

// utility functions for an Outlook Express client
final class OutlookExpressUtil extends AbstractOutlookUtil {

    // logging
    private final static Log log = new LogFile();


    // get log
    protected final Log getLog() {
        // Each subclass keeps its own static log and hands it to the base class.
        return log;
    }
}
