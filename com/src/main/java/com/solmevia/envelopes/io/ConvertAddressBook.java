package com.solmevia.envelopes.io;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.util.XML;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * This class converts an AddressBook object to an XML object, and vice-versa.
 * The address book is an ADDRESSBOOK element holding an ADDRESSEE element
 * for each addressee, with its crypto personas inside.
 */
final class ConvertAddressBook implements com.solmevia.envelopes.server.Constants {

	private static final String Quote = "\"";
	private static final String EqualQuote = "=\"";
	private static final Log log = new LogFile();

	/** Returns the one and only instance of the ConvertAddressBook class. */
	public static final synchronized ConvertAddressBook getInstance() {
		if (instance == null) {
			instance = new ConvertAddressBook();
		}
		return instance;
	}

	/** Converts an XML representation of Options to an AddressBook object.
	 *	Returns an empty AddressBook if options contains no address book,
	 *	and null if options is null.
	 */
	public final AddressBook getAddressBook(XML options) throws OptionsException {
		AddressBook addressBook = null;

		if (options != null) {
			XML addressBookXml = options.getChild("ADDRESSBOOK");
			if (addressBookXml != null) {
				List list = new Vector();
				Iterator iter = addressBookXml.getChildren().iterator();
				while (iter.hasNext()) {
					list.add(getAddressee((XML)iter.next()));
				}
				log.println("addressees: " + list.size());
				addressBook = new AddressBook(list);
			}
			if (addressBook == null) {
				addressBook = new AddressBook();
				log.println("no address book");
			}
		}
		return addressBook;
	}

	/**
	 *	Sets the XML representation of the address book to the Options object.
	 *	@param addressBook  the address book
	 *	@param options  the XML representation of the Options object
	 */
	public final void setXml(AddressBook addressBook, XML options) {
		XML addressBookXml = options.getChild("ADDRESSBOOK");
		if (addressBookXml != null) {
			options.deleteChild(addressBookXml);
		}
		if (addressBook != null) {
			List list = addressBook.getAddressBook();
			if (list != null && !list.isEmpty()) {
				addressBookXml = options.addChild("ADDRESSBOOK");
				Iterator iter = list.iterator();
				while (iter.hasNext()) {
					addressBookXml.addChild(getAddresseeXml((Addressee)iter.next()));
				}
			}
		}
	}

	/** Returns a new xml element for the given addressee. */
	private final XML getAddresseeXml(Addressee addressee) {
		XML xml = new XML("ADDRESSEE");

		String emailAddress = addressee.getEmailAddress();
		xml.setValue("EMAILADDRESS", emailAddress);
		log.println("   emailAddress: " + emailAddress);

		String userName = addressee.getUserName();
		if (userName != null) {
			xml.setValue("USERNAME", userName);
		}

		CryptoPersonas cryptoPersonas = addressee.getCryptoPersonas();
		if (cryptoPersonas != null) {
			ConvertCryptoPersonas.getInstance().setXml(cryptoPersonas, xml);
		}
		return xml;
	}

	/**
	 * Returns the addressee gotten from the given addressee xml element,
	 * and throws an OptionsException if a value is corrupt.
	 */
	private final Addressee getAddressee(XML xml) throws OptionsException {
		Addressee addressee = new Addressee();

		String emailAddress = xml.getValue("EMAILADDRESS");
		if (ValidateOptions.getInstance().isEmailAddressValid(emailAddress)) {
			addressee.setEmailAddress(emailAddress);
		} else {
			log.println("addressee email address corrupt: " + emailAddress);
			throw new OptionsException("ADDRESSEE EMAILADDRESS" + EqualQuote + emailAddress + Quote);
		}

		String userName = xml.getValue("USERNAME");
		if (ValidateOptions.getInstance().isUserNameValid(userName)) {
			addressee.setUserName(userName);
		} else {
			log.println("addressee user name corrupt: " + userName);
			throw new OptionsException("ADDRESSEE USERNAME" + EqualQuote + userName + Quote);
		}

		addressee.setCryptoPersonas(ConvertCryptoPersonas.getInstance().getCryptoPersonas(xml));

		return addressee;
	}

	private static ConvertAddressBook instance = null;

	/** Default constructor.  Private so that only getInstance creates the instance.
	 */
	private ConvertAddressBook() {
		/* empty */
	}
}
