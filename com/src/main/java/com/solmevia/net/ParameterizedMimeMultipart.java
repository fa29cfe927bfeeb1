package com.solmevia.net;

import java.util.Enumeration;

import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.ParameterList;

/**
 * A MimeMultipart with the subtype and parameters of a given content
 * type, such as the protocol parameter of multipart/encrypted.
 * A new boundary is made unless the content type has one.
 *
 **/
public class ParameterizedMimeMultipart extends MimeMultipart {
    public ParameterizedMimeMultipart(ContentType type) throws MessagingException {
	super(type.getSubType());

	ContentType newType = new ContentType(contentType);
	ParameterList parameters = type.getParameterList();
	if (parameters != null) {
	    for (Enumeration names = parameters.getNames(); names.hasMoreElements(); ) {
		String name = (String) names.nextElement();
		newType.setParameter(name, parameters.get(name));
	    }
	}
	contentType = newType.toString();
    }
}
