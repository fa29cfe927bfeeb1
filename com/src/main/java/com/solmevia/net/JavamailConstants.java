package com.solmevia.net;

/**
 * Public constants associated with JavaMail.
 *
 **/
public interface JavamailConstants {
    String Pop3Protocol = "pop3";
    String Pop3sProtocol = "pop3s";
    String SmtpProtocol = "smtp";
    String SmtpsProtocol = "smtps";
    String InboxFolder = "INBOX";
}
