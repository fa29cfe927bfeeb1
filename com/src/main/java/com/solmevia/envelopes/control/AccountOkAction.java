/*
 * Checks the settings in an account dialog's subdialogs and, if they all pass, stores the account
 * and saves its public key. addIfOk keeps the subdialogs in fields and runs the address check,
 * passphrase check, server checks and account update in order. Because they are joined with &&,
 * the first failure stops the rest and shows that step's error. Progress goes to the status
 * subdialog, which is reset at the end. isOk reports the result of the last addIfOk call.
 */
package com.solmevia.envelopes.control;

import com.solmevia.envelopes.io.CryptoPersonas;
import com.solmevia.envelopes.io.EmailAccount;
import com.solmevia.envelopes.io.EmailAccounts;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.io.File;
import java.util.List;

import javax.mail.internet.InternetAddress;

/**
 * Verify that the settings are consistent.
 */
final class AccountOkAction
{
	private static final Log log = new LogFile();
	/**
	 * Account store that updateEmailAccount writes the new account into.
	 */
	private final EmailAccounts tigerAccounts;

	private AcctStatusSubdialog statusSubdialog;
	private IncomingServerSubdialog incomingServerSubdialog;
	private OutgoingServerSubdialog outgoingServerSubdialog;
	private AbstractAddressSubdialog addressSubdialog;
	private CryptoSubdialog cryptoSubdialog;
	/**
	 * True before any addIfOk call, because initFields sets it, and after that only when every
	 * step of the last addIfOk succeeded.
	 */
	private boolean fieldsOk;

	public final void addIfOk (AcctStatusSubdialog statSubdialog,
	                           AbstractAddressSubdialog addrSubdialog, CryptoSubdialog personaSubdialog,
	                           IncomingServerSubdialog incomingSubdialog,
	                           OutgoingServerSubdialog outgoingSubdialog)
	{
		// Must be assigned before showStatusMessage, which calls into it; initFields leaves it
		// null.
		statusSubdialog = statSubdialog;
		showStatusMessage(Localize.strings().getString("VerifyingAccount"));
		addressSubdialog = addrSubdialog;
		cryptoSubdialog = personaSubdialog;
		incomingServerSubdialog = incomingSubdialog;
		outgoingServerSubdialog = outgoingSubdialog;
		// Cleared first so that a failed check leaves isOk false.
		fieldsOk = false;
		// passphrasesOk reads the address that basicInfoOk has just checked, and
		// updateEmailAccount saves only after all checks have passed.
		if(basicInfoOk() && passphrasesOk() && serversOk() &&
		      updateEmailAccount())
		{
			savePublicKey();
			fieldsOk = true;
		}
		// Runs on both success and failure, so it also clears the status that savePublicKey set.
		resetStatusMessage();
	}

	public final boolean isOk()
	{
		return fieldsOk;
	}

	private final boolean basicInfoOk()
	{
		final boolean ok = addressSubdialog.basicInfoOk();
		log.println("   address ok: " + ok);
		if(! ok)
			showErrorMessage(addressSubdialog.getErrorMessage(),
			                 addressSubdialog.getErrorTitle());
		return ok;
	}

	private final boolean passphrasesOk()
	{
		final String userID = addressSubdialog.getEmailAddress();
		final boolean ok = cryptoSubdialog.passphrasesOk(userID);
		log.println("   passphrases ok: " + ok);
		if(! ok)
			showErrorMessage(cryptoSubdialog.getErrorMessage(),
			                 cryptoSubdialog.getErrorTitle(),
			                 cryptoSubdialog.getErrorNotes());
		return ok;
	}

	private final boolean serversOk()
	{
		final String incomingName = incomingServerSubdialog.getName();
		final String outgoingName = outgoingServerSubdialog.getName();
		boolean ok = serverOk(incomingServerSubdialog);
		log.println("   incoming mail server (" + incomingName + ") ok: "
		            + ok);
		if(ok)
		{
			ok = serverOk(outgoingServerSubdialog);
			log.println("   outgoing mail server (" + outgoingName + ") ok: "
			            + ok);
		}
		if(ok)
		{
			// Fails only when both names equal the no-server name; for example, no incoming server
			// with a real outgoing server passes.
			ok =
			    ! incomingName.equals(EmailUtil.getInstance().getNoServerName()) ||
			    ! outgoingName.equals(EmailUtil.getInstance().getNoServerName());
			if(! ok)
				log.println("   both servers cannot equal None");
		}
		return ok;
	}

	private final boolean serverOk(AbstractServerSubdialog serverSubdialog)
	{
		// The testing status is shown only for a server that serverExists reports as not yet
		// existing.
		if(! serverSubdialog.serverExists())
			showStatusMessage(
			    Localize.strings().getString("TestingConnection"));
		final boolean ok = serverSubdialog.isOk();
		if(! ok)
			reportServerError(serverSubdialog);
		return ok;
	}

	private final void reportServerError(AbstractServerSubdialog serverSubdialog)
	{
		final String errorTitle = serverSubdialog.getErrorTitle();
		// With a null or empty title the failure is not shown; serverOk still returns false.
		if(errorTitle != null && errorTitle.length() > 0)
			showErrorMessage(serverSubdialog.getErrorMessage(), errorTitle,
			                 serverSubdialog.getErrorNotes());
	}

	private final boolean updateEmailAccount()
	{		
		boolean ok = true;
		String userID = "";
		log.println("   updating email account");
		final String userName = addressSubdialog.getUserName();
		final String emailAddress = addressSubdialog.getEmailAddress();
		String incomingServerName = incomingServerSubdialog.getName();
		String outgoingServerName = outgoingServerSubdialog.getName();
		// The stored account uses an empty string rather than the no-server placeholder name.
		if(incomingServerName.equals(EmailUtil.getInstance().getNoServerName()))
			incomingServerName = "";
		if(outgoingServerName.equals(EmailUtil.getInstance().getNoServerName()))
			outgoingServerName = "";
		// only useful for debugging
		log.println("got email settings.....");
		log.println("              user name: " + userName);
		log.println("          email address: " + emailAddress);
		log.println("        incoming server: " + incomingServerName);
		log.println("        outgoing server: " + outgoingServerName);

		try
		{
			// The constructor can throw an encoding exception, which the catch below handles.
			// toString gives the personal name followed by the address, and that text becomes the
			// key's user ID.
			final InternetAddress address = new InternetAddress(emailAddress,
			      userName);
			userID = address.toString();
			final EmailAccount account = new EmailAccount();
			account.setEmailAddress(emailAddress);
			account.setUserName(userName);
			account.setInServerName(incomingServerName);
			account.setOutServerName(outgoingServerName);
			CryptoPersonas personas = account.getCryptoPersonas();
			// If there are no personas yet, a new set is made so that updatePersonas has one to
			// fill.
			if(personas == null)
				personas = new CryptoPersonas();
			ok = updateCryptoPersona(userID, personas);
			// The personas are attached even when the update failed, but the account is then not
			// stored.
			account.setCryptoPersonas(personas);
			if(ok)
				ok = tigerAccounts.set(account);
			// The else branch covers both a failed persona update and a false result from
			// tigerAccounts.set.
			if(ok)
				ok = updateServers();
			else
			{
				final String title =
				    Localize.strings().getString("UnableSaveEmailAccountTitle");
				final String message =
				    Localize.strings().getString("UnableSaveEmailAccount");
				showErrorMessage(message, title);
				log.println("   " + message);
			}
		}
		catch(final Exception e)
		{
			log.print(e);
			ok = false;
			showErrorMessage(
			    Localize.strings().getString("UnableSaveEmailAccount"),
			    Localize.strings().getString("UnableSaveEmailAccountTitle"));
		}
		return ok;
	}

	private final boolean updateCryptoPersona(String userID,
	      CryptoPersonas personas)
	{
		boolean ok = true;
		// Each step runs only if the one before it succeeded. A passphrase is generated before any
		// key is added.
		if(cryptoSubdialog.needPassphrase())
			ok = cryptoSubdialog.generatePassphrase(statusSubdialog);
		if(ok && cryptoSubdialog.needKey())
			ok = cryptoSubdialog.addKey(userID, statusSubdialog);
		if(ok)
		{
			ok = cryptoSubdialog.updatePersonas(personas);
			log.println("updatePersonas " + ok);
		}
		return ok;
	}

	private final boolean updateServers()
	{
		// An exception from either updateServer call is only logged, and true is still returned;
		// the outgoing update is skipped if the incoming one throws.
		boolean ok = true;
		try
		{
			log.println("   updated mail servers");
			incomingServerSubdialog.updateServer();
			outgoingServerSubdialog.updateServer();
		}
		catch(final Exception e)
		{
			log.print(e);
		}
		return ok;
	}

	private final void savePublicKey()
	{
		showStatusMessage(Localize.strings().getString("SavingPublicKeys"));
		final String emailAddress = addressSubdialog.getEmailAddress();
		// A failure here is only logged, and addIfOk still sets fieldsOk to true.
		try
		{
			final File dataDir = EnvelopesOptions.getEnvelopesDataDir();
			cryptoSubdialog.savePublicKey(emailAddress, dataDir.getPath());
			showStatusMessage(Localize.strings().getString("AddSuccessful"));
		}
		catch(final Exception e)
		{
			log.print(e);
		}
	}

	private final void showErrorMessage(String message, String title)
	{
		// The status is cleared first so that the verifying message does not remain while the
		// error is shown.
		resetStatusMessage();
		ControlUtil.getInstance().noteError(title, message);
	}

	private final void showErrorMessage(String message, String title,
	                                    List notes)
	{
		// With null or empty notes, this falls back to the two-argument form.
		if(notes != null && ! notes.isEmpty())
		{
			resetStatusMessage();
			ControlUtil.getInstance().noteError(title, message, notes);
		}
		else
			showErrorMessage(message, title);
	}

	private final void showStatusMessage(String message)
	{
		statusSubdialog.setAlertStatus(message);
		log.println(message);
	}

	private final void resetStatusMessage()
	{
		statusSubdialog.resetStatus();
		log.println("reset status message");
	}

	private final void initFields()
	{
		statusSubdialog = null;
		incomingServerSubdialog = null;
		outgoingServerSubdialog = null;
		addressSubdialog = null;
		cryptoSubdialog = null;
		// Starts true, so isOk reports success until addIfOk runs.
		fieldsOk = true;
	}

	/**
	 * Create an instance.
	 */
	public AccountOkAction(EmailAccounts newTigerAccounts)
	{
		super();
		initFields();
		tigerAccounts = newTigerAccounts;
	}
}
