/*
 * Base for the classes that write settings into a mail client for one chosen account. A
 * constructor takes the Envelopes options and the client's EmailClient and reads the options'
 * email accounts. setupCurrentClient() then picks the current EmailClientAccount by address and
 * optional ID and the matching EmailAccount; the protocol helpers use the current servers or,
 * failing that, that account's remote servers to choose which Tiger server to use. getProxyUser()
 * builds the login written for the incoming server, either the plain login, login@host, or
 * login@@address.
 */
package com.solmevia.envelopes.client;

import com.solmevia.envelopes.io.EmailAccount;
import com.solmevia.envelopes.io.EmailAccounts;
import com.solmevia.envelopes.io.EmailClient;
import com.solmevia.envelopes.io.EmailClientAccount;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.envelopes.io.MailServer;
import com.solmevia.envelopes.io.RemoteIncomingServers;
import com.solmevia.envelopes.io.RemoteOutgoingServers;
import com.solmevia.envelopes.io.TigerIncomingServers;
import com.solmevia.envelopes.io.TigerOutgoingServers;
import com.solmevia.io.Log;

import java.util.Iterator;
import java.util.List;

abstract class AbstractMailWrite
{
   protected static final String TempExtension = ".tmp";
   protected static final String PreEnvelopesExtension = ".pre.envelopes";
   protected static final String BackupExtension = ".bak";

   protected EnvelopesOptions envelopesOptions;
   protected EmailAccounts clientEmailAccounts;
   protected EmailClient emailClient;

   // current account used by the email client
   protected EmailClientAccount currentClientAccount;
   /**
    * Set by setupCurrentClient() from clientEmailAccounts; null when no client account matched or
    * the lookup failed, which turns off the remote-server fallback in the protocol helpers.
    */
   protected EmailAccount currentEmailAccount;
   /**
    * Read first by the protocol helpers; when null (or, for outgoing, blank in protocol) the
    * current account's remote server decides the protocol.
    */
   protected MailServer currentIncomingServer;
   protected MailServer currentOutgoingServer;

   /**
    * Only the three-argument constructor gives this a value; otherwise it stays null.
    */
   protected Mailboxes outboxes;

   /**
    * Returns the first Tiger incoming server, in getServerNames() order, whose protocol equals the
    * current incoming protocol ignoring case; when that protocol is null no server can match and
    * null is returned.
    */
   protected MailServer getTigerIncomingServer()
   {
      MailServer incomingServer = null;
      String protocol;
      
      protocol = getCurrentIncomingProtocol();
      
      try
      {
         TigerIncomingServers incomingServers = 
            envelopesOptions.getTigerIncomingServers();
         List serverNames = incomingServers.getServerNames();
         Iterator iterator = serverNames.iterator();
         MailServer server;
         String name;
         String serverProtocol;
         boolean found = false;
         
         // The found flag stops the scan at the first match, so later servers with the same
         // protocol are never chosen.
         while ( iterator.hasNext() && !found )
         {
            name = (String)iterator.next();
            server = incomingServers.get( name );
            serverProtocol = server.getProtocol();
            
            if ( ( serverProtocol != null ) &&
                 ( serverProtocol.equalsIgnoreCase( protocol ) ) )
            {
               incomingServer = server;
               found = true;
               getLog().println("found incoming server for "+
                                name);
            }
         }
         
         if ( !found )
         {
            getLog().println("unable to find incoming server for "+
                             protocol);
         }
      }
      catch ( Exception t )
      {
         // Any exception, such as missing options or server set, is logged and null is returned.
         getLog().println("unable to get Tiger's incoming mail server "+
                          protocol);
         getLog().print(t);
      }
      
      return incomingServer;
   }
   
   /**
    * Same first-match search as getTigerIncomingServer(), over the Tiger outgoing servers and the
    * current outgoing protocol.
    */
   protected MailServer getTigerOutgoingServer()
   {
      MailServer tigerOutgoingServer = null;
      String protocol;
      
      protocol = getCurrentOutgoingProtocol();
      
      try
      {
         TigerOutgoingServers clientOutgoingServers = 
            envelopesOptions.getTigerOutgoingServers();
         List serverNames = clientOutgoingServers.getServerNames();
         Iterator iterator = serverNames.iterator();
         MailServer server;
         String name;
         String serverProtocol;
         boolean found = false;
         
         while ( iterator.hasNext() && !found )
         {
            name = (String)iterator.next();
            server = clientOutgoingServers.get( name );
            serverProtocol = server.getProtocol();
            
            if ( ( serverProtocol != null ) &&
                 ( serverProtocol.equalsIgnoreCase( protocol ) ) )
            {
               tigerOutgoingServer = server;
               found = true;
               getLog().println("found outgoing server for "+
                                name);
            }
         }
         
         if ( !found )
         {
            getLog().println("unable to find outgoing server for "+
                             protocol);
         }
      }
      catch ( Exception t )
      {
         getLog().println("unable to get Tiger's outgoing mail server for "+
                          protocol);
         getLog().print(t);
      }
      
      return tigerOutgoingServer;
   }

   /**
    * Matches by address only unless a subclass passes an ID to the three-argument form.
    */
   protected void setupCurrentClient( List clientAccounts,
                                      String address )
   {
      setupCurrentClient(clientAccounts, address, null);
   }
   
   /**
    * Scans clientAccounts in order and keeps the first entry isCurrentClient() accepts, then looks
    * up its EmailAccount in clientEmailAccounts.
    */
   protected void setupCurrentClient( List clientAccounts,
                                      String address,
                                      String id )
   {
      Iterator iterator;
      EmailClientAccount clientAccount;
      EmailClientAccount newClientAccount;
      EmailAccount newTigerAccount;
      boolean found;

      newClientAccount = null;
      newTigerAccount = null;
      found = false;

      getLog().println("setting up current client account for: "+
                       address);
      
      iterator = clientAccounts.iterator();
      while ( iterator.hasNext() && !found )
      {
         clientAccount = (EmailClientAccount)iterator.next();
         if ( isCurrentClient( address, id, clientAccount ) )
         {
            found = true;
            
            newClientAccount = clientAccount;
            getLog().println("found current client: "+
                             address);
            
            try
            {
               // A failed lookup is logged and leaves the EmailAccount null while the client
               // account is still taken as current.
               newTigerAccount = clientEmailAccounts.get(
                                    clientAccount.getEmailAddress());
            }
            catch ( Exception t )
            {
               getLog().print(t);
            }
         }
      }
      
      // Both current fields are overwritten on every call, so when nothing matches they become
      // null rather than keeping a previous selection.
      currentClientAccount = newClientAccount;
      currentEmailAccount = newTigerAccount;
      
      if ( !found )
      {
         getLog().println("unable to find client account");
      }
   }

   /**
    * Get the proxy user for the incoming server.
    *
    * It is of the format simpleLogin@@Email_address.
    */
   protected String getProxyUser( String login,
                                  String emailAddress,
                                  String incomingHost )
   {
      // The login is returned unchanged when it is null or empty, when the email address is null
      // or empty, or when it already contains "@@".
      String proxyUser = login;
      
      if ( ( login == null ) || 
           ( login.length() <= 0 ) )
      {
         getLog().println("login not defined");
         return proxyUser;
      }

      if ( ( emailAddress == null ) || 
           ( emailAddress.length() <= 0 ) )
      {
         getLog().println("email address not defined");
         return proxyUser;
      }

      // "@@" marks a login already in proxy form, so building it again would nest the email
      // address twice.
      if ( login.indexOf("@@") >= 0 )
      {
         getLog().println("login is already configured for Tiger");
      }
      else
      {
         proxyUser = createProxyUser( login, emailAddress, incomingHost );
      }
      
      return proxyUser;
   }

   protected abstract boolean configure(List addresses);

   protected abstract boolean restore( EmailAccounts removedAccounts );

   protected abstract Log getLog();
   
   private final String createProxyUser( String login, 
                                         String emailAddress,
                                         String incomingHost )
   {
      String proxyUser;
      boolean appendEmailAddress;
      
      proxyUser = login;
      appendEmailAddress = false;
      
      // Compared ignoring case, so a login that differs from the address only in letter case still
      // gets the address appended.
      if ( login.equalsIgnoreCase(emailAddress) )
      {
         appendEmailAddress = true;
         getLog().println("login is the same as the email address");
      }
      else if ( login.indexOf( '@' ) >= 0 )
      {
         // (if its not email address) this looks like a special login
         // which should be saved just as its entered
         appendEmailAddress = true;
         getLog().println("login includes an @");
      }
      else if ( ( incomingHost != null ) &&
                ( incomingHost.length() > 0 ) )
      {
         // add the incoming hostname to the login to match the email address
         proxyUser = login + '@' + incomingHost;
         // Comparison ignores case, so login@host matching the address in any case keeps the
         // shorter login@host form.
         if ( proxyUser.equalsIgnoreCase(emailAddress) )
         {
            // its the same; we just needed the incoming host added to
            // the username

            getLog().println("added incoming host to login");
         }
         else
         {
            appendEmailAddress = true;
            getLog().println("simple login doesn't match email address");
         }
      }
      else
      {
         appendEmailAddress = true;
         getLog().println("incoming host not defined");
      }
      
      // Every branch that did not produce a login@host equal to the address ends here with the
      // full address appended after "@@".
      if ( appendEmailAddress )
      {
         proxyUser = login + "@@" + emailAddress;
         getLog().println("added email address to login");
      }
      
      return proxyUser;
   }

   /**
    * An empty protocol string on the current incoming server is kept as is; only null triggers the
    * fallback.
    */
   private final String getCurrentIncomingProtocol()
   {
      String protocol = null;

      if ( currentIncomingServer == null )
      {
         getLog().println("current incoming server undefined");
      }
      else
      {
         protocol = currentIncomingServer.getProtocol();
      }

      // fall back to the current account's remote incoming server
      if ( ( protocol == null ) &&
           ( currentEmailAccount != null ) )
      {
         // Uses the account's incoming server name to find the server in the options' remote
         // incoming servers; a missing name or server leaves the protocol null.
         try
         {
            String serverName = currentEmailAccount.getInServerName();
            RemoteIncomingServers servers = 
               envelopesOptions.getRemoteIncomingServers();
            MailServer server = servers.get( serverName );
            if ( server == null )
            {
               getLog().println(serverName+
                                " incoming server doesn't exist");
            }
            else
            {
               protocol = server.getProtocol();
            }
         }
         catch ( Exception t )
         {
            getLog().print(t);
         }
      }

      if ( protocol == null )
      {
         getLog().println("Unable to get current incoming protocol");
      }
      else
      {
         getLog().println("protocol: "+
                          protocol);
      }

      return protocol;
   } 
   
   private final String getCurrentOutgoingProtocol()
   {
      String protocol = null;
      String currentProtocol;

      // Unlike the incoming helper, a blank protocol here counts as missing, so whitespace-only
      // values fall back to the account's remote outgoing server.
      if ( currentOutgoingServer != null )
      {
         currentProtocol = currentOutgoingServer.getProtocol();
         if ( (currentProtocol != null) &&
              (currentProtocol.trim().length() > 0) )
         {
            protocol = currentProtocol;
         }
      }

      // fall back to the current account's remote outgoing server
      if ( ( protocol == null ) &&
           ( currentEmailAccount != null ) )
      {
         try
         {
            String serverName = currentEmailAccount.getOutServerName();
            RemoteOutgoingServers servers = 
               envelopesOptions.getRemoteOutgoingServers();
            MailServer server = servers.get( serverName );
            if ( server == null )
            {
               getLog().println(serverName+
                                " outgoing server doesn't exist");
            }
            else
            {
               protocol = server.getProtocol();
            }
         }
         catch ( Exception t )
         {
            getLog().print(t);
         }
      }
      
      if ( protocol == null ) 
      {
         getLog().println("Unknown current outgoing account");
      }
      else
      {
         getLog().println("protocol: "+
                          protocol);
      }

      return protocol;
   } 
   
   /**
    * A null address, account or account address never matches; the extra log lines only record
    * which of these was missing.
    */
   private final boolean isCurrentClient( String address, 
                                          String id,
                                          EmailClientAccount account )
   {
      boolean found = false;
      
      if ( ( address == null ) || 
           ( account == null ) ||
           ( account.getEmailAddress() == null ) ) {
         
         boolean acctDefined = false;
         String emailAddress = "undefined";
         if (account != null) {
        	acctDefined = true; 
            emailAddress =  account.getEmailAddress();
         }
         getLog().println("missing current client info");
         getLog().println("   address:         "+
                          address);
         getLog().println("   account defined: "+
        		          acctDefined);
         getLog().println("   email address:   "+
                          emailAddress);
      }
      else if ( address.equals( account.getEmailAddress() ) )
      {
         // Addresses must be equal exactly, including letter case, before the ID is considered.
         getLog().println("email addresses match for "+
                          address);
         
         String emailID = account.getEmailID();
         // IDs decide the match only when both are non-empty; if either is absent, the address
         // match alone makes the account current.
         if ( ( id != null ) && ( id.length() > 0 ) &&
              ( emailID != null ) && ( emailID.length() > 0 ) )
         {
            if ( id.equals( emailID) )
            {
               found = true;
               getLog().println("email ids match");
            }
            else 
            {
               getLog().println("email ids don't match: "+
                                id+
                                " / "+
                                emailID);
            }
         }
         else
         {
            // if no email ID is found, then we shall assume
            // this email address is unique
            found = true;
         }
      } 
      
      return found;
   }
   
   /**
    * options must be non-null, since the email accounts are read from it at once.
    */
   private final void init( EnvelopesOptions options,
                            EmailClient client )
   {
      this.envelopesOptions = options;
      this.emailClient = client;
      this.clientEmailAccounts = envelopesOptions.getEmailAccounts();
   }
   
   private final void clearFields()
   {
      this.envelopesOptions = null;
      this.clientEmailAccounts = null;
      this.emailClient = null;

      this.currentClientAccount = null;
      this.currentEmailAccount = null;
      this.currentIncomingServer = null;
      this.currentOutgoingServer = null;
      this.outboxes = null;
   }

   /**
    * clearFields() runs first so every current-selection field starts null before init() sets the
    * options, client and accounts.
    */
   public AbstractMailWrite( EnvelopesOptions options,
                             EmailClient client )
   {
      clearFields();
      init( options, client );
   }
   
   public AbstractMailWrite( EnvelopesOptions options,
                             EmailClient client,
                             Mailboxes newOutboxes )
   {
      clearFields();
      init( options, client );
      // Assigned after clearFields() and init(), so the given mailboxes are not wiped.
      this.outboxes = newOutboxes;
   }

}
