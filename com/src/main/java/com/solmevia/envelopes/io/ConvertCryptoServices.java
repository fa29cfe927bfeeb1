package com.solmevia.envelopes.io;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.util.XML;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * This class converts a CryptoServices object to XML, and vice-versa.
 * Each CRYPTOSERVICE element has the attributes NAME, ACTIVE, CLASS
 * and EXECUTABLE.
 */
final class ConvertCryptoServices implements com.solmevia.envelopes.server.Constants {

	private static final String Quote = "\"";
	private static final String EqualQuote = "=\"";
	private static final Log log = new LogFile();

	/** Returns the one and only instance of the ConvertCryptoServices class. */
	public static final synchronized ConvertCryptoServices getInstance() {
		if (instance == null) {
			instance = new ConvertCryptoServices();
		}
		return instance;
	}

	/** Converts an XML representation of Options to a CryptoServices object.
	 *	Returns an empty CryptoServices object if options contains no crypto services,
	 *	and null if options is null.
	 */
	public final CryptoServices getCryptoServices(XML options) throws OptionsException {
		CryptoServices cryptoServices = null;

		if (options != null) {
			XML servicesXml = options.getChild("CRYPTOSERVICES");
			if (servicesXml != null) {
				List list = new Vector();
				Iterator iter = servicesXml.getChildren().iterator();
				while (iter.hasNext()) {
					list.add(getService((XML)iter.next()));
				}
				log.println("crypto services: " + list.size());
				cryptoServices = new CryptoServices(list);
			}
			if (cryptoServices == null) {
				cryptoServices = new CryptoServices();
				log.println("no crypto services");
			}
		}
		return cryptoServices;
	}

	/**
	 *	Sets the XML representation of the crypto services to the Options object.
	 *	@param cryptoServices  the crypto services
	 *	@param options  the XML representation of the Options object
	 */
	public final void setXml(CryptoServices cryptoServices, XML options) {
		XML servicesXml = options.getChild("CRYPTOSERVICES");
		if (servicesXml != null) {
			options.deleteChild(servicesXml);
		}
		if (cryptoServices != null) {
			List list = cryptoServices.getCryptoServices();
			if (list != null && !list.isEmpty()) {
				servicesXml = options.addChild("CRYPTOSERVICES");
				Iterator iter = list.iterator();
				while (iter.hasNext()) {
					servicesXml.addChild(getServiceXml((CryptoService)iter.next()));
				}
			}
		}
	}

	/** Returns a new xml element for the given crypto service. */
	private final XML getServiceXml(CryptoService service) {
		log.println("adding crypto service " + service.getName());

		XML xml = new XML("CRYPTOSERVICE");
		xml.setValue("NAME", service.getName());
		xml.setValue("ACTIVE", service.getActive());
		xml.setValue("CLASS", service.getClassname());
		xml.setValue("EXECUTABLE", service.getExecutable());
		return xml;
	}

	/**
	 * Returns the crypto service gotten from the given crypto service xml
	 * element, and throws an OptionsException if a value is corrupt.
	 */
	private final CryptoService getService(XML xml) throws OptionsException {
		CryptoService service = new CryptoService();

		String name = xml.getValue("NAME");
		if (ValidateOptions.getInstance().isCryptoNameValid(name)) {
			service.setName(name);
		} else {
			log.println("crypto service name corrupt: " + name);
			throw new OptionsException("CRYPTOSERVICE NAME" + EqualQuote + name + Quote);
		}

		String active = xml.getValue("ACTIVE");
		if (!ValidateOptions.getInstance().isActiveValid(active)) {
			log.println("active corrupt: " + active);
			throw new OptionsException("CRYPTOSERVICE ACTIVE" + EqualQuote + active + Quote);
		}
		if (active != null) {
			service.setActive(active);
		}

		// without a class name the service uses its default class
		String classname = xml.getValue("CLASS");
		if (ValidateOptions.getInstance().isClassnameValid(classname)) {
			if (classname == null || classname.length() <= 0) {
				classname = null;
			}
			service.setClassname(classname);
		} else {
			log.println("class name corrupt: " + classname);
			throw new OptionsException("CRYPTOSERVICE CLASS" + EqualQuote + classname + Quote);
		}

		String executable = xml.getValue("EXECUTABLE");
		if (!ValidateOptions.getInstance().isExecutableValid(executable)) {
			log.println("executable corrupt: " + executable);
			throw new OptionsException("CRYPTOSERVICE EXECUTABLE" + EqualQuote + executable + Quote);
		}
		if (executable != null) {
			service.setExecutable(executable);
		}

		return service;
	}

	private static ConvertCryptoServices instance = null;

	/** Default constructor.  Private so that only getInstance creates the instance.
	 */
	private ConvertCryptoServices() {
		/* empty */
	}
}
