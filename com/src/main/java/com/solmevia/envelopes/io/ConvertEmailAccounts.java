package com.solmevia.envelopes.io;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.util.XML;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * This class converts an EmailAccounts object to an XML object, and vice-versa.
 *
 */
final class ConvertEmailAccounts implements com.solmevia.envelopes.server.Constants {
	
	private static final String Quote = "\"";
	private static final String EqualQuote = "=\"";
	private static final Log log = new LogFile();
		
	/** Returns the one and only instance of the ConvertEmailAccounts class. */
	public static final synchronized ConvertEmailAccounts getInstance() {
		// Lazy creation under the class lock, so concurrent first calls share one instance.
		if (instance == null) {
			instance = new ConvertEmailAccounts();
		}
		return instance;
	}

	/** Converts an XML representation of Options to an EmailAccounts object.
	 *	Returns an empty EmailAccounts object if options contains no email accounts,
	 *	and null if options is null.
	 */
	public final EmailAccounts getEmailAccounts(XML options) throws OptionsException {
		EmailAccounts emailAccounts = null;

		if (options != null) {
			XML emailAccountsXml = options.getChild("EMAILACCOUNTS");
			if (emailAccountsXml != null) {
				emailAccounts = getAccounts(emailAccountsXml);
			}
			// emailAccounts is null here only when EMAILACCOUNTS is absent, so a non-null options
			// always yields a non-null EmailAccounts; only a null options gives null.
			if (emailAccounts == null) {
				emailAccounts = new EmailAccounts();
				log.println("no email accounts");
			}
		}
		return emailAccounts;
	}

	/**
	 *	Sets the XML representation of the EmailAccounts list to the Options object.
	 *	@param list  the email accounts list
	 *	@param options  the XML representation of the Options object
	 */
	public final void setXml (EmailAccounts list, XML options) {
		// options must not be null. Any old EMAILACCOUNTS element is removed first so repeated
		// saves do not pile up duplicates; a null list just clears it.
		XML emailAccounts = options.getChild("EMAILACCOUNTS");
		if (emailAccounts != null) {
			options.deleteChild(emailAccounts);
		}
		if (list != null) {
			addXml(list, options);
		}
	}

	/** Converts the XML to an EmailAccounts object
	 */
	private final EmailAccounts getAccounts(XML options) throws OptionsException {
		EmailAccounts emailAccounts = null;
		List list = getAccountsList(options);
		if (list != null) {
			log.println("email accounts: " + list.size());
			emailAccounts = new EmailAccounts(list);
		}
		return emailAccounts;
	}
	
	/**
	 *	Adds an XML representation of an EmailAccounts object to the XML representation
	 *	of an Options object, to which it is to be a subordinate.
	 *	@param emailAccounts  the EmailAccounts object to be converted to XML
	 *	@param options  the XML representation of the Options object
	 */
	private final void addXml(EmailAccounts emailAccounts, XML options) {
		List list = emailAccounts.getEmailAccounts();
		// An empty list writes no EMAILACCOUNTS element; reading that back gives an empty
		// EmailAccounts, so the round trip still holds.
		if ((list != null) && !list.isEmpty()) {
			XML xml = getAccountsXml(list);
			if (xml != null) {
				options.addChild(xml);
			}
		}
	}

	/** Converts the XML to a List of EmailAccount objects.
	 *	@param rootEmailAccountsXml  the root of the XML email accounts list
	 *	@return the list of EmailAccounts
	 */
	private final List getAccountsList(XML rootEmailAccountsXml) throws OptionsException {
		List list = null;
		
		if (rootEmailAccountsXml != null) {
			list = new Vector();
			Iterator iter = rootEmailAccountsXml.getChildren().iterator();
	
			while (iter.hasNext()) {
				XML xml = (XML)iter.next();
				// The first invalid account throws OptionsException out of the loop, so a single
				// corrupt entry fails the whole load and no partial list is returned. Every child
				// is read as an account whatever its tag.
				addToList(xml, list);
			}
		}
		return list;
	}
	
	
	/**
	 * Converts the given email account xml element to an email account
	 * and adds it to the given list.
	 */
	private final void addToList(XML rootXml, List list)  throws OptionsException {
		EmailAccount emailAccount = getAccount(rootXml);
		// getAccount returns null only for a null element; invalid ones throw instead.
		if (emailAccount != null) {
			list.add(emailAccount);
		}
	}
	
	/** Converts a list of email accounts objects to an XML tree.
	 *	@param emailAccounts  the list of EmailAccount objects to be converted to an XML tree
	 *	@return an XML tree containing all the values from the EmailAccount list
	 */
	private final XML getAccountsXml(List emailAccounts) {
		XML rootXml = new XML("EMAILACCOUNTS");
		if ((emailAccounts != null) && !emailAccounts.isEmpty()) {
			Iterator iter = emailAccounts.iterator();
			while (iter.hasNext()) {
				EmailAccount emailAccount = (EmailAccount)iter.next();
				XML child = getAccountXml(emailAccount);
				rootXml.addChild(child);
			}
		}
		return rootXml;
	}

	
	/**
	 * Returns a new xml element for the given email account.
	 */
	private final XML getAccountXml(EmailAccount emailAccount) {
		log.println("adding an XML item...");

		XML xml = new XML("EMAILACCOUNT");

		// add the email address
		String emailAddress = emailAccount.getEmailAddress();
		xml.setValue("EMAILADDRESS", emailAddress);
		log.println("   emailAddress: " + emailAddress);
		
		// add the given user name
		String userName = emailAccount.getUserName();
		xml.setValue("USERNAME", userName);
		log.println("   userName: " + userName);

		// add the name of the incoming server
		String inServerName = emailAccount.getInServerName();
		xml.setValue("INCOMINGSERVER", inServerName);
		log.println("   incomingServer: " + inServerName);

		// add the name of the outgoing server.
		String outServerName = emailAccount.getOutServerName();
		xml.setValue("OUTGOINGSERVER", outServerName);
		log.println("   outgoingServer: " + outServerName);

		// add the cryptoPersonas
		try {
			// Any failure writing personas is logged and swallowed, so the account element is
			// still returned with its four values.
			CryptoPersonas cryptoPersonas = emailAccount.getCryptoPersonas();
			if (cryptoPersonas != null) {
				ConvertCryptoPersonas.getInstance().setXml(cryptoPersonas, xml);
			}
		} catch (Exception e) {
			log.println("Unable to convert crypto personas to xml");
			log.print(e);
		}
		return xml;
	}
	
	/**
	 * Returns an email account gotten from the given email account xml
	 * element.  Returns null if the element is null, and throws an
	 * OptionsException if a value is corrupt.
	 */
	private final EmailAccount getAccount(XML xml) throws OptionsException {
		EmailAccount emailAccount = null;
		
		log.println("adding an email account...");
		if (xml != null) {
			emailAccount = new EmailAccount();
		
			// get the email address
			String emailAddress = xml.getValue("EMAILADDRESS");
			// Fields are checked in this order and the first invalid one ends the account. The
			// message names the field and its value, e.g. an address abc gives EMAILADDRESS="abc".
			if (ValidateOptions.getInstance().isEmailAddressValid(emailAddress)) {
				emailAccount.setEmailAddress(emailAddress);
				log.println("   emailAddress: " + emailAddress);
			} else {
				log.println("email address corrupt: " + emailAddress);
				throw new OptionsException("EMAILADDRESS" + EqualQuote + emailAddress + Quote);
			}
			
			// get the user name
			String userName = xml.getValue("USERNAME");
			if (ValidateOptions.getInstance().isUserNameValid(userName)) {
				emailAccount.setUserName(userName);
				log.println("   userName: " + userName);
			} else {
				log.println("user name corrupt: " + userName);
				throw new OptionsException("USERNAME" + EqualQuote + userName + Quote);
			}
		
			// get the incoming server name
			String inServerName = xml.getValue("INCOMINGSERVER");
			if (ValidateOptions.getInstance().isServerNameValid(inServerName)) {
				emailAccount.setInServerName(inServerName);
				log.println("   incomingServerName: " + inServerName);
			} else {
				log.println("incoming server name corrupt: " + inServerName);
				throw new OptionsException("INCOMINGSERVER" + EqualQuote + inServerName + Quote);
			}
			
			// get the outgoing server name
			String outServerName = xml.getValue("OUTGOINGSERVER");
			if (ValidateOptions.getInstance().isServerNameValid(outServerName)) {
				emailAccount.setOutServerName(outServerName);
				log.println("   outgoingServerName: " + outServerName);
			} else {
				log.println("outgoing server name corrupt: " + outServerName);
				throw new OptionsException("OUTGOINGSERVER" + EqualQuote + outServerName + Quote);
			}
				
			// the crypto personas
			try {
				// Personas are read from this same account element. A corrupt persona is rethrown
				// as OptionsException and fails the load; any other exception is logged and the
				// account is kept without personas.
				CryptoPersonas cryptoPersonas = ConvertCryptoPersonas.getInstance().getCryptoPersonas(xml);
				if (cryptoPersonas == null) {
					log.println("   no cryptoPersonas defined");
				} else {
					emailAccount.setCryptoPersonas(cryptoPersonas);
					log.println("   cryptoPersonas: " + cryptoPersonas.getServicesList());
				}
			} catch (OptionsException exc) {
				log.println(exc.getMessage());
				throw new OptionsException(exc);
			} catch (Exception exc) {
				log.println("Unable to convert personas");
				log.print(exc);
			}
		}
		return emailAccount;
	}

	private static ConvertEmailAccounts instance = null;
	
	/** Default constructor.  Private so that only getInstance creates the instance.
	 */
	private ConvertEmailAccounts() {
		/* empty */
	}
}
