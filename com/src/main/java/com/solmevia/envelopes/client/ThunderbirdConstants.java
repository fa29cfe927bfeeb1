/*
 * Names shared by the Thunderbird classes: the profile folder to look for on each platform, the
 * files in it, the prefs.js section and attribute names, the protocol and security values, and the
 * text pieces that make up a pref line.
 */
package com.solmevia.envelopes.client;

/**
 * Thunderbird constants.
 */
interface ThunderbirdConstants {
    /**
     * Folder names for Thunderbird data on each platform; Linux has two possible names.
     */
    public final static String MacConfigSubdir = "Library/Thunderbird";
    public final static String LinuxConfigSubdir1 = ".mozilla-thunderbird";
    public final static String LinuxConfigSubdir2 = ".thunderbird";
    public final static String WindowsConfigSubdir = "Thunderbird";
    public final static String ConfigFilename = "prefs.js";
    public final static String ProfilesFilename = "profiles.ini";

    public final static String ThunderbirdClientName = "Thunderbird";
    /**
     * Sections and subsections are the parts of Thunderbird pref names, as in
     * mail.identity.id1.useremail, where Period separates the parts and a number follows the
     * subsection.
     */
    public final static String AccountSection = "mail.account";
    public final static String AccountSubsection = "account";
    public final static String IdentitySection = "mail.identity";
    public final static String IdentitySubsection = "id";
    public final static String IncomingSection = "mail.server";
    public final static String IncomingSubsection = "server";
    public final static String SmtpSection = "mail.smtpserver";
    public final static String SmtpSubsection = "smtp";
    public final static String SmtpMailSection = "mail.smtp";
    public final static String SmtpListSection = "mail";
    public final static String SmtpListSubsection = "smtpservers";
    public final static String MailNewsSection = "mailnews";

    public final static String TcpTimeoutAttribute = "tcptimeout";
    public final static String EmailAddressAttribute = "useremail";
    public final static String UserNameAttribute = "fullName";
    public final static String IncomingServerAttribute = "server";
    public final static String OutgoingServerAttribute = "smtpserver";
    /**
     * Differs from OutgoingServerAttribute only in letter case, while PortCSAttribute is identical
     * to PortAttribute.
     */
    public final static String OutgoingServerCSAttribute = "smtpServer";
    public final static String IdentitiesAttribute = "identities";
    public final static String IncomingNameAttribute = "name";
    public final static String OutgoingNameAttribute = "description";
    public final static String HostAttribute = "realhostname";
    public final static String AltHostAttribute = "hostname";
    public final static String PortAttribute = "port";
    public final static String PortCSAttribute = "port"; // odd but true
    public final static String ProtocolAttribute = "type";
    public final static String IncomingSecurityAttribute = "sockettype";
    public final static String OutgoingSecurityAttribute = "try_ssl";
    public final static String LoginAttribute = "realusername";
    public final static String AltLoginAttribute = "username";
    public final static String DefaultSmtpServer = "defaultserver";

    public final static String Pop3Value = "pop3";
    public final static String ImapValue = "imap";
    // security values
    public final static String NoSecurity = "0";
    public final static String TlsIfAvailable = "1";
    public final static String TlsSecurity = "2";
    public final static String SslSecurity = "3";

    /**
     * Matches the start of any profile section header in profiles.ini, such as [Profile0], so it
     * has no closing bracket; DefaultProfile and PathAttribute are the key= prefixes of lines
     * inside a section.
     */
    public final static String ProfilesSection = "[Profile"; // odd but true
    public final static String DefaultProfile = "Name=default";
    public final static String PathAttribute = "Path=";

    /**
     * Pieces of a prefs.js line, which reads user_pref("name", value); the prefix opens the quoted
     * name, the separator closes it before the value, and the suffix ends the line.
     */
    public final static String PrefPrefix = "user_pref(\"";
    public final static String PrefSuffix = ");";
    public final static String PrefSeparator = "\", ";
    public final static String Period = ".";
    public final static String To = " to ";

}
