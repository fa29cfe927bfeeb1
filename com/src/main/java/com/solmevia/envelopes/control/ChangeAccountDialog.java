/*
 * Edits an existing email account. The dialog is first told which address to edit, then initFields
 * looks that account up in the stored options and fills the address, crypto, incoming server and
 * outgoing server subdialogs from it. The address section is a ChangeAddressSubdialog, which shows
 * the address and user name as labels, and the first text field offered is the incoming server
 * subdialog's. setAccountAddress must be called before initFields, since the lookup uses the
 * stored address.
 */
package com.solmevia.envelopes.control;

import com.solmevia.envelopes.io.EmailAccount;
import com.solmevia.envelopes.io.EmailAccounts;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

final class ChangeAccountDialog extends AbstractAccountDialog
	{
	private static final Log log                         = new LogFile();
	/**
	 * Address of the account to edit; used as the lookup key in initFields and in log lines.
	 */
	private        String  internetAddress;
	
	public final void setAccountAddress(String internetAddr)
		{
		internetAddress = internetAddr;
		}

	protected final JPanel createAddressPanel() 
		{
		addressSubdialog = new ChangeAddressSubdialog();
		getLog().println("created address panel");
		return addressSubdialog.createPanel();
		}

	protected final JTextField getFirstTextField()
		{
		// The incoming server subdialog supplies the first text field, since the address section
		// here has only labels.
		return incomingServerSubdialog.getFirstTextField();
		}

	protected final JComboBox getFirstComboBox()
		{
		// This dialog has no combo box to offer, so null is returned.
		return null;
		}

	protected final String getDialogBoxTitle()
		{
		String title = Localize.strings().getString("ChangeEmailAccountTitle");
		return title;
		}

	protected final void initFields()
		{
		// Listeners stay off while the subdialogs are filled and are switched back on after the
		// try block, whether or not an exception was caught and logged.
		setListenersEnabled(false);
		try
			{
			EmailAccounts tigerAccounts = ControlOptions.get().getEmailAccounts();
			EmailAccount account = tigerAccounts.get(internetAddress);
			// With no matching account, the subdialogs are left as they were and only a log line
			// is written.
			if (account == null)
				getLog().println("  unable to get matching account");
			else
				{
				String  userName        = account.getUserName();
				String  email           = account.getEmailAddress();
				String  inServerName    = account.getInServerName();
				String  outServerName   = account.getOutServerName();
				// The domain comes from the email address and is passed to both server subdialogs.
				String  domain          = EmailUtil.getInstance().getDomain(email);
				// A null or empty server name is replaced by EmailUtil's no-server name before it
				// is logged and shown.
				if (inServerName == null || inServerName.length() <= 0)
					inServerName = EmailUtil.getInstance().getNoServerName();
				if (outServerName == null || outServerName.length() <= 0)
					outServerName = EmailUtil.getInstance().getNoServerName();
				getLog().println("loaded email options for " + internetAddress);
				getLog().println("              user name: " + userName);
				getLog().println("          email address: " + email);
				getLog().println("        incoming server: " + inServerName);
				getLog().println("        outgoing server: " + outServerName);
				addressSubdialog.initFields(email, userName);
				cryptoSubdialog.initFields(account.getCryptoPersonas());
				incomingServerSubdialog.initFields(inServerName, domain);
				outgoingServerSubdialog.initFields(outServerName, domain);
				}
			}
		catch (Exception e)
			{
			getLog().print(e);
			}
		setListenersEnabled(true);
		getLog().println("inited fields for " + internetAddress);
		}

	protected final Log getLog()
		{
		return log;
		}

	public ChangeAccountDialog(JFrame  parent,
										   		   List    ids)
		{
		super(parent, ids);
		getLog().println("changing email account");
		}
	}
