/*
 * Converts a list of MailServer objects to an XML options tree and back. Each server list sits two
 * levels down: first a child named by the server type plus "SERVERS", then inside it a child named
 * by the direction plus "SERVERS", whose children are one element per server. setXml first removes
 * the existing direction node, then builds a new one and attaches it, creating the type node when
 * it is absent. Reading goes through getChild to find the direction node and then getServersList,
 * which validates each child and throws OptionsException at the first bad field. Subclasses supply
 * the type, the direction and the log.
 */
package com.solmevia.envelopes.io;

import com.solmevia.io.Log;
import com.solmevia.util.XML;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * This is a base class used to convert mail server xml to
 * mail servers and back.
 * You need to extend it and implement the methods
 * getTypeServer(), getServerDirection() and getLog().
 */
abstract class AbstractConvertMailServers
    implements Options
{
  /**
   * Appended to the direction to name each single-server element, so direction "INCOMING" gives
   * elements named "INCOMINGSERVER".
   */
  private static final String ServerLabel="SERVER";
  /**
   * Appended to both the type and the direction to name the two container levels, so "INCOMING"
   * gives "INCOMINGSERVERS".
   */
  private static final String ServersLabel="SERVERS";
  /**
   * Quote and EqualQuote are only used to build OptionsException messages of the form
   * FIELD="value".
   */
  private static final String Quote="\"";
  private static final String EqualQuote="=\"";

  public abstract String getTypeServer();

  public abstract String getServerDirection();

  protected abstract Log getLog();

  /**
   * Deletion runs first and does not depend on the servers argument, so a null or empty list
   * clears the saved list instead of leaving the old one in place. The type node itself is kept
   * even when it ends up empty, and only a non-empty list is written back.
   */
  public void setXml(AbstractMailServers servers, XML optionsXml)
  {
    deleteChild(optionsXml);

    if (servers!=null)
    {
      List mailServers=servers.getMailServers();

      if (mailServers!=null && !mailServers.isEmpty())
      {
        addServersToXml(mailServers,optionsXml);
      }
    }
  }
  
  /**
   * Returns null when serversXml is null, and otherwise a Vector that may be empty. The first
   * child that fails validation ends the read with OptionsException, so a partly converted list is
   * never returned.
   */
  protected List getServersList(XML serversXml)
      throws OptionsException
  {
    List servers=null;
    
    boolean ok=(serversXml!=null);
    getLog().println("serversXml: "+ok);
    
    if (serversXml!=null)
    {
      servers=new Vector();
      
      Iterator children=serversXml.getChildren().iterator();

      while (children.hasNext())
      {
        XML child=(XML)children.next();
        
        MailServer server=convertToServer(child);
        
        if (server!=null)
        {
          servers.add(server);
          
          getLog().println("added server: "+server.getName());
        }
      }
    }
    
    return servers;
  }
  
  /**
   * optionsXml must not be null. Returns null when either the type node or the direction node
   * under it is missing; for example, direction "OUTGOING" looks for "OUTGOINGSERVERS" inside the
   * type node.
   */
  protected XML getChild(XML optionsXml)
  {
    XML child=null;
    
    String childTag=getTypeServer()+ServersLabel;
    
    getLog().println(childTag);
    
    XML typeXml=optionsXml.getChild(childTag);
    
    if (typeXml!=null)
    {
      childTag=getServerDirection()+ServersLabel;

      getLog().println(childTag);

      child=typeXml.getChild(childTag);
    }
    
    boolean ok=(child!=null);
    
    getLog().println("got child: "+ok);
    
    return child;
  }
  
  /**
   * Removes only this direction's node; any other children of the type node stay in place.
   */
  private final void deleteChild(XML optionsXml)
  {
    XML child=null;
    
    String childTag=getTypeServer()+ServersLabel;
    
    getLog().println("getting "+childTag);
    
    XML typeXml=optionsXml.getChild(childTag);
    
    if (typeXml!=null)
    {
      childTag=getServerDirection()+ServersLabel;

      child=typeXml.getChild(childTag);
      
      if (child==null)
      {
        getLog().println("nothing to delete");
      }
      else
      {
        typeXml.deleteChild(child);
        
        getLog().println("getting "+childTag);
      }
    }
  }

  /**
   * Because setXml calls deleteChild first, the new direction node replaces the old one rather
   * than sitting beside it.
   */
  private final void addServersToXml(List mailServers, XML optionsXml)
  {
    XML serversXml=getServersXml(mailServers);
    
    if (serversXml!=null)
    {
      String childTag=getTypeServer()+ServersLabel;
      
      XML typeXml=optionsXml.getChild(childTag);
      
      if (typeXml==null)
      {
        typeXml=optionsXml.addChild(childTag);
        
        getLog().println("added "+childTag);
      }

      if (typeXml!=null)
      {
        typeXml.addChild(serversXml);
        
        getLog().println("added servers");
      }
    }
  }

  /**
   * Builds one server element per non-null entry, in list order; null entries are skipped without
   * any error.
   */
  private final XML getServersXml(List mailServers)
  {
    String childTag=getServerDirection()+ServersLabel;
    
    getLog().println("creating "+childTag);

    XML serversXml=new XML(childTag);

    if (mailServers!=null && !mailServers.isEmpty())
    {
      Iterator iterator=mailServers.iterator();
      
      while (iterator.hasNext())
      {
        MailServer server=(MailServer)iterator.next();
        
        if (server!=null)
        {
          XML child=getXml(server);
          
          getLog().println("adding server: "+server.getName());
          
          serversXml.addChild(child);
        }
      }
    }
    
    return serversXml;
  }
  
  private final XML getXml(MailServer server)
  {
    String childTag=getServerDirection()+ServerLabel;
    
    getLog().println("creating the xml for "+childTag);

    XML serverXml=new XML(childTag);

    String name=server.getName();
    serverXml.setValue("NAME",name);
    getLog().println("   name: "+name);

    String host=server.getHost();
    serverXml.setValue("HOST",host);
    getLog().println("   host: "+host);

    String protocol=server.getProtocol();
    serverXml.setValue("PROTOCOL",protocol);
    getLog().println("   protocol: "+protocol);
    
    // A negative port is written as an empty value, so -1 becomes PORT="" while 110 becomes "110".
    String port=server.getPort()<0 ? "" : String.valueOf(server.getPort());
    serverXml.setValue("PORT",port);
    getLog().println("   port: "+port);
    
    String linkSecurity=server.getLinkSecurity();
    serverXml.setValue("LINKSECURITY",linkSecurity);
    getLog().println("   linkSecurity: "+linkSecurity);
    
    // CLASS is written only when it is non-empty, while the other five values are set every time.
    String classname=server.getClassname();
    
    if (classname!=null && classname.length()>0)
    {
      serverXml.setValue("CLASS",classname);
      getLog().println("   classname: "+classname);
    }
    
    return serverXml;
  }

  /**
   * Reads six values in a fixed order and checks each with ValidateOptions before storing it. An
   * attribute that is absent arrives as "" through getValue. At the first invalid value the method
   * logs it and throws. The message joins the two container tag names, the field and the value; a
   * port of "abc" under direction OUTGOING yields a message ending in OUTGOINGSERVERS PORT="abc".
   */
  private final MailServer convertToServer(XML serverXml)
      throws OptionsException
  {
    MailServer server=null;

    getLog().println("converting xml to a mail server...");
    
    if (serverXml!=null)
    {
      // These two tag names are used only to compose the exception messages below.
      String typeServer=getTypeServer()+ServersLabel;
      String direction=getServerDirection()+ServersLabel;
      
      server=new MailServer();
      
      String name=getValue(serverXml,"NAME");

      if (!ValidateOptions.getInstance().isServerNameValid(name))
      {
        getLog().println("server name corrupt: "+name);
        throw new OptionsException(typeServer+' '+direction+" NAME"+EqualQuote+name+Quote);
      }
      
      server.setName(name);
      getLog().println("   name: "+name);
      
      String host=getValue(serverXml,"HOST");
      
      if (!ValidateOptions.getInstance().isHostValid(host))
      {
        getLog().println("host corrupt: "+host);
        throw new OptionsException(typeServer+' '+direction+" HOST"+EqualQuote+host+Quote);
      }
      
      server.setHost(host);
      getLog().println("   host: "+host);

      String protocol=getValue(serverXml,"PROTOCOL");
      
      if (!ValidateOptions.getInstance().isProtocolValid(protocol))
      {
        getLog().println("protocol corrupt: "+protocol);
        throw new OptionsException(typeServer+' '+direction+" PROTOCOL"+EqualQuote+protocol+Quote);
      }
      
      server.setProtocol(protocol);
      getLog().println("   protocol: "+protocol);

      String port=getValue(serverXml,"PORT");
      
      if (!ValidateOptions.getInstance().isPortValid(port))
      {
        getLog().println("port corrupt: "+port);
        throw new OptionsException(typeServer+' '+direction+" PORT"+EqualQuote+port+Quote);
      }
      
      // The port is stored from its validated text here; getXml later reads it back as a number
      // through getPort.
      server.setPort(port);
      getLog().println("   port: "+port);

      String linkSecurity=getValue(serverXml,"LINKSECURITY");

      if (!ValidateOptions.getInstance().isSecurityValid(linkSecurity))
      {
        getLog().println("link security corrupt: "+linkSecurity);
        throw new OptionsException(typeServer+' '+direction+" LINKSECURITY"+EqualQuote+linkSecurity+Quote);
      }
      
      server.setLinkSecurity(linkSecurity);
      getLog().println("   linkSecurity: "+linkSecurity);

      String classname=getValue(serverXml,"CLASS");
      
      if (!ValidateOptions.getInstance().isClassnameValid(classname))
      {
        getLog().println("classname corrupt: "+classname);
        throw new OptionsException(typeServer+' '+direction+" CLASS"+EqualQuote+classname+Quote);
      }
      
      server.setClassname(classname);
      getLog().println("   classname: "+classname);
    }
    
    boolean ok=(server!=null);
    
    getLog().println("server ok: "+ok);
    
    return server;
  }

  /**
   * Turns an absent attribute into an empty string, so the validators and setters never get null
   * from this path.
   */
  private final String getValue(XML serverXml,String attribute)
  {
    String value=serverXml.getValue(attribute);
    
    if (value==null)
    {
      value="";
    }
    
    return value;
  }
}
