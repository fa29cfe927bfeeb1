package com.solmevia.envelopes.server;

import com.solmevia.crypto.CryptoException;
import com.solmevia.crypto.CryptoService;
import com.solmevia.crypto.CryptoServiceFactory;
import com.solmevia.envelopes.io.CryptoServices;
import com.solmevia.envelopes.io.EmailAccount;
import com.solmevia.envelopes.io.EmailAccounts;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.envelopes.io.GeneralInfo;
import com.solmevia.io.ExceptionLog;
import com.solmevia.io.LogFile;
import com.solmevia.net.EmailMessage;
import com.solmevia.net.MessageFilter;
import com.solmevia.net.Notices;
import com.solmevia.util.Localize;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeUtility;

/**
 * Base class of the filters that encrypt and decrypt messages.
 * <p>
 * Each message is handed to cryptFrom with its sender, which hands
 * it to cryptFromTo once for each recipient. A message the filter
 * does not handle passes through filterUncryptedMessage.
 * <p>
 * The tag a filter gives a message goes at the top of the message's
 * text, or, when the message has no plain text or is encrypted, in
 * the X-Tiger-Envelopes header.
 */
public abstract class CryptoMessageFilter extends MessageFilter
{
	public static final String TigerPrefix = new StringBuffer()
		.append(Localize.strings().getString("TigerPrefix")).append(' ').toString();
	public static final String WarningPrefix = new StringBuffer()
		.append(Localize.strings().getString("WarningPrefix")).append(' ').toString();
	public static final String UnexpectedEvent = new StringBuffer()
		.append(TigerPrefix).append(Localize.strings().getString("UnexpectedEvent")).toString();

	/** Header that holds the tag when the message text can't. */
	private static final String TaglineHeader = "X-Tiger-Envelopes";
	/** Header that holds the sender's public key for the default crypto service. */
	private static final String PublicKeyHeader = "X-OpenPGP-PublicKey";

	private static final LogFile log = new LogFile();

	private EnvelopesOptions envelopesOptions;


	/**
	 * Returns the name of the header that holds the public key for the
	 * crypto service, given all the services a message carries keys for.
	 */
	public static String getPublicKeyHeaderName(List cryptoServices, String cryptoServiceName)
	{
		String headerName = PublicKeyHeader;
		if (cryptoServices != null && cryptoServices.size() > 1
			&& !CryptoServiceFactory.getDefaultCryptoServiceName().equalsIgnoreCase(cryptoServiceName)) {
			headerName = new StringBuffer(PublicKeyHeader).append('-').append(cryptoServiceName).toString();
		}
		return headerName;
	}


	/**
	 * Returns the names of the active crypto services of the user's email
	 * account, or null if there is no account or no service.
	 */
	protected static List getCryptoServices(EnvelopesOptions envelopesOptions, String email)
	{
		List services = null;
		EmailAccount account = getEmailAccount(envelopesOptions, email);
		if (account != null && account.getCryptoPersonas() != null) {
			List personaServices = account.getCryptoPersonas().getServicesList();
			List active = null;
			CryptoServices cryptoServices = envelopesOptions.getCryptoServices();
			if (cryptoServices != null) active = cryptoServices.getActiveNames();
			if (personaServices != null && active != null) {
				for (Iterator names = personaServices.iterator(); names.hasNext(); ) {
					String name = (String) names.next();
					if (active.contains(name)) {
						if (services == null) services = new Vector();
						services.add(name);
					}
				}
			}
		}
		return services;
	}


	protected static EmailAccount getEmailAccount(EnvelopesOptions envelopesOptions, String email)
	{
		EmailAccount account = null;
		EmailAccounts accounts = envelopesOptions.getEmailAccounts();
		if (accounts != null && email != null) account = accounts.get(email);
		return account;
	}


	/**
	 * Returns the crypto service with the keys of the named service, or null.
	 */
	protected static CryptoService getCryptoService(EnvelopesOptions envelopesOptions, String cryptoServiceName)
	{
		CryptoService crypto = null;
		CryptoServices cryptoServices = envelopesOptions.getCryptoServices();
		if (cryptoServices != null) {
			com.solmevia.envelopes.io.CryptoService service = cryptoServices.get(cryptoServiceName);
			if (service != null) {
				try {
					crypto = CryptoServiceFactory.getService(service.getKeyClassname());
				}
				catch (CryptoException ce) {
					log.print(ce);
					ExceptionLog.getLog().print(ce);
				}
			}
		}
		return crypto;
	}


	public EnvelopesOptions getEnvelopesOptions()
	{
		return envelopesOptions;
	}


	public void setEnvelopesOptions(EnvelopesOptions envelopesOptions)
	{
		this.envelopesOptions = envelopesOptions;
	}


	public void filterMessages(List in, List out, List notices)
		throws MessagingException, IOException
	{
		for (Iterator messages = in.iterator(); messages.hasNext(); ) {
			EmailMessage message = (EmailMessage) messages.next();
			boolean filtered = false;
			try {
				String from = getSender(message);
				if (from == null) log("no sender address in message: " + message.getSubject());
				else filtered = cryptFrom(new CryptoMessage(message), from, out, notices);
			}
			catch (CryptoException ce) {
				logCryptoException(ce);
				addBadMessage(message, notices, ce);
			}
			if (!filtered) filterUncryptedMessage(message, out);
		}
	}


	/**
	 * Hands the message to cryptFromTo once for each recipient, each
	 * recipient getting its own copy when there are several.
	 *
	 * @return true if cryptFromTo filtered the message for a recipient
	 */
	protected boolean cryptFrom(CryptoMessage cryptoMessage, String from, List out, List notices)
		throws IOException, MessagingException, CryptoException
	{
		boolean filtered = false;
		EmailMessage message = cryptoMessage.getMessage();
		Address[] recipients = message.getAllRecipients();
		if (recipients == null || recipients.length <= 0) {
			log("no recipients in message from " + from);
		}
		else {
			for (int i = 0; i < recipients.length; i++) {
				if (recipients[i] instanceof InternetAddress) {
					String to = ((InternetAddress) recipients[i]).getAddress();
					CryptoMessage recipientMessage = cryptoMessage;
					if (recipients.length > 1) recipientMessage = new CryptoMessage(new EmailMessage(message));
					// the envelope's Bcc recipients stay out of what each recipient gets, encrypted or not
					recipientMessage.getMessage().removeHeader("Bcc");
					if (cryptFromTo(recipientMessage, from, to, out, notices)) filtered = true;
				}
				else log("not an internet address: " + recipients[i]);
			}
		}
		return filtered;
	}


	protected abstract boolean cryptFromTo(CryptoMessage cryptoMessage, String from, String to,
		List out, List notices);


	/**
	 * Passes on a message the filter did not handle, unchanged.
	 */
	protected void filterUncryptedMessage(EmailMessage message, List out)
		throws MessagingException, IOException
	{
		out.add(message);
	}


	/**
	 * Tags the message and adds it to the list.
	 */
	protected void addMessageToList(EmailMessage message, String tag, List out)
		throws MessagingException, IOException
	{
		if (tag != null && tag.trim().length() > 0) {
			String text = null;
			if (!message.isProbablyPGP() && (message.isMimeType("text/plain") || message.isMimeType("multipart/*"))) {
				text = message.getText();
			}
			if (text == null) {
				message.setHeader(TaglineHeader, toHeaderValue(tag));
			}
			else {
				message.setText(new StringBuffer(tag.trim()).append("\n\n").append(text).toString());
			}
			message.saveChanges();
		}
		out.add(message);
	}


	protected void addSessionLog(EmailMessage message, String tag)
	{
		try {
			String firstLine = tag.trim();
			if (firstLine.indexOf('\n') >= 0) firstLine = firstLine.substring(0, firstLine.indexOf('\n'));
			appendSessionLog(new StringBuffer()
				.append(message.getSubject()).append(": ").append(firstLine).toString());
		}
		catch (MessagingException me) {
			log.print(me);
		}
	}


	/**
	 * Tells the user a message could not be handled.
	 */
	protected void addBadMessage(EmailMessage message, List notices, Exception e)
	{
		addNotice(message, notices, e, "BadMessageNotice");
	}


	/**
	 * Tells the user a message was not sent.
	 */
	protected void bounceMessage(EmailMessage message, Exception e, List notices)
	{
		addNotice(message, notices, e, "BouncedMessageNotice");
	}


	protected boolean isAutoExchangeKeysActive()
	{
		boolean active = false;
		GeneralInfo generalInfo = envelopesOptions.getGeneralInfo();
		if (generalInfo != null) active = generalInfo.autoExchangeKeys();
		return active;
	}


	protected boolean isMultipleEncryptionActive()
	{
		boolean active = false;
		CryptoServices cryptoServices = envelopesOptions.getCryptoServices();
		if (cryptoServices != null) {
			List names = cryptoServices.getActiveNames();
			active = names != null && names.size() > 1;
		}
		return active;
	}


	protected void logCryptoException(CryptoException e)
	{
		log.print(e);
		ExceptionLog.getLog().print(e);
	}


	protected void logCryptoException(String msg)
	{
		log.println(msg);
		ExceptionLog.getLog().println(msg);
	}


	protected void log(String msg)
	{
		log.println(msg);
	}


	private final void addNotice(EmailMessage message, List notices, Exception e, String key)
	{
		log.print(e);
		ExceptionLog.getLog().print(e);
		try {
			String subject = Localize.strings().getString(key, String.valueOf(message.getSubject()));
			StringBuffer text = new StringBuffer(subject)
				.append("\n\n").append(e.toString())
				.append("\n\n").append(message.toString());
			notices.add(Notices.toNotice(subject, text.toString()));
		}
		catch (Exception e2) {
			log.print(e2);
		}
	}


	/**
	 * Returns the address of the first From.
	 */
	private static final String getSender(EmailMessage message) throws MessagingException
	{
		String sender = null;
		Address[] from = message.getFrom();
		if (from != null && from.length > 0 && from[0] instanceof InternetAddress) {
			sender = ((InternetAddress) from[0]).getAddress();
		}
		return sender;
	}


	/**
	 * Folds the lines of the tag into one header value.
	 */
	private static final String toHeaderValue(String tag) throws IOException
	{
		StringBuffer value = new StringBuffer();
		String[] lines = tag.trim().split("\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.length() > 0) {
				if (value.length() > 0) value.append("\r\n ");
				value.append(MimeUtility.encodeText(line));
			}
		}
		return value.toString();
	}


	public CryptoMessageFilter()
	{
		super();
		envelopesOptions = null;
	}
}
