/*
 * Keeps one mail client's email accounts, incoming servers and outgoing servers, and moves
 * accounts between that client and the Envelopes options. The data comes either from load(), which
 * reads it once through the subclass's loadClientSettings(), or from preset(). configure() turns
 * email addresses into EmailClientAccount entries by looking them up in emailClient, hands the
 * ones found to the subclass's configureClientAccounts(), and on success records them under
 * getClientName() in the options' EmailClients. The getUnused methods return the client's accounts
 * or servers that are absent from a second set, and restore() deletes accounts from the stored
 * client entry.
 */
package com.solmevia.envelopes.client;

import com.solmevia.envelopes.control.EmailUtil;
import com.solmevia.envelopes.io.EmailAccount;
import com.solmevia.envelopes.io.EmailAccounts;
import com.solmevia.envelopes.io.EmailClient;
import com.solmevia.envelopes.io.EmailClientAccount;
import com.solmevia.envelopes.io.EmailClients;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.envelopes.io.MailServer;
import com.solmevia.envelopes.io.RemoteIncomingServers;
import com.solmevia.envelopes.io.RemoteOutgoingServers;
import com.solmevia.envelopes.server.Constants;
import com.solmevia.io.Log;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Subclasses supply the client name, the settings reader, the account configuration step and the
 * log; this class owns the shared state and the order of the steps.
 */
abstract class AbstractMailClient implements Constants, 
   MailClientConstants
{
   /**
    * These three collections are replaced as a whole by loadClientAccounts() or preset(), and they
    * are the left-hand side of every getUnused comparison.
    */
   protected EmailAccounts clientEmailAccounts;
   protected RemoteIncomingServers clientIncomingServers;
   protected RemoteOutgoingServers clientOutgoingServers;
   /**
    * Lookup source for prepAccount(); configure() does nothing while it is null, and
    * saveEmailClient() stores nothing while it is null.
    */
   protected EmailClient emailClient;
   protected EnvelopesOptions envelopesOptions;

   /**
    * Set only by load() and cleared by clearFields(); preset() leaves it unchanged.
    */
   private boolean initiated;

   /**
    * Reads the client settings at most once per object, so repeated calls are cheap and do not
    * discard data gathered since the first load.
    */
   public void load()
   {
      if ( !initiated )
      {
         getLog().println("loading mail client accounts");
         loadClientAccounts();
         // Set even when loadClientSettings() returned null and no field changed, so
         // accountsLoaded() reports that loading was attempted, not that anything was found.
         initiated = true;
      }
   }
   
   public boolean accountsLoaded()
   {
      return initiated;
   }
   
   /**
    * Replaces the collections and gives emailClient a new EmailClient, but does not mark the
    * object as loaded, so a later load() overwrites all four fields with what the client settings
    * hold.
    */
   public void preset( EmailAccounts clientAccounts,
                       RemoteIncomingServers clientIncoming,
                       RemoteOutgoingServers clientOutgoing )
   {
      clientEmailAccounts = clientAccounts;
      clientIncomingServers = clientIncoming;
      clientOutgoingServers = clientOutgoing;
      emailClient = new EmailClient();
   }

   /**
    * Configure the list of email accounts.
    *
    * @param addresses A list of email addresses.
    * @return True if the configuration process succeeds.
    */
   public boolean configure( List addresses )
   {
      // Stays false for a null or empty address list and when there is no emailClient; otherwise
      // the result comes from configureNewAccounts().
      boolean ok = false;
      List newAccounts;
      Iterator iterator;

      if ( ( addresses != null ) &&
           ( addresses.size() > 0 ) )
      {
         if ( emailClient != null )
         {
            newAccounts = new Vector();
            iterator = addresses.iterator();
            while ( iterator.hasNext() )
            {
               // Every element must be a String, because the cast happens here, outside the try in
               // prepAccount(), and a ClassCastException ends the whole call.
               prepAccount((String)iterator.next(), newAccounts);
            }
            // Addresses that emailClient cannot resolve are simply left out; for example, with
            // addresses [a, b] where only a resolves, only a is configured, and if neither
            // resolves this returns true without calling the subclass.
            ok = configureNewAccounts(newAccounts);
         }
         else
         {
            getLog().println("no email client to configure");
         }
      }
      else
      {
         getLog().println("no accounts to configure");
      }

      return ok;
   }

   /**
    * Returns true in every case; the work happens only when removedAccounts holds at least one
    * address.
    */
   public boolean restore( EmailAccounts removedAccounts )
   {
      boolean ok = true;
      EmailClients clients;
      EmailClient client;
      EmailClientAccount account;
      List addresses;
      Iterator iterator;

      //Autoconfig only modifies if there's something to restore
      if ((removedAccounts != null) 
          && (removedAccounts.getAddressList() != null)
          && (removedAccounts.getAddressList().size() > 0)) {
    	  clients = envelopesOptions.getEmailClients();
    	  addresses = removedAccounts.getAddressList();
    	  iterator = addresses.iterator();
    	  // Each address is normalised through EmailUtil before the lookup, and the matching entry
    	  // under this client's name in the options is deleted.
    	  while (iterator.hasNext()) {
    		  client = clients.get(getClientName());
    		  account = client.get(EmailUtil.getInstance()
    		                               .getAddress((String)iterator.next()));
    		  client.delete(account);
    	  }
      }
      else {
    	  getLog().println("no accounts to restore");
      }
      
      return ok;
   }

   public EmailAccounts getEmailAccounts()
   {
      return clientEmailAccounts;
   }

   /**
    * Returns the client's accounts whose addresses are not in tigerEmailAccounts; for example,
    * client accounts [a, b, c] against [b] give a new set holding a and c.
    */
   public EmailAccounts getUnusedEmailAccounts( EmailAccounts tigerEmailAccounts )
   {
      EmailAccounts unusedEmailAccounts;
      List accounts;
      Iterator iterator;
      String emailAddress;
      EmailAccount account;

      // If either argument or field is null, this default means the client's own collection
      // (possibly null) is returned rather than a new one.
      unusedEmailAccounts = clientEmailAccounts;

      getLog().println("getting unused mail client accounts");
      
      if ( ( clientEmailAccounts != null ) &&
           ( tigerEmailAccounts != null ) )
      {
         try
         {
            // A fresh set is built so that clientEmailAccounts itself is never changed by the
            // filtering.
            unusedEmailAccounts = new EmailAccounts();

            accounts = clientEmailAccounts.getAddressList();
            getLog().println("   tiger email accounts: "+
                             tigerEmailAccounts.getAddressList());
            getLog().println("   mail client accounts: "+
                             accounts);
            iterator = accounts.iterator();
            while ( iterator.hasNext() )
            {
               emailAddress = (String)iterator.next();
               if ( !tigerEmailAccounts.exists( emailAddress ) )
               {
                  // not an account set up by tiger
                  account = clientEmailAccounts.get( emailAddress );
                  unusedEmailAccounts.set( account );
               }
            }
            
            getLog().println("   unused mail client accounts: "+
                             unusedEmailAccounts.getAddressList());
         }
         catch ( RuntimeException t )
         {
            // Whatever had been added before the exception is what gets returned.
            getLog().println("   unable to get unused mail client accounts");
         }
      }
      else
      {
         getLog().println("   no unused mail client accounts found");
         if (clientEmailAccounts != null) {
         getLog().println("   mail client accounts: "+
        		 clientEmailAccounts.getAddressList());
        		 }
         if (tigerEmailAccounts != null) {
         getLog().println("   tiger email accounts: "+
                          tigerEmailAccounts.getAddressList());
         }
      }

      return unusedEmailAccounts;
   }

   public RemoteIncomingServers getIncomingServers()
   {
      return clientIncomingServers;
   }

   /**
    * Same filtering as getUnusedEmailAccounts() but by server name: client incoming servers [s1,
    * s2] against remote [s2] give a new set holding s1.
    */
   public RemoteIncomingServers getUnusedIncomingServers( 
                                   RemoteIncomingServers remoteIncomingServers )
   {
      RemoteIncomingServers unusedIncomingServers;
      List tigerIncomingServerNames;
      Iterator iterator;
      String name;
      MailServer server;

      unusedIncomingServers = clientIncomingServers;

      getLog().println("getting unused incoming servers");
      
      // With a null on either side the client's own collection is returned unchanged, not a new
      // empty one.
      if ( ( clientIncomingServers == null ) ||
           ( remoteIncomingServers == null ) )
      {
         getLog().println("   no unused incoming servers found");
         return unusedIncomingServers;
      }

      try
      {
         tigerIncomingServerNames = clientIncomingServers.getServerNames();
         unusedIncomingServers = new RemoteIncomingServers();
         
         getLog().println("   remote servers: "+
                          remoteIncomingServers.getServerNames());
         getLog().println("   mail client servers: "+
                          tigerIncomingServerNames);
         
         iterator = tigerIncomingServerNames.iterator();
         while ( iterator.hasNext() )
         {
            name = (String)iterator.next();
            if ( !remoteIncomingServers.exists( name ) )
            {
               server = clientIncomingServers.get( name );
               unusedIncomingServers.set( server );
            }
         }
         
         getLog().println("   unused incoming servers: "+
                          unusedIncomingServers.getServerNames());
      }
      catch ( RuntimeException t )
      {
         getLog().println("   unable to get unused incoming servers");
      }

      return unusedIncomingServers;
   }

   public RemoteOutgoingServers getOutgoingServers()
   {
      return clientOutgoingServers;
   }

   /**
    * Mirror of getUnusedIncomingServers() for outgoing servers, with the same null and exception
    * behaviour.
    */
   public RemoteOutgoingServers getUnusedOutgoingServers( 
                                   RemoteOutgoingServers remoteOutgoingServers )
   {
      RemoteOutgoingServers unusedOutgoingServers;
      List tigerOutgoingServerNames;
      Iterator iterator;
      String name;
      MailServer server;

      unusedOutgoingServers = clientOutgoingServers;

      getLog().println("getting unused outgoing servers");

      
      if ( ( clientOutgoingServers == null ) ||
           ( remoteOutgoingServers == null ) )
      {
         getLog().println("   no unused outgoing servers found");
         return unusedOutgoingServers;
      }

      try
      {
         tigerOutgoingServerNames = clientOutgoingServers.getServerNames();
         unusedOutgoingServers = new RemoteOutgoingServers();
         
         getLog().println("   remote servers: "+
                          remoteOutgoingServers.getServerNames());
         getLog().println("   mail client servers: "+
                          tigerOutgoingServerNames);
         
         iterator = tigerOutgoingServerNames.iterator();
         while ( iterator.hasNext() )
         {
            name = (String)iterator.next();
            if ( !remoteOutgoingServers.exists( name ) )
            {
               server = clientOutgoingServers.get( name );
               unusedOutgoingServers.set( server );
            }
         }
         
         getLog().println("   unused outgoing servers "+
                          unusedOutgoingServers.getServerNames());
      }
      catch ( RuntimeException t )
      {
         getLog().println("   unable to get unused outgoing servers");
      }

      return unusedOutgoingServers;
   }
   
   public abstract String getClientName();
   
   protected abstract boolean isInstalled();
   
   /**
    * May return null, in which case load() keeps the current fields.
    */
   protected abstract AbstractMailRead loadClientSettings();
   
   /**
    * Receives only the accounts prepAccount() resolved, always a non-empty list; returning false
    * prevents them from being saved to the options.
    */
   protected abstract boolean configureClientAccounts(List accounts);

   /**
    * Restore the email client's accounts and servers.
    *
    * @param removedAccounts A list of accounts to remove.
    * @return True if the restore process succeeds.
    */
   protected abstract boolean restoreAcctsAndServers(
      EmailAccounts removedAccounts);
   
   protected abstract Log getLog();
   
   /**
    * Load the client settings and keep the accounts and servers read.
    */
   private final void loadClientAccounts()
   {
      AbstractMailRead mailRead;
      
      // The reader's results replace all four fields in turn; a null from the reader for one of
      // them leaves that field null, and the log lines are skipped for nulls.
      mailRead = loadClientSettings();
      
      if (mailRead != null) {
         clientEmailAccounts = mailRead.getEmailAccounts();
         if ( ( clientEmailAccounts != null ) &&
              ( clientEmailAccounts.getAddressList() != null ) )
         {
            getLog().println("client email accounts: "+
                             clientEmailAccounts.getAddressList());
         }
         
         clientIncomingServers = mailRead.getIncomingServers();
         if ( ( clientIncomingServers != null ) &&
              ( clientIncomingServers.getServerNames() != null ) )
         {
            getLog().println("client incoming servers: "+
                             clientIncomingServers.getServerNames());
         }
         clientOutgoingServers = mailRead.getOutgoingServers();
         if ( ( clientOutgoingServers != null ) &&
              ( clientOutgoingServers.getServerNames() != null ) )
         {
            getLog().println("client outgoing servers: "+
                             clientOutgoingServers.getServerNames());
         }
         
         // This replaces any EmailClient set by preset(), so later configure() lookups use the one
         // read from the client settings.
         emailClient = mailRead.getEmailClientAccounts();
         if ( ( emailClient != null ) &&
              ( emailClient.getClientAddresses() != null ) )
         {
            getLog().println("Email client addresses: "+
                             emailClient.getClientAddresses());
         }
      }
   }

   /**
    * Prep an account for configuration if its email address is found.
    */
   private final void prepAccount(String emailAddress, List newAccounts)
   {
      EmailClientAccount account;
      
      // Any failure in normalising or looking up the address is logged and the address is skipped,
      // so one bad address does not stop the others.
      try
      {
         account = emailClient.get( EmailUtil.getInstance()
                                             .getAddress( emailAddress ) );
         if ( account != null )
         {
            newAccounts.add(account);
            getLog().println("ready to configure: "+
                             emailAddress);
         }
      }
      catch ( Exception t )
      {
         getLog().print(t);
      }
   }

   /**
    * Configure only those accounts in the list.
    *
    * @param newAccounts A list of new accounts to be configure or reconfigure.
    * @return True if the configuration process succeeds.
    */
   private final boolean configureNewAccounts( List newAccounts )
   {
      // Starts true so that an empty or null list counts as success with nothing done.
      boolean ok = true;

      if ( ( newAccounts != null ) &&
           ( newAccounts.size() > 0 ) )
      {
         getLog().println("configuring "+
                          newAccounts.size()+
                          " account(s)");
         ok = configureClientAccounts(newAccounts);
         // Saving to the options happens only after the subclass reports that the client itself
         // was configured.
         if ( ok )
         {
            saveEmailClient(newAccounts);
         }
      }
      else
      {
         getLog().println("no "+
                          getClientName()+
                          " accounts to configure");
      }

      return ok;
   }

   /**
    * Add the new accounts to Envelopes.
    */
   private final void saveEmailClient( List newAccounts )
   {
      EmailClients emailClients;
      EmailClient envelopesClient;
      EmailClientAccount clientAccount;
      Iterator iterator;

      // envelopesOptions must be non-null here; the entry is looked up by getClientName(), and a
      // missing one is created active with that name.
      emailClients = envelopesOptions.getEmailClients();
      envelopesClient = emailClients.get( getClientName() );

      if ( envelopesClient == null )
      {
         envelopesClient = new EmailClient();
         envelopesClient.setClientName( getClientName() );
         envelopesClient.setActive( true );
      }
      
      // A newly created entry reaches the options only through the set() below, so it is stored
      // only when there is at least one account and emailClient is non-null.
      if ( ( newAccounts != null ) &&
           ( !newAccounts.isEmpty() ) &&
           ( emailClient != null ) )
      {
         iterator = newAccounts.iterator();
         while ( iterator.hasNext() )
         {
            clientAccount = (EmailClientAccount)iterator.next();
            envelopesClient.set( clientAccount );
            getLog().println("added "+
                             clientAccount.getEmailAddress()+
                             " to "+
                             getClientName());
         }
         // Storing the entry after the loop writes all added accounts back in one step.
         emailClients.set( envelopesClient );
         getLog().println("updated "+
                          getClientName());
      }
   }
   
   /**
    * Puts the object in the not-loaded state, which is what makes the first load() read the client
    * settings.
    */
   private final void clearFields()
   {
      clientEmailAccounts = null;
      clientIncomingServers = null;
      clientOutgoingServers = null;
      emailClient = null;

      initiated = false;
   }

   /**
    * Options are kept for saveEmailClient() and restore(); all other state starts empty until
    * load() or preset().
    */
   public AbstractMailClient( EnvelopesOptions options )
   {
      clearFields();
      this.envelopesOptions = options;
   }
}
