package com.solmevia.envelopes.io;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.util.XML;

import java.util.List;

/**
 * Reads and writes tiger outgoing servers
 * to/from an Options XML Document.
 */
final class ConvertTigerOutgoingServers
             extends AbstractConvertOutgoingServers {

  /** Logging support. */
  private static final Log log = new LogFile();
  
  private static ConvertTigerOutgoingServers instance = null;


  // PUBLIC ACCESS

  /**
   * Get the one instance of ConvertTigerOutgoingServers.
   * @return the instance
   */
  public static final synchronized ConvertTigerOutgoingServers
                   getInstance() {
    // Created on first use. The method is synchronized, so concurrent first calls still create
    // only one instance.
    if (instance == null) {
      instance = new ConvertTigerOutgoingServers();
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
    return "TIGER";
  }

  /**
   * Get the TigerOutgoingServers from the 
   * XML-based options.
   * @param options the options
   * @return the supplied TigerOutgoingServers, or null if options is null
   * @throws OptionsException if any option is invalid
   */
  public final TigerOutgoingServers getMailServers(
                                       XML options)
               throws OptionsException {
    // Stays null only when options is null. With options, a missing child or servers list yields
    // an empty TigerOutgoingServers.
    TigerOutgoingServers servers = null;
    if (options != null) {
      XML optionsChild = getChild(options);
      if (optionsChild != null) {
        servers = getTigerServers(optionsChild);
      }
      if (servers == null) {
        servers = new TigerOutgoingServers();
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
   * Get the TigerOutgoingServers from the
   * XML-based options.
   * @param optionsChild the options
   * @return the supplied TigerOutgoingServers
   * @throws OptionsException if any option is invalid
   */
  private final TigerOutgoingServers getTigerServers(
                                      XML optionsChild)
               throws OptionsException {
    TigerOutgoingServers servers = null;
    // A null list means there is no servers list. getMailServers then substitutes an empty
    // collection.
    List serversList = getServersList(optionsChild);
    if (serversList != null) {
      getServerLog().println("serversList: "
                             + serversList);
      servers = new TigerOutgoingServers(serversList);
    }
    return servers;
  }

  /**
   * Constructor.
   * Hidden by singleton pattern.
   */
  private ConvertTigerOutgoingServers() {
    super();
  }

} // end class
