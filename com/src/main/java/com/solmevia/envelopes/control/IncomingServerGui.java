package com.solmevia.envelopes.control;

import com.solmevia.envelopes.io.IncomingServer;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.util.Vector;

/**
 * The display for the add incoming server dialog box.
 *
 *<br/>
 *
 */
final class IncomingServerGui extends AbstractServerGui {

    /**
     * The log for this class.
     */
    private static final Log log = new LogFile();

    /**
     * Reset some values that are unique to an incoming server.
     */
    @Override
    protected final void initDefaults() {
        // The default protocol and link security must match entries in initLists, here the first
        // of each.
        defaultPort = IncomingServer.DefaultPort;
        defaultProtocol = "POP3";
        defaultLinkSecurity = "auto";
    }

    /**
     * Init labels for the incoming server.
     *
     * @param namePrefix The name prefix to use for the incoming server.
     */
    @Override
    protected final void initLabels(final String namePrefix) {
        // The prefix is stored for the superclass; the strings are localized tips for adding the
        // first or a later server.
        serverNamePrefix = namePrefix;
        serverNameLabelString = Localize.strings().getString("IncomingServerLabel");
        newFirstServerTip = Localize.strings().getString("AddFirstIncomingServerTip");
        newNextServerTip = Localize.strings().getString("AddNextIncomingServerTip");
    }

    /**
     * Init lists for the incoming server.
     */
    @Override
    protected final void initLists() {
        // These lists hold the only protocol and link security values offered for an incoming
        // server.
        serverProtocolsList = new Vector();
        serverProtocolsList.add("POP3");
        serverProtocolsList.add("IMAP");
        linkSecurityList = new Vector();
        linkSecurityList.add("auto");
        linkSecurityList.add("none");
        linkSecurityList.add("SSL");
        linkSecurityList.add("TLS");
    }

    /**
     * Get the log for this class.
     */
    @Override
    protected final Log getLog() {
        return log;
    }

    /**
     * Create a dialog box to show status for a new remote incoming server.
     */
    public IncomingServerGui(String newHint) {
        // The hint goes to the superclass unchanged.
        super(newHint);
    }
}
