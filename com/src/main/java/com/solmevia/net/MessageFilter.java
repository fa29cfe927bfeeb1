package com.solmevia.net;

import java.io.IOException;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.Session;

/**
 * A <CODE>MessageFilter</CODE> turns the messages a proxy receives
 * into the messages it passes on.
 *
 **/
public abstract class MessageFilter {
    private Session session;
    private StringBuffer sessionLog;

    public void setSession(Session session) {
	this.session = session;
    }

    public Session getSession() {
	if (session == null) {
	    session = Messages.getDefaultSession();
	}
	return session;
    }

    /**
     * Filters the <CODE>in</CODE> messages, adding the results to
     * <CODE>out</CODE> and any notices for the user to <CODE>notices</CODE>.
     **/
    public abstract void filterMessages(List in, List out, List notices)
	throws MessagingException, IOException;

    /**
     * Returns what the filter did since the last call, one line
     * per message, and starts a new session log.
     **/
    public String getSessionLog() {
	String text = sessionLog.toString();
	sessionLog = new StringBuffer();
	return text;
    }

    protected void appendSessionLog(String line) {
	sessionLog.append(line).append('\n');
    }

    public MessageFilter() {
	session = null;
	sessionLog = new StringBuffer();
    }
}
