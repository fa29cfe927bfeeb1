package com.solmevia.net;

import com.solmevia.io.ExceptionLog;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.mail.Message;

/**
 * The <CODE>Notices</CODE> class delivers warnings to the user.
 * A notice is a message from Tiger Envelopes; notices are logged and
 * written to the notices directory in the data directory.
 *
 **/
public class Notices {
    private static final String NoticeFrom = "Tiger Envelopes <envelopes@localhost>";

    private static Log log = new LogFile();

    /**
     * Delivers a notice with the given subject and text.
     **/
    public static void send(String subject, String text) {
	log.println("notice: " + subject + "\n" + text);
	ExceptionLog.getLog().println("notice: " + subject);
	try {
	    deliver(toNotice(subject, text));
	} catch (Exception e) {
	    log.println("unable to deliver notice: " + subject);
	    log.print(e);
	}
    }

    /**
     * Delivers each notice in the list, then empties the list.
     * A notice is a <CODE>Message</CODE>, or any other object whose
     * text is the notice.
     **/
    public static synchronized void write(List notices) {
	for (Iterator items = notices.iterator(); items.hasNext(); ) {
	    Object notice = items.next();
	    if (notice instanceof Message) {
		try {
		    deliver((Message) notice);
		} catch (Exception e) {
		    log.println("unable to deliver notice");
		    log.print(e);
		}
	    } else {
		send("Tiger Envelopes notice", String.valueOf(notice));
	    }
	}
	notices.clear();
    }

    /**
     * Notices an exception while processing a message.
     **/
    public static void noticeMessageException(String warning, Message message, Exception e) {
	StringBuffer text = new StringBuffer(warning);
	text.append("\n\nError:\n\n").append(e.toString());
	if (message != null) {
	    text.append("\n\nMessage follows:\n\n");
	    text.append(new BasicMessage(message).toString());
	}
	log.print(e);
	ExceptionLog.getLog().print(e);
	send(warning, text.toString());
    }

    public static void noticeException(Throwable t) {
	log.print(t);
	ExceptionLog.getLog().print(t);
	send("Tiger Envelopes error", Log.toString(t));
    }

    /**
     * @return a message from Tiger Envelopes with the subject and text
     **/
    public static EmailMessage toNotice(String subject, String text) throws Exception {
	EmailMessage notice = new EmailMessage();
	notice.setFrom(new javax.mail.internet.InternetAddress(NoticeFrom));
	notice.setSubject(subject);
	notice.setSentDate(new Date());
	notice.setText(text);
	notice.saveChanges();
	return notice;
    }

    private static final void deliver(Message notice) throws Exception {
	String directory = MessageDirectories.getNoticesDirectory();
	String pathname = new BasicMessage(notice).writeToDirectory(directory);
	log.println("delivered notice to " + pathname);
    }

    public Notices() {
    }
}
