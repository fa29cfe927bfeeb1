/*
 * Gathers the fixed strings for KMail configuration: the config subdirectory and file names,
 * section header prefixes, property keys inside each section, and the values for account type and
 * outgoing security.
 */
package com.solmevia.envelopes.client;

interface KMailConstants {

    String ConfigSubdir               = ".kde/share/config";
    String ServerFilename             = "kmailrc";
    String IdentitiesFilename         = "emailidentities";

    String KMailClientName            = "KMail";

    /**
     * Section names that open with "[" but stop before the closing bracket are prefixes, while the
     * two default outgoing names further down are complete headers with brackets.
     */
    String IdentitySectionName        = "[identity";
    String EmailAddressesProperty     = "Email Address";
    String FullUserNameProperty       = "Name";

    String TransportProperty          = "Transport";
    String IdentityProperty           = "Identity";
    String IdentityListProperty       = "Identitylist";
    String DictionaryProperty         = "Dictionary";

    String DefaultDictionary          = "<default>";

    String IncomingSectionName        = "[account ";
    /**
     * Three constants share the value "Name", and incoming and outgoing host and port keys share
     * "host" and "port"; outgoing uses a lowercase "name".
     */
    String IncomingAccountNameProperty = "Name";
    String IncomingAccountTypeProperty = "Type";
    String IncomingHostNameProperty   = "host";
    String IncomingPortNumberProperty = "port";
    String IncomingLoginProperty      = "login";
    String IncomingPasswordProperty   = "passwd";
    String IncomingNameProperty       = "Name";
    String IncomingIdProperty         = "Id";

    String SSLEnabledProperty         = "use-ssl";
    String TLSEnabledProperty         = "use-tls";

    String OutgoingSectionName        = "[transport";
    String OutgoingHostNameProperty   = "host";
    String OutgoingPortNumberProperty = "port";
    String OutgoingAccountTypeProperty= "type";
    String OutgoingNameProperty       = "name";
    String OutgoingPasswordProperty   = "pass";
    String OutgoingSecurityProperty   = "encryption";

    String NewDefaultOutgoingSectionName = "[transport 1]";
    String OldDefaultOutgoingSectionName = "[sending mail]";
    /**
     * The old default outgoing section has its own "smtp host" and "smtp port" keys, though its
     * name key equals the newer outgoing one.
     */
    String OldDefaultOutgoingHostNameProperty = "smtp host";
    String OldDefaultOutgoingPortNumberProperty = "smtp port";
    String OldDefaultOutgoingAccountTypeProperty = "method";
    String OldDefaultOutgoingNameProperty = "name";

    /**
     * Just "[", the first character of any section header line.
     */
    String NewSection                 = "[";

    // Account type values.
    String SMTPAccountTypeValue       = "smtp";
    String POPAccountTypeValue        = "pop";
    String IMAPAccountTypeValue       = "imap";

    // Outgoing security values.
    String NoOutgoingSecurity         = "none";
    String SslOutgoingSecurity        = "ssl";
    String TlsOutgoingSecurity        = "tls";

    // Names of the section being read.
    String ReadingIdentitySection     = "identity";
    String ReadingIncomingSection     = "incoming";
    String ReadingOutgoingSection     = "outgoing";
    String ReadingOldDefaultOutgoingSection = "old default outgoing";
    String ReadingUnknownSection      = "unknown";

    /**
     * Separator between a property key and its value.
     */
    String ValueEquals                = "=";

}
