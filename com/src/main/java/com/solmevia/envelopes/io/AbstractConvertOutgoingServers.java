package com.solmevia.envelopes.io;

import com.solmevia.io.Log;

/**
 * This is used to convert outgoing mail servers xml
 * to outgoing mail servers object.  You need to extend
 * it and implement the methods getTypeServer() and
 * getServerLog().
 */
abstract class AbstractConvertOutgoingServers
  extends AbstractConvertMailServers
{
  /**
   * Converters built on this class report "OUTGOING"; the incoming counterpart returns "INCOMING".
   */
  public String getServerDirection()
  {
    return "OUTGOING";
  }
  
  public abstract String getTypeServer();
  
  protected abstract Log getServerLog();
  
  protected Log getLog()
  {
    return getServerLog();
  }
}
