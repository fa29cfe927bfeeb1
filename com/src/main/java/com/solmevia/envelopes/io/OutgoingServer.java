/*
 * Default outgoing mail server settings: the SMTP protocol, port 25 stored as a string, and no
 * authentication.
 */
package com.solmevia.envelopes.io;

public interface OutgoingServer {

    public final static String SmtpServer = "SMTP";

    public final static String DefaultProtocol = SmtpServer;

    public final static String DefaultPort = String.valueOf(25);

    public final static String NoAuthentication = "none";

    public final static String DefaultAuthentication = NoAuthentication;

} // end OutgoingServer
