package com.solmevia.envelopes.client;

import com.solmevia.envelopes.control.ServerUtil;
import com.solmevia.envelopes.io.AbstractMailServers;
import com.solmevia.envelopes.io.EmailAccount;
import com.solmevia.envelopes.io.EmailAccounts;
import com.solmevia.envelopes.io.EmailClient;
import com.solmevia.envelopes.io.EmailClientAccount;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.envelopes.io.MailServer;
import com.solmevia.envelopes.io.RemoteIncomingServers;
import com.solmevia.envelopes.io.RemoteOutgoingServers;
import com.solmevia.envelopes.io.ValidateOptions;
import com.solmevia.io.Log;

/**
 * Reads a mail client's settings into email accounts, their incoming
 * and outgoing servers, and the client's own ids for each account.
 *
 * Each mail client extends this class, implements load() and uses the
 * setters here, which keep only values the options accept.
 */
abstract class AbstractMailRead
{
   protected EnvelopesOptions envelopesOptions;

   // what the mail client holds
   protected EmailAccounts clientEmailAccounts;
   protected RemoteIncomingServers clientIncomingServers;
   protected RemoteOutgoingServers clientOutgoingServers;
   protected EmailClient emailClient;
   protected Mailboxes outboxes;

   // the remote servers Envelopes already knows
   protected AbstractMailServers knownIncomingServers;
   protected AbstractMailServers knownOutgoingServers;

   /**
    * Read the mail client's settings.
    *
    * @return True if the settings were read.
    */
   public abstract boolean load();

   protected abstract Log getLog();

   public EmailAccounts getEmailAccounts()
   {
      return clientEmailAccounts;
   }

   public RemoteIncomingServers getIncomingServers()
   {
      return clientIncomingServers;
   }

   public RemoteOutgoingServers getOutgoingServers()
   {
      return clientOutgoingServers;
   }

   /**
    * Get the mail client's ids for each email account.
    */
   public EmailClient getEmailClientAccounts()
   {
      return emailClient;
   }

   public Mailboxes getOutboxes()
   {
      return outboxes;
   }

   protected void setEmailAddress( String emailAddress,
                                   EmailAccount account,
                                   EmailClientAccount clientAccount )
   {
      String address = trim( emailAddress );

      if ( ( address.length() > 0 ) &&
           ValidateOptions.getInstance().isEmailAddressValid( address ) )
      {
         account.setEmailAddress( address );
         clientAccount.setEmailAddress( address );
      }
      else
      {
         getLog().println("ignored email address: "+
                          emailAddress);
      }
   }

   protected void setUserName( String userName, EmailAccount account )
   {
      String name = trim( userName );

      if ( ValidateOptions.getInstance().isUserNameValid( name ) )
      {
         account.setUserName( name );
      }
      else
      {
         getLog().println("ignored user name: "+
                          userName);
      }
   }

   protected void setEmailID( String id, EmailClientAccount clientAccount )
   {
      if ( ( id != null ) &&
           ValidateOptions.getInstance().isEmailIdValid( id ) )
      {
         clientAccount.setEmailID( id );
      }
      else
      {
         getLog().println("ignored email id: "+
                          id);
      }
   }

   protected void setIncomingID( String id, EmailClientAccount clientAccount )
   {
      if ( ( id != null ) &&
           ValidateOptions.getInstance().isIncomingIdValid( id ) )
      {
         clientAccount.setIncomingID( id );
      }
      else
      {
         getLog().println("ignored incoming id: "+
                          id);
      }
   }

   protected void setOutgoingID( String id, EmailClientAccount clientAccount )
   {
      if ( ( id != null ) &&
           ValidateOptions.getInstance().isOutgoingIdValid( id ) )
      {
         clientAccount.setOutgoingID( id );
      }
      else
      {
         getLog().println("ignored outgoing id: "+
                          id);
      }
   }

   protected void setIncomingServerName( String serverName,
                                         EmailAccount account )
   {
      if ( ( serverName != null ) &&
           ValidateOptions.getInstance().isServerNameValid( serverName ) )
      {
         account.setInServerName( serverName );
      }
      else
      {
         getLog().println("ignored incoming server name: "+
                          serverName);
      }
   }

   protected void setOutgoingServerName( String serverName,
                                         EmailAccount account )
   {
      if ( ( serverName != null ) &&
           ValidateOptions.getInstance().isServerNameValid( serverName ) )
      {
         account.setOutServerName( serverName );
      }
      else
      {
         getLog().println("ignored outgoing server name: "+
                          serverName);
      }
   }

   protected void setServerName( String serverName, MailServer server )
   {
      String name = trim( serverName );

      if ( ValidateOptions.getInstance().isServerNameValid( name ) )
      {
         server.setName( name );
      }
      else
      {
         getLog().println("ignored server name: "+
                          serverName);
      }
   }

   protected void setHostName( String hostName, MailServer server )
   {
      String host = trim( hostName );

      if ( ValidateOptions.getInstance().isHostValid( host ) )
      {
         server.setHost( host );
      }
      else
      {
         getLog().println("ignored host: "+
                          hostName);
      }
   }

   /**
    * Set the server's port. A missing port leaves the server's port
    * unset, and the standard port is used when the server is saved.
    */
   protected void setPortNumber( String portNumber, MailServer server )
   {
      String port = trim( portNumber );

      if ( port.length() <= 0 )
      {
         getLog().println("no port for "+
                          server.getHost());
      }
      else if ( ValidateOptions.getInstance().isPortValid( port ) )
      {
         server.setPort( port );
      }
      else
      {
         getLog().println("ignored port: "+
                          portNumber);
      }
   }

   protected void setLinkSecurity( String linkSecurity, MailServer server )
   {
      if ( ( linkSecurity != null ) &&
           ValidateOptions.getInstance().isSecurityValid( linkSecurity ) )
      {
         server.setLinkSecurity( linkSecurity );
      }
      else
      {
         getLog().println("ignored link security: "+
                          linkSecurity);
      }
   }

   /**
    * Set the server's protocol.
    *
    * @return True if Envelopes supports the protocol.
    */
   protected boolean setProtocol( String protocol, MailServer server )
   {
      boolean supported = false;

      if ( ( protocol != null ) &&
           ( protocol.length() > 0 ) &&
           ValidateOptions.getInstance().isProtocolValid( protocol ) )
      {
         server.setProtocol( protocol );
         supported = true;
      }
      else
      {
         getLog().println("unsupported protocol: "+
                          protocol);
      }

      return supported;
   }

   /**
    * Keep an email account and the mail client's ids for it.
    */
   protected void saveAccount( EmailAccount account,
                               EmailClientAccount clientAccount )
   {
      String emailAddress = account.getEmailAddress();

      if ( ( emailAddress == null ) ||
           ( emailAddress.length() <= 0 ) )
      {
         getLog().println("account without an email address not saved");
      }
      else
      {
         clientEmailAccounts.set( account );
         emailClient.set( clientAccount );
         getLog().println("saved account: "+
                          emailAddress);
      }
   }

   /**
    * Keep an incoming server.
    *
    * @return The name the server was saved under, or null if the
    *         server is incomplete.
    */
   protected String saveIncomingServer( MailServer server )
   {
      return saveServer( server,
                         clientIncomingServers,
                         knownIncomingServers,
                         envelopesOptions.getTigerIncomingServers() );
   }

   /**
    * Keep an outgoing server.
    *
    * @return The name the server was saved under, or null if the
    *         server is incomplete.
    */
   protected String saveOutgoingServer( MailServer server )
   {
      return saveServer( server,
                         clientOutgoingServers,
                         knownOutgoingServers,
                         envelopesOptions.getTigerOutgoingServers() );
   }

   /**
    * Is this host and port one of Envelopes' own incoming servers?
    */
   protected boolean isLocalIncomingHost( String host, int port )
   {
      return isLocalHost( host,
                          port,
                          envelopesOptions.getTigerIncomingServers() );
   }

   /**
    * Is this host and port one of Envelopes' own outgoing servers?
    */
   protected boolean isLocalOutgoingHost( String host, int port )
   {
      return isLocalHost( host,
                          port,
                          envelopesOptions.getTigerOutgoingServers() );
   }

   /**
    * Name the server if the mail client doesn't (Outlook never names
    * one), give it its standard port if it has none, and keep it unless
    * it is one of Envelopes' own servers.
    */
   private final String saveServer( MailServer server,
                                    AbstractMailServers clientServers,
                                    AbstractMailServers knownServers,
                                    AbstractMailServers tigerServers )
   {
      String serverName = null;

      if ( server == null )
      {
         getLog().println("no server to save");
         return serverName;
      }

      if ( trim( server.getName() ).length() <= 0 )
      {
         setServerName( server.getHost(), server );
      }

      if ( server.getPort() < 0 )
      {
         int port = ServerUtil.getStandardPort( server.getProtocol(),
                                                server.getLinkSecurity() );
         if ( port >= 0 )
         {
            server.setPort( port );
            getLog().println("standard port for "+
                             server.getName()+
                             ": "+
                             port);
         }
      }

      if ( !MailUtil.getInstance().isServerOk( server ) )
      {
         getLog().println("server not saved: "+
                          server.getName());
      }
      else if ( isLocalHost( server.getHost(), server.getPort(), tigerServers ) )
      {
         serverName = server.getName();
         getLog().println("Envelopes' own server not saved: "+
                          serverName);
      }
      else
      {
         serverName = MailUtil.getInstance().setBestServerName( server,
                                                                knownServers,
                                                                clientServers );
         if ( serverName != null )
         {
            MailUtil.getInstance().saveServer( server, clientServers );
         }
      }

      return serverName;
   }

   private final boolean isLocalHost( String host,
                                      int port,
                                      AbstractMailServers tigerServers )
   {
      boolean local = false;

      if ( ( host != null ) && ( tigerServers != null ) )
      {
         local = MailUtil.getInstance().isLocalHost( host, port, tigerServers );
      }

      return local;
   }

   private final String trim( String value )
   {
      String trimmed = "";

      if ( value != null )
      {
         trimmed = value.trim();
      }

      return trimmed;
   }

   private final void clearFields()
   {
      clientEmailAccounts = null;
      clientIncomingServers = null;
      clientOutgoingServers = null;
      emailClient = null;
      outboxes = null;
   }

   public AbstractMailRead( EnvelopesOptions options )
   {
      clearFields();

      this.envelopesOptions = options;

      knownIncomingServers = options.getRemoteIncomingServers();
      if ( knownIncomingServers == null )
      {
         knownIncomingServers = new RemoteIncomingServers();
      }

      knownOutgoingServers = options.getRemoteOutgoingServers();
      if ( knownOutgoingServers == null )
      {
         knownOutgoingServers = new RemoteOutgoingServers();
      }
   }
}
