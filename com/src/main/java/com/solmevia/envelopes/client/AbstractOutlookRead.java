package com.solmevia.envelopes.client;

import com.solmevia.envelopes.io.EmailAccount;
import com.solmevia.envelopes.io.EmailAccounts;
import com.solmevia.envelopes.io.EmailClient;
import com.solmevia.envelopes.io.EmailClientAccount;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.envelopes.io.MailServer;
import com.solmevia.envelopes.io.RemoteIncomingServers;
import com.solmevia.envelopes.io.RemoteOutgoingServers;

import java.util.Iterator;
import java.util.List;

abstract class AbstractOutlookRead extends AbstractMailRead
  implements OutlookConstants
{
  //
  // protected
  //

  protected String primaryKey;
  protected String emailAddressSubkey;
  protected String userNameSubkey;
  protected AbstractOutlookUtil util;
  protected List getAccountNumbers()
  {
    return accountNumbers;
  }
  protected void setAccountNumbers(List accounts)
  {
    this.accountNumbers = accounts;
  }

  public boolean load()
  {
    boolean ok = false;
    try {
      clientEmailAccounts = new EmailAccounts();
      clientIncomingServers = new RemoteIncomingServers();
      clientOutgoingServers = new RemoteOutgoingServers();
      emailClient = new EmailClient();
      if (getAccounts()) {
        ok = true;
        getLog().println("loaded accounts");
      }
      else {
        getLog().println("unable to load accounts");
      }
    }
    catch (Exception e) {
      getLog().println("grave error loading accounts");
      getLog().print(e);
    }
    return ok;
  }

  private final boolean getAccounts()
  {
    boolean ok = false;

    if (getAccountNumbers() == null) {
      setAccountNumbers(util.getAccountNumbers(primaryKey));
    }
    if (getAccountNumbers() != null && !getAccountNumbers().isEmpty()) {
      ok = getAccounts(primaryKey);
    }
    else {
      getLog().println("no accounts found");
    }
    return ok;
  }

  private final boolean getAccounts(String managerKey)
  {
    boolean ok = true;
    Iterator acctIterator = accountNumbers.iterator();
    while (acctIterator.hasNext()) {
      String accountNumber = (String)acctIterator.next();
      getLog().println("checking account: " + accountNumber);
      String key = util.getAcctNumberKeyName(managerKey, accountNumber);
      addAccount(key);
    }
    return ok;
  }

  private final void addAccount(String key)
  {
    // add incoming server
    String incomingServerName = addIncomingServer(key);
    // add outgoing server
    String outgoingServerName = addOutgoingServer(key);
    // add email account
    addEmailAccount(key, incomingServerName, outgoingServerName);
  }

  private final void addEmailAccount(String key, String incomingServerName, String outgoingServerName)
  {
    getLog().println("adding email account");
    String emailAddress = util.getSpecialData(key, emailAddressSubkey);
    if (emailAddress != null && emailAddress.length() > 0) {
      EmailAccount newEmailAccount = new EmailAccount();
      EmailClientAccount newClientAccount = new EmailClientAccount();
      String userName = util.getSpecialData(key, userNameSubkey);
      String id = util.getSpecialData(key, "Account Name");
      setEmailAddress(emailAddress, newEmailAccount, newClientAccount);
      setUserName(userName, newEmailAccount);
      setEmailID(id, newClientAccount);
      setIncomingServerName(incomingServerName, newEmailAccount);
      setOutgoingServerName(outgoingServerName, newEmailAccount);
      saveAccount(newEmailAccount, newClientAccount);
      getLog().println("email address : " + emailAddress);
    }
    else {
      getLog().println("unable to find email account for : " + key);
    }
  }

  private final String addIncomingServer(String key)
  {
    MailServer server = null;
    String protocol = null;
    String port = null;
    String security = null;
    String useSsl = null;

    getLog().println("adding incoming server");
    // try pop3
    String serverName = util.getSpecialData(key, "POP3 Server");
    if (serverName != null && serverName.length() > 0) {
      server = new MailServer();
      protocol = "POP3";
      port = util.getPlainData(key, "POP3 Port"); // don't preprocess?
      security = util.getPlainData(key, "POP3 Secure Connection"); // don't preprocess?
      useSsl = util.getPlainData(key, "POP3 Use SSL"); // don't preprocess?
    }
    else {
      // try imap
      serverName = util.getSpecialData(key, "IMAP Server");
      if (serverName != null && serverName.length() > 0) {
        server = new MailServer();
        protocol = "IMAP";
        port = util.getPlainData(key, "IMAP Port"); // don't preprocess?
        security = util.getPlainData(key, "IMAP Secure Connection"); // don't preprocess?
        useSsl = util.getPlainData(key, "IMAP Use SSL"); // don't preprocess?
      }
    }
    // is server ready to save?
    if (server == null) {
      serverName =  MailUtil.getInstance().getNoServerName();
      getLog().println("unable to find server for : " + key);
    }
    else {
      setHostName(serverName, server);
      setPortNumber(port, server);
      setProtocol(protocol, server);
      setWinOutlookSecurity(security, useSsl, server);
      serverName =  saveIncomingServer(server);
      getLog().println("server name: " + serverName);
    }
    return serverName;
  }

  private final String addOutgoingServer(String key)
  {
    getLog().println("adding outgoing server info");
    // read data
    String serverName = util.getSpecialData(key, "SMTP Server");
    if (serverName != null && serverName.length() > 0) {
      MailServer newServer = new MailServer();
      String port = util.getPlainData(key, "SMTP Port");
      String security = util.getPlainData(key, "SMTP Secure Connection");
      String useSsl = util.getPlainData(key, "SMTP Use SSL");
      // save server
      setHostName(serverName, newServer);
      setPortNumber(port, newServer);
      setProtocol("SMTP", newServer);
      setWinOutlookSecurity(security, useSsl, newServer);
      serverName = saveOutgoingServer(newServer);
      getLog().println("server name: " + serverName);
    }
    else {
      serverName =  MailUtil.getInstance().getNoServerName();
      getLog().println("unable to find server for : " + key);
    }
    return serverName;
  }

  private final void setWinOutlookSecurity(String security, String useSsl, MailServer server)
  {
    String linkSecurity = util.getLinkSecurity(security, useSsl);
    setLinkSecurity(linkSecurity, server);
  }

  private final void resetFields()
  {
    primaryKey = null;
    emailAddressSubkey = null;
    userNameSubkey = null;
    util = null;
    accountNumbers = null;
  }

  //
  // private
  //

  private List accountNumbers;

  //
  // constructors
  //

  public AbstractOutlookRead(final EnvelopesOptions envelopesOptions)
  {
    super(envelopesOptions);
    resetFields();
  }
}
