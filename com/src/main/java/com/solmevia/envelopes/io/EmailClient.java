package com.solmevia.envelopes.io;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * This class is used for managing Email client information. 
 * The full Email provider information is managed by the 
 * EmailAccount container.
 * This class provides information on which accounts 
 * are managed by what clients.
 */
public final class EmailClient implements com.solmevia.envelopes.server.Constants
{
    /** ACTIVE state */
    private static final String ActiveState = "true";
    /** NOT ACTIVE state */
    private static final String NotActiveState = "false";

    /** log device */
    private static final Log log = new LogFile();
    /** Name of Email Client */
    private String clientName;
    /** true if Client is active */
    private String active;
    /** list of Email Accounts mananged by Client */
    private List clientAccounts;

    /**
     * Test if an account exists for an email address.
     * @param clientName the email address of the account.<br>
     * @return result of search
     */
    public final boolean exists(final String clientName)
    {
        // The argument is compared with each account's email address, not with the client name.
        // The comparison is exact, with no parsing of "name <address>" forms.
        final boolean found = findAccount(clientName);
        log.println(clientName + " account exists: " + found);
        return found;
    }   // end exists(.)
    
    /**
     * Get the client account for a particular email address.
     * @param emailAddress email address of the account
     * @return the EmailClientAccount object, otherwise null.
     */
    public final EmailClientAccount get(final String emailAddress)
    {
        // Returns the first account in list order whose email address equals the argument, or
        // null.
        final EmailClientAccount clientAccount = getAccount(emailAddress);
        boolean ok = (clientAccount == null) ? false : true;
        log.println("got " + emailAddress + ": " + ok);
        return clientAccount;
    }   // end get(.)
    
    /**
     * Set the client account data for an email address.
     * If the client account entry already exists, delete it 
     * first and then add the new one.<br>
     * @param emailClientAccount the email address data
     * @return true - succeeded, false - failed.
     */
    public final boolean set(final EmailClientAccount emailClientAccount)
    {
        boolean ok = true;
        
        // The email address is the key. The first entry with the same address is removed before
        // the add, so set replaces rather than duplicates. No change flag is kept in this class,
        // so nothing here records that the list changed.
        if ((emailClientAccount != null) && (clientAccounts != null))
        {
            final String emailAddress = emailClientAccount.getEmailAddress();
            delete(emailClientAccount);    // remove old copy
            clientAccounts.add(emailClientAccount);
            ok = clientAccounts.contains(emailClientAccount);
            
            if (ok)
            {
                log.println("set: " + emailAddress 
                    + " email ID: " + emailClientAccount.getEmailID() 
                    + " incoming ID: " + emailClientAccount.getIncomingID() 
                    + " outgoing ID: " + emailClientAccount.getOutgoingID());
            }
            else
            {
                log.println("Unable to update mail client account for " 
                    + emailAddress);
            }
        }
        else
        {
            ok = false;
            log.println("Unable to set client because "
                + "clientAccount or clientAccounts is undefined");
        }
        
        return ok;
    }   // end set(.)
    
    /**
     * Delete an existing client account entry.
     * Any EmailClientAccount instance with the deletion appropriate 
     * content will work. Only the email address
     * is needed for the proper deletion.
     * @param account mail client account
     * @return always true
     */
    public final boolean delete(final EmailClientAccount account)
    {
        boolean ok = true;

        // Returns true whether or not an entry was removed. A "name <address>" argument only
        // matches an entry stored in exactly that form.
        if ((account != null) && (clientAccounts != null))
        {
            final String emailAddress = account.getEmailAddress();       
            boolean done = false;
            final Iterator iterator = clientAccounts.iterator();
            
            while (!done && iterator.hasNext())
            {
                final EmailClientAccount newClientAccount 
                    = (EmailClientAccount) iterator.next();
                final String name = newClientAccount.getEmailAddress();
                
                if (emailAddress.equals(name))
                {
                    // The loop must end right after removing through the list. A fail-fast
                    // iterator rejects being advanced once the list has changed under it.
                    done = true;
                    clientAccounts.remove(newClientAccount);
                    log.println("deleted " + emailAddress);
                }
            }
        }
        
        return ok;
    }   // end delete(.)
    
    /**
     * Retrieve a list of all email addresses managed by this client.
     * This does not take crypto service into account.
     * @return a list of Email addresses or null
     */
    public final List getClientAddresses()
    {
        // Returns null both when the list is missing and when it is empty.
        List accountList = null;
        
        if (clientAccounts != null)
        {
            accountList = getList();
        }
        
        if (accountList == null)
        {
            log.println("no email client accounts");
        }
        else
        {
            log.println("total email client accounts: " + accountList.size());
        }
        
        return accountList;
    }   // end getClientAddresses()
    
    /**
     * Retrieve the list of all accounts managed by this client.
     * @return a list of client accounts or null
     */
    public final List getClientAccounts()
    {
        // Returns the live list. The copy constructor shares it the same way, so changes show in
        // every holder.
        return clientAccounts;
    }   // end getClientAccounts()
    
    /**
     * Setter for client accounts.
     * @param clientAccountsNow list of client accounts
     */
    public final void setClientAccounts(final List clientAccountsNow)
    {
        // A null list makes lookups find nothing, set fail and getClientAddresses return null.
        clientAccounts = clientAccountsNow;
        log.println("clientAccounts: " + clientAccounts);
    }   // end setClientAccounts(.)
    
    /**
     * Accessor for the client name.
     * @return the client Name
     */
    public final String getClientName()
    {
        return clientName;
    }   // end getClientName()
    
    /**
     * Setter for client name.
     * @param clientNameNow name to set for this client
     */
    public final void setClientName(final String clientNameNow)
    {
        clientName = clientNameNow;
        log.println("clientName: " + clientName);
    }   // end setClientName(.)
    
    /**
     * Flag for the active state of the client.
     * @return true - active, false, inactive
     */
    public final boolean isActive()
    {
        // Only the exact string "true" counts as active. Values such as "TRUE" or "yes" passed to
        // setActive(String) read as inactive.
        final boolean activeState = active.equals(ActiveState);
        return activeState;
    }   // end isActive()
    
    /**
     * Accessor for the string condition of the active flag.
     * @return ActiveState or NotActiveState
     */
    public final String getActive()
    {
        return active;
    }   // end getActive()
    
    /**
     * Setter for the active flag.
     * Convert the boolean value to a string to assign and track a value
     * @param activeState true - set the state to active, false - inactive
     */
    public final void setActive(final boolean activeState)
    {
        if (activeState)
            active = ActiveState;
        else
            active = NotActiveState;
        
        log.println("active: " + active);
    }   // end setActive(.)
    
    /**
     * Setter for the active flag.
     * @param activeNow the active flag, expected to be "false" or "true"
     */
    public final void setActive(final String activeNow)
    {
        // Stored unchecked; see isActive for how values other than "true" read.
        active = activeNow;
        log.println("active: " + active);
    }   // end setActive(.)
    
    ///////////////////////////////////////////////////////////////////////
    // methods below are simply utility 
    ///////////////////////////////////////////////////////////////////////

    /**
     * Turn the list of EmailClientAccount objects into a list of 
     * email addresses.
     * @return a list of email addresses or null
     */
    private final List getList()
    {
        // The result list is created only when at least one account exists, so an empty list
        // yields null rather than an empty Vector.
        List accountList = null;
        
        try
        {
            final Iterator accountIterator = clientAccounts.iterator();
            
            if (accountIterator.hasNext())
            {
                accountList = new Vector();
            }
            
            while (accountIterator.hasNext())
            {
                final EmailClientAccount account 
                    = (EmailClientAccount) accountIterator.next();
                final String emailAddress = account.getEmailAddress();
                accountList.add(emailAddress);
            }
        }
        catch (Exception e) 
        {
            log.print(e);
        }
        
        return accountList;
    }   // end getList()
    
    /**
     * Test if an account exists for an email address.
     * @param clientName the email address of the account.<br>
     * @return result of search
     */
    private final boolean findAccount(final String clientName)
    {
        final EmailClientAccount account = getAccount(clientName);   
        boolean found = (account != null);
        return found;
    }   // end findAccount(.)
                
    /**
     * Get the account matching the email address.
     * @param emailAddress email address of the account
     * @return the account or null
     */
    private final EmailClientAccount getAccount(final String emailAddress)
    {
        EmailClientAccount clientAccount = null;
        
        // The first match in list order wins. The comparison is case-sensitive.
        if ((clientAccounts != null) && (emailAddress != null))
        {
            boolean found = false;
            final Iterator iterator = clientAccounts.iterator();
            
            while ((iterator.hasNext()) && !found) 
            {
                final EmailClientAccount candidate = (EmailClientAccount) iterator.next();
                final String address = candidate.getEmailAddress();
                
                if (emailAddress.equals(address))
                {
                    found = true;
                    clientAccount = candidate;
                }
            }
        }
        
        return clientAccount;
    }   // end getAccount(.)
    
    ////////////////// initialization logic ///////////////////////
    /**
     * Generic initialization for this class. 
     */
    private final void init()
    {
        clientName = null;
        active = ActiveState;
        clientAccounts = null;
    }   // end init()
    
    /**
     * Default constructor.
     */
    public EmailClient()
    {
        init();
        // A new client starts active, with an empty name and an empty account list.
        clientName = "";
        active = ActiveState;
        clientAccounts = new Vector();
    }   // end EmailClient()
    
    /** 
     * Copy constructor.
     * @param emailClient client to copy
     */
    public EmailClient(final EmailClient emailClient)
    {
        init();
        // Only the list reference is copied, so the copy and the source share one account list. A
        // null argument throws NullPointerException.
        clientName = emailClient.getClientName();
        active = emailClient.getActive();
        clientAccounts = emailClient.getClientAccounts();
    }   // end EmailClient(.)
    
}   // end of class EmailClient
