package com.solmevia.envelopes.io;

import com.solmevia.io.Log;

/**
 * It is used to convert incoming mail servers xml
 * to incoming mail servers.  You need to extend it
 * and implement the methods getTypeServer() and
 * getServerLog().
 */
abstract class AbstractConvertIncomingServers
    extends AbstractConvertMailServers
{
  /**
   * Converters built on this class report "INCOMING"; the outgoing counterpart returns "OUTGOING".
   */
  public String getServerDirection()
  {
    return "INCOMING";
  }
  
  public abstract String getTypeServer();
  
  protected abstract Log getServerLog();
  
  protected Log getLog()
  {
    return getServerLog();
  }
}
