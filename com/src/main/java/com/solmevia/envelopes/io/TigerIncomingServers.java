package com.solmevia.envelopes.io;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.util.List;

/**
 * Incoming server list with its own static log. Unlike RemoteIncomingServers, its constructors log
 * nothing.
 */
public final class TigerIncomingServers extends AbstractIncomingServers {



    private static final Log log = new LogFile();




    protected final Log getServerLog() {
    return log;
    } // end getServerLog







    // Constructors:

    /**
     * Instantiate a new empty list of servers
     */
    public TigerIncomingServers() {
    super();
    } // end TigerIncomingServers




    /**
     * Instantiate with the specified list of servers
     *
     * @param mailServers the list
     */
    public TigerIncomingServers(List mailServers) {
    super(mailServers);
    } // end TigerIncomingServers





} // end TigerIncomingServers
