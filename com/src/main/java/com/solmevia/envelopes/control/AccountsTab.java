package com.solmevia.envelopes.control;

import com.solmevia.envelopes.io.EmailAccount;
import com.solmevia.envelopes.io.EmailAccounts;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Account manipulation. Implementation.
 */
public final class AccountsTab implements ControlConstants
{
	private static final Log log = new LogFile();

	private final AccountsTabAction action;
	private final AccountsTabGui gui;

	private boolean keysNeedUpdate;

	private String errorTitle;
	private String errorMessage;
	private List errorNotes;

	public final void initAccounts()
	{
		action.setKnownAccounts();
		gui.displayList(action.getTigerAddressList());
	}

	/**
	 * Create the panel.
	 */
	public final JPanel createTab()
	{
		final JPanel borderPanel =
		    ControlUtil.getInstance().addMargin(getPanel());
		final JPanel beveledPanel = ControlUtil.getInstance().getBeveledPanel(
		                                borderPanel, SwingTitle.getAccountsTab());
		return beveledPanel;
	}

	/**
	 * Get the panel.
	 */
	public final JPanel getPanel()
	{
		final JPanel panel = gui.getPanel(action.getTigerAddressList());
		addListeners();
		log.println("created accounts panel");
		return panel;
	}

	public final boolean accountsExist()
	{
		boolean exists = false;
		final List tigerAddresses = action.getTigerAddressList();
		if(tigerAddresses != null && ! tigerAddresses.isEmpty())
			exists = true;
		else
			rememberEmptyListError();
		log.println("email accounts exist: " + exists);
		return exists;
	}

	/**
	 * Verify that each configured email account is okay.
	 */
	public final boolean accountsOk()
	{
		boolean ok = true;
		final List tigerAddresses = action.getTigerAddressList();
		if(tigerAddresses != null && ! tigerAddresses.isEmpty())
			ok = verifyAccounts();
		else
		{
			ok = false;
			log.println("no accounts defined");
			rememberEmptyListError();
		}
		return ok;
	}

	/**
	 * Get the configured addresses.
	 */
	public final List getAddressList()
	{
		return action.getTigerAddressList();
	}

	public final List getNewEmailAddresses()
	{
		return action.getNewEmailAddresses();
	}

	public final List getErrors()
	{
		return errorNotes;
	}

	public final String getErrorTitle()
	{
		return errorTitle;
	}

	public final String getErrorMessage()
	{
		return errorMessage;
	}

	public final String getCurrentSelection()
	{
		return gui.getCurrentSelection();
	}

	public final void addFirstAccount()
	{
		log.println("adding first account");
		gui.addFirstAccount();
	}

	public final JButton getAddButton()
	{
		return gui.getAddButton();
	}

	public final void setTabActive(boolean active)
	{
		if(active)
			gui.enableAccountButtons(action.getTigerAddressList());
		else
			gui.disableAccountButtons();
		log.println("tab active: " + active);
	}

	public final void setKeysNeedUpdate(boolean set)
	{
		keysNeedUpdate = set;
	}

	public final boolean getKeysNeedUpdate()
	{
		return keysNeedUpdate;
	}

	public final void enableStatus(boolean active)
	{
		gui.enableStatus(active);
	}

	/**
	 * Prompt for new account data. This runs as a separate thread because it is
	 * long-running. Otherwise, it takes a long time to update the GUI.
	 */
	private class Add extends Thread
	{
		/**
		 * Do it.
		 */
		public synchronized void run()
		{
			setTabActive(false);
			if(action.addEmailAccount())
			{
				gui.displayList(action.getTigerAddressList());
				if(action.getAddedCryptoKey())
					keysNeedUpdate = true;
				if(ControlOptions.get().optionsChanged())
					gui.
					    setStatus(Localize.strings().getString("ExitToSave"));
			}
			setTabActive(true);
		}
	}

	private final void addEmailAccount()
	{
		final Add addAccount = new Add();
		addAccount.start();
	}

	/**
	 * Show account data. This runs as a separate thread because it is
	 * long-running. Otherwise, it takes a long time to update the GUI.
	 */
	private class Show extends Thread
	{
		/**
		 * Go run it.
		 */
		public synchronized void run()
		{
			setTabActive(false);
			final String emailAddress = gui.getSelectedName();
			action.showEmailAccount(emailAddress);
			setTabActive(true);
		}
	}

	private final void showEmailAccount()
	{
		final Show showAccount = new Show();
		showAccount.start();
	}

	/**
	 * Allows change of account data. This runs as a separate thread because it
	 * is long-running. Otherwise, it takes a long time to update the GUI.
	 */
	private class Change extends Thread
	{
		/**
		 * Go change it.
		 */
		public synchronized void run()
		{
			setTabActive(false);
			final String emailAddress = gui.getSelectedName();
			if(action.changeEmailAccount(emailAddress))
                                keysNeedUpdate = true;
                        if(ControlOptions.get().optionsChanged())
                                gui.setStatus(Localize.strings().getString("ExitToSave"));
			setTabActive(true);
		}
	}

	private final void changeEmailAccount()
	{
		final Change changeAccount = new Change();
		changeAccount.start();
	}

	/**
	 * Delete account data. This runs as a separate thread because it is
	 * long-running. Otherwise, it takes a long time to update the GUI.
	 */
	private class Delete extends Thread
	{
		/**
		 * Go delete it.
		 */
		public synchronized void run()
		{
			// clear the remove button's selected state
			gui.getRemoveButton().setSelected(false);
			setTabActive(false);
			final Object [] addresses = gui.getSelectedNames();
			if(action.deleteEmailAccounts(addresses))
				gui.displayList(action.getTigerAddressList());
                        if(ControlOptions.get().optionsChanged())
                               gui.setStatus(Localize.strings().getString("ExitToSave"));
			setTabActive(true);
		}
	}

	private final void removeEmailAccount()
	{
		final Delete deleteAccount = new Delete();
		deleteAccount.start();
	}

	/**
	 * Add the listeners to the GUI elements.
	 */
	private final void addListeners()
	{
		// have one adapter
                final ActionListener lAction = new ButtonAction();
                gui.getShowButton().addActionListener(lAction);
                gui.getAddButton().addActionListener(lAction);
                gui.getChangeButton().addActionListener(lAction);
                gui.getRemoveButton().addActionListener(lAction);
                // double clicks in the list show the account
                final MouseAdapter activeML = new MouseListener();
                gui.getList().addMouseListener(activeML);
	}

	/**
	 * Making this an adapter that has only one implementation. Allows easy
	 * change to separate adapters if desired.
	 */
	private class ButtonAction implements ActionListener
	{

		/**
		 * See what is happening...
		 */
		public synchronized void actionPerformed(ActionEvent event)
		{
			final Object object = event.getSource();
			if(object == gui.getShowButton())
				showEmailAccount();
			else if(object == gui.getAddButton())
				addEmailAccount();
			else if(object == gui.getChangeButton())
				changeEmailAccount();
			else if(object == gui.getRemoveButton())
				removeEmailAccount();
		}
	}

	/**
	 * Define one. Note that the show function runs as a separate thread.
	 * Otherwise, it takes a long time to update the GUI.
	 */
	private class MouseListener extends MouseAdapter
	{

		/**
		 * Do go show!
		 */
		public synchronized void mouseClicked(MouseEvent e)
		{
			if(e.getClickCount() == 2)
				showEmailAccount();
		}
	}

	/**
	 * Verify that each configured email account is okay.
	 */
	private final boolean verifyAccounts()
	{
		boolean ok = true;
		EmailAccounts tigerAccounts = ControlOptions.get().getEmailAccounts();
		List tigerAddresses = tigerAccounts.getAddressList();
		Iterator iterator =  tigerAddresses.iterator();
		while(iterator.hasNext() && ok)
		{
			final String emailAddress = (String) iterator.next();
			final EmailAccount account = tigerAccounts.get(emailAddress);
			ok = account.isOk();
			if(! ok)
				rememberEmailError(account.getEmailAddress());
		}
		return ok;
	}

	/**
	 * Note what is missing.
	 */
	private final void rememberEmailError(String internetAddress)
	{
		errorTitle = Localize.strings().getString("BadEmailOptionsTitle");
		setErrors(internetAddress);
		gui.selectAddress(internetAddress);
		logMissingDataError("no EMAILACCOUNT defined for " +
		                    internetAddress);
	}

	/**
	 * Remember errors from incomplete set of fields.
	 */
	private final void rememberEmptyListError()
	{
		errorTitle = Localize.strings().getString("NotConfiguredTitle");
		errorMessage = Localize.strings().getString("NotConfiguredQuestion");
		errorNotes = new Vector();
		errorNotes.add(Localize.strings().getString("NotConfigured1"));
		errorNotes.add(Localize.strings().getString("NotConfigured2"));
	}

	/**
	 * Set the errors.
	 */
	private final void setErrors(String internetAddress)
	{
		errorMessage = Localize.strings().getString("BadEmailOptions1");
		errorNotes = new Vector();
		errorNotes.add("     " + internetAddress);
		errorNotes.add(Localize.strings().getString("BadEmailOptions2"));
	}

	/**
	 * Log an edge condition we cannot handle.
	 */
	private final void logMissingDataError(String message)
	{
		log.println(message);
		log.println("  The error could be due to a badly formed options.xml.");
		log.println("  Use an XML compiler to verify the layout. The options.xml is in the Envelopes subdirectory of your home directory.");
	}

	static final boolean keysNeedUpdate(AccountsTab tab)
	{
		return tab.keysNeedUpdate;
	}

	private final void initFields()
	{
		keysNeedUpdate = false;
		errorTitle = null;
		errorMessage = null;
		errorNotes = null;
	}

	/**
	 * Create the tab.
	 */
	public AccountsTab(JFrame jframe)
	{
		super();
		initFields();
		gui = new AccountsTabGui();
		action = new AccountsTabAction(jframe);
	}
}
