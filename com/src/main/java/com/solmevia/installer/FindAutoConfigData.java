package com.solmevia.installer;

import com.valbeza.JExpress.Installer.VerifyDirectory;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;
import com.solmevia.envelopes.client.MailClientsInstance;
import com.solmevia.envelopes.control.CryptoKeys;
import com.solmevia.envelopes.control.CryptoServiceManager;
import com.solmevia.envelopes.io.CryptoServices;
import com.solmevia.envelopes.io.EmailAccount;
import com.solmevia.envelopes.io.EmailAccounts;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.awt.BorderLayout;
import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
    Looks for account data for all the email accounts
    installed on this computer, so we can auto-configure them.
    Also figures out the initial default directory for installing Envelopes.
 */
public final class FindAutoConfigData extends WizardPanel 
                                      implements
                                        Runnable,
                                        TigerPanelNames,
                                        TigerInstallerAttributes
{
    private static final Log log = new LogFile();
    
    private final boolean init(PropertyList properties) {
    
        boolean ok = true;
    
        setLayout(new BorderLayout());
        
        // add a panel to display status info
        LayoutFindPanels layout = new LayoutFindPanels(Localize.strings().getString("SearchingForNewAccounts"), properties);
        add(layout.getPanel());

        return ok;
    }

    public final void setActive(boolean active) {
        if (active) {
            Thread thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * The install directory is looked up after the account search. The panel then disables its own
     * name before moving on, so it is not shown again.
     */
    public final void run() {
        findAccounts();
        findInstallDirectory();
        setEnabledNamedPanel("FindAutoConfigData", false);
        showNextPanel();
    }

    /**
     * No buttons are enabled. The panel advances only through showNextPanel at the end of run.
     */
    public final boolean isNextButtonEnabled() {
        return false;
    }

    public final boolean isPreviousButtonEnabled() {
        return false;
    }

    public final boolean isCancelButtonEnabled() {
        return false;
    }

    public final String getName() {
        return "FindAutoConfigData";
    }

    /**
     * With no client accounts, GetClients is disabled. Because emailAccounts then stays null,
     * AskJustDoIt and ConfigCrypto are disabled as well. AutoConfigReady is only ever set true
     * here, never cleared.
     */
    private final void findAccounts() {

        EmailAccounts emailAccounts = null;
        
        // Find all the mail clients installed on this computer.
        // Read their configuration files, to build EmailAccounts objects.
        EmailAccounts freshlyReadAccounts = getAccounts();
        
        // Find which of these accounts have already been added to Tiger Envelopes.
        if (freshlyReadAccounts == null) {
            // assume no mail client is present, if no accounts are found
            setEnabledNamedPanel("GetClients", false);
        }
        else {
            emailAccounts = getValidAccounts(freshlyReadAccounts);
        }
        
        // warn if the accounts aren't viable
        if (emailAccounts == null) {
            setEnabledNamedPanel("AskJustDoIt", false);
            setEnabledNamedPanel("ConfigCrypto", false);
            log.println("unable to auto configure accounts");
        }
        else {
            log.println("ready to auto configure accounts");
            log.println("  " + emailAccounts.getAddressList());
            getPropertyList().setBooleanProperty("AutoConfigReady", true);
        }
    }

    /**
        Finds all the mail client accounts installed on this computer.
        Reads their configuration files, to build new EmailAccounts objects.
     */
    private final EmailAccounts getAccounts() {
        
        EmailAccounts emailAccounts = null;

        // Any exception while loading client accounts is logged, and the method returns null as if
        // no accounts were found.
        try {
            if (MailClientsInstance.get() == null) {
                log.println("no known mail clients");
            }
            else {
                log.println("loading mail client accounts for " + MailClientsInstance.get().getClientNames());
                MailClientsInstance.get().load(); // loads each client's account info
                log.println("finished loading mail client accounts");
                
                EmailAccounts allAccounts = MailClientsInstance.get().getEmailAccounts();
            
                if (allAccounts == null) {
                    log.println("no known mail client accounts");
                }
                else {
                    emailAccounts = getAccounts(allAccounts);
                }
            }
        }
        catch (Exception e) {
            log.print(e);
        }
        
        return emailAccounts;
    }

    /**
     * All or nothing: returns the unused accounts only when every address found is still unused by
     * Tiger. If even one address is already configured, or the list is empty, it returns null.
     */
    private final EmailAccounts getAccounts(EmailAccounts allAccounts) {
        
        EmailAccounts emailAccounts = null;

        // Only accounts that are all still unused by Tiger are returned;
        // otherwise the accounts have to be configured by hand.
        List fullList = allAccounts.getAddressList();
        
        if (fullList == null || fullList.size() <= 0) {
            log.println("no mail client accounts found");
        }
        else {
            // get unused accounts
            List unusedAccountList = null;
            EmailAccounts tigerEmailAccounts = InstallerOptions.get().getEmailAccounts();
            EmailAccounts unusedAccounts =  MailClientsInstance.get().getUnusedEmailAccounts(tigerEmailAccounts);
            if (unusedAccounts != null) {
                unusedAccountList = unusedAccounts.getAddressList();
            }
            
            // log
            if (unusedAccountList == null || !unusedAccountList.containsAll(fullList)) {
                log.println("one or more accounts has been already configured for Tiger");
            }
            
            // log
            if (unusedAccountList == null || !unusedAccountList.containsAll(fullList)) {
                log.println("all accounts               : " + fullList);
                log.println("accounts ready to configure: " + unusedAccountList);
            }
            
            // check that there are unused accounts
            if (unusedAccountList == null || !unusedAccountList.containsAll(fullList)) {
            }
            else {
                emailAccounts = unusedAccounts;
                log.println("found accounts: " + emailAccounts.getAddressList());
            }
        }

        return emailAccounts;
    }
    
    /**
        Return a new EmailAccounts object that contains all the email accounts
        in the passed-in set, provided that none of the email addresses
        already has a key for any of the active crypto services.
        Returns null if any account has such a key or if there are no accounts.
     */
    private final EmailAccounts getValidAccounts(EmailAccounts emailAccounts) {
           
        EmailAccounts goodAccounts = null;

        // Find what crypto services are installed.
        CryptoServices cryptoServices = CryptoServiceManager.getInstance().getAvailableServices();
        
        // With no crypto services available, nothing is checked and null is returned.
        if (cryptoServices != null) {
            // Look up key info for each email account.
            List cryptoNames = cryptoServices.getActiveNames();
            EmailAccounts goodEmailAccounts = new EmailAccounts();
            Iterator emailIt = emailAccounts.getAddressList().iterator();
            // Starts false for an empty address list, so no accounts yields null. A single account
            // with a key also rejects the whole set, yet the loop keeps going so every address
            // gets checked and logged.
            boolean goodEmail = emailIt.hasNext();
            while (emailIt.hasNext()) {
                String address = (String)emailIt.next();
                EmailAccount account = emailAccounts.get(address);
                if (validAccount(account, cryptoNames)) {
                    goodEmailAccounts.set(account);
                }
                else {
                    goodEmail = false;
                }
            }
            if (goodEmail) {
                goodAccounts = goodEmailAccounts;
                log.println("valid accounts: " + goodAccounts.getAddressList());
            }
        }
        
        return goodAccounts;
    }

    /**
     * True only if none of the active services holds a key for the address. It stops at the first
     * key found.
     */
    private final boolean validAccount(EmailAccount emailAccount, List cryptoNames) {
        
        boolean good = true;
        
        // get email address
        String emailAddress = emailAccount.getEmailAddress();
        
        // check keys
        Iterator it = cryptoNames.iterator();
        while (it.hasNext() && good) {
            String ser = (String)it.next();
            if (keyExists(emailAddress, ser)) {
                good = false;
            }
        }

        return good;
    }

    /**
     * A lookup that throws is logged and counted as no key, which leaves the account eligible.
     */
    private final boolean keyExists(String email, String ser) {
        
        boolean addrOk = false;
        
        // check keys
        try {
            if (CryptoKeys.isUserIdValid(email, ser)) {
                addrOk = true;
            }
        }
        catch (Exception e) {
            addrOk = false;
            log.print(e);
        }
        
        // log
        log.println(email + " has " + ser + " key: " + addrOk);
        
        return addrOk;
    }

    /**
     * When both the initial name and the directory check succeed, this overwrites any
     * applicationDirectory already in the property list. Otherwise the property is left as it was.
     */
    private final void findInstallDirectory() {
        
        // get a sane default directory
        String appDirname = VerifyDirectory.getInitialDir("", getPropertyList());
            
        if (appDirname == null) {
            log.println("unable to get an initial directory name");
        }
        else {

            // check that the directory is sane
            boolean SilentlyOverwrite = true;
            File appDir = VerifyDirectory.dirNameTestOk(appDirname, SilentlyOverwrite, getPropertyList());

            if (appDir == null) {
                log.println("unable to get a good install directory");
            }
            else {
                getPropertyList().setProperty("applicationDirectory", appDir.getPath());
                log.println("initial install dir: " + appDir.getPath());
            }
        }
    }

    /**
        @param properties The PropertyList that contains important
                          state and status info for the installer.
        @param errorLog   An error log file.
     */

    public FindAutoConfigData(PropertyList properties, com.valbeza.io.Log errorLog) {

        super(properties, errorLog);

        init(properties);
    }
}
