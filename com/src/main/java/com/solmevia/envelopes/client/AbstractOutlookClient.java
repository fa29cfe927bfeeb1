/*
 * Base for Outlook-specific mail clients: it keeps the AbstractMailClient hooks abstract for the
 * concrete classes and adds a Windows registry check they can use for isInstalled().
 */
package com.solmevia.envelopes.client;

import com.valbeza.runtime.WindowsRegistry;
import com.solmevia.envelopes.io.EmailAccounts;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.io.Log;

import java.util.List;

abstract class AbstractOutlookClient extends AbstractMailClient implements 
   OutlookConstants
{   
   public abstract String getClientName();
   
   protected abstract boolean isInstalled();
   
   protected abstract AbstractMailRead loadClientSettings();
   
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
    * Reports whether the given registry key exists according to WindowsRegistry.exists(), and logs
    * the key with the result.
    */
   protected boolean isOutlookInstalled(String primaryKey)
   {
      boolean exists;
      
      exists = WindowsRegistry.exists( primaryKey );
      getLog().println(primaryKey+
                       " exists: "+
                       exists);
      
      return exists;
   }
   
   /**
    * Passes the options up so loading, configuring and saving work as in AbstractMailClient.
    */
   public AbstractOutlookClient(EnvelopesOptions options)
   {
      super(options);
   }
}
