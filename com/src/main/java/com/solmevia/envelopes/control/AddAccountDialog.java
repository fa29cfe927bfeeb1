/*
 * Builds the "add email account" dialog and pre-fills it from accounts found in the installed mail
 * clients. Construction loads the client accounts that are not already configured, and keeps them
 * in mailClientAccounts. Later, initFields and reInitFields route a chosen address through
 * setupFields. A known address copies its stored user name and servers into the subdialogs; any
 * other address gets defaults derived from the address. addressSubdialog must exist before
 * initFields runs, because initFields hands it the address list.
 */
package com.solmevia.envelopes.control;

import com.valbeza.util.Sort;
import com.solmevia.envelopes.client.MailClientsInstance;
import com.solmevia.envelopes.io.EmailAccount;
import com.solmevia.envelopes.io.EmailAccounts;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Dialog for adding an email account.
 */
public final class AddAccountDialog extends AbstractAccountDialog {
    private static final Log log = new LogFile();
    
    private static final String EmptyString = "";
   	/**
   	 * Address currently being set up; an empty string means no address is selected.
   	 */
   	private String emailAddress;
    /**
     * Sorted, normalized addresses offered in the combo. The builder methods below never return
     * null, so the first entry is the default selection.
     */
    private List emailAddressList;
    /**
     * Client accounts not yet configured in this program. It stays null when no mail client is
     * detected.
     */
    private EmailAccounts mailClientAccounts;
    

    /**
     * Passes along whatever emailAddressList holds at this moment. A null or empty list leaves the
     * subdialog with an empty list until initFields supplies the real one.
     */
    protected final JPanel createAddressPanel() {
        addressSubdialog = new AddAddressSubdialog(ControlOptions.get().getEmailAccounts());
        addressSubdialog.setEmailAddressList(emailAddressList);
        getLog().println("created address panel");
        
        return addressSubdialog.createPanel();
    }
    
    /**
     * No plain text field is offered; the address combo returned by getFirstComboBox serves as the
     * first input.
     */
    protected final JTextField getFirstTextField() {

        return null;
    }
    
    protected final JComboBox getFirstComboBox() {
        
        return addressSubdialog.getFirstComboBox();
    }
    
    protected final String getDialogBoxTitle() {
        String title = Localize.strings().getString("AddEmailAccountTitle");
        
        return title;
    }
    
    /**
     * Picks the first sorted address as the default selection. It then refills the subdialog's
     * combo before filling the other fields.
     */
    protected final void initFields() {
        log.println("initing fields");
        
        emailAddressList = getEmailAddressList();
        if ((emailAddressList != null) && !emailAddressList.isEmpty()) {
            Iterator iterator = emailAddressList.iterator();
            emailAddress = (String)iterator.next();
        }
        
        addressSubdialog.setEmailAddressList(emailAddressList);
        setupFields();
    }
    
    /**
     * Clears the selection, so setupFields takes the unknown-account path with an empty address.
     */
    protected final void reInitFields() {
        emailAddress = EmptyString;
        setupFields();
    }
    
    protected final void reInitFields(String newAddress) {
        emailAddress = newAddress;
        setupFields();
    }
    
    protected final Log getLog() {

        return log;
    }

    /**
     * Listeners are switched off while fields are filled in code, and turned back on afterwards.
     * Any exception is caught and logged first, so listeners are re-enabled even after a failure.
     * Only an address present in mailClientAccounts loads stored settings; a null or empty address
     * is treated as an unknown empty one.
     */
    private final void setupFields() {
        setListenersEnabled(false);
        try {
            if ((emailAddress != null) && (emailAddress.length() > 0)) {
                if ((mailClientAccounts != null) && mailClientAccounts.exists(emailAddress)) {
                    setupClientAccount(emailAddress);
                } else {
                    setupUnknownAccount(emailAddress);
                }
            } else {
                setupUnknownAccount(EmptyString);
            }
        }
        catch (Exception e) {
            getLog().print(e);
        }
        setListenersEnabled(true);
    }
    
    /**
     * Copies a known account's user name, address and server names into the subdialogs. The
     * address's domain goes to the server subdialogs together with each server name.
     */
    private final void setupClientAccount(String emailAddress) {
		EmailAccount account;
        String userName;
	    String email;
	    String internetAddress;
	    String inServerName;
	    String outServerName;
		
        account = mailClientAccounts.get(emailAddress);
        userName = account.getUserName();
        email = account.getEmailAddress();
        internetAddress = account.getInternetAddress();
        inServerName = account.getInServerName();
        outServerName = account.getOutServerName();
        
        getLog().println("loaded email options for "+internetAddress);
        getLog().println("              user name: "+userName);
        getLog().println("          email address: "+email);
        getLog().println("   incoming server name: "+inServerName);
        getLog().println("   outgoing server name: "+outServerName);
        
        addressSubdialog.initFields(email, userName);
        
        cryptoSubdialog.initFields();
        
        String domain = EmailUtil.getInstance().getDomain(email);
        incomingServerSubdialog.initFields(inServerName,domain);
        outgoingServerSubdialog.initFields(outServerName,domain);
        
        getLog().println("inited fields for "+emailAddress);
    }

    /**
     * Keeps a user name the user has already typed, and derives one from the address only when the
     * field is blank. A blank address clears the name instead. Both servers default to the
     * address's domain, but only when a non-empty domain can be extracted; otherwise the server
     * fields are left as they are.
     */
    private final void setupUnknownAccount(String emailAddress) {
        String userName;
        
        userName = addressSubdialog.getUserName();
        if ((emailAddress == null) || (emailAddress.length() <= 0)) {
            userName = EmptyString;
        } else if ((emailAddress.length() > 0) && (userName.length() <= 0)) {
            userName = EmailUtil.getInstance().getUserName(emailAddress);
            log.println("set user name from email address: "+userName);
        }
        
        addressSubdialog.initFields(emailAddress, userName);
        
        String domain = EmailUtil.getInstance().getDomain(emailAddress);
        if (domain.length() > 0) {
            incomingServerSubdialog.initFields(domain, domain);
            outgoingServerSubdialog.initFields(domain, domain);
        	getLog().println("default mail servers to: "+domain);
        }
        getLog().println("   defaulted fields for "+emailAddress);
    }
    
    /**
     * MailClientsInstance must be loaded before asking for unused accounts. The configured
     * accounts from ControlOptions are passed in so that those accounts are excluded.
     */
    private final void load() {
        if (MailClientsInstance.get() == null) {
            getLog().println("no known mail clients");
        } else {
            EmailAccounts tigerAccounts = ControlOptions.get().getEmailAccounts();
            
            getLog().println("loading mail client accounts");
            MailClientsInstance.get().load();
            getLog().println("finished loading mail client accounts");
            
            mailClientAccounts = MailClientsInstance.get().getUnusedEmailAccounts(tigerAccounts);
        }
    }
    
    /**
     * Falls back to an empty Vector when no client is detected, no accounts were found, or the
     * known list is null or empty. Callers therefore always get a list.
     */
    private final List getEmailAddressList() {
        List addressList = new Vector();
        
        if (MailClientsInstance.get() == null) {
            getLog().println("mail client unknown");
        } else if (mailClientAccounts == null) {
            getLog().println("no mail accounts found");
        } else {
            List knownAddresses = mailClientAccounts.getAddressList();
            getLog().println("known mail client accounts: "+knownAddresses);
            if ((knownAddresses != null) && !knownAddresses.isEmpty()) {
                addressList = getEmailAddressList(knownAddresses);
            }
        }
        
        return addressList;
    }
    
    /**
     * Each entry is reduced by EmailUtil.getAddress. Entries that give null are logged and
     * dropped, and the remainder is sorted. For example, three entries with one unusable entry
     * produce a sorted list of two.
     */
    private final List getEmailAddressList(List knownAddresses) {
        List addressList = new Vector();
        String address;
        Iterator iterator = knownAddresses.iterator();
        int size = 0;
        
        while (iterator.hasNext()) {
            String internetAddress = (String)iterator.next();
            address = EmailUtil.getInstance().getAddress(internetAddress);
            if (address == null) {
                getLog().println(internetAddress+" is not valid");
            } else {
                addressList.add(address);
            }
        }
        if (addressList != null) {
            Sort.list(addressList);
            size = addressList.size();
        }
        getLog().println("items in email address list: "+size);
        
        return addressList;
    }
    
    /**
     * Sets the OK and Cancel tooltips, then loads client accounts. This must finish before
     * initFields asks for the address list.
     */
    private final void init() {
        okTip = Localize.strings().getString("OkAddTip");
        cancelTip = Localize.strings().getString("CancelAddTip");
        
        load();
        
        getLog().println("adding an email account");
    }
    
    private final void initDefaults() {
        emailAddress = EmptyString;
        emailAddressList = null;
        mailClientAccounts = null;
    }

    /**
     * Create an AddAccountDialog
     */
    public AddAccountDialog(JFrame parent, List ids) {
        // The fields are reset only after the superclass constructor returns, and the client
        // accounts are loaded afterwards.
        super(parent, ids);
        
        initDefaults();
        init();
    }
}
