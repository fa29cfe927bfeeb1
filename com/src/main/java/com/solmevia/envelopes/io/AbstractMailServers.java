/*
 * Holds a list of MailServer entries keyed by name and records whether the list was modified after
 * construction. Every lookup goes through getServer, a case-sensitive scan that returns the first
 * entry whose name is equal; exists, get and delete are built on it. set replaces any entry with
 * the same name by deleting it and appending the new one, so repeated sets keep one entry per name
 * but move it to the end. Both set and a successful delete raise the changed flag, and no method
 * here lowers it after construction. Subclasses supply the log.
 */
package com.solmevia.envelopes.io;

import com.solmevia.io.Log;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * This is a base class used to hold outgoing or
 * incoming mail servers.  You need to extend it
 * and implement the method getLog().
 */
public abstract class AbstractMailServers
{
	/**
	 * Null only when the List constructor receives null; the methods then report failure or return
	 * null instead of throwing.
	 */
	private final List mailServers;

	private boolean dataChanged;

  /**
   * Returns false for a null list and stops at the first server whose isOk fails; an empty list
   * counts as ok.
   */
  public boolean isOk()
  {
  	boolean ok=true;

    if (mailServers==null)
  	{
      ok=false;
      
      getLog().println("no mail servers defined");
  	}
  	else
  	{
      Iterator iterator=mailServers.iterator();

      while (ok && iterator.hasNext())
  		{
        MailServer server=(MailServer)iterator.next();

        ok=server.isOk();
  			
        if (!ok)
  			{
  				getLog().println(server.getName()+" is missing required data");
  			}
  		}
  	}
  	
  	return ok;
  }
  
	public boolean exists(String name)
  {
		boolean exists=findServer(name);

    return exists;
  }
  
	public MailServer get(String name)
  {
		MailServer server=getServer(name);
		
		if (server!=null)
		{
	    getLog().println("server name: "+server.getName());
	    getLog().println("   host: "+server.getHost());
    	getLog().println("   port: "+server.getPort());
    	getLog().println("   protocol: "+server.getProtocol());
    	getLog().println("   security: "+server.getLinkSecurity());
    	getLog().println("   classname: "+server.getClassname());
		}
		
  	return server;
  }

	/**
	 * Returns false and logs the cause when the server or the list is null. Otherwise any entry
	 * with the same name is removed before the new one is appended, and success is confirmed with
	 * contains before the flag is set.
	 */
	public boolean set(MailServer server)
  {
		boolean ok=true;

		if (server!=null && mailServers!=null)
		{
			String name=server.getName();
			
			delete(server);
			
			mailServers.add(server);

  		if (mailServers.contains(server))
  		{
  			ok=true;
				
  			dataChanged=true;
  			
    		getLog().println("added mail server: "+name);
  		}
  		else
  		{
  			ok=false;
  			
      	getLog().println("Unable to add mail server for "+name);
  		}
		}
		else
		{
			ok=false;
			
			if (server==null)
			{
				getLog().println("server is not defined");
			}
			
			if (mailServers==null)
			{
				getLog().println("mailServers are not defined");
			}
		}
		
		getLog().println("set ok: "+ok);
		
		return ok;
  }
  
	/**
	 * A null server counts as nothing to delete and returns true.
	 */
	public boolean delete(MailServer server)
  {
		boolean ok=true;
		
		if (server!=null)
		{
			String name=server.getName();
			
			ok=delete(name);
		}
		
  	return ok;
  }

	/**
	 * Returns true both when the named entry is removed and when none exists, including a null
	 * name. Only the first entry with that name is removed.
	 */
	public boolean delete(String name)
  {
    boolean ok=true;
  	MailServer server=getServer(name);
  	
  	if (server!=null)
  	{
  		String serverName=server.getName();
  		
  		if (name.equals(serverName))
  		{
    		mailServers.remove(server);
    		
    		dataChanged=true;
				
    		getLog().println("deleted "+name);
  		}
  		else
  		{
  			ok=false;

    		getLog().println("unable to delete "+name);
  		}
  	}
  	
  	return ok;
  }

  public boolean changed()
	{
    getLog().println("changed: "+dataChanged);
		
		return dataChanged;
	}

	/**
	 * Returns null, not an empty list, when the list is null or empty, so callers must check for
	 * null.
	 */
	public List getServerNames()
  {
		List serverNames=null;

		if (mailServers!=null)
		{
  		serverNames=getNamesList();
		}
		
		if (serverNames==null)
		{
			getLog().println("no mail servers");
		}
		else
		{
			getLog().println("total mail servers: "+serverNames.size());
		}
		
		return serverNames;
  }
	
	protected List getMailServers()
	{
		return mailServers;
	}
	
	protected abstract Log getLog();

	/**
	 * The Vector is created only when at least one entry exists, so an empty list gives null.
	 * Entries with null names are skipped, so the result can be shorter than the list. If an
	 * exception occurs, it is logged and the names gathered so far are returned.
	 */
	private final List getNamesList()
  {
		List serverNames=null;

		try
    {
      Iterator iterator=mailServers.iterator();

      if (iterator.hasNext())
    	{
    		serverNames=new Vector();
    	}
  		
    	while (iterator.hasNext())
    	{
    		MailServer server=(MailServer)iterator.next();
    		
    		String name=server.getName();
    		
    		if (name!=null)
    		{
    			serverNames.add(name);
    		}
    	}
    }
    catch (Exception e)
    {
      getLog().print(e);
    }
    
    return serverNames;
	}
	
	private final boolean findServer(String name)
	{
		MailServer mailServer=getServer(name);
		
		boolean found=(mailServer!=null);

    getLog().println(name+" exists: "+found);

		return found;
	}
	
	/**
	 * Linear scan that stops at the first equal name. It logs and returns null when the name or
	 * the list is null, or when nothing matches.
	 */
	private final MailServer getServer(String name)
	{
		MailServer mailServer=null;
		
		if (mailServers!=null && name!=null)
		{
			boolean found=false;
      Iterator iterator=mailServers.iterator();

      while (iterator.hasNext() && !found)
      {
      	MailServer server=(MailServer)iterator.next();
      	
      	String serverName=server.getName();
      	
        if (name.equals(serverName))
        {
          found=true;
          mailServer=server;
        }
      }
      
      if (!found)
      {
      	getLog().println("Unable to find server for "+name);
      }
		}
		else
		{
			getLog().println("Unable to get server");
			getLog().println("   name or mail servers undefined");
		}
		
		return mailServer;
	}

  private final void resetChanged()
  {
    /**
     * This is set to true by set or delete.
     */
    
  	dataChanged=false;
  }

  /**
   * Starts with an empty Vector and the changed flag false.
   */
  public AbstractMailServers()
  {
  	super();
  	
  	resetChanged();
  	
  	mailServers=new Vector();	
  }

  /**
   * Keeps the given reference itself, so later set and delete calls change the caller's list.
   */
  public AbstractMailServers(List newMailServers)
  {
  	super();
  	
  	resetChanged();
  	
  	mailServers=newMailServers;
  }
}
