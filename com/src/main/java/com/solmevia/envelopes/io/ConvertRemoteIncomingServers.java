package com.solmevia.envelopes.io;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.util.XML;

import java.util.List;

/**
 * Reads and writes remote incoming servers
 * to/from an Options DOM Document.
 */
final class ConvertRemoteIncomingServers
             extends AbstractConvertIncomingServers {

  /** Logging support. */
  private static final Log log = new LogFile();
  
  private static ConvertRemoteIncomingServers instance = null;

  // PUBLIC ACCESS

  /**
   * Get the singleton instance of ConvertRemoteIncomingServers.
   * @return the singleton
   */
  public static final synchronized ConvertRemoteIncomingServers
               getInstance() {
    // Created on first use. The method is synchronized, so concurrent first calls still create
    // only one instance.
    if (instance == null) {
      instance = new ConvertRemoteIncomingServers();
    }
    return instance;
  }

  /**
   * Get the type of this implementation.
   * Hides specifics of the implementation.
   * @return the server type
   */
  public final String getTypeServer() {
    // Combined with getServerDirection to label the status line logged by getMailServers.
    return "REMOTE";
  }

  /**
   * Get the RemoteIncomingServers from the 
   * XML-based options.
   * @param options the options
   * @return the supplied RemoteIncomingServers, or null if options is null
   * @throws OptionsException if any option is invalid
   */
  public final RemoteIncomingServers getMailServers(XML options)
               throws OptionsException {
    // Stays null only when options is null. With options, a missing child or servers list yields
    // an empty RemoteIncomingServers.
    RemoteIncomingServers servers = null;
    if (options != null) {
      XML optionsChild = getChild(options);
      if (optionsChild != null) {
        servers = getRemoteServers(optionsChild);
      }
      if (servers == null) {
        servers = new RemoteIncomingServers();
        getServerLog().println("no servers");
      }
    }
    // ok is only logged. It is true whenever options is non-null.
    boolean ok = false;
    if (servers != null) {
      ok = true;
    }
    getServerLog().println("got "
               + getTypeServer()
               + getServerDirection()
               + ": " + ok);
    return servers;
  }

  // PROTECTED OPERATIONS

  /**
   * Get an instance of Log implementation
   * to print out status and active error
   * reporting.
   * Hides logging implementation details.
   * @return a Log instance
   */
  protected final Log getServerLog() {
    return log;
  }

  // PRIVATE OPERATIONS

  /**
   * Get the remote servers from the
   * XML document of options.
   * @param optionsChild the XML options
   * @return the servers, or null if there is no servers list
   * @throws OptionsException if any option is invalid
   */
  private final RemoteIncomingServers getRemoteServers(
                                       XML optionsChild)
               throws OptionsException {
    RemoteIncomingServers servers = null;
    // A null list means there is no servers list. getMailServers then substitutes an empty
    // collection.
    List serversList = getServersList(optionsChild);
    if (serversList != null) {
      getServerLog().println("serversList: "
                             + serversList);
      servers = new RemoteIncomingServers(serversList);
    }
    return servers;
  }

  /**
   * Constructor.
   * Hidden by singleton pattern.
   */
  private ConvertRemoteIncomingServers() {
    super();
  }

} // end class
