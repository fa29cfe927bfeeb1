package com.solmevia.envelopes.io;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * This class is used for managing Email client information. 
 * The full Email provider information is managed by the 
 * EmailAccounts container.
 * This class provides information on which accounts 
 * are managed by what clients.<br>
 * This class is a composite that is the container for a list of 
 * EmailClient objects.
 * @see com.solmevia.envelopes.server.Constants
 */
public final class EmailClients implements com.solmevia.envelopes.server.Constants
{
    /** log device */
    private static final Log log = new LogFile();
    /** The list of email clients. */
    private final List clients;
    /** flag to track updates to the list */
    private boolean dataChanged;
    
    /**
     * Test if a client exists for a simple client Name.
     * @param clientName the name of the client.<br>
     * @return result of search
     */
    public final boolean exists(final String clientName)
    {
        // The match on client name is exact and case-sensitive, even though the log text says
        // account.
        final boolean found = findClient(clientName);
        log.println(clientName + " account exists: " + found);
        return found;
    }   // end exists(.)
    
    /**
     * Get the client for a particular client Name.
     * @param clientName name of Email client
     * @return the EmailClient object, otherwise null.
     */
    public final EmailClient get(final String clientName)
    {
        final EmailClient emailClient = getClient(clientName);
        boolean ok = (emailClient == null) ? false : true;
        log.println("got " + clientName + ": " + ok);
        return emailClient;
    }   // end get(.)
    
    /**
     * Set the client data for a client Name.
     * If the Email client entry already exists, delete it 
     * first and then add the new one.<br>
     * @param emailClient the client data
     * @return true - succeeded, false - failed.
     */
    public final boolean set(final EmailClient emailClient)
    {
        boolean ok = true;
        
        // The client name is the key. The first client with the same name is removed before the
        // add, so set replaces it. A new client object under a different name leaves the entry
        // under the old name in place. dataChanged is raised both by the removal and by a
        // successful add.
        if ((emailClient != null) && (clients != null))
        {
            final String clientName = emailClient.getClientName();
            delete(emailClient);    // remove old copy
            clients.add(emailClient);
            ok = clients.contains(emailClient);
            
            if (ok)
            {
                dataChanged = true;
                log.println("emailClient after update: " + clients);
            }
            else
            {
                log.println("Unable to update email client for " + clientName);
            }
        }
        else
        {
            ok = false;
            log.println("Unable to update client because "
                + "emailClient or emailClients is undefined");
        }
        
        return ok;
    }   // end set(.)
    
    /**
     * Delete an existing entry for a client.
     * Any EmailClient instance with the deletion appropriate 
     * content will work. Only the client name
     * is needed for the proper deletion.
     * @param emailClient the client to delete
     * @return always true
     */
    public final boolean delete(final EmailClient emailClient)
    {
        boolean ok = true;

        // Returns true whether or not a client was removed. dataChanged is set only on an actual
        // removal.
        if ((emailClient != null) && (clients != null))
        {
            final String clientName = emailClient.getClientName();       
            boolean done = false;
            final Iterator iterator = clients.iterator();
            
            while (!done && iterator.hasNext())
            {
                final EmailClient newEmailClient = (EmailClient) iterator.next();
                final String name = newEmailClient.getClientName();
                
                if (clientName.equals(name))
                {
                    // The loop must end right after removing through the list. Advancing a
                    // fail-fast iterator such as Vector's after that change throws
                    // ConcurrentModificationException.
                    done = true;
                    clients.remove(newEmailClient);
                    dataChanged = true;
                    log.println("deleted " + clientName);
                }
            }
        }
        
        return ok;
    }   // end delete(.)
    
    /**
     * Retrieve a list of all email client names.
     * @return a list of client names or null
     */
    public final List getClientList()
    {
        // Returns null both when the list is missing and when it is empty.
        List clientList = null;
        
        if (clients != null)
        {
            clientList = getList();
        }
        
        if (clientList == null)
        {
            log.println("no email clients");
        }
        else
        {
            log.println("total email clients: " + clientList.size());
        }
        
        return clientList;
    }   // end getClientList()
    
    /**
     * Return a list of clients that are enabled for Email access.
     * @return list of client Names or null
     */
    public final List getActiveClients()
    {
        // Returns null, not an empty list, when no client is active or none exists. Each name is
        // looked up again with get, which returns the first client with that name. With duplicate
        // names, only the first client's state counts, and its name is added once per duplicate.
        List activeList = null;
        final List clientList = getClientList();
        
        if (clientList != null)
        {
            final List activeNames = new Vector();
            final Iterator iterator = clientList.iterator();
            
            while (iterator.hasNext())
            {
                final String clientName = (String) iterator.next();
                final EmailClient client = get(clientName);
                
                if ((client != null) && client.isActive())
                {
                    activeNames.add(client.getClientName());
                }
            }
            
            if (!activeNames.isEmpty()) activeList = activeNames;
        }

        return activeList;
    }   // end getActiveClients()
    
    /**
     * A flag to indicate whether the data changed and should be persisted.
     * @return true - data has changed, false - otherwise
     */
    public final boolean changed()
    {
        // Nothing in this class clears the flag after construction, so once set it stays true for
        // the life of the object.
        log.println("changed: " + dataChanged);
        return dataChanged;
    }   // end changed()
    
    ///////////////////////////////////////////////////////////////////////
    // methods below are simply utility 
    ///////////////////////////////////////////////////////////////////////
    
    /**
     * Accessor to simply return the list of clients.
     * @return the list of clients
     */
    protected final List getEmailClients()
    {
        // Returns the live list. Changes made through it bypass dataChanged.
        return clients;
    }   // end getEmailClients()
    
    /**
     * Turn the list of EmailClient objects into a list of 
     * client names.
     * @return a list of client names or null
     */
    private final List getList()
    {
        // The result list is created only when at least one client exists, so an empty list yields
        // null. An exception ends the walk and returns what was collected so far.
        List clientList = null;
        
        try
        {
            final Iterator clientIterator = clients.iterator();
            
            if (clientIterator.hasNext())
            {
                clientList = new Vector();
            }
            
            while (clientIterator.hasNext())
            {
                final EmailClient emailClient = (EmailClient) clientIterator.next();
                final String clientName = emailClient.getClientName();
                clientList.add(clientName);
            }
        }
        catch (Exception e) 
        {
            log.print(e);
        }
        
        return clientList;
    }   // end getList()
    
    /**
     * Test if a client exists for a simple client Name.
     * @param clientName the name of the client.<br>
     * @return result of search
     */
    private final boolean findClient(final String clientName)
    {
        final EmailClient emailClient = getClient(clientName);
        final boolean found = (emailClient != null);
        return found;
    }   // end findClient(.)
            
    /**
     * Get the client matching the client name.
     * @param clientName name of the client
     * @return the client or null
     */
    private final EmailClient getClient(final String clientName)
    {
        EmailClient emailClient = null;
        
        if ((clients != null) && (clientName != null))
        {
            boolean found = false;
            final Iterator iterator = clients.iterator();
            
            while (iterator.hasNext() && !found) 
            {
                final EmailClient candidate = (EmailClient) iterator.next();
                final String name = candidate.getClientName();
                
                if (clientName.equals(name))
                {
                    found = true;
                    emailClient = candidate;
                }
            }
        }
        
        return emailClient;
    }   // end getClient(.)
    
    ////////////////// initialization logic ///////////////////////
    /**
     * Generic initialization for this class. 
     */
    private final void init()
    {
        dataChanged = false;
    }   // end init()
    
    /**
     * Default constructor with an empty client list.
     */
    public EmailClients()
    {
        init();

        clients = new Vector();
    }   // end EmailClients()
    
    /**
     * Constructor to set the email client list.
     * @param newClients list of email clients
     */
    public EmailClients(final List newClients)
    {
        init();
        // The supplied list is kept by reference, so set and delete also change the caller's list.
        // A null list makes lookups find nothing and set fail.
        clients = newClients;
    }    // end EmailClients(.)
    
}   // end of class EmailClients
