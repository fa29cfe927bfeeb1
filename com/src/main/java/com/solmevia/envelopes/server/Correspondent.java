package com.solmevia.envelopes.server;

import com.solmevia.crypto.CryptoException;
import com.solmevia.crypto.key.KeyService;
import com.solmevia.crypto.key.KeyServiceFactory;
import com.solmevia.envelopes.io.AddressBook;
import com.solmevia.envelopes.io.Addressee;
import com.solmevia.envelopes.io.CryptoPersona;
import com.solmevia.envelopes.io.CryptoPersonas;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.io.LogFile;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.mail.MessagingException;

/**
 * Someone the user exchanges mail with, and the crypto services
 * that person accepts.
 * <p>
 * The services a correspondent's messages say they accept are kept
 * in the address book. Mail to the correspondent is encrypted with
 * each active service that holds the correspondent's key and that
 * the correspondent accepts.
 */
public class Correspondent
{
	protected static final LogFile log = new LogFile();

	private final EnvelopesOptions envelopesOptions;
	private final String email;


	/**
	 * Records in the address book the crypto services the message says
	 * its sender accepts.
	 */
	public void importAcceptedCryptoServices(CryptoMessage cryptoMessage) throws MessagingException
	{
		List accepted = cryptoMessage.getAcceptedCryptoServices();
		AddressBook addressBook = envelopesOptions.getAddressBook();
		if (accepted.isEmpty() || addressBook == null) {
			log.println("no accepted crypto services recorded for " + email);
		}
		else if (accepted.equals(getAcceptedCryptoServices())) {
			log.println("accepted crypto services already recorded for " + email + ": " + accepted);
		}
		else {
			// proxy sessions share the options: one change and save at a time
			synchronized (envelopesOptions) {
				Addressee addressee = addressBook.get(email);
				if (addressee == null) {
					addressee = new Addressee();
					addressee.setEmailAddress(email);
				}
				CryptoPersonas personas = new CryptoPersonas();
				for (Iterator names = accepted.iterator(); names.hasNext(); ) {
					CryptoPersona persona = new CryptoPersona();
					persona.setCryptoName((String) names.next());
					personas.set(persona);
				}
				addressee.setCryptoPersonas(personas);
				addressBook.set(addressee);
				envelopesOptions.setOptions();
				log.println("recorded accepted crypto services for " + email + ": " + accepted);
			}
		}
	}


	/**
	 * Returns the names of the active crypto services that hold the
	 * correspondent's key and that the correspondent accepts.
	 */
	public List getCryptoServices()
	{
		List services = new Vector();
		List active = null;
		if (envelopesOptions.getCryptoServices() != null) {
			active = envelopesOptions.getCryptoServices().getActiveNames();
		}
		if (active != null) {
			List accepted = getAcceptedCryptoServices();
			for (Iterator names = active.iterator(); names.hasNext(); ) {
				String name = (String) names.next();
				if ((accepted == null || accepted.contains(name)) && hasKey(name)) {
					services.add(name);
				}
			}
		}
		log.println("crypto services for " + email + ": " + services);
		return services;
	}


	/**
	 * Returns the crypto services recorded for the correspondent, or null.
	 */
	private final List getAcceptedCryptoServices()
	{
		List accepted = null;
		AddressBook addressBook = envelopesOptions.getAddressBook();
		if (addressBook != null) {
			Addressee addressee = addressBook.get(email);
			if (addressee != null && addressee.getCryptoPersonas() != null) {
				accepted = addressee.getCryptoPersonas().getServicesList();
			}
		}
		return accepted;
	}


	private final boolean hasKey(String serviceName)
	{
		boolean hasKey = false;
		try {
			KeyService keyService = KeyServiceFactory.getService(serviceName);
			hasKey = keyService.isValid(email);
		}
		catch (CryptoException ce) {
			log.print(ce);
		}
		log.println(serviceName + " has a key for " + email + ": " + hasKey);
		return hasKey;
	}


	public Correspondent(EnvelopesOptions envelopesOptions, String email)
	{
		this.envelopesOptions = envelopesOptions;
		this.email = email;
	}
}
