/*
 * Outgoing server list that adds only its own log: both constructors pass straight to
 * AbstractOutgoingServers, and getServerLog returns this class's static log.
 */
package com.solmevia.envelopes.io;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.util.List;

public final class TigerOutgoingServers extends AbstractOutgoingServers {



    private static final Log log = new LogFile();




    protected final Log getServerLog() {
    return log;
    } // end getServerLog







    // Constructors:


    public TigerOutgoingServers() {
    super();
    } // end TigerOutgoingServers




    public TigerOutgoingServers(List mailServers) {
    super(mailServers);
    } // end TigerOutgoingServers




} // end TigerOutgoingServers
