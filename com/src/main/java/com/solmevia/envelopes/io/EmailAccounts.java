package com.solmevia.envelopes.io;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.mail.internet.InternetAddress;

/**
 * This class is used for managing Email account information where the 
 * Email addresses are unique identifiers in Email terms and have to be
 * the same for all crypto services. Each Email account configuration 
 * uses a CryptoPersonas object in the EmailAccount object entry as the 
 * content for a specific crypto service.<br>
 * By using the crypto service as the tag, the same Email addresses 
 * can be used for all crypto services. This class provides a scheme 
 * where an Email account can be selected based on the crypto service 
 * by Email Address.<br>
 * This class is a composite that is the container for a list of 
 * EmailAccount objects.<br>
 * See EmailAccount
 * @see com.solmevia.envelopes.server.Constants
 */
public final class EmailAccounts implements com.solmevia.envelopes.server.Constants
{
    /** log device */
    private static final Log log = new LogFile();
    /** The list of email accounts. */
    private final List accounts;
    /** flag to track updates to the list */
    private boolean dataChanged;
    
    /**
     * Determine if the account data is valid for the overall 
     * Envelopes application.
     * @param cryptoName the name of the crypto service<br>
     * @return success or failure state
     */
    public final boolean isOk(final String cryptoName)
    {
        // A null service name or a null account list fails outright. Otherwise only the accounts
        // listed for the service are checked. A service with no accounts gives an empty list,
        // which accountsOk rejects.
        boolean ok = true;
        
        if ((cryptoName != null) && (accounts != null))
        {
            final List accountList = getAddressList(cryptoName);
            
            if (accountList == null)
            {
                ok = false;
                log.println("no email accounts defined for " + cryptoName);
            }
            else ok = accountsOk(accountList);
        }
        else
        {
            ok = false;
            log.println("no email accounts defined");
        }
        
        return ok;
    }   // end isOk(.)
    
    /**
     * Determine if the account data is valid for the overall 
     * Envelopes application.
     * @return success or failure state
     */
    public final boolean isOk()
    {
        // Checks every account whatever its crypto service. An account list that is missing or
        // empty gives null here, so a store with no entries is reported invalid.
        boolean ok = true;
        final List accountList = getAddressList();
        
        if (accountList == null)
        {
            ok = false;
            log.println("no email accounts defined");
        }
        else ok = accountsOk(accountList);
        
        return ok;
    }   // end isOk()
     
    /**
     * Test if an account exists for a simple Email address.
     * All actual persistent data is managed per crypto service and are 
     * unique by Email address.
     * @param emailAddress the Email address of the account. 
     * either "emailaddress" or "name &lt;emailaddress&gt;".<br>
     * @return result of search
     */
    public final boolean exists(final String emailAddress)
    {
        // The lookup reduces the argument to its bare address before comparing, so "address" and
        // "name <address>" find the same entry. Crypto service is ignored.
        final boolean found = findAccount(emailAddress);
        log.println(emailAddress + " account exists: " + found);
        return found;
    }   // end exists(.)
    
    /**
     * Test if an account exists for the Email address 
     * and a specific crypto service.
     * All actual persistent data is managed per crypto service and are 
     * unique by Email address.
     * @param emailAddress the Email address of the account. 
     * either "emailaddress" or "name &lt;emailaddress&gt;".<br>
     * @param cryptoServiceName name of crypto service.
     * Data is crypto service specific.
     * @return result of search
     */
    public final boolean exists
    (
        final String emailAddress,
        final String cryptoServiceName
    )
    {
        // True only when the entry with this bare address also lists the service. A null or empty
        // service name matches any entry with the address.
        final boolean found = findAccount(emailAddress, cryptoServiceName);
        log.println(emailAddress 
            + " account exists for " 
            + cryptoServiceName 
            + ": " + found);
        return found;
    }   // end exists(., .)
    
    /**
     * Get the account from the persistent data for a particular 
     * Email Address.
     * Data is stored under a unique Email Address key. 
     * @param emailInternetAddress this is a unique key that associates Email 
     * data. It allows an Email address to be used for multiple 
     * crypto services.
     * It can be a simple Email address, or it could be something like
     * "username &lt;emailaddress&gt;". Transforming a simple Email address to 
     * an internet address is handled internally.<br>
     * @return the fully populated EmailAccount object, 
     * otherwise null.
     */
    public final EmailAccount get(final String emailInternetAddress)
    {
        // The account is returned even when it has no CryptoPersonas; the personas checks only
        // decide what is logged.
        final EmailAccount account = getAccount(emailInternetAddress);
        boolean ok = (account == null) ? false : true;
        log.println("got " + emailInternetAddress + ": " + ok);
        
        if (ok)
        {
            log.println("   incoming server: " + account.getInServerName());
            log.println("   outgoing server: " + account.getOutServerName());
            final CryptoPersonas personas = account.getCryptoPersonas();
            ok = (personas == null) ? false : true;
            
            if (ok && (personas.getServicesList() != null))
            {
                log.println("   crypto services: " + personas.getServicesList());
            }
        }
        
        return account;
    }   // end get(.)
    
    /**
     * Set the account data for an Email address into the persistent 
     * storage.
     * If the Email account entry already exists, it replaces it
     * with the supplied one.<br>
     * This method simply sets whatever data is in the cryptoPersonas
     * object. The crypto service name is included in the data.<br>
     * The Email address is the unique key.
     * @param account must be for a specific crypto service
     * @return true - succeeded, false - failed.
     */
    public final boolean set(final EmailAccount account)
    {
        boolean ok = true;
        
        // The email address is the key. delete removes the first entry with the same address
        // before the add, so set replaces rather than duplicates. The new account may list other
        // crypto services than the one it replaces, since only the address is compared. A
        // replacement marks the data changed through delete as well.
        if ((account != null) && (accounts != null))
        {
            final String emailAddress = account.getEmailAddress();
            delete(account);    // remove old copy
            accounts.add(account);
            ok = accounts.contains(account);
            
            if (ok)
            {
                dataChanged = true;
                log.println("set data for: " + emailAddress);
            }
            else
            {
                log.println("Unable to set email account for " + emailAddress);
            }
        }
        else
        {
            ok = false;
            log.println("Unable to set email account because account or email "
                + "accounts is undefined");
        }
        
        return ok;
    }   // end set(.)
    
    /**
     * Delete an existing Email account entry.
     * Any EmailAccount instance with the deletion appropriate 
     * content will work. Only the email address
     * is needed for the proper deletion.
     * @param account the account to delete
     * @return always true
     */
    public final boolean delete(final EmailAccount account)
    {
        boolean ok = true;

        // Compares the stored address as it is, with String.equals; unlike the lookups, the
        // argument is not parsed, so a "name <address>" form matches nothing. Only the first entry
        // with the address is removed. Returns true whether or not anything was removed, and
        // dataChanged is set only on an actual removal.
        if ((account != null) && (accounts != null))
        {
            final String emailAddress = account.getEmailAddress();       
            boolean done = false;
            final Iterator iterator = accounts.iterator();
            
            while (!done && iterator.hasNext())
            {
                final EmailAccount newAccount = (EmailAccount) iterator.next();
                final String address = newAccount.getEmailAddress();
                
                if (emailAddress.equals(address))
                {
                    // The loop must end right after removing through the list rather than the
                    // iterator. Advancing a fail-fast iterator such as Vector's after that change
                    // throws ConcurrentModificationException.
                    done = true;
                    accounts.remove(newAccount);
                    dataChanged = true;
                    log.println("deleted " + emailAddress);
                }
            }
        }
        
        return ok;
    }   // end delete(.)
    
    /**
     * Retrieve a list of all email addresses found in the list 
     * of all accounts.
     * This does not take crypto service into account.
     * @return a list of Email account internet addresses or null
     */
    public final List getAddressList()
    {
        // Returns null, not an empty list, when the list is missing or holds no accounts. Entries
        // are internet addresses built by getInternetAddress, not bare addresses.
        List accountList = null;
        
        if (accounts != null)
        {
            accountList = getList();
        }
        
        if (accountList == null)
        {
            log.println("no email accounts");
        }
        else
        {
            log.println("total email accounts: " + accountList.size());
        }
        
        return accountList;
    }   // end getAddressList()
    
    /**
     * Retrieve a list of all email addresses found in the list 
     * of all accounts for a particular crypto service name.
     * @param cryptoServiceName name of crypto service
     * @return a list of Email account internet addresses, possibly empty
     */
    public final List getAddressList(final String cryptoServiceName)
    {
        // Never returns null. A null service name gives an empty list, unlike getAccount, where a
        // null service matches any entry. findAccount parses each internet address back to its
        // bare address before matching.
        final List accountList = new Vector();
        final List allEmailAccounts = getAddressList();
        
        if ((allEmailAccounts != null) && (cryptoServiceName != null))
        {
            final Iterator account = allEmailAccounts.iterator();
            
            while ((account != null) && account.hasNext())
            {
                final String internetAddress = (String) account.next();
                
                if (findAccount(internetAddress, cryptoServiceName))
                {
                    accountList.add(internetAddress);
                }
            }
        }

        log.println("total email accounts for " 
            + cryptoServiceName 
            + ": " + accountList.size());
        
        return accountList;
    }   // end getAddressList(.)
    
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
     * Accessor to simply return the list of accounts.
     * @return the list of accounts
     */
    protected final List getEmailAccounts()
    {
        // Returns the live list. Changes made through it bypass dataChanged.
        return accounts;
    }   // end getEmailAccounts()
    
    /**
     * Turn the list of EmailAccount objects into a list of 
     * internet addresses.
     * @return a list of internet addresses or null
     */
    private final List getList()
    {
        // The result list is created only when at least one account exists, so an empty store
        // yields null. An exception ends the walk and returns whatever was collected so far.
        List accountList = null;
        
        try
        {
            final Iterator emailIterator = accounts.iterator();
            
            if (emailIterator.hasNext())
            {
                accountList = new Vector();
            }
            
            while (emailIterator.hasNext())
            {
                final EmailAccount account = (EmailAccount) emailIterator.next();
                final String emailAddress = account.getEmailAddress();
                final String userName = account.getUserName();
                final String internetAddress = getInternetAddress(emailAddress, userName);
                
                if (internetAddress != null)
                {
                    accountList.add(internetAddress);
                }
            }
        }
        catch (Exception e) 
        {
            log.print(e);
        }
        
        return accountList;
    }   // end getList()
    
    /**
     * Extract the Email address from an internet address.
     * @param internetAddress legal internet address
     * @return Email address
     */
    private final String getAddress(final String internetAddress)
    {
        String emailAddress = internetAddress;
        
        try
        {
            final InternetAddress address = new InternetAddress(internetAddress);
            emailAddress = address.getAddress();
        }
        catch (Exception e) 
        {
            log.println("bad internet address: " + internetAddress);
        }
        
        return emailAddress;
    }   // end getAddress(.)

    /**
     * Get the internet address.
     * @param emailAddress user's email address
     * @param userName optional user name
     * @return internet address
     */
    private final String getInternetAddress(final String emailAddress,
        final String userName)
    {
        // The two-argument InternetAddress constructor can throw UnsupportedEncodingException
        // while encoding the personal name. In that case the bare address is used, so the account
        // still appears in the list.
        String internetAddress = null;
        
        try
        {
            final InternetAddress address = new InternetAddress(emailAddress, userName);
            internetAddress = address.toString();
        }
        catch (Exception e) 
        {
            internetAddress = emailAddress;
            log.print(e);
        }
        
        return internetAddress;
    }   // end getInternetAddress(., .)

    /**
     * Determine if the account data is valid for the overall 
     * Envelopes application.
     * @param accountList list of accounts to check
     * @return validity flag
     */
    private final boolean accountsOk(final List accountList)
    {
        // Starts as false for an empty list, so having no accounts is never valid. The loop does
        // not stop at the first failure, so every incomplete account is logged. get ignores crypto
        // service and returns the first entry with the bare address.
        final Iterator iterator = accountList.iterator();
        boolean ok = iterator.hasNext();
        
        while (iterator.hasNext())
        {
            final String internetAddress = (String) iterator.next();
            final EmailAccount account = get(internetAddress);
            
            if (account == null || !account.isOk())
            {
                ok = false;
                log.println(internetAddress + " is missing required email data");
            }
        }
        
        return ok;
    }   // end accountsOk(.)

    /**
     * Test if an account exists for a simple Email Address.
     * All actual persistent data is managed per crypto service and are 
     * unique by Email Address.
     * @param emailAddress the Email Address of the account. 
     * either "emailaddress" or "name &lt;emailaddress&gt;".<br>
     * @return result of search
     */
    private final boolean findAccount(final String emailAddress)
    {
        final EmailAccount account = getAccount(emailAddress);    
        boolean found = (account != null);
        return found;
    }   // end findAccount(.)
    
    /**
     * Test if an account exists for the Email Address 
     * and a specific crypto service.
     * All actual persistent data is managed per crypto service and are 
     * unique by Email Address.
     * @param emailAddress the Email Address of the account. 
     * either "emailaddress" or "name &lt;emailaddress&gt;".<br>
     * @param cryptoServiceName name of crypto service.
     * Data is crypto service specific.
     * @return result of search
     */
    private final boolean findAccount
    (
        final String emailAddress,
        final String cryptoServiceName
    )
    {
        final EmailAccount account = 
            getAccount(emailAddress, cryptoServiceName);     
        final boolean found = (account != null);
        return found;
    }   // end findAccount(., .)
    
    /**
     * Get the account based on a unique identifier based on the internet address.
     * @param internetAddress unique identifier
     * @return the account or null
     */
    private final EmailAccount getAccount(final String internetAddress)
    {
        return getAccount(internetAddress, null);
    }   // end getAccount(.)
    
    /**
     * Get the account based on a unique identifier based on the 
     * internet address and if the crypto service is not null, for 
     * the particular crypto service.
     * @param internetAddress unique identifier
     * @param cryptoServiceName optional crypto service name
     * @return the account or null
     */
    private final EmailAccount getAccount(final String internetAddress, 
        final String cryptoServiceName)
    {
        EmailAccount account = null;
        
        if ((accounts != null) && (internetAddress != null))
        {
            // "address" and "name <address>" reduce to the same bare address, so either form finds
            // the entry. The first match in list order wins; later entries with the same address
            // are never reached.
            final String emailAddress = getAddress(internetAddress);
            boolean found = false;
            final Iterator iterator = accounts.iterator();
            
            while ((iterator != null) && iterator.hasNext() && !found) 
            {
                final EmailAccount candidate = (EmailAccount) iterator.next();
                
                if (accountMatches(candidate, emailAddress, cryptoServiceName))
                {
                    found = true;
                    account = candidate;
                }
            }
        }
        
        return account;
    }   // end getAccount(., .)
    
    /**
     * Determine if an account matches an email address and, 
     * if given, a crypto service.
     * @param account the account to check
     * @param emailAddress Email address to check
     * @param cryptoServiceName optional crypto service name
     * @return true - account matches, false otherwise
     */
    private final boolean accountMatches
    (
        final EmailAccount account,
        final String emailAddress,
        final String cryptoServiceName
    )
    {
        // The address comparison is exact and case-sensitive. A null or empty service name matches
        // on address alone. An account without CryptoPersonas never matches a named service.
        boolean found = false;
        final String address = account.getEmailAddress();

        // check address
        if (emailAddress.equals(address))
        {
            // check crypto service
            if ((cryptoServiceName != null) && (cryptoServiceName.length() > 0))
            {
                final CryptoPersonas cPersonas = account.getCryptoPersonas();
                
                if (cPersonas != null)
                {
                    found = serviceMatches(cPersonas, cryptoServiceName);
                }
            }
            else found = true;
        }  
        
        return found;
    }   // end accountMatches(., ., .)
    
    /**
     * Determine if the crypto service is in the list 
     * of services.
     * @param cPersonas check this personas object
     * @param serviceName name of the crypto service
     * @return true - matches, false otherwise
     */
    private final boolean serviceMatches
    (
        final CryptoPersonas cPersonas,
        final String serviceName
    )
    {
        // Uses the list's contains, so the service name must equal a stored entry exactly. A null
        // or empty services list never matches.
        boolean found = false;
        final List servicesList = cPersonas.getServicesList();
        
        if ((servicesList != null) && !servicesList.isEmpty())
        {
            found = servicesList.contains(serviceName);
        }
        
        return found;
    }   // end serviceMatches(., .)
    
    ////////////////// initialization logic ///////////////////////
    /**
     * Generic initialization for this class. 
     */
    private final void init()
    {
        dataChanged = false;
    }   // end init()
    
    /**
     * Default constructor with an empty account list.
     */
    public EmailAccounts()
    {
        init();
        accounts = new Vector();
    }   // end EmailAccounts()
    
    /**
     * Constructor to set the email account list.
     * @param newAccounts list of email accounts
     */
    public EmailAccounts(final List newAccounts)
    {
        init();
        // The supplied list is kept by reference, so set and delete also change the caller's list.
        // A null list makes every lookup find nothing and set fail.
        accounts = newAccounts;
    }    // end EmailAccounts(.)
    
}   // end of class EmailAccounts
