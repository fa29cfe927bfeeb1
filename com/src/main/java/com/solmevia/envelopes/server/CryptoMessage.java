package com.solmevia.envelopes.server;

import com.solmevia.crypto.CryptoException;
import com.solmevia.crypto.key.KeyService;
import com.solmevia.crypto.key.KeyServiceFactory;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.io.ExceptionLog;
import com.solmevia.io.LogFile;
import com.solmevia.net.EmailMessage;
import com.solmevia.util.PicoParser;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.mail.MessagingException;

/**
 * A message on its way through a crypto filter, with the tag the
 * filter adds for the user and what the filter did to it.
 */
public class CryptoMessage
{
	/** Header listing the crypto services the sender accepts. */
	private static final String AcceptsHeader = "X-OpenPGP-Accepts";

	private static final String ServiceSeparator = ",";

	protected static final LogFile log = new LogFile();

	private EmailMessage message;
	private String tag;
	private boolean filtered;
	private boolean crypted;


	public EmailMessage getMessage()
	{
		return message;
	}


	public void setMessage(EmailMessage message)
	{
		this.message = message;
	}


	/**
	 * Returns the tag, or null if nothing has been tagged.
	 */
	public String getTag()
	{
		return tag;
	}


	/**
	 * Adds a line to the end of the tag.
	 */
	public void addTag(String newTag)
	{
		if (tag == null) tag = newTag;
		else tag = join(tag, newTag);
	}


	/**
	 * Adds a line to the end of the tag unless the tag already has it.
	 */
	public void addTagOnce(String newTag)
	{
		if (tag == null || tag.indexOf(newTag) < 0) addTag(newTag);
	}


	/**
	 * Adds a line to the start of the tag.
	 */
	public void prefixTag(String prefix)
	{
		if (tag == null) tag = prefix;
		else tag = join(prefix, tag);
	}


	public boolean isFiltered()
	{
		return filtered;
	}


	public void setFiltered(boolean filtered)
	{
		this.filtered = filtered;
	}


	public boolean isCrypted()
	{
		return crypted;
	}


	public void setCrypted(boolean crypted)
	{
		this.crypted = crypted;
	}


	/**
	 * Returns the names of the crypto services the sender accepts, from
	 * the X-OpenPGP-Accepts header; empty if the message does not say.
	 */
	public List getAcceptedCryptoServices() throws MessagingException
	{
		List services = new Vector();
		String[] headers = message.getHeader(AcceptsHeader);
		if (headers != null) {
			for (int i = 0; i < headers.length; i++) {
				PicoParser parser = new PicoParser(headers[i], ServiceSeparator);
				String name = parser.nextToken();
				while (name != null) {
					name = name.trim();
					if (name.length() > 0 && !services.contains(name)) services.add(name);
					name = parser.nextToken();
				}
			}
		}
		return services;
	}


	/**
	 * Adds the sender's public keys to the message header, one header
	 * entry for each line of each key, and lists the crypto services
	 * the sender accepts. Keys added before are replaced.
	 */
	public void addPublicKeyToHeader(String fromUser) throws MessagingException
	{
		EnvelopesOptions options = Main.getEnvelopesOptions();
		List services = CryptoMessageFilter.getCryptoServices(options, fromUser);
		if (services == null || services.isEmpty()) {
			log.println("no crypto services for " + fromUser + ", so no public key in header");
		}
		else {
			// find the keys first: the header names depend on the accepted services
			List acceptedServices = new Vector();
			List keys = new Vector();
			for (Iterator names = services.iterator(); names.hasNext(); ) {
				String serviceName = (String) names.next();
				message.removeHeader(CryptoMessageFilter.getPublicKeyHeaderName(services, serviceName));
				try {
					KeyService keyService = KeyServiceFactory.getService(serviceName);
					String key = keyService.exportPublic(fromUser);
					if (key == null) log.println("no " + serviceName + " public key for " + fromUser);
					else {
						acceptedServices.add(serviceName);
						keys.add(key);
					}
				}
				catch (CryptoException ce) {
					log.print(ce);
					ExceptionLog.getLog().print(ce);
				}
			}

			message.removeHeader(AcceptsHeader);
			StringBuffer accepts = new StringBuffer();
			for (int k = 0; k < acceptedServices.size(); k++) {
				String serviceName = (String) acceptedServices.get(k);
				String headerName = CryptoMessageFilter.getPublicKeyHeaderName(acceptedServices, serviceName);
				message.removeHeader(headerName);
				String[] lines = ((String) keys.get(k)).trim().split("\r?\n");
				for (int i = 0; i < lines.length; i++) {
					message.addHeader(headerName, lines[i]);
				}
				log.println("added " + serviceName + " public key for " + fromUser + " to " + headerName);
				if (accepts.length() > 0) accepts.append(ServiceSeparator).append(' ');
				accepts.append(serviceName);
			}
			if (accepts.length() > 0) message.setHeader(AcceptsHeader, accepts.toString());
		}
	}


	private static final String join(String first, String second)
	{
		String joined;
		if (first.endsWith("\n") || second.startsWith("\n")) joined = first + second;
		else joined = first + '\n' + second;
		return joined;
	}


	public CryptoMessage(EmailMessage message)
	{
		this.message = message;
		tag = null;
		filtered = false;
		crypted = false;
	}
}
