package com.solmevia.envelopes.io;

import com.solmevia.io.Log;

import java.util.List;

/**
 * This is a base class used to hold outgoing mail
 * servers.  You need to extend it and implement the
 * method getServerLog().
 */
public abstract class AbstractOutgoingServers
    extends AbstractMailServers
{
  /**
   * Fills in AbstractMailServers.getLog(), so a subclass only has to supply getServerLog().
   */
  protected Log getLog()
  {
    return getServerLog();
  }
  
  protected abstract Log getServerLog();
  
  public AbstractOutgoingServers()
  {
    super();
  }
  
  public AbstractOutgoingServers(List mailServers)
  {
    super(mailServers);
  }
}
