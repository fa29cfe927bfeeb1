package com.solmevia.util;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import net.n3.nanoxml.IXMLParser;
import net.n3.nanoxml.IXMLReader;
import net.n3.nanoxml.StdXMLReader;
import net.n3.nanoxml.XMLElement;
import net.n3.nanoxml.XMLParserFactory;
import net.n3.nanoxml.XMLWriter;

/**
 * XML-capable Document Object Model (DOM) for accessing XML files as data
 * structures.
 */
public class XML {

	private static final boolean Debugging = false;

	private static Log log = new LogFile();

	private XMLElement nanoxml;

	private String pathname;

	/** Reads an XML stream */
	public final void read(final Reader reader) throws IOException {
		IXMLReader nanoreader;
		IXMLParser parser;

		nanoreader = null;
		try {
			parser = XMLParserFactory.createDefaultXMLParser(); // build a
																// parser
			nanoreader = new StdXMLReader(reader) {
				// never fetch a DOCTYPE's external DTD (e.g. from the network)
				public Reader openStream(String publicID, String systemID) {
					return new StringReader("<!-- -->");
				}
			};
			parser.setReader(nanoreader);
			nanoxml = (XMLElement) parser.parse();
		} catch (final Exception e) {
			log.print(e);
			throw new IOException(e.getMessage());
		} finally {
			if (nanoreader != null) {
				reader.close();
			}
		}
	}

	public void setContent(final String content) {
		nanoxml.setContent(content);
	}

	/** Inserts, i.e., overwrites an attribute that has a boolean value */
	public boolean setValue(final String attribute, final boolean value) {
		return setValue(attribute, Boolean.toString(value));
	}

	/** Inserts, i.e., overwrites an attribute that has an int value */
	public boolean setValue(final String attribute, final int value) {
		return setValue(attribute, Integer.toString(value));
	}

	/** Inserts, i.e., overwrites an attribute */
	public boolean setValue(final String attribute, final String value) {
		boolean ok;

		ok = false;
		if (value == null) {
			log.println("tried to set " + attribute + " to null");
		} else {
			try {
				nanoxml.setAttribute(attribute, value);
				ok = true;
			} catch (final Throwable e) {
				log.print(e);
			}
		}
		return (ok);
	}

	/**
	 * @return List< XML >
	 * @see XML( String )
	 */
	public List getAttributeNames() {
		List<XML> names;
		Enumeration nanonames;
		String name;

		names = new Vector<XML>();
		nanonames = nanoxml.enumerateAttributeNames();
		while (nanonames.hasMoreElements()) {
			name = (String) nanonames.nextElement();
			names.add(new XML(name));
		}

		return (names);
	}

	/**
	 * Expects attribute to be either "false" or "true", case insensitive, false
	 * otherwise.
	 */
	public boolean getBooleanValue(final String attribute) {
		String value;

		value = getValue(attribute);
		return ((value != null) && value.equalsIgnoreCase("true"));
	}

	/** @return XML child or null if not found */
	public XML getChild(final String name) {
		XML child;
		Iterator items;
		XML item;

		log.println("name: " + name);

		child = null;
		items = getChildren().iterator();
		while ((child == null) && items.hasNext()) {
			item = (XML) items.next();
			if (name.equals(item.getName())) {
				child = item;
				log.println("Matching child found");

			}
		}
		return (child);
	}

	/** @return XML child or null if not found */
	public XML getChild(final String name, final String attribute, final String value) {
		XML child;
		Iterator items;
		XML item;
		String itemName;
		String itemAttrValue;

		child = null;
		items = getChildren().iterator();
		while ((child == null) && items.hasNext()) {
			item = (XML) items.next();
			itemName = item.getName();
			itemAttrValue = item.getValue(attribute);
			if (name.equals(itemName) && value.equals(itemAttrValue)) {
				child = item;
				log.println("Matching child found");
			}
		}
		return (child);
	}

	/**
	 * @return List< XML >
	 * @see XML( String )
	 */
	public List getChildren() {
		List<Object> children;
		Enumeration nanokids;
		XMLElement kid;

		children = new Vector<Object>();
		nanokids = nanoxml.enumerateChildren();
		while (nanokids.hasMoreElements()) {
			kid = (XMLElement) nanokids.nextElement();
			children.add(new XML(kid));
		}

		return (children);
	}

	/** Returns the content of the element */
	public String getContent() {
		return nanoxml.getContent();
	}

	/**
	 * Translates the attribute value to an int type value
	 * 
	 * @see getValue( String )
	 */
	public int getIntValue(final String attribute) throws NumberFormatException {
		return Integer.parseInt(getValue(attribute));
	}

	public String getName() {
		return nanoxml.getName();
	}

	public String getPathname() {
		return pathname;
	}

	public String getValue(final String attribute) {
		String value;

		value = null;
		try {
			value = nanoxml.getAttribute(attribute);
		} catch (final Throwable e) {
			log.print(e);
		}
		return (value);
	}

	/**
	 * This convenience method is symmetrical with the getChild() methods in the
	 * returned object
	 * 
	 * @see XML( String )
	 * @return XML
	 */
	public XML addChild(final String name) {
		XML child;

		log.println("name: " + name);

		child = new XML(new XMLElement(name));
		addChild(child);
		return child;
	}

	public void addChild(final XML child) {
		nanoxml.addChild(child.nanoxml);
	}

	public void deleteChild(final XML child) {
		nanoxml.removeChild(child.nanoxml);
	}

	/**
	 * Opens an XML file
	 */
	public void read(final String pathname) throws FileNotFoundException, IOException
	{
		FileReader xmlFile;

		log.println("Reading file: " + pathname);

		this.pathname = pathname;

		xmlFile = null;
		try {
			xmlFile = new FileReader(getPathname());
			read(xmlFile);
		} finally {
			if (xmlFile != null) {
				xmlFile.close();
			}
		}
	}

	/**
	 * Deletes an attribute
	 */
	public void removeAttribute(final String attribute) {
		try {
			nanoxml.removeAttribute(attribute);
		} catch (final Throwable e) {
			log.print(e);
		}
	}

	/** @see Object.toString() for semantics */
	public String toString() {
		StringWriter sWriter;

		sWriter = new StringWriter();
		try {
			write(sWriter);
		} catch (final Exception e) {
			log.print(e);
		}
		return sWriter.toString();
	}

	public void write() throws Exception {
		FileWriter fileWriter;

		fileWriter = null;
		try {
			fileWriter = new FileWriter(getPathname());
			write(fileWriter);
		} finally {
			if (fileWriter != null) {
				fileWriter.close();
			}
		}
	}

	/**
	 * Writes this document to the writer->pretty printed if specified
	 * 
	 * @exception Exceptions
	 *                (Exception)
	 */
	public void write(final Writer writer) throws Exception {
		final boolean PrettyPrint = true;
		XMLWriter xmlWriter;

		xmlWriter = new XMLWriter(writer);
		xmlWriter.write(nanoxml, PrettyPrint);
	}

	private final void log() {
		log.println(new StringBuffer().append(getName()).append(':').toString());
	}

	/**
	 * Creates an XML object that wraps no element yet
	 */
	public XML() {
	}

	/**
	 * Resets with a new reference to the same object
	 */
	public XML(final XML xml) {
		nanoxml = xml.nanoxml;
	}

	/**
	 * Wraps a new nanoxml.XMLElement object
	 * 
	 * @see nanoxml.XMLElement.XMLElement()
	 */
	public XML(final String name) {
		nanoxml = new XMLElement(name);
	}

	/**
	 * Wraps the nanoxml.XMLElement object parsed from reader
	 */
	public XML(final Reader reader) throws IOException {
		read(reader);
	}

	private XML(final XMLElement nanoxml) {
		this.nanoxml = nanoxml;
	}
}
