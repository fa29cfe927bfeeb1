package com.solmevia.envelopes.io;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.util.XML;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * This class converts an EmailClient XML tree to an Email Clients list and vice versa.
 *
 */
final class ConvertEmailClients implements com.solmevia.envelopes.server.Constants {
	
	private static final String Quote = "\"";
	private static final String EqualQuote = "=\"";
	private static final Log log = new LogFile();
	
	/** Returns the one and only instance of the ConvertEmailClients class.
	 */
	public final static synchronized ConvertEmailClients getInstance() {
		// Lazy creation under the class lock, so concurrent first calls share one instance.
		if (instance == null) {
			instance = new ConvertEmailClients();
		}
		return(instance);
	}

	/** Converts an XML representation of Options object, to an EmailClients list
	 *  object.
	 *	@param	options	the XML representation of an Options object
	 *	@return	an EmailClients list, or null if options is null
	 */
	public final EmailClients getEmailClients(XML options) throws OptionsException {
		EmailClients mailClients = null;
		log.println("converting XML to clients...");
		if (options != null) {
			XML mailClientsXml = options.getChild("EMAILCLIENTS");
			if (mailClientsXml != null) {
				mailClients = getClients(mailClientsXml);
			}
			// mailClients is null here only when EMAILCLIENTS is absent, so a non-null options
			// always yields a non-null EmailClients; only a null options gives null.
			if (mailClients == null) {
				mailClients = new EmailClients();
				log.println("no email clients");
			}
		}
		return mailClients;
	}

	/**
	 *  Sets the XML representation of the EmailClients list to the Options object.
	 *	@param emailClients  an EmailClients list object
	 *	@param options  the XML representation of an Options object
	 */
	public final void setXml (EmailClients emailClients, XML options) {
		log.println("converting clients to XML...");
		// options must not be null. The old element is removed first so repeated saves do not
		// duplicate it; a null list just clears it.
		XML mailclients = options.getChild("EMAILCLIENTS");
		if (mailclients != null) {
			options.deleteChild(mailclients);
		}
		if (emailClients != null) {
			addXml(emailClients, options);
		}
	}

	/** Converts the XML to an EmailClients list.
	 */
	private final EmailClients getClients(XML options) throws OptionsException {
		EmailClients mailClients = null;
		List list = getClientsList(options);
		if (list != null) {
			log.println("email clients: " + list.size());
			mailClients = new EmailClients(list);
		}
		return mailClients;
	}
	
	/** Converts the XML to a List of EmailClient objects.
	 *	@param rootMailClientsXml  the root of the XML email clients list
	 *	@return the list of EmailClients
	 */
	private final List getClientsList(XML rootMailClientsXml)
											throws OptionsException {
		List list = null;
		
		if (rootMailClientsXml != null) {
			list = new Vector();
			Iterator iter = rootMailClientsXml.getChildren().iterator();
	
			while (iter.hasNext()) {
				XML xml = (XML)iter.next();
				// Children are taken in order and each becomes one client, whatever its tag; an
				// invalid one throws and ends the whole load.
				addToList(xml, list);
			}
		}
		return list;
	}
	
	/** Extracts the email client objects and their accounts from the
	 * xml structure given and adds them to the given list.
	 */
	private final void addToList(XML rootXml, List list) 
												throws OptionsException {
		EmailClient mailClient = getEmailClient(rootXml);
		if (mailClient != null) {
			list.add(mailClient);
		}
	}
	
	/** 
	 * Returns a new EmailClient gotten from the given email client xml
	 * element.  Returns null if the element is null, and throws an
	 * OptionsException if a value is corrupt.
	 */
	private final EmailClient getEmailClient(XML xml)
			throws OptionsException {
		EmailClient emailClient = null;
		
		log.println("getting an email client...");
		if (xml != null) {
			emailClient = new EmailClient();
			String clientName;
		
			// get the client name
			clientName = xml.getValue("CLIENTNAME");
			// The client name and active state are checked before the accounts, and the message
			// names the first bad field and its value, e.g. ACTIVE="abc".
			if (ValidateOptions.getInstance().isMailClientNameValid(clientName)) {
				emailClient.setClientName(clientName);
				log.println("   clientName: " + clientName);
			} else {
				log.println("mail client name corrupt: " + clientName);
				throw new OptionsException("CLIENTNAME" + EqualQuote + clientName + Quote);
			}

			// get the active state
			String active = xml.getValue("ACTIVE");
			if (ValidateOptions.getInstance().isActiveValid(active)) {
				emailClient.setActive(active);
				log.println("   active: " + active);
			} else {
				log.println("active client corrupt: " + active);
				throw new OptionsException("ACTIVE" + EqualQuote + active + Quote);
			}

			// get the email client accounts
			List clientAccounts = getAccounts(xml);
			emailClient.setClientAccounts(clientAccounts);
			log.println("   accounts: " + clientAccounts);
		}
		return emailClient;
	}

	private final List getAccounts(XML xml) throws OptionsException {
		Iterator iter;
		EmailClientAccount emailClientAccount;
		List accounts = new Vector();
				
		log.println("      getting email client accounts...");
		iter = xml.getChildren().iterator();

		while (iter.hasNext()) {
			// The parameter is reused for each child, so after the loop xml no longer refers to
			// the client element.
			xml = (XML)iter.next();
			emailClientAccount = new EmailClientAccount();
			if (emailClientAccount != null) {
				// Each setter throws on an invalid value, so one bad field aborts this client and
				// the whole load; the account is added only after all four pass.
				setEmailAddress(xml, emailClientAccount);
				setEmailIdentity(xml, emailClientAccount);
				setIncomingID(xml, emailClientAccount);
				setOutgoingID(xml, emailClientAccount);
				accounts.add(emailClientAccount);
			}
		}
		return accounts;
	}

	private final void setEmailAddress(XML xml, EmailClientAccount emailClientAccount)
		throws OptionsException {
		 String emailAddress = xml.getValue("EMAILADDRESS");
		 if (ValidateOptions.getInstance().isEmailAddressValid(emailAddress)) {
		 	// A null value gets past this only if the validator accepts it; the field is then left
		 	// unset instead of being set to null.
		 	if (emailAddress != null) {
		 		emailClientAccount.setEmailAddress(emailAddress);
		 		log.println("         emailAddress: " + emailAddress);
		 	}
		 }
		 else {
		 	log.println("email address corrupt: " + emailAddress);
		 	throw new OptionsException("EMAILADDRESS" + EqualQuote + emailAddress + Quote);
		 }
	}
			
	private final void setEmailIdentity(XML xml, EmailClientAccount emailClientAccount)
	throws OptionsException {
		String identity = xml.getValue("EMAILID");
		if (ValidateOptions.getInstance().isEmailIdValid(identity)) {
			if (identity != null) {
				emailClientAccount.setEmailID(identity);
				log.println("         identity: " + identity);
			}
		}
		else {
			log.println("identity corrupt: " + identity);
			throw new OptionsException("EMAILID" + EqualQuote + identity + Quote);
		}
	}
		
	private final void setIncomingID(XML xml, EmailClientAccount emailClientAccount)
		throws OptionsException {
		String incomingID = xml.getValue("INCOMINGID");
		if (ValidateOptions.getInstance().isIncomingIdValid(incomingID)) {
			if (incomingID != null) {
				emailClientAccount.setIncomingID(incomingID);
				log.println("         incomingID: " + incomingID);
			}
		}
		else {
			log.println("incoming id corrupt: " + incomingID);
			throw new OptionsException("INCOMINGID" + EqualQuote + incomingID + Quote);
		}
	}
			
	private final void setOutgoingID(XML xml, EmailClientAccount emailAccount)
	throws OptionsException {
		String outgoingID = xml.getValue("OUTGOINGID");
		
		if (ValidateOptions.getInstance().isOutgoingIdValid(outgoingID)) {
			if (outgoingID != null) {
				emailAccount.setOutgoingID(outgoingID);
				log.println("         outgoingID: " + outgoingID);
			}
		}
		else {
			log.println("outgoing id corrupt: " + outgoingID);
			throw new OptionsException("OUTGOINGID" + EqualQuote + outgoingID + Quote);
		}
	}
	
	
	/** Add information from the given email clients list to the given xml
	 *  element.
	 *	@param emailClients   the list of EmailClients objects from which to get the information
	 *	@param options        the Options object XML to which the information is to be added
	 */
	private final void addXml(EmailClients emailClients, XML options) {
		List clients = emailClients.getEmailClients();
		// An empty list writes no EMAILCLIENTS element, which reads back as an empty EmailClients.
		if ((clients != null) && !clients.isEmpty()) {
			XML xml = getClientsXml(clients);
			if (xml != null) {
				options.addChild(xml);
			}
		}
	}

	/** Returns an XML version of all the email client information.
	 *	@param emailClients   the list of EmailClients objects from which to get the information
	 *	@return the email clients XML element
	 */
	private final XML getClientsXml(List emailClients) {
		Iterator clientsIterator;
		XML rootXml = null, entityXml;
		EmailClient emailClient;
		
		log.println("getting clients XML...");
		rootXml = new XML("EMAILCLIENTS");
		
		if ((emailClients == null) || emailClients.isEmpty()) {
			return(rootXml);
		}
		
		clientsIterator = emailClients.iterator();

		while (clientsIterator.hasNext()) {
			emailClient = (EmailClient)clientsIterator.next();
			entityXml = getXml(emailClient);
			rootXml.addChild(entityXml);
		}

		return (rootXml);
	}
		
	private final XML getXml(EmailClient emailClient) {
		Iterator iterator;
		List clientAccounts = null;
		EmailClientAccount emailClientAccount;
		XML clientXml = null, accountsXml = null;
		String clientName, emailAddress, active, identity, incomingID, outgoingID;
	
		// set the email client name
		clientXml = new XML("EMAILCLIENT");
		clientName = emailClient.getClientName();
		clientXml.setValue("CLIENTNAME", clientName);
		log.println("adding an XML item for " + clientName + "...");

		// set the active state
		active = emailClient.getActive();
		clientXml.setValue("ACTIVE", active);
		log.println("   active: " + active);

		// add the email client accounts
		clientAccounts = emailClient.getClientAccounts();
		// A client without accounts gets no EMAILCLIENTACCOUNT children and reads back with an
		// empty account list.
		if ((clientAccounts == null) || (clientAccounts.isEmpty())) {
			return clientXml;
		}
		iterator = clientAccounts.iterator();

		// The body runs before hasNext is tested, so this loop depends on the empty check above;
		// without it next() would throw NoSuchElementException.
		do {		
			log.println("adding an XML item for client accunt...");
			// Values are set on the returned child, so each account gets its own element under the
			// client.
			accountsXml = clientXml.addChild("EMAILCLIENTACCOUNT");
			emailClientAccount = (EmailClientAccount)iterator.next();

			// set the email address
			emailAddress = emailClientAccount.getEmailAddress();
			accountsXml.setValue("EMAILADDRESS", emailAddress);
			log.println("   email address: " + emailAddress);

			// set the email identity
			identity = emailClientAccount.getEmailID();
			accountsXml.setValue("EMAILID", identity);
			log.println("   identity: " + identity);

			// set the incoming id
			incomingID = emailClientAccount.getIncomingID();
			accountsXml.setValue("INCOMINGID", incomingID);
			log.println("   incomingID: " + incomingID);

			// set the outgoing id
			outgoingID = emailClientAccount.getOutgoingID();
			accountsXml.setValue("OUTGOINGID", outgoingID);
			log.println("   outgoingID: " + outgoingID);
		} while (iterator.hasNext());
	
		return (clientXml);
	}
	
	private static ConvertEmailClients instance = null;

	/** Default constructor.  Private so that only getInstance creates the instance.
	 */
	private ConvertEmailClients() {
		/* empty */
	}
}
