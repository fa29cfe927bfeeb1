package com.solmevia.envelopes.io;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

/**
 * This class is used for managing Email client account information. 
 * The full Email provider information is managed by the 
 * EmailAccount container.
 * This class provides information on which email accounts are associated 
 * with this account.<br>
 * This object provides pointers to the actual data in the 
 * EmailAccounts repository.
 */
public final class EmailClientAccount implements com.solmevia.envelopes.server.Constants
{
    /** log device */
    private static final Log log = new LogFile();
    /** Internet email account for this account */
    private String emailAddress;
    /** ID for this email */
    private String emailID;
    /** ID for incoming email */
    private String incomingID;
    /** ID for outgoing email */
    private String outgoingID;

    /**
     * Accessor for the email address.
     * @return email address of this account
     */
    public final String getEmailAddress()
    {
        // EmailClient uses this address as the key to find, replace and delete the entry. Changing
        // it after the entry is stored changes which later calls will match it.
        return emailAddress;
    }   // end getEmailAddress()
    
    /**
     * Setter method for the emailAddress.
     * @param newEmailAddress email address
     */
    public final void setEmailAddress(final String newEmailAddress)
    {
        emailAddress = newEmailAddress;
        log.println("emailAddress: " + emailAddress);
    }  // end setEmailAddress(.)
    
    /**
     * Accessor for the ID for this email account.
     * @return ID for this email account
     */
    public final String getEmailID()
    {
        return emailID;
    }   // end getEmailID()
    
    /**
     * Setter method for the emailID
     * @param newID ID for this email
     */
    public final void setEmailID(final String newID)
    {
        emailID = newID;
        log.println("emailID: " + emailID);
    }   // setEmailID(.)
    
    /**
     * Accessor for the ID for this incoming email ID
     * @return ID of the Incoming account
     */
    public final String getIncomingID()
    {
        return incomingID;
    }   // end getIncomingID()
    
    /**
     * Setter method for the incomingID
     * @param newIncomingID ID for the incoming email
     */
    public final void setIncomingID(final String newIncomingID)
    {
        incomingID = newIncomingID;
        log.println("incomingID: " + incomingID);
    }   // setIncomingID(.)

    /**
     * Accessor for the ID for this outgoing email ID
     * @return ID of the Outgoing account
     */
    public final String getOutgoingID()
    {
        return outgoingID;
    }   // end getOutgoingID()
    
    /**
     * Setter method for the outgoingID
     * @param newOutgoingID ID for the outgoing email
     */
    public final void setOutgoingID(final String newOutgoingID)
    {
        outgoingID = newOutgoingID;
        log.println("outgoingID: " + outgoingID);
    }   // setOutgoingID(.)

    ////////////////// initialization logic ///////////////////////
    /**
     * Generic initialization for this class. 
     */
    private final void init()
    {
        // Every constructor overwrites these fields afterwards.
        emailAddress = null;
        emailID = null;
        incomingID = null;
        outgoingID = null;
    }   // end init()
    
    /**
     * Default constructor.
     */
    public EmailClientAccount()
    {
        // A new account starts with empty strings rather than null, so EmailClient can compare its
        // address without a null check.
        init();
        emailAddress = "";
        emailID = "";
        incomingID = "";
        outgoingID = "";
    }   // end EmailClientAccount()
    
    /** 
     * Copy constructor.
     * @param emailClientAccount account to copy
     */
    public EmailClientAccount(final EmailClientAccount emailClientAccount)
    {
        init();
        // Strings are immutable, so the copy is independent of the source once built. A null
        // argument throws NullPointerException.
        emailAddress = emailClientAccount.getEmailAddress();
        emailID = emailClientAccount.getEmailID();
        incomingID = emailClientAccount.getIncomingID();
        outgoingID = emailClientAccount.getOutgoingID();
    }   // end EmailClientAccount(.)
    
}   // end of class EmailClientAccount
