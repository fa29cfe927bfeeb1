package com.solmevia.net;

import com.solmevia.io.ExceptionLog;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.io.Pathname;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.ParseException;

/**
 * This class extends the JavaMail MimeMessage class with charset
 * handling and message utility methods.
 * 
 * When setting the contents of a message, if there is existing
 * MIME content such as a PGP signature, the message parts are
 * kept separate and only the text part is changed.
 */
public class EmailMessage extends MimeMessage implements Constants,
        MimeConstants {

    /** Same as java.nio.charset.StandardCharsets.UTF_8.name() */
    public static final String DefaultCharSet = "UTF-8";

    /** Debugging flag */
    private static final boolean Debugging = false;
    private static Log log = new LogFile();

    /** The charset of the text last read from this message */
    private String lastCharset;

    /**
     * Determines whether a given message is of MIME type and
     * includes content other such as text. Another kind of MIME
     * message is a signed or encrypted message. Of course, a MIME
     * message could be a hybrid.
     * 
     * @param message
     * @return boolean
     * @throws MessagingException
     */
    public static boolean isMimeMessage(Message message)
            throws MessagingException {
        boolean isMime = false;
        if (message instanceof MimeMessage) {
            MimeMessage m = (MimeMessage) message;
            String type = m.getContentType();
            if (type != null && !m.isMimeType("text/plain")) {
                isMime = true;
            }
        }

        return isMime;
    }

    /**
     * Retrieve a message assumed to be of the Multipart/Alternative
     * variety and prefer plain text.
     * 
     * @param message
     * @return String
     * @throws MessagingException
     * @throws IOException
     */
    public static String getText(Message message) throws MessagingException,
            IOException {
        String text = null;
        boolean ok = false;
        if (isOpenPGPMime(message)) {
            log.println("unable to get text from openpgp mime message");
        } else {
            Object oContent = message.getContent();
            if (oContent instanceof String) {
                log.println("content is a String");
                text = (String) oContent;
                setLastCharset(message, getCharset(message));
                ok = true;
            } else if (oContent instanceof Multipart) {
                log.println("content is a Multipart");
                Multipart mp = (Multipart) oContent;
                for (int i = 0; i < mp.getCount() && !ok; i++) {
                    BodyPart bp = mp.getBodyPart(i);
                    if (bp.isMimeType("text/plain")) {
                        text = (String) bp.getContent();
                        setLastCharset(message, getCharset(bp));
                        ok = true;
                    } else {
                        log
                                .println("body part type is "
                                        + bp.getContentType());
                    }
                }
            }
        }

        return text;
    }

    /**
     * Remembers the charset of the text read from a message, when it
     * is an EmailMessage.
     */
    private static void setLastCharset(Message message, String charset) {
        if (message instanceof EmailMessage) {
            ((EmailMessage) message).lastCharset = charset;
        }
    }

    /**
     * Determines whether a given message is MIME Multipart.
     * 
     * @param message -
     *            the message to check
     * @return boolean - true if content type is multipart/xxx
     */
    public static boolean isContentTypeMime(Message message) {
        boolean isMime = false;
        try {
            String sContentType = message.getContentType();
            log.println("message content type is " + sContentType);
            if (sContentType != null) {
                ContentType type = new ContentType(sContentType);
                isMime = "multipart".equals(type.getPrimaryType());
            }
        } catch (Exception e) {
            log.print(e);
        }

        return isMime;
    }

    /**
     * Determines whether a given message is an OpenPGP MIME
     * message. The base content type of the full message should be
     * "multipart/encrypted" and the protocol parameter should be
     * "application/pgp-encrypted" (per RFC 3156).
     * 
     * @param message -
     *            the message to check
     * @return boolean: true if meets MIME RFC 3156 criteria
     */
    public static boolean isOpenPGPMime(Message message) {
        boolean isMIMEandPGP = false;
        if (message instanceof MimeMessage) {
            MimeMessage m = (MimeMessage) message;
            try {
                ContentType type = new ContentType(m.getContentType());
                String mainType = type.getBaseType();
                if (mainType != null
                        && mainType.equalsIgnoreCase("multipart/encrypted")) {
                    // We have a Multipart
                    String protocol = type.getParameter("protocol");
                    if (protocol == null) {
                        log.println("multipart encrypted, protocol missing");
                    } else {
                        log.println("multipart encrypted protocol: "
                                + protocol);
                        isMIMEandPGP = protocol
                                .equalsIgnoreCase("application/pgp-encrypted");
                    }
                }
            } catch (MessagingException me) {
                // Some mail files are unable to return content
                // type.
                logException(me);
            }
        }
        return isMIMEandPGP;
    }

    /**
     * Utility method for getting the charset of a MIME part.
     * 
     * @param part -
     *            MIME really or not
     * @return String - if not encountered, default UTF-8
     */
    public static final String getCharset(Part part) {
        String cs = DefaultCharSet;
        try {
            cs = getCharset(part.getContentType());
        } catch (MessagingException me) {
            log.print(me);
        }
        return cs;
    }

    /**
     * Utility method for extracting the charset from content type.
     * 
     * @param contentType -
     *            e.g., "text/plain; charset="windows-1252""
     * @return String - if not encountered, "UTF-8"
     */
    public static String getCharset(String contentType) {
        String charset = null;
        if (contentType != null) {
            ContentType type = toContentType(contentType);
            if (type != null)
                charset = getCharset(type);
        }
        if (charset == null)
            charset = DefaultCharSet;

        return charset;
    }

    /**
     * Utility method for extracting the charset from Content Type.
     * 
     * @param type -
     *            e.g, content of "text/plain; charset="windows-
     *            1252"
     * @return String - defaults to UTF-8 if not found
     */
    public static String getCharset(ContentType type) {
        String charset = type.getParameter("charset");
        if (charset == null)
            charset = DefaultCharSet;

        return charset;
    }

    /**
     * Reads a message from a file.
     * 
     * @param f
     * @return EmailMessage
     * @throws FileNotFoundException
     * @throws MessagingException
     * @throws IOException
     */
    public static EmailMessage readMessage(File f)
            throws FileNotFoundException, MessagingException, IOException {
        InputStream in = null;
        log.println("Reading message from file: " + Pathname.getPathname(f));

        try {
            in = new FileInputStream(f);
            return new EmailMessage(in);
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    public static List readMessages(String dirPath)
            throws FileNotFoundException, MessagingException, IOException {
        List messages = new Vector();
        File dir = new File(dirPath);
        File[] list = dir.listFiles();
        if (list != null) {
            for (int f = 0; f < list.length; f++) {
                if (list[f].isFile()) {
                    MimeMessage message = readMessage(list[f]);
                    messages.add(message);
                }
            }
        } else {
            log.println("No directory: " + dirPath);
        }

        return messages;
    }

    /**
     * Utility method for extracting the parameters from a content
     * type.
     * 
     * @param textContent -
     *            null okay
     * @return ContentType -
     *         ContentType, or null if not parsable
     */
    public static ContentType toContentType(String textContent) {
        ContentType type = null;
        if (textContent != null) {
            try {
                type = new ContentType(textContent);
            } catch (ParseException pe) {
                log.print(pe);
            }
        }
        return type;
    }

    /* ------------- Error Logging - Protected ----------------- */

    /**
     * Log a message exception for debugging.
     * 
     * @param e -
     *            the exception to log
     * @param m -
     *            a Message, the cause of the exception
     * @param description -
     *            problem description
     */
    protected static void logMessageException(Exception e, Message m,
            String description) {
        logException(description, e);
        if (m != null) {
            try {
                log.println("message:\n" + new EmailMessage(m).toString());
            } catch (Exception ex) {
                log.print("unable to log message: " + ex.toString());
            }
        }
    }

    /**
     * Utility method for logging exceptions.
     * 
     * @param e
     */
    protected static void logException(Throwable e) {
        log.print(e);
        ExceptionLog.getLog().print(e);
    }

    /**
     * Utility method for logging exceptions.
     * 
     * @param label
     * @param e
     */
    protected static void logException(String label, Throwable e) {
        log.println(label);
        log.print(e);
        ExceptionLog.getLog().println(label);
        ExceptionLog.getLog().print(e);
    }

    /**
     * Utility method for logging exceptions without an exception.
     * 
     * @param label
     */
    protected static void logException(String label) {
        log.println(label);
        ExceptionLog.getLog().println(label);
    }

    /**
     * Convenience method for constructing a one-element
     * InternetAddress array.
     * 
     * @param address
     * @return InternetAddress[] or null if the address is invalid
     */
    private static final InternetAddress[] singleAddressArray(String address) {
        InternetAddress[] a = null;
        try {
            InternetAddress[] addr = { new InternetAddress(address) };
            a = addr;
        } catch (AddressException ae) {
            log.print(ae);
        }
        return a;
    }

    /* ------------------------ Content ------------------------ */

    /**
     * Set the text content for a MIME message. If there is
     * existing MIME content such as a PGP signature, the parts
     * are kept separate.
     * 
     * @param text
     * @throws MessagingException
     */
    public final void setText(String text) throws MessagingException {
        boolean set = false;
        Object content = null;
        try {
            content = getContent();
        } catch (IOException ioe) {
            log.println("no existing valid content");
        }
        if (content != null && !(content instanceof String)) {
            if (content instanceof Multipart) {
                Multipart multipart = (Multipart) content;
                ContentType type = new ContentType(getContentType());
                MimeMultipart mpNew = new ParameterizedMimeMultipart(type);
                for (int i = 0; i < multipart.getCount(); i++) {
                    BodyPart part = multipart.getBodyPart(i);
                    if (!set && part.isMimeType("text/plain")) {
                        // First time and matches
                        MimeBodyPart bpNew = new MimeBodyPart();
                        bpNew.setText(text, getCharset(bpNew));
                        mpNew.addBodyPart(bpNew);
                        set = true;
                    } else {
                        // Any subsequent part or not text/plain
                        mpNew.addBodyPart(part);
                    }
                }

                setContent(mpNew);
                saveChanges();
            }
        } else {
            // NULL means no Multipart
            // String means no MIME
            super.setText(text, getCharset());
            set = true;
        }

        if (!set) {
            // Just in case
            setContent(text, "text/plain");
        }
    }

    /**
     * Retrieve a message assumed to be of the Multipart/Alternative
     * variety and prefer plain text.
     * 
     * @return String
     * @throws MessagingException
     * @throws IOException
     */
    public String getText() throws MessagingException, IOException {
        return getText(this);
    }

    /**
     * Determines whether a given message includes signed or
     * encrypted contents.
     * 
     * @return boolean: as above
     */
    public boolean isOpenPGPMime() {
        return isOpenPGPMime(this);
    }

    /**
     * Determines whether a given message includes signed or
     * encrypted contents. Falls back to the BasicMessage check if
     * the message is not OpenPGP MIME.
     * 
     * @return boolean: as above
     */
    public boolean isProbablyPGP() {
        boolean isPGP = false;
        if (isOpenPGPMime()) {
            isPGP = true;
        } else {
            try {
                BasicMessage message = new BasicMessage(this);
                isPGP = message.isProbablyPGP();
            } catch (Exception e) {
                log.print(e);
            }
        }

        return isPGP;
    }

    /* ------------------ Character Set Encoding ---------------- */

    /** CharSet - i18n encoding scheme - defaults to UTF8 */
    private String charset;

    /**
     * Get the charset encoding used by this specific EmailMessage.
     * If not explicit, CharSet encoding defaults to the charset of
     * the text last read from this message, or else of its content type.
     * 
     * @return String
     */
    public final String getCharset() {
        if (charset == null) {
            if (lastCharset == null) {
                charset = getCharset(this);
            } else {
                charset = lastCharset;
            }
        }
        return charset;
    }

    /* ------------------------ Text ------------------------- */

    /**
     * Return a version of this message with a text/plain content
     * type. A text/plain message is returned as is; for a
     * multipart/alternative message a copy with the plain text
     * part is returned.
     * 
     * @return Message or null
     */
    public Message toTextMessage() {
        Message textOut = null; // text message return value
        String type = null; // content type, updated part or MIME
        String csTextOut = null;
        String plainText = null; // extracted plain text
        try {
            type = getContentType(); // from message
            csTextOut = getCharset();

            log.println("message content type is " + type);
            ContentType ct = new ContentType(type);
            if (ct.match("text/plain")) {
                // Already of text/plain type.
                textOut = this;
            } else if (ct.match("multipart/alternative")) {
                // Look for a text/plain alternative.
                Object content = getContent();
                log.println("message content java type is "
                        + content.getClass().getName());
                if (content instanceof Multipart) {
                    Multipart mp = (Multipart) content;
                    for (int i = 0; i < mp.getCount() && plainText == null; i++) {
                        BodyPart bp = mp.getBodyPart(i);
                        if (bp.isMimeType("text/plain")) {
                            plainText = (String) bp.getContent();
                            type = bp.getContentType();
                            csTextOut = getCharset(bp);
                        } else {
                            log.println("body part type is " + bp.getContentType());
                        }
                    }
                }
            }
        } catch (IOException ioe) {
            logException(ioe);
        } catch (MessagingException me) {
            logException(me);
        }

        if (textOut == null) {
            if (plainText == null) {
                log.println("message does not have a plain text version");
            } else {
                // Return this as a text message, inserting
                // the extracted plain text.
                try {
                    MimeMessage mmTextOut = new MimeMessage(this);
                    if (type == null) {
                        // Should never happen
                        mmTextOut.setText(plainText, csTextOut);
                    } else {
                        try {
                            mmTextOut.setContent(plainText, type);
                        } catch (MessagingException me) {
                            logException(me);
                            mmTextOut.setText(plainText, csTextOut);
                        }
                    }

                    // Release the extracted text
                    plainText = null;

                    mmTextOut.saveChanges();
                    textOut = mmTextOut;
                } catch (MessagingException me) {
                    logException(me);
                }
            }
        }

        if (textOut != null) {
            log.println("Plain text message:\n" + textOut.toString());
        }

        return textOut;
    }

    public final String toString() {
        return new BasicMessage(this).toString(getCharset());
    }

    /**
     * Keeps the Message-ID a message already has when its changes are saved.
     */
    protected void updateMessageID() throws MessagingException {
        if (getHeader(MessageIDKeyword) == null) super.updateMessageID();
    }

    /* ---------------------- Construction --------------------- */

    /**
     * Create a MIME message from this message, preserving
     * subparts.
     * 
     * @param message
     * @throws MessagingException
     * @throws IOException
     */
    public EmailMessage(EmailMessage message) throws MessagingException,
            IOException {
        this((MimeMessage) message);
    }

    /**
     * Create a MIME message from the given message, copying its
     * headers and content.
     * 
     * @param m
     * @throws MessagingException
     * @throws IOException
     */
    public EmailMessage(Message m) throws MessagingException, IOException {
        this();

        // Clear any existing headers and copy source headers
        BasicMessage.removeAllHeaders(this);
        BasicMessage.copyHeaders(m, this);

        // Set content and content type from converted message.
        Object msgContent = m.getContent();
        String sType = m.getContentType();
        setContent(msgContent, sType);

        Object parsedContent = getContent();
        if (parsedContent == null) {
            throw new MessagingException("unable to parse message");
        }
    }

    /**
     * Create a MIME message from the given MIME message,
     * preserving subparts.
     * 
     * @param msg
     * @throws MessagingException
     * @throws IOException
     */
    public EmailMessage(MimeMessage msg) throws MessagingException, IOException {
        super(msg);
    }

    /**
     * Create EmailMessage from an InputStream with the default
     * session.
     * 
     * @param in -
     *            a valid InputStream that may or may not be MIME
     *            content
     * @throws MessagingException
     * @throws FileNotFoundException
     * @throws IOException
     */
    public EmailMessage(InputStream in) throws FileNotFoundException,
            MessagingException, IOException {
        this(Messages.getDefaultSession(), in);
    }

    /**
     * Create EmailMessage from an InputStream and session.
     * 
     * @param session -
     *            Session
     * @param in -
     *            InputStream
     * @throws MessagingException
     * @throws FileNotFoundException
     * @throws IOException
     */
    public EmailMessage(Session session, InputStream in)
            throws FileNotFoundException, MessagingException, IOException {
        super(session, in);
    }

    /**
     * Create a new MimeMessage with the session from the
     * Messages class.
     */
    public EmailMessage() {
        this(Messages.getDefaultSession());
    }

    /**
     * Create a new MimeMessage with the given session.
     * 
     * @param session -
     *            session will be privatized in the base class
     */
    public EmailMessage(Session session) {
        super(session);
    }

    /**
     * Constructor for message sending with all the requisite
     * headers projected as Strings.
     * 
     * @param session
     * @param from
     * @param to
     * @param subject
     * @param bodyText
     */
    public EmailMessage(Session session, String from, String to,
            String subject, String bodyText) throws IOException, MessagingException {
        this(session, new InternetAddress(from), singleAddressArray(to),
                subject, bodyText);
    }

    /**
     * Constructor for message sending with all the requisite
     * settings, so it can be sent.
     * 
     * @param session -
     *            Session
     * @param from -
     *            MUST BE the address of the sender
     * @param to -
     *            MUST BE the address of the
     *            recipient
     * @param subject -
     *            subject line
     * @param bodyText -
     *            body text
     * @throws MessagingException
     */
    public EmailMessage(Session session, InternetAddress from,
            InternetAddress[] to, String subject, String bodyText)
            throws IOException, MessagingException {
        // Subject, To and From Addresses
        this(session, from, to, subject);

        // Body text
        setText(bodyText);

        saveChanges();
    }

    /**
     * Constructor for message sending with sender, recipient, and
     * subject.
     * 
     * @param session -
     *            session will be privatized in the base class
     * @param from -
     *            EmailAddress of sender
     * @param to -
     *            String EmailAddress of recipient
     * @param subject -
     *            subject line
     * @throws IOException
     * @throws MessagingException
     */
    public EmailMessage(Session session, String from, String to, String subject)
            throws IOException, MessagingException {
        this(session, new InternetAddress(from), singleAddressArray(to),
                subject);
    }

    /**
     * Constructor for message sending with sender, recipient, and
     * subject.
     * 
     * @param session -
     *            session will be privatized in the base class
     * @param from -
     *            EmailAddress of sender
     * @param to -
     *            EmailAddress of recipient
     * @param subject -
     *            subject line
     * @throws IOException
     * @throws MessagingException
     */
    public EmailMessage(Session session, InternetAddress from,
            InternetAddress[] to, String subject) throws IOException,
            MessagingException {
        this(session);

        setSubject(subject);
        setFrom(from);
        setRecipients(Message.RecipientType.TO, to);

        setSentDate(new Date());
    }
}
