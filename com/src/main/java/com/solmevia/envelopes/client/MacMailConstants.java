/*
 * Holds the strings that the Mac Mail code uses: the client name, the preferences subdirectory and
 * file names, the prefixes that mark binary and XML property lists, and the plist element, key and
 * value names for accounts and servers.
 */
package com.solmevia.envelopes.client;

interface MacMailConstants {

    String MacMailClientName = "MacMail";
    
    // configuration file location and names
    
    String ConfigSubdir = "Library/Preferences";
    
    /**
     * MacMailClient treats Mail as installed when the standard file name exists.
     */
    String StdConfigFilename = "com.apple.mail.plist";
    String AltConfigFilename = "com.apple.mail.xml.plist";

    // relevant Mac keywords

    String BinaryPlistHeader = "bplist";
    /**
     * bplist and <?xml are the opening text of binary and XML property lists.
     */
    String TextPlistHeader = "<?xml";
    
    String DictParent = "dict";
    String MailAccountsParent = "MailAccounts";
    String OutgoingServerParent = "DeliveryAccounts";
    
    String ArrayElement = "array";
    String KeyElement = "key";
    String StringType = "string";
    
    String AccountTypeProperty = "AccountType";
    String HostNameProperty = "Hostname";
    String PortNumberProperty = "PortNumber";
    String UseAuthenticationProperty = "ShouldUseAuthentication";
    String AuthenticationTypeProperty = "AuthenticationScheme";
    String LoginNameProperty = "Username";
    String SSLEnabledProperty = "SSLEnabled";
    String AccountNameProperty = "AccountName";
    String EmailAddressesProperty = "EmailAddresses";
    String FullUserNameProperty = "FullUserName";
    String SMTPIdentifierProperty = "SMTPIdentifier";
    
    /**
     * AccountType values that mark SMTP, POP and IMAP accounts.
     */
    String SMTPAccountTypeValue = "SMTPAccount";
    String POPAccountTypeValue = "POPAccount";
    String IMAPAccountTypeValue = "IMAPAccount";
    String YesValue = "YES";
    String NoValue = "NO";
    
    String ColonSeparator = ": ";

}
