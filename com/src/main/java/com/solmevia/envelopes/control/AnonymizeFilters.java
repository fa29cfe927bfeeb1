package com.solmevia.envelopes.control;

import java.util.List;
import java.util.Vector;

/**
 * Supplies the lists of header names, protocol commands, JavaMail messages and
 * server status texts that are matched against mail session log lines when
 * anonymizing them.
 *
 * "Full" lists hold values that are matched as a whole; "partial", "mid" and
 * "end" lists hold fragments that are matched within a line.
 */
public class AnonymizeFilters {


    
    /**
     * Each getter builds a fresh Vector on every call, so a caller may change the returned list
     * without affecting later calls. Entries keep their trailing ": " or "=" so that only the name
     * is matched, not the value after it.
     */
    public List getFullHeaderFilters() {
        // the following header values are not user created
        List fullHeaders = new Vector();

        fullHeaders.add("MIME-Version: ");  // standard MIME
        fullHeaders.add("Content-Type: ");  // standard MIME
        fullHeaders.add("Content-Transfer-Encoding: ");  // standard MIME
        fullHeaders.add("X-OpenPGP-Accepts: ");
        fullHeaders.add("charset=");  // standard MIME
        // The tab-prefixed form covers a parameter carried on a folded continuation line.
        fullHeaders.add("\tcharset=");  // standard MIME
        fullHeaders.add("User-Agent: ");  // standard
        fullHeaders.add("X-Mailer: ");  // standard
        fullHeaders.add("X-MimeOLE: ");  // standard
        fullHeaders.add("X-Virus-Scanned: ");  // standard
        fullHeaders.add("boundary=");  // standard MIME
        fullHeaders.add("\tboundary=");  // standard MIME
        fullHeaders.add("Content-Disposition: ");  // standard MIME
        return fullHeaders;
    }

    public List getFullJavaMailFilters() {
        // JavaMail debug lines that carry no useful information
        List fullJavaMail = new Vector();

        fullJavaMail.add("using TLS");
        fullJavaMail.add("POP3 secure port, started TLS");
        return fullJavaMail;
    }

    public List getPartialJavaMailFilters() {
        List partialJavaMail = new Vector();

        partialJavaMail.add("SMTPTransport.openServer(): ");  // does not mean anything
        partialJavaMail.add("getProvider(): ");  // does not mean anything
        partialJavaMail.add("Service.connect(): ");  // does not mean anything
        return partialJavaMail;
    }


    public List getFullReadFilters() {
        List fullReadLine = new Vector();
		fullReadLine.add("TOP");
        fullReadLine.add("STAT");
        fullReadLine.add("LIST");
        fullReadLine.add("DATA");
        fullReadLine.add("UIDL");
        fullReadLine.add("RETR");
        fullReadLine.add("STARTTLS");
        fullReadLine.add("CAPA");
        fullReadLine.add("QUIT");

        // Both the bare marker and its "mail client<" prefixed form are listed.
        fullReadLine.add("(null line)");
        fullReadLine.add("mail client< (null line)");
		
        return fullReadLine;
    }
    public List getPartialReadFilters() {
        List partialReadLine = new Vector();
        partialReadLine.add("USER");
        partialReadLine.add("PASS");
		partialReadLine.add("MAIL FROM:");
        partialReadLine.add("RCPT TO:");
         partialReadLine.add("AUTH PLAIN");
		partialReadLine.add("AUTH LOGIN");
		// Bare "AUTH" also occurs inside both entries above, so such lines match more than one
		// entry.
		partialReadLine.add("AUTH");

        return partialReadLine;
    }


    public List getFullWriteFilters() {
        List fullWriteLine = new Vector();
        fullWriteLine.add("+OK");
        fullWriteLine.add("-ERR");
        // This is the write-side counterpart of the "mail client<" prefix in the read filters.
        fullWriteLine.add("mail client>");

        return fullWriteLine;
    }


    public List getMidWriteStatusFilters() {
        // server status texts
        List midWriteStatusMessages = new Vector();
        midWriteStatusMessages.add("at your service,");
        // This short fragment also occurs inside "+OK" and other longer status texts.
        midWriteStatusMessages.add("OK");
         midWriteStatusMessages.add("AUTH LOGIN");
        midWriteStatusMessages.add("AUTH PLAIN");
        midWriteStatusMessages.add("Credentials Rejected");
        midWriteStatusMessages.add("Ready to start TLS");

        midWriteStatusMessages.add("Message accepted for delivery");
        midWriteStatusMessages.add("Enter mail, end with \".\" on a line by itself");   // start of SMTP send
        return midWriteStatusMessages;
    }

    public List getEndWriteStatusFilters() {
        // server status texts
        List endWriteStatusMessages = new Vector();
        endWriteStatusMessages.add("Ready");
        endWriteStatusMessages.add("Sender ok");
        endWriteStatusMessages.add("Recipient ok");
        endWriteStatusMessages.add("Accepted");

        // This entry contains "Hello" and "SMTP", and "ESMTP" contains "SMTP", so one line can
        // match several entries.
        endWriteStatusMessages.add("127.0.0.1 Tiger SMTP Proxy Hello [127.0.0.1]");
        endWriteStatusMessages.add("Hello");
		endWriteStatusMessages.add("AUTH LOGIN PLAIN");
		endWriteStatusMessages.add("SIZE");
		endWriteStatusMessages.add("HELP");
		endWriteStatusMessages.add("PIPELINING");
		endWriteStatusMessages.add("8BITMIME");
		endWriteStatusMessages.add("ENHANCEDSTATUSCODES");
		endWriteStatusMessages.add("ESMTP");
		endWriteStatusMessages.add("SMTP");

	
        // These are the same two texts as in getMidWriteStatusFilters, so they are in both lists.
        endWriteStatusMessages.add("Message accepted for delivery");
        endWriteStatusMessages.add("Enter mail, end with \".\" on a line by itself");

        return endWriteStatusMessages;
    }



}
