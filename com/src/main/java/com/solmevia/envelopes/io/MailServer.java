/*
 * Stores one mail server's name, host, protocol, port, authentication, link security and class
 * name as strings, plus per-instance defaults for protocol, port, authentication and link
 * security. Each setter stores its value and logs it. The defaults take effect only through reset
 * or the no-argument constructor, which set name and host to "" and copy the defaults into the
 * other fields. isOk checks that host, protocol and port are non-empty, and getPort parses the
 * port string with fallbacks.
 */
package com.solmevia.envelopes.io;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

/** This class encapsulates the connection parameters for an arbitrary mail server.
 */
public final class MailServer implements Constants {
  private static final Log log = new LogFile();

  /**
   * Applied by reset; changing a default does not alter the current value until reset is called.
   */
  private String defaultProtocol;
  private String defaultPort;
  private String defaultAuthentication;
  private String defaultLinkSecurity;

  private String name;
  private String host;
  private String protocol;
  private String port;
  private String authentication;
  private String linkSecurity;
  /**
   * Not touched by reset, so it keeps its value across resets.
   */
  private String classname;

  /**
   * Logs every missing field instead of stopping at the first; only presence is checked, so a port
   * of "-1" passes.
   */
  public final boolean isOk() {
    boolean ok = true;
    if(host==null || host.length()<=0) {
      ok = false;
      log.println("host is not defined");
    }
    if(protocol==null || protocol.length()<=0) {
      ok = false;
      log.println("protocol is not defined");
    }
    if(port==null || port.length()<=0) {
      ok = false;
      log.println("port is not defined");
    }
    log.println(name+" ok: "+ok);
    return ok;
  }

  public final String getName() {
    return this.name;
  }
  public final void setName(String newName) {
    this.name = newName;
    log.println("setName: "+this.name);
  }

  public final String getHost() {
    return this.host;
  }
  public final void setHost(String newHost) {
    this.host = newHost;
    log.println("setHost: "+this.host);
  }

  public final String getProtocol() {
    return this.protocol;
  }
  public final void setProtocol(String newProtocol) {
    this.protocol = newProtocol;
    log.println("setProtocol: "+this.protocol);
  }

  /**
   * Falls back twice: port "abc" with default 110 returns 110, and if the default also won't parse
   * the result stays -1; a null port also reaches the first catch, since Integer.valueOf throws
   * NumberFormatException for null.
   */
  public final int getPort() {
    int portInt = -1;
    try {
      portInt = Integer.valueOf(this.port).intValue();
    } catch(NumberFormatException e1) {
      log.println("invalid port number: "+this.port);
      try {
        portInt = Integer.valueOf(this.defaultPort).intValue();
      } catch(NumberFormatException e2) {
        log.println("invalid port number: "+this.defaultPort);
      }
    }
    return portInt;
  }
  public final void setPort(int newPort) {
    this.port = String.valueOf(newPort);
    log.println("setPort: "+this.port);
  }
  public final void setPort(String newPort) {
    this.port = newPort;
    log.println("setPort: "+this.port);
  }

  public final String getLinkSecurity() {
    return this.linkSecurity;
  }
  public final void setLinkSecurity(String newLinkSecurity) {
    this.linkSecurity = newLinkSecurity;
    log.println("setLinkSecurity: "+this.linkSecurity);
  }

  public final String getAuthentication() {
    return this.authentication;
  }
  public final void setAuthentication(String newAuthentication) {
    this.authentication = newAuthentication;
    log.println("setAuthentication: "+this.authentication);
  }

  public final String getClassname() {
    return this.classname;
  }
  public final void setClassname(String newClassname) {
    this.classname = newClassname;
    log.println("setClassname: "+this.classname);
  }

  public final void reset() {
    setNuetralState();
  }

  public final void setDefaultProtocol(String newDefaultProtocol) {
    this.defaultProtocol = newDefaultProtocol;
    log.println("setDefaultProtocol: "+this.defaultProtocol);
  }
  /**
   * Stored as a string so that reset and getPort treat it like the port field.
   */
  public final void setDefaultPort(int newDefaultPort) {
    this.defaultPort = String.valueOf(newDefaultPort);
    log.println("setDefaultPort: "+this.defaultPort);
  }
  public final void setDefaultLinkSecurity(String newDefaultLinkSecurity) {
    this.defaultLinkSecurity = newDefaultLinkSecurity;
    log.println("setDefaultLinkSecurity: "+this.defaultLinkSecurity);
  }
  public final void setDefaultAuthentication(String newDefaultAuthentication) {
  this.defaultAuthentication = newDefaultAuthentication;
  log.println("setDefaultAuthentication: "+this.defaultAuthentication);
  }

  /**
   * Name and host become empty strings, so isOk reports false at least until a host is set.
   */
  private final void setNuetralState() {
    this.name = "";
    this.host = "";
    this.protocol = defaultProtocol;
    this.port = defaultPort;
    this.authentication = defaultAuthentication;
    this.linkSecurity = defaultLinkSecurity;
  }

  private final void this_() {
    this.defaultProtocol = "";
    // Starting defaults, in force until setDefault calls and a reset replace them; the fields
    // below copy them.
    this.defaultPort = "-1";
    this.defaultAuthentication = "";
    this.defaultLinkSecurity = "";

    this.name = null;
    this.host = null;
    this.protocol = this.defaultProtocol;
    this.port = this.defaultPort;
    this.authentication = this.defaultAuthentication;
    this.linkSecurity = this.defaultLinkSecurity;
    this.classname = null;
  }

  public MailServer() {
    super();
    this_();
    setNuetralState();
  }
  /**
   * Copies current values but not the defaults, so reset on the copy uses the starting defaults;
   * the port goes through getPort, so an unparsable source port arrives as the source's default or
   * "-1".
   */
  public MailServer(MailServer server) {
    super();
    this_();

    name = server.getName();
    host = server.getHost();
    protocol = server.getProtocol();
    port = String.valueOf(server.getPort());
    authentication = server.getAuthentication();
    linkSecurity = server.getLinkSecurity();
    classname = server.getClassname();
  }
}
