package com.solmevia.net;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.io.Streamer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.mail.MessagingException;

/**
 * The <CODE>MessageValidator</CODE> class checks that a stream holds
 * a message that can be parsed: headers, and content that javamail
 * can read.
 *
 **/
public class MessageValidator {
    private static Log log = new LogFile();

    private byte[] messageBytes;
    private EmailMessage message;
    private String why;
    private boolean checked;

    public boolean isValidMessage() {
	if (!checked) {
	    checked = true;
	    validate();
	}
	return why == null;
    }

    /**
     * @return why the message is not valid, or null if it is
     **/
    public String getWhy() {
	isValidMessage();
	return why;
    }

    /**
     * @return the parsed message
     * @throws MessagingException if the message is not valid
     **/
    public EmailMessage toValidMessage() throws MessagingException {
	if (!isValidMessage()) {
	    throw new MessagingException(MessagingProxy.MessageUnparsable + ": " + why);
	}
	return message;
    }

    private final void validate() {
	if (messageBytes == null) {
	    // why was set when reading the stream
	} else if (messageBytes.length <= 0) {
	    why = "empty message";
	} else {
	    try {
		EmailMessage parsed = new EmailMessage(new ByteArrayInputStream(messageBytes));
		if (!parsed.getAllHeaders().hasMoreElements()) {
		    why = "no headers";
		} else if (parsed.getContent() == null) {
		    why = "no content";
		} else {
		    message = parsed;
		}
	    } catch (MessagingException me) {
		why = me.toString();
	    } catch (IOException ioe) {
		why = ioe.toString();
	    }
	}
	if (why != null) {
	    log.println("invalid message: " + why);
	}
    }

    public MessageValidator(InputStream in) {
	checked = false;
	why = null;
	message = null;
	try {
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    Streamer.copy(in, out);
	    messageBytes = out.toByteArray();
	} catch (IOException ioe) {
	    log.print(ioe);
	    messageBytes = null;
	    why = "unable to read message: " + ioe.toString();
	}
    }
}
