package com.solmevia.net;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

/**
 * The <CODE>BasicMessage</CODE> class gives raw access to a message:
 * its text, its headers and a hash of its contents.
 *
 **/
public class BasicMessage {
    private static final String PGPMessageMarker = "-----BEGIN PGP MESSAGE-----";
    private static final String MessageFileSuffix = ".msg";

    private static Log log = new LogFile();

    private Message message;

    /**
     * Removes every header from the message.
     **/
    public static void removeAllHeaders(Message message) throws MessagingException {
	List names = new Vector();
	for (Enumeration headers = message.getAllHeaders(); headers.hasMoreElements(); ) {
	    Header header = (Header) headers.nextElement();
	    if (!names.contains(header.getName())) {
		names.add(header.getName());
	    }
	}
	for (int i = 0; i < names.size(); i++) {
	    message.removeHeader((String) names.get(i));
	}
    }

    /**
     * Adds every header of <CODE>from</CODE> to <CODE>to</CODE>, in order.
     **/
    public static void copyHeaders(Message from, Message to) throws MessagingException {
	for (Enumeration headers = from.getAllHeaders(); headers.hasMoreElements(); ) {
	    Header header = (Header) headers.nextElement();
	    to.addHeader(header.getName(), header.getValue());
	}
    }

    public Message getMessage() {
	return message;
    }

    /**
     * @return the hex MD5 digest of the message text
     **/
    public String getHashcode() throws IOException, MessagingException {
	StringBuffer hash = new StringBuffer();
	try {
	    MessageDigest digest = MessageDigest.getInstance("MD5");
	    byte[] bytes = digest.digest(toBytes());
	    for (int i = 0; i < bytes.length; i++) {
		String hex = Integer.toHexString(bytes[i] & 0xff);
		if (hex.length() < 2) {
		    hash.append('0');
		}
		hash.append(hex);
	    }
	} catch (NoSuchAlgorithmException nsae) {
	    log.print(nsae);
	    hash.append(String.valueOf(toString().hashCode()));
	}
	return hash.toString();
    }

    /**
     * Writes the message to a file named by its hashcode in the directory.
     * @return the file's pathname
     **/
    public String writeToDirectory(String directory) throws IOException, MessagingException {
	File dir = new File(directory);
	if (!dir.isDirectory()) {
	    dir.mkdirs();
	}
	File file = new File(dir, getHashcode() + MessageFileSuffix);
	OutputStream out = new FileOutputStream(file);
	try {
	    out.write(toBytes());
	} finally {
	    out.close();
	}
	log.println("wrote message to " + file.getPath());
	return file.getPath();
    }

    /**
     * @return true if the message text holds a PGP message block
     **/
    public boolean isProbablyPGP() throws IOException, MessagingException {
	return new String(toBytes()).indexOf(PGPMessageMarker) >= 0;
    }

    /**
     * Returns all values of a header that is written as several
     * entries, one line each, joined with newlines.
     * @return the joined values, or null if the message has no such header
     **/
    public String getMultientryHeader(String name) throws MessagingException {
	String value = null;
	String[] entries = message.getHeader(name);
	if (entries != null && entries.length > 0) {
	    StringBuffer lines = new StringBuffer();
	    for (int i = 0; i < entries.length; i++) {
		lines.append(entries[i].trim()).append('\n');
	    }
	    value = lines.toString();
	}
	return value;
    }

    /**
     * @return the first value of the header, or null
     **/
    public String getFirstHeader(String name) throws MessagingException {
	String value = null;
	String[] entries = message.getHeader(name);
	if (entries != null && entries.length > 0) {
	    value = entries[0];
	}
	return value;
    }

    /**
     * @return the raw message text
     **/
    public byte[] toBytes() throws IOException, MessagingException {
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	message.writeTo(out);
	return out.toByteArray();
    }

    public String toString(String charset) {
	String text;
	try {
	    byte[] bytes = toBytes();
	    try {
		text = new String(bytes, charset);
	    } catch (UnsupportedEncodingException uee) {
		log.print(uee);
		text = new String(bytes);
	    }
	} catch (Exception e) {
	    log.print(e);
	    text = "unable to get message text: " + e.toString();
	}
	return text;
    }

    public String toString() {
	return toString(EmailMessage.DefaultCharSet);
    }

    public BasicMessage(Message message) {
	this.message = message;
    }

    public BasicMessage(InputStream in) throws MessagingException {
	this(new MimeMessage(Messages.getDefaultSession(), in));
    }
}
