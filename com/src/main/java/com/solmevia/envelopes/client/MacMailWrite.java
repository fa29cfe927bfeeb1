package com.solmevia.envelopes.client;

import com.solmevia.envelopes.io.AbstractMailServers;
import com.solmevia.envelopes.io.EmailAccount;
import com.solmevia.envelopes.io.EmailAccounts;
import com.solmevia.envelopes.io.EmailClient;
import com.solmevia.envelopes.io.EmailClientAccount;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.envelopes.io.MailServer;
import com.solmevia.envelopes.io.TigerOutgoingServers;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.util.XML;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Iterator;
import java.util.List;

/**
 * This class writes client account information for
 * Mac Mail.
 *
 */
final class MacMailWrite extends AbstractMailWrite implements MacMailConstants {
	
	/**
	 * Common log for associated classes.
	 */
	private final static Log log = new LogFile();
	
	/**
	 * MacMail configuration dictionary.
	 */
	private XML macMailPlist;
	
	/**
	 * Tiger outgoing servers from the client 
	 * configuration file.
	 */
	private final TigerOutgoingServers clientTigerServers;
	
	
    
    /**
     * {@inheritDoc}
     */
    protected final boolean configure(List clientAccounts) {
    	//add available tiger outgoing servers to client configuration dictionary
    	boolean ok = true;
		//write new settings to client configuration file
    	ok = changeClientAccounts(clientAccounts, true);
    	return ok;
    }
	
	
    /**
     * {@inheritDoc}
     */
    protected final boolean restore(EmailAccounts removedAccounts) {
    	boolean ok = true;
    	return ok;		
	}


	/**
	 * {@inheritDoc}
	 */
	protected final Log getLog() {
		return log;
	}
    
    	

	/**
     * Changes email accounts in client configuration to proxy defaults.
     * @param clientAccounts Client email accounts.
	 * @param forTiger If true, update for Tiger servers, if false, restore original settings.
     * @return Returns true if client disk configuration successfully created, 
     * returns false otherwise.
     */
    private final boolean changeClientAccounts (List clientAccounts, boolean forTiger) {
    	boolean ok = false;
   	    FileReader plistFileReader = null;
   	    FileWriter outputFile = null;

   	    try {
    	 	//backup original Mac Mail preferences file
    	    MacMailUtil.getInstance().backupPlist();
   	        
    	    //open new preferences file for reading
	   	    plistFileReader = MacMailUtil.getInstance().openPlist();
	   	    macMailPlist = new XML(plistFileReader);
   	    	
    		//add Tiger outgoing servers
        	ok = addTigerServers();
            
        	//update client configuration file with Tiger settings
	   		if (ok) 
  	    	    ok = updateAccounts(clientAccounts, forTiger);
		
  	    	//write new configuration
	   		if (ok) {
	   			//replace old client configuration with a modified copy
	   			File configFile = new File(MacMailUtil.getInstance().getPlistReaderName());
	   			outputFile = new FileWriter(configFile);
			    macMailPlist.write(outputFile);
			    outputFile.close();
	   		}
			//close preferences and cleanup
	  	    MacMailUtil.getInstance().resetPlist(plistFileReader);
   	    }
    	catch (Exception e) {
    		ok = false;
    		getLog().print(e);
    		MacMailUtil.getInstance().resetPlist(plistFileReader);
    		try {
        	    if (outputFile != null)
        	    	outputFile.close();
    	    } 
		    catch (Exception ioe) {
		    	log.print(ioe);
		    }
   	    }
   	    return ok;
    } 

	
    /**
     * Adds the Tiger outgoing servers from the Envelope configuration file
	 * to the Mac Mail prefs outgoing servers.
     * @return Returns true if clientOutgoingServersArray returned successfully, 
	 * otherwise returns false.
     */
    private final boolean addTigerServers () {
    	boolean ok = false;
    	getLog().println("adding new Tiger outgoing servers");
    	
    	try {
    		//read in client outgoing servers array
    		XML clientOutgoingServersArray = MacMailUtil.getInstance().getOutgoingServersArray(macMailPlist);
    		
    		//add a new outgoing server to client prefs
    		//unless a matching server already exists
    		TigerOutgoingServers tigerServers = envelopesOptions.getTigerOutgoingServers();
    		List serverNames = tigerServers.getServerNames();
    		Iterator iterator = serverNames.iterator();
    		while (iterator.hasNext()) {
    			String name = (String)iterator.next();
    			MailServer server = tigerServers.get(name);
    			if (server != null)
    				if (!tigerServerExists(server))
    					addTigerServer(server, clientOutgoingServersArray);
    		}
    		ok = true;
    	} 
    	catch (Exception e) {
    		ok = false;
    		getLog().println("Unable to read MacMail outgoing servers");
    		getLog().print(e);
    	}
    	return ok;
    }
	
    /**
     * Checks clientTigerServers for a matching Tiger server.
     * If a Tiger server exists already, adding another instance
	 * of the server would be redundant.
     * @param tigerServer Tiger server to check for duplicates.
     * @return Returns true if tigerServer exists; returns false (indicating 
	 * the server needs to be added as an outgoing server) otherwise.
     */
    private final boolean tigerServerExists (MailServer tigerServer) {
    	boolean found = false;
    	
    	if (tigerServer != null && clientTigerServers != null) {
    		List serverNames = clientTigerServers.getServerNames();
    		if (serverNames != null && !serverNames.isEmpty())
    			found = tigerServerExists(tigerServer, serverNames);
    	}
    	return found;
    }
	
    /**
     * Checks clientTigerServers for a matching Tiger server.
     * If a Tiger server exists already, adding another instance
	 * of the server would be redundant.
     * @param tigerServer Tiger server to check for duplicates.
     * @param serverNames List of server names.
     * @return Returns true if tigerServer exists; returns false (indicating 
	 * the server needs to be added as an outgoing server) otherwise.
     */
    private final boolean tigerServerExists (MailServer tigerServer, List serverNames) {
    	boolean found = false;
    	
		Iterator iterator = serverNames.iterator();
		while (iterator.hasNext() && !found) {
			String name = (String)iterator.next();
			MailServer clientServer = clientTigerServers.get(name);
			//set link security to the same as the tiger outgoing server
			clientServer.setLinkSecurity(tigerServer.getLinkSecurity());
			//check if server exists
			found = MailUtil.getInstance().attributesMatch(tigerServer, clientServer);
			getLog().println("Tiger server (" + tigerServer.getName() + ") exists: " + found);
		}
    	return found;
    }
	
    /**
     * Adds a new outgoing server to client clientOutgoingServersArray property list.
     * @param server Mail server to add.
     * @param clientOutgoingServersArray Array of client outgoing mail servers.
     * @return Returns true if the outgoing server was successfully added; returns false otherwise.
     */
    private final boolean addTigerServer (MailServer server, XML clientOutgoingServersArray) {
    	boolean ok = false;

    	try {
    		//map the SMTP protocol to the Mac Mail account type
    		String protocol = server.getProtocol();
    		if (protocol.equals("SMTP"))
    			protocol = "SMTPAccount";
    		//create new outgoing server elements and add to existing outgoing servers array
    		//<dict>
   			XML dict = new XML("dict");
   				//<key>AccountType</key>
   				dict.addChild(MacMailUtil.getInstance().setContent("key","AccountType"));
   				//<string>POPAccount (IMAPAccount|SMTPAccount)</string>
   				dict.addChild(MacMailUtil.getInstance().setContent("string",protocol));
   				//<key>Hostname</key>
   				dict.addChild(MacMailUtil.getInstance().setContent("key","Hostname"));
   				//<string>hostname</string>
   				dict.addChild(MacMailUtil.getInstance().setContent("string",server.getHost()));
   				//<key>PortNumber</key>
   				dict.addChild(MacMailUtil.getInstance().setContent("key","PortNumber"));
   				//<string>port</string>
   				dict.addChild(MacMailUtil.getInstance().setContent("string", String.valueOf(server.getPort())));
   				//<key>ShouldUseAuthentication</key>
   				dict.addChild(MacMailUtil.getInstance().setContent("key","ShouldUseAuthentication"));
   				//<string>NO</string>
   				dict.addChild(MacMailUtil.getInstance().setContent("string","NO"));
   				//<key>SSLEnabled</key>
   				dict.addChild(MacMailUtil.getInstance().setContent("key","SSLEnabled"));
   				//<string>NO</string>
   				dict.addChild(MacMailUtil.getInstance().setContent("string","NO"));
   			//</dict>
   			
   			//add the child server dict to the parent array
   			clientOutgoingServersArray.addChild(dict);
   			ok = true;
   			getLog().println("adding Tiger outgoing server for " + server.getName());
    	} 
    	catch (Exception e) {
    		ok = false;
    		getLog().println("Unable to add Tiger outgoing server for " + server.getName());
    		getLog().print(e);
    	}
    	return ok;
    }


    /**
     * Changes specific mail accounts' incoming and outgoing servers.
     * @param clientAccounts Connected Mac Mail accounts.
     * @param forTiger If true, updates accounts for Tiger; if false updates them for client.
     * @return Returns true if mail accounts are successfully updated; returns false otherwise.
     */
    private final boolean updateAccounts (List clientAccounts, boolean forTiger) {
    	boolean ok = true;
    	
    	try {
    		//read in client mail accounts array
    		XML mailAccountsArray = MacMailUtil.getInstance().getMailAccountsArray(macMailPlist);
    		//for each Tiger account, change specific account's incoming and outgoing servers
    		Iterator iterator = clientAccounts.iterator();
    		while (iterator.hasNext()) {
    			EmailClientAccount account = (EmailClientAccount)iterator.next();
    			//only update accounts if changing for Tiger
    			if (forTiger)
    				updateAccount(mailAccountsArray, account.getEmailAddress());
    		}
    	} 
    	catch (Exception e) {
    		getLog().print(e);
    	}
    	return ok;
	}


    /**
     * Changes specific mail account's incoming and outgoing servers.
     * @param mailAccountsArray Array of client Mac Mail accounts.
     * @param emailAddress Email address of the Mac Mail account that needs updating.
     */
    private final void updateAccount (XML mailAccountsArray, String emailAddress) {
    	try {
    		//find the matching Tiger account
    		EmailAccount tigerAccount = clientEmailAccounts.get(emailAddress);
    		//iterate through accounts
    		Iterator arrayIterator = mailAccountsArray.getChildren().iterator();
    		if (tigerAccount != null && arrayIterator != null) {
    			getLog().println("-------starting to configure " + emailAddress + "-------");
    			while (arrayIterator.hasNext()) {
    				XML accountDict = (XML)arrayIterator.next();
    				updateAccount(tigerAccount, accountDict);
    			}
				getLog().println("-------finished configuring " + emailAddress + "-------");
    		}
    		else
    			getLog().println("matching account not found for " + emailAddress);
    	}
    	catch (Exception e) {
    		getLog().print(e);
    	}
    }
     
    
    /**
     * Changes specific mail account's incoming and outgoing servers.
     * This method serves to simplify the code in the updateAccount method 
	 * and is not meant to be called from anything other than that method.
     * @param tigerAccount Account as defined by Tiger software; includes all configuration details.
     * @param accountDict DOM node holding this specific client account's configuration data.
     */
    private final void updateAccount (EmailAccount tigerAccount, XML accountDict) {
    	try {
    		boolean foundProtocol = false;
    		boolean foundAccount = false;
    		boolean updatedIncomingHost = false;
    		boolean updatedIncomingPort = false;
    		boolean updatedOutgoingHost = false;
    		
    		//hold the current incoming server
    		currentIncomingServer = getClientIncomingServer(tigerAccount);
			MailServer incomingServer = getTigerIncomingServer();
			
			//hold the current outgoing server
			currentOutgoingServer = getClientOutgoingServer(tigerAccount);
			MailServer outgoingServer = getTigerOutgoingServer();
			
    		//go through the key/value pairs to find matching parts of expected configuration, update when found
    		//afterwards add elements that are missing
			/*
			AccountType: string POP/IMAPAccount
			EmailAddresses: array of strings
			Hostname: string
			PortNumber: string
			SMTPIdentifier: string hostname of outgoing server
			Username: string
			SSLEnabled: string YES/NO
			 */
    		List children = accountDict.getChildren();
			Iterator iterator = children.iterator();
			//find items to update
			while (iterator.hasNext()) {
				String keyValue = MacMailUtil.getInstance().getKeyValue((XML)iterator.next());
				XML xmlValue = (XML)iterator.next();
				//before changing incoming elements, ensure protocol and account matches
				if (keyValue.equalsIgnoreCase("AccountType"))
					foundProtocol = protocolMatches(xmlValue, incomingServer);  
				else if (keyValue.equalsIgnoreCase("EmailAddresses"))
					foundAccount = accountMatches(xmlValue, tigerAccount);
				else if (keyValue.equalsIgnoreCase("Username"))
					updateLogin(xmlValue, tigerAccount, foundAccount && foundProtocol);
    			if (keyValue.equalsIgnoreCase("Hostname"))
					updatedIncomingHost = updateIncomingHost(xmlValue, incomingServer, (foundAccount && foundProtocol));
				else if (keyValue.equalsIgnoreCase("PortNumber"))
					updatedIncomingPort = updateIncomingPort(xmlValue, incomingServer, (foundAccount && foundProtocol));
				else if (keyValue.equalsIgnoreCase("SMTPIdentifier"))	
					updatedOutgoingHost = updateOutgoingHost(xmlValue, outgoingServer, foundAccount);
				else if (keyValue.equalsIgnoreCase("SSLEnabled"))	
					updateSecurity(xmlValue, foundAccount);
			}
			
    		//add any elements that were missing
			if (foundAccount && foundProtocol) {
				if (!updatedIncomingHost || !updatedIncomingPort)
					addIncomingOptions(accountDict, incomingServer, !updatedIncomingHost, !updatedIncomingPort);
			}
			if (foundAccount) {
				if (!updatedOutgoingHost)
					addOutgoingOptions(accountDict, outgoingServer, !updatedOutgoingHost);
			}
    	}
		catch (RuntimeException e) {
			getLog().print(e);
		}
    }
    
    
    /**
     * Updates the mail account login name to include the proxy username.
     * @param xmlValue Holds Tiger username currently set as login name.
     * @param tigerAccount Account as defined by Tiger software; includes all configuration details.
     * @param ready If true indicates that other required settings have been found; if false the settings shouldn't change.
     * @return Returns true if the account was updated with proxy username; 
	 * returns false otherwise.
     */
    private final boolean updateLogin (XML xmlValue, EmailAccount tigerAccount, boolean ready) {
    	boolean ok = false;
		
   		if (ready) {
   			String host = null;
   			if (currentIncomingServer != null)
   				host = currentIncomingServer.getHost();
		    String newLogin = getProxyUser(MacMailUtil.getInstance().getValue(xmlValue),
												tigerAccount.getEmailAddress(),host);
		    if (newLogin != null && newLogin.length() > 0) {
		    	xmlValue.setContent(newLogin);
		    	ok = true;
		    }
	   	}
   		return ok;
    }
    
    
    /**
     * Updates the proxied mail account's host (IP address) to point to the Envelopes program.
     * @param xmlValue Incoming host found in configuration file.
     * @param incomingServer Tiger incoming server.
     * @param ready If true indicates that other required settings have been found; if false the settings shouldn't change.
     * @return Returns true if the account's IP address was updated; returns false otherwise.
     */
    private final boolean updateIncomingHost (XML xmlValue, MailServer incomingServer, boolean ready) {
   		boolean ok = false;
   		
   		//change the host (IP address) if account settings have a matching protocol and address
   		if (incomingServer != null && ready) {
   			xmlValue.setContent(incomingServer.getHost());
    		ok = true;
    		getLog().println("  new incoming host: " + incomingServer.getHost());
   		}
   		return ok;
   	}
    
    /**
     * Updates the proxied mail account's port to point to the Envelopes program.
     * @param xmlValue Incoming port found in configuration file
     * @param incomingServer Tiger incoming server.
     * @param ready If true indicates that other required settings have been found; if false the settings shouldn't change.
     * @return Returns true if the account's port was updated; returns false otherwise.
     */
    private final boolean updateIncomingPort (XML xmlValue, MailServer incomingServer, boolean ready) {
   		boolean ok = false;	
   		
   		if (incomingServer != null && ready) {
   			xmlValue.setContent(String.valueOf(incomingServer.getPort()));
   			ok = true;
   			getLog().println("  new incoming port: " + incomingServer.getPort());
   		}
   		return ok;
   	}
    
    /**
     * Updates the proxied mail account to point to the Envelopes proxy instead of to outgoing server directly.
     * @param xmlValue DOM containing outgoing host found in configuration file.
     * @param outgoingServer Tiger outgoing server account replacing client outgoing server.
     * @param foundAccount If true indicates that the matching account has been found; if false the settings shouldn't change.
     * @return Returns true if the account's SMTPIdentifier was updated; returns false otherwise.
     */
    private final boolean updateOutgoingHost (XML xmlValue, MailServer outgoingServer, boolean foundAccount) {
   		boolean ok = false;
   		
   		if (outgoingServer != null) {
   			if (outgoingServer.getProtocol().equals("SMTP")) {
   				if (foundAccount) {
			   		xmlValue.setContent(outgoingServer.getHost());
			   		ok = true;
			   		getLog().println("  new outgoing host: " + outgoingServer.getHost());
   				}
   			}
   		}
   		return ok;
   	}
    
    
    /**
     * Updates the proxied mail account for security.
     * @param xmlValue DOM containing security information found in configuration file.
     * @param foundAccount If true indicates that other required settings have been found; if false the settings shouldn't change.
     * @return Returns true if the account's SSLEnabled tag was updated; returns false otherwise.
     */
    private final boolean updateSecurity (XML xmlValue, boolean foundAccount) {
   		boolean ok = false;
   		
   		if (foundAccount) {
	   		xmlValue.setContent("NO");
	   		ok = true;
	   		getLog().println("  new ssl security: NO");
   		}
   		return ok;
   	}
    
    
    /**
     * Adds missing configuration elements to incoming server's configuration.
     * @param dict Child DOM of the client configuration file's DictArray.
     * @param incomingServer Required mail account values.
     * @param updateHost If true, update incoming host, if false, host address already exists.
     * @param updatePort If true, update incoming port, if false, port already exists.
     */
    private final void addIncomingOptions (XML dict, MailServer incomingServer, 
												boolean updateHost, boolean updatePort) {
    	if (dict != null && incomingServer != null) {
    		//<key>Hostname</key>
    		if (updateHost) {
    			dict.addChild(MacMailUtil.getInstance().setContent("key","Hostname"));
	   			//<string>hostname</string>
    			dict.addChild(MacMailUtil.getInstance().setContent("string",incomingServer.getHost()));
   				getLog().println("  added incoming host: " + incomingServer.getHost());
    		}
    		if (updatePort) {
    			//<key>PortNumber</key>
   				dict.addChild(MacMailUtil.getInstance().setContent("key","PortNumber"));
   				//<string>port</string>
   				dict.addChild(MacMailUtil.getInstance().setContent("string",String.valueOf(incomingServer.getPort())));
				getLog().println("  added incoming port: " + incomingServer.getPort());
    		}
    	}
    }
    
    
    /**
     * Adds missing configuration elements to outgoing server's configuration.
     * @param dict Child DOM of the client configuration file's DictArray.
     * @param outgoingServer Required mail account values.
     * @param updateHost If true, update outgoing host, if false, host address already exists.
     */
    private final void addOutgoingOptions (XML dict, MailServer outgoingServer, boolean updateHost) {
    	if (dict != null && outgoingServer != null && updateHost) {
    		//only add SMTP host
    		if (outgoingServer.getProtocol().equals("SMTP")) {
	   			dict.addChild(MacMailUtil.getInstance().setContent("key", "SMTPIdentifier"));
	   			dict.addChild(MacMailUtil.getInstance().setContent("string", outgoingServer.getHost()));
				getLog().println("  added outgoing host: " + outgoingServer.getHost());
    		}
    	}
    }
    

    /**
     * Checks whether account exists.
     * @param addressesArray DOM containing the EmailAddresses list.
     * @param account Tiger account defined in the client configuration file.
     * @return Returns true if the EmailAddresses list includes the desired account; returns false otherwise.
     */
    private final boolean accountMatches (XML addressesArray, EmailAccount account) {
    	boolean found = false;
    	
    	List addresses = addressesArray.getChildren();
    	Iterator iterator = addresses.iterator();
    	while (iterator.hasNext() && !found) {
    		String emailAddress = MacMailUtil.getInstance().getValue((XML)iterator.next());
    		if (emailAddress != null)
    			if (emailAddress.equalsIgnoreCase(account.getEmailAddress())) {
    				found = true;
    				getLog().println(emailAddress + " found");
    			}
    	}
    	return found;
    }
	
    /**
     * Checks whether the account protocol matches the server protocol.
     * @param xmlValue DOM containing account protocol.
     * @param server Tiger mail server.
     * @return Returns true if the account protocol defined in client file matches the
     * protocol defined in the Tiger configuration; returns false otherwise.
     */
    private final boolean protocolMatches (XML xmlValue, MailServer server) {
    	boolean found = false;
    	
    	String protocol = MacMailUtil.getInstance().getValue(xmlValue);
    	if (protocol == null)
    		getLog().println("no protocol defined");
    	else if (server == null)
    		getLog().println("no server defined; protocol is: " + protocol);
    	else if (server.getProtocol() == null)
    		getLog().println("no server protocol defined; protocol is: " + protocol);
    	else if (protocol.equalsIgnoreCase("POPAccount")) {
    		protocol = "POP3";
    		found = protocol.equals(server.getProtocol());
    	}
    	else if (protocol.equalsIgnoreCase("IMAPAccount")) {
    		protocol = "IMAP";
    		found = protocol.equals(server.getProtocol());
    	}
    	//other account types never match
    	return found;
    }

    
    /**
     * Gets client incoming server defined in Tiger configuration file.
     * @param tigerAccount Account as defined by Tiger software; includes all configuration details.
     * @return Returns Tiger incoming mail server for the account.
     */
    private final MailServer getClientIncomingServer (EmailAccount tigerAccount) {
    	MailServer incomingServer = null;
    	
    	try {
	    	//get name of the account's incoming server
	    	String incomingName = tigerAccount.getInServerName();
	    	//get Tiger incoming server for the account
	    	AbstractMailServers clientIncomingServers = envelopesOptions.getRemoteIncomingServers();
	    	incomingServer = clientIncomingServers.get(incomingName);
    	} 
    	catch (Exception e) {
        	getLog().print(e);
        }
    	return incomingServer;
    }
    
    
    /**
     * Gets client outgoing server defined in Tiger configuration file.
     * @param tigerAccount Account as defined by Tiger software; includes all configuration details.
     * @return Returns Tiger outgoing mail server for the account.
     */
    private final MailServer getClientOutgoingServer (EmailAccount tigerAccount) {
    	MailServer outgoingServer = null;
    	
    	try {
	    	//get name of the account's outgoing server
	    	String outgoingName = tigerAccount.getOutServerName();
	    	//get Tiger outgoing server for the account
	    	AbstractMailServers clientOutgoingServers = envelopesOptions.getRemoteOutgoingServers();
	    	outgoingServer = clientOutgoingServers.get(outgoingName);	    	
    	} 
    	catch (Exception e) {
        	getLog().print(e);
        }
    	return outgoingServer;
    }
    

	/**
	 * Empties mail client dictionary reference.
	 */
	private final void clearPlist () {
		macMailPlist =  null;
	}
	
	/**
	 * Public constructor.
	 * @param options Current envelope configuration options.
	 * @param client Mail client application configuration info.
	 * @param clientServers Client outgoing servers.
	 * @param outboxes Client outboxes.
	 */
	public MacMailWrite (EnvelopesOptions options, EmailClient client, 
				   		 TigerOutgoingServers clientServers,
				   		 	Mailboxes outboxes) {
		super(options, client, outboxes);
		clearPlist();
		clientTigerServers = clientServers;
	}
}
