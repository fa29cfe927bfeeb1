package com.solmevia.envelopes.io;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.util.List;

/**
 * Outgoing server list with its own static log, handed out by getServerLog.
 */
public final class RemoteOutgoingServers extends AbstractOutgoingServers {




    private static final Log log = new LogFile();




    protected final Log getServerLog() {
    return log;
    } // end getServerLog







    // Constructors:


    /**
     * Instantiate a new empty list of servers
     */
    public RemoteOutgoingServers() {
    // The no-argument form relies on the implicit superclass constructor.
    getServerLog().println("no servers predefined");
    } // end RemoteOutgoingServers()


    /**
     * Instantiate with the specified list of servers
     *
     * @param mailServers the list
     */
    public RemoteOutgoingServers(List mailServers) {
    super(mailServers);

    // A null list is still passed to the superclass unchanged; only the log message differs.
    if (mailServers == null) {
        getServerLog().println("instantiated without any servers");
    } else {
        getServerLog().println("mail servers: " + getServerNames());
    } // end if instantiated without any servers
    } // end RemoteOutgoingServers




} // end RemoteOutgoingServers
