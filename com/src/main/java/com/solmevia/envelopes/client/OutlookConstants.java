/*
 * Shared string constants naming the supported Outlook clients, their registry sections and the
 * per-account value names. The client, read and write classes here use them unqualified: the
 * clients append "\\Accounts" to a primary key, and the readers and writers pick their value names
 * from this list.
 */
package com.solmevia.envelopes.client;

/**
 * Interface fields are implicitly public, static and final, so the "final static" modifiers below
 * add nothing.
 */
interface OutlookConstants {

    // client names
    final static String ExpressClientName = "Outlook Express";
    /**
     * Returned by Outlook2KClient.getClientName, just as ExpressClientName is by
     * OutlookExpressClient.
     */
    final static String TwoKClientName = "Outlook 2000";
    final static String Post2KClientName = "Outlook";

    // outlook express registry main section
    final static String ExpressPrimaryRegKey =
        "HKEY_CURRENT_USER\\Software\\Microsoft\\Internet Account Manager";

    // outlook 2000 registry main section
    final static String TwoKPrimaryKey =
        "HKEY_CURRENT_USER\\Software\\Microsoft\\Office\\Outlook" +
        "\\OMI Account Manager";

    // outlook post-2000 keys
    final static String Post2KProfilesRegKey =
        "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows NT" +
        "\\CurrentVersion\\Windows Messaging Subsystem\\Profiles";
    final static String Post2KGuiIdSubkey = "9375CFF0413111d3B88A00104B2A6676";
    final static String InternetSettingsSubkey = "Microsoft Outlook Internet Settings";
    final static String OutlookSubkey = "Outlook";
    final static String AccountsSubkey = "Accounts";

    // windows registry sections
    final static String ExpressPop3LoginNameSubkey = "POP3 User Name";
    /**
     * The post-2000 names differ from the Express ones, and Outlook2KRead and Outlook2KWrite take
     * the Express names, not these.
     */
    final static String Post2KPop3LoginNameSubkey = "POP3 User";
    final static String ExpressImapLoginNameSubkey = "IMAP User Name";
    final static String Post2KImapLoginNameSubkey = "IMAP User";
    final static String ExpressEmailAddressSubkey = "SMTP Email Address";
    final static String Post2KEmailAddressSubkey = "Email";
    final static String ExpressUserNameSubkey = "SMTP Display Name";
    final static String Post2KUserNameSubkey = "Display Name";
    final static String AccountNameSubkey = "Account Name";
    /**
     * Server, port and secure-connection value names come in POP3, IMAP and SMTP groups.
     */
    final static String Pop3ServerRegSubkey = "POP3 Server";
    final static String Pop3PortRegSubkey = "POP3 Port";
    final static String Pop3SecureSubkey = "POP3 Secure Connection";
    final static String Pop3UseSslSubkey = "POP3 Use SSL";
    final static String IMapServerRegSubkey = "IMAP Server";
    final static String ImapPortRegSubkey = "IMAP Port";
    final static String ImapSecureSubkey = "IMAP Secure Connection";
    final static String ImapUseSslSubkey = "IMAP Use SSL";
    final static String SmtpServerRegSubkey = "SMTP Server";
    final static String SmtpPortRegSubkey = "SMTP Port";
    final static String SmtpSecureSubkey = "SMTP Secure Connection";
    final static String SmtpUseSslSubkey = "SMTP Use SSL";
}
