/*
 * Constants for incoming mail servers: POP3 and IMAP protocol names, two authentication modes, and
 * defaults of POP3 on port 110 with password authentication.
 */
package com.solmevia.envelopes.io;

/** This interface defines the minimal attributes incoming mail servers support.
*/
public interface IncomingServer {
  public static final String Pop3Server = "POP3";
  public static final String IMapServer = "IMAP";

  public static final String DefaultProtocol = Pop3Server;
  public static final String DefaultPort = String.valueOf(110);

  public static final String NoAuthentication = "none";
  public static final String PasswordAuthentication = "password";

  public static final String DefaultAuthentication = PasswordAuthentication;
}
