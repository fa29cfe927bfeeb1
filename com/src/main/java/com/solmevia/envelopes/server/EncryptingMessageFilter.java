/*
 * Encrypts outgoing mail for one recipient at a time, signing and armoring it through each crypto
 * service configured for that recipient, and adds the result to an output list with a tagline.
 * cryptFromTo drives the flow: for each service named by the recipient's Correspondent, it calls
 * the service-level encryptMessage. That method resolves the sender's account, passphrase and user
 * IDs, then calls the message-level encryptMessage, which converts to text if it can and picks
 * MIME or plain-text encryption. A CryptoMessage carries the current message and a filtered flag
 * that these steps set on success, and cryptFromTo reads that flag to choose the encrypted or
 * unencrypted output path. Any exception along the way bounces the message into the notices list.
 */
package com.solmevia.envelopes.server;

import com.solmevia.crypto.CryptoException;
import com.solmevia.crypto.CryptoService;
import com.solmevia.crypto.OpenPGP;
import com.solmevia.crypto.OpenPGPAnalyzer;
import com.solmevia.envelopes.io.EmailAccount;
import com.solmevia.envelopes.io.EmailAccounts;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.io.ExceptionLog;
import com.solmevia.io.LogFile;
import com.solmevia.net.BasicMessage;
import com.solmevia.net.EmailMessage;
import com.solmevia.net.Messages;
import com.solmevia.net.MimeConstants;
import com.solmevia.net.ParameterizedMimeMultipart;
import com.solmevia.util.Localize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.ParameterList;

public class EncryptingMessageFilter
		extends CryptoMessageFilter
		implements MimeConstants
{
	/**
	 * Header name under which the content type from before encryption is kept on the encrypted
	 * MIME message.
	 */
	public static final String OpenPGPEncryptedContentTypeHeader = "X-OpenPGP-EncryptedContentType";
	public static final String HelpLine = Localize.strings().getString("HelpLine");
	public static final String EncryptedMessageTagline = new StringBuffer()
		.append(Localize.strings().getString("EncryptedMessageTagline"))
		.append(' ').toString();
	/**
	 * Warning tagline for mail sent without encryption; it also starts the error tagline when a
	 * message marked as encrypted does not look like PGP.
	 */
	public static final String OutgoingUnencryptedMessageTagline = new StringBuffer()
		.append(TigerPrefix).append(WarningPrefix)
		.append(Localize.strings().getString("OutgoingNoEnvelope")).append('\n')
		.append(HelpLine).toString();

	protected static final LogFile log = new LogFile();

	private static final String EncryptionErrorMessageTagline =
		Localize.strings().getString("EncryptionErrorMessageTagline");

	/**
	 * Shared generator for the random part of the boundary built in makeMimeMessageAdHoc.
	 */
	private static Random random = new Random();


	/**
	 * Always returns true, even after a bounce; the outcome shows only in what is added to out or
	 * notices.
	 */
	protected boolean cryptFromTo(CryptoMessage cryptoMessage, String fromUser, String toUser,
			List out, List notices)
	{
		try {
			log.println(new StringBuffer()
				.append("encrypting message from ").append(fromUser)
				.append(" to ").append(toUser).toString());

			Correspondent correspondent = new Correspondent(getEnvelopesOptions(), toUser);
			List cryptoServiceList = correspondent.getCryptoServices();
			// A null or empty list skips encryption entirely, so the filtered flag stays as it was
			// and the message normally takes the unencrypted path below.
			if (cryptoServiceList != null && !cryptoServiceList.isEmpty()) {

				log.println(new StringBuffer()
					.append("crypto services: ").append(cryptoServiceList).toString());
				Iterator cryptoServiceNames = cryptoServiceList.iterator();
				while (cryptoServiceNames.hasNext()) {
					String cryptoServiceName = (String) cryptoServiceNames.next();
					encryptMessage(cryptoServiceName, cryptoMessage, fromUser, toUser);
					// The flag is only ever set to true in this class, so once an earlier service
					// succeeds this check stops logging failures for later services.
					if (!cryptoMessage.isFiltered()) {
						String msg = new StringBuffer()
							.append("Could not encrypt message from ").append(fromUser)
							.append(" to ").append(toUser).append(" using crypto service ")
							.append(cryptoServiceName).toString();
						logException(msg);
					}
				}
			}

			if (cryptoMessage.isFiltered()) {
				// Replaces the To recipients with this one user before saving, so each encrypted
				// copy is addressed only to the user it was encrypted for.
				InternetAddress[] toAddresses = InternetAddress.parse(toUser);
				cryptoMessage.getMessage().setRecipients(Message.RecipientType.TO, toAddresses);
				cryptoMessage.getMessage().saveChanges();
				outputEncryptedMessage(cryptoMessage.getMessage(), toUser, out);
			}
			else outputUnencryptedMessage(cryptoMessage.getMessage(), fromUser, toUser, out);
		}
		catch (Exception e) { bounceMessage(cryptoMessage.getMessage(), e, notices); }
		return true;
	}


	/**
	 * Each missing prerequisite (no account for the sender, no crypto service, a blank passphrase,
	 * or no sender user ID) is written to both logs, and the method then returns without
	 * encrypting, leaving the filtered flag untouched; a missing recipient user ID goes only to
	 * the regular log.
	 */
	private final void encryptMessage(String cryptoServiceName, CryptoMessage message,
			String fromUser, String toUser)
		throws CryptoException, MessagingException, IOException
	{
		log.println(new StringBuffer()
			.append("crypto service: ").append(cryptoServiceName).toString());

		EmailAccounts emailAccounts = getEnvelopesOptions().getEmailAccounts();
		EmailAccount fromAccount = emailAccounts.get(fromUser);
		if (fromAccount == null) {
			logException(new StringBuffer()
				.append("No persona matching From: ").append(fromUser)
				.append(" for ").append(cryptoServiceName).toString());
		}
		else {
			CryptoService crypto = getCryptoService(getEnvelopesOptions(), cryptoServiceName);
			if (crypto == null) {
				logException(new StringBuffer()
					.append("unable to get crypto for ").append(cryptoServiceName).toString());
			}
			else {
				String fromUserID = fromAccount.getEmailAddress();
				String passphrase = fromAccount.getPassphrase(cryptoServiceName);
				// A passphrase of only whitespace counts as missing: for example, "  " trims to
				// length 0.
				if (passphrase == null || passphrase.trim().length() <= 0) {
					logException(new StringBuffer()
						.append("No passphrase for ").append(fromUser).toString());
				}
				else {
					log.println(new StringBuffer()
						.append("subject: ").append(message.getMessage().getSubject()).toString());
					String[] userIDs = crypto.getUserIDs();

					// The account's configured address takes precedence; only when it is null is a
					// matching user ID looked up among the service's IDs by the From address.
					if (fromUserID == null)
						fromUserID = Messages.getUserIdMatchingEmailAddress(fromUser, userIDs);
					if (fromUserID == null)
					{
						logException(new StringBuffer()
							.append("No user id for ")
							.append(cryptoServiceName)
							.append(" matching From: ")
							.append(fromUser)
							.toString());
					}
					else {
						log.println(new StringBuffer()
							.append("from user ID: ").append(fromUserID).toString());
						// The sender's public key is added before the recipient lookup, so it is
						// added even when no recipient user ID is found and nothing gets
						// encrypted.
						message.addPublicKeyToHeader(fromUser);
						String toUserID = Messages.getUserIdMatchingEmailAddress(toUser, userIDs);
						if (toUserID == null) {
							log.println(new StringBuffer()
								.append("No user id for ")
								.append(cryptoServiceName)
								.append(" matching To: ")
								.append(toUser)
								.toString());
						}
						else {
							log.println(new StringBuffer()
								.append("to user ID: ").append(toUserID).toString());
							encryptMessage(message, fromUserID, toUserID, crypto, passphrase);
						}
					}
				}
			}
		}
	}


	/**
	 * A message marked filtered whose content does not look like PGP gets the unencrypted warning
	 * plus the error tagline instead of the encrypted tagline, and the mismatch is logged to both
	 * logs.
	 */
	private final void outputEncryptedMessage(EmailMessage message, String toUser, List out)
		throws MessagingException, IOException
	{
		String tagline;
		if (message.isProbablyPGP()) {
			tagline = new StringBuffer()
				.append(TigerPrefix).append(EncryptedMessageTagline).append('\n').toString();
		}
		else {
			String errorMsg = "we thought we encrypted a message, but didn't";
			ExceptionLog.getLog().println(errorMsg);
			log.println(errorMsg);
			tagline = new StringBuffer()
				.append(OutgoingUnencryptedMessageTagline)
				.append(EncryptionErrorMessageTagline)
				.toString();
		}
		outputMessage(message, toUser, tagline, out);
		
	}


	/**
	 * Logs the failure to both logs, then adds the sender's public key through a new CryptoMessage
	 * that wraps the same message object before output.
	 */
	private final void outputUnencryptedMessage(EmailMessage message,
		String fromUser, String toUser, List out)
		throws MessagingException, IOException
	{
		logException(new StringBuffer()
			.append("Unable to encrypt from ").append(fromUser)
			.append(" to ").append(toUser).toString());
		CryptoMessage cryptoMessage = new CryptoMessage(message);
		cryptoMessage.addPublicKeyToHeader(fromUser);
		outputMessage(message, toUser, OutgoingUnencryptedMessageTagline, out);
	}


	private final void outputMessage(EmailMessage message, String toUser, String tagline, List out)
		throws MessagingException, IOException
	{
		BasicMessage basicMessage = new BasicMessage(message);
		String sendToUser = toUser;

		// An existing X-SolmeVia-SendTo header is kept as it is; otherwise the header is set to
		// this recipient.
		if (basicMessage.getFirstHeader("X-SolmeVia-SendTo") == null)
			message.addHeader("X-SolmeVia-SendTo", sendToUser);

		addMessageToList(message, tagline, out);
		addSessionLog(message, tagline);
	}


	/**
	 * If text conversion throws, the error is logged and the original message is encrypted as is;
	 * a null result also keeps the original.
	 */
	private final void encryptMessage(CryptoMessage message,
			String fromUserID, String toUserID, CryptoService crypto, String passphrase)
		throws MessagingException, IOException, CryptoException
	{
		// convert to a text message before encrypting, if possible
		try {
			Message textMessage = new EmailMessage(message.getMessage()).toTextMessage();
			if (textMessage != null) message.setMessage(new EmailMessage(textMessage));
		}
		catch (MessagingException mex) { log.print(mex); }

		if (EmailMessage.isMimeMessage(message.getMessage()))
			encryptMimeMessage(message, fromUserID, toUserID, crypto, passphrase);
		else encryptEmailMessage(message, fromUserID, toUserID, crypto, passphrase);
	}


	/**
	 * Encrypts the whole message as written by writeTo, headers included, then replaces the
	 * content with a multipart/encrypted body and records the old content type in a header. The
	 * filtered flag is set only after all of this succeeds, since encrypt throws on bad output.
	 */
	private final void encryptMimeMessage(CryptoMessage message,
			String fromUserID, String toUserID, CryptoService crypto, String passphrase)
		throws IOException, CryptoException, MessagingException
	{
		boolean UsingTigerJMail = true;
		String contentType = message.getMessage().getContentType();
		log.println("encrypting a mime message");
		log.println(new StringBuffer()
			.append("content type: ").append(contentType).toString());

		String ciphertext;
		ByteArrayOutputStream messageBytes = new ByteArrayOutputStream();
		message.getMessage().writeTo(messageBytes);
		ciphertext = encrypt(messageBytes.toByteArray(), fromUserID, toUserID, crypto, passphrase);
		messageBytes.reset();
		messageBytes.close();

		// The copy starts from the original message so its headers carry over; only its content is
		// replaced below.
		EmailMessage newMessage = new EmailMessage(message.getMessage());

		makeMimeMessage(newMessage, ciphertext);

		ciphertext = null;
		newMessage.addHeader(OpenPGPEncryptedContentTypeHeader, contentType);
		newMessage.saveChanges();

		message.setMessage(newMessage);
		message.setFiltered(true);
	}


	/**
	 * Builds the PGP/MIME layout: a control part holding the version line, then the armored
	 * ciphertext as octet-stream, with the protocol parameter naming the control part's type.
	 */
	private final void makeMimeMessage(MimeMessage message, String ciphertext)
		throws IOException, MessagingException
	{
		String EOL = "\r\n";
		log.println("making mime message");

		ParameterList parameters = new ParameterList();
		parameters.set("protocol", "application/pgp-encrypted");
		ContentType messageType = new ContentType("multipart", "encrypted", parameters);
		ParameterizedMimeMultipart parts = new ParameterizedMimeMultipart(messageType);

		MimeBodyPart part1 = new MimeBodyPart();
		part1.setContent("Version: 1\r\n", "application/pgp-encrypted");
		parts.addBodyPart(part1);
		part1 = null;

		MimeBodyPart part2 = new MimeBodyPart();
		part2.setContent(ciphertext, "application/octet-stream");
		parts.addBodyPart(part2);
		part2 = null;

		// Uses the multipart's own content type so the parameters set above reach the message.
		String contentType = parts.getContentType();
		log.println(new StringBuffer().append("content type: ").append(contentType).toString());
		message.setContent(parts, contentType);
	}


	/**
	 * Builds the same multipart/encrypted layout by hand as one string, with a boundary of "MIME-"
	 * plus a random long; for example, MIME-42 gives parts opened by --MIME-42 and a body closed
	 * by --MIME-42--.
	 */
	private final void makeMimeMessageAdHoc(MimeMessage message, String ciphertext)
		throws IOException, MessagingException
	{
		log.println("making mime message ad hoc");

		String Boundary = new StringBuffer()
			.append("MIME-")
			.append(random.nextLong())
			.toString();
		String FullContentType = new StringBuffer()
			.append("multipart/encrypted; boundary=")
			.append(Boundary)
			.append("; protocol=\"application/pgp-encrypted\"")
			.toString();
		String EOL = "\r\n";

		String BodyPrefix = new StringBuffer()
			.append("--").append(Boundary).append(EOL)
			.append("Content-Type: ").append("application/pgp-encrypted").append(EOL)
			.append(EOL)
			.append("Version: 1").append(EOL)
			.append(EOL)
			.append("--").append(Boundary).append(EOL)
			.append("Content-Type: ").append("application/octet-stream").append(EOL)
			.append(EOL)
			.toString();
		String BodySuffix = new StringBuffer()
			.append(EOL)
			.append('-').append('-')
			.append(Boundary)
			.append('-').append('-')
			.append(EOL)
			.append(EOL)
			.toString();

		message.setContent(
			new StringBuffer().append(BodyPrefix).append(ciphertext).append(BodySuffix)
				.toString(),
			FullContentType);
	}


	private final void encryptEmailMessage(CryptoMessage message,
			String fromUserID, String toUserID, CryptoService crypto, String passphrase)
		throws MessagingException, IOException, CryptoException
	{
		log.println("encrypting a plain text message");
		EmailMessage emailMessage = message.getMessage();
		String ciphertext;
		// The cast expects String content; a non-String body throws here, and the catch in
		// cryptFromTo turns that into a bounce.
		String plaintext = (String) emailMessage.getContent();
		// getBytes with no argument encodes the text in the platform's default charset.
		ciphertext = encrypt(plaintext.getBytes(), fromUserID, toUserID, crypto, passphrase);
		// Only non-empty ciphertext replaces the body and sets the flag, although encrypt already
		// throws on null or empty output.
		if (ciphertext != null && ciphertext.length() > 0) {
			emailMessage.setText(ciphertext);
			message.setFiltered(true);
		}
	}

	
	/**
	 * Signs, encrypts and armors through the service, then checks the output in order: null,
	 * empty, then not encrypted as judged by OpenPGPAnalyzer. Each failure is logged and thrown as
	 * a CryptoException, and the armored bytes that pass are returned as a String in the default
	 * charset.
	 */
	private final String encrypt(byte[] data, String fromUserID, String toUserID,
		CryptoService crypto, String passphrase)
		throws CryptoException
	{
		log.println(new StringBuffer().append("plaintext length: ").append(data.length).toString());

		data = crypto.signEncryptAndArmor(data, fromUserID, toUserID, passphrase);
		if (data == null) {
			CryptoException e = new CryptoException("data is null");
			logCryptoException(e);
			throw e;
		}
		if (data.length <= 0) {
			CryptoException e = new CryptoException("data is length zero");
			logCryptoException(e);
			throw e;
		}
		OpenPGP openpgp = new OpenPGP(crypto);
		OpenPGPAnalyzer openpgpAnalyzer = new OpenPGPAnalyzer(openpgp);
		if (!openpgpAnalyzer.isEncrypted(data)) {
			CryptoException e = new CryptoException("data is not encrypted");
			logCryptoException(e);
			throw e;
		}
		String ciphertext = new String(data);
		log.println(new StringBuffer().append("ciphertext:\n").append(ciphertext).toString());
		return ciphertext;
	}


	/**
	 * Writes to this class's log and to the shared exception log, so failures appear in both.
	 */
	private final void logException(String msg)
	{
		log.println(msg);
		ExceptionLog.getLog().println(msg);
	}
	private final void logException(Throwable t)
	{
		log.print(t);
		ExceptionLog.getLog().print(t);
	}


	// program access

	public EncryptingMessageFilter(EnvelopesOptions envelopesOptions)
	{
		// The options must be set here before any cryptFromTo call, because every path reads
		// accounts and crypto services from them.
		super();
		setEnvelopesOptions(envelopesOptions);
	}
}
