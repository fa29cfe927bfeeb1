/*
 * Checks a saved envelopes configuration and exercises adding and removing an email client against
 * it. suite() loads the options from options.xml in the envelopes data directory into a static
 * field, and every test method reads that field. Four tests assert that crypto services, email
 * accounts, and remote incoming and outgoing servers report a usable state. testEmailClients
 * builds a client with one account and stores it in the options' client collection. It then
 * removes the account and the client again, in that order.
 */
package com.solmevia.envelopes.control.test;

import com.solmevia.envelopes.io.AbstractMailServers;
import com.solmevia.envelopes.io.EmailClient;
import com.solmevia.envelopes.io.EmailClientAccount;
import com.solmevia.envelopes.io.EmailClients;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.envelopes.io.OptionsException;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.io.File;

import junit.framework.TestCase;
import junit.framework.TestSuite;

/**
  * Tests that the envelopes options are configured, and that mail
  * clients can be added and deleted.
  */
public final class TestOptionsConfigured extends TestCase {
    /**
     * Shared by all test instances; assigned only in suite() when options.xml exists, so the test
     * methods depend on suite() having run first.
     */
    private static EnvelopesOptions options;
    private static final Log log = new LogFile();
    /**
     * Name given to the test client and used to look it up again in EmailClients, so the add and
     * delete steps must both use it.
     */
    private static final String TestClient = "test client";
    /**
     * Email address used as the key for finding the test account inside the test client.
     */
    private static final String TestAddress = "test@mail.example";

  public final static TestSuite suite() {
    TestSuite suite = new TestSuite();
    try {
      File f = new File(EnvelopesOptions.getEnvelopesDataDir(),
			"options.xml");
      // Without options.xml no tests are added, so the run gets an empty suite instead of tests
      // working on unloaded options.
      if (f.exists()) {
	options = new EnvelopesOptions();
	suite = new TestSuite();
	suite.addTest(
	  new TestOptionsConfigured("testCryptoServicesConfigured"));
	suite.addTest(
	  new TestOptionsConfigured("testEmailAccountsConfigured"));
	suite.addTest(
	  new TestOptionsConfigured("testRemoteIncomingServersConfigured"));
	suite.addTest(
	  new TestOptionsConfigured("testRemoteOutgoingServersConfigured"));
	suite.addTest(
	  new TestOptionsConfigured("testEmailClients"));
      }
      else
	System.out.println("no options.xml");
    }
    catch (OptionsException e) {
      // Both calls that can throw run before any addTest, so a load failure is only logged and the
      // returned suite is empty.
      log.print(e);
    }
    return suite;
  }

  public final void testCryptoServicesConfigured() {
    String errorMessage = "crypto services not configured";
    assertTrue(errorMessage, options.getCryptoServices().anyServiceActive());
  }

  public final void testEmailAccountsConfigured() {
    try {
      String errorMessage = "email accounts not configured";
      assertTrue(errorMessage, options.getEmailAccounts().isOk());
      log.println("email accounts configured");
    }
    catch (Exception e) {
      log.print(e);
    }
  }

  public final void testRemoteIncomingServersConfigured() {
    String errorMessage = "remote incoming servers not configured";
    AbstractMailServers mailServers = options.getRemoteIncomingServers();
    assertTrue(errorMessage, mailServers.isOk());
  }

  public final void testRemoteOutgoingServersConfigured() {
    String errorMessage = "remote outgoing servers not configured";
    AbstractMailServers mailServers = options.getRemoteOutgoingServers();
    assertTrue(errorMessage, mailServers.isOk());
  }

  public final void testEmailClients() {
    log.println("test mail clients");
    // The same EmailClients object goes to both steps; the delete step fetches the client that the
    // add step stored under TestClient, so the two calls cannot be swapped.
    EmailClients mailClients = options.getEmailClients();
    // add test mail client
    testAddingEmailClients(mailClients);
    // delete test mail client
    testDeletingEmailClients(mailClients);
  }

  private final void testAddingEmailClients(EmailClients mailClients) {
    log.println("test adding mail clients");
    // create test mail client account
    EmailClientAccount clientAccount = testAddingEmailClientAccount();
    // create test mail client
    EmailClient mailClient = testAddingEmailClient(clientAccount);
    // set must return true for the client to count as added, and the following get by name
    // confirms it can be found again.
    boolean ok = mailClients.set(mailClient);
    String errorMessage = "unable to add mail client to clients";
    assertTrue(errorMessage, ok);
    EmailClient client = mailClients.get(TestClient);
    errorMessage = "unable to get mail client";
    assertTrue(errorMessage, client.getClientName().equals(TestClient));
  }

  private final void testDeletingEmailClients(EmailClients mailClients) {
    log.println("test deleting mail clients");
    EmailClient mailClient = mailClients.get(TestClient);
    // The account is removed from the client before the client itself is removed from the
    // collection.
    testDeletingEmailClient(mailClient);
    boolean ok = mailClients.delete(mailClient);
    String errorMessage = "unable to delete mail client";
    assertTrue(errorMessage, ok);
  }

  private final EmailClient testAddingEmailClient(
        EmailClientAccount clientAccount) {
    log.println("test adding mail client");
    // create simple email client
    EmailClient mailClient = new EmailClient();
    // set client name
    mailClient.setClientName(TestClient);
    String errorMessage = "unable to set client name in mail client";
    assertTrue(errorMessage, mailClient.getClientName().equals(TestClient));
    // add client account
    boolean ok = mailClient.set(clientAccount);
    errorMessage = "unable to add client account in mail client";
    assertTrue(errorMessage, ok);
    // get client account
    EmailClientAccount account = mailClient.get(TestAddress);
    errorMessage = "unable to get client account in mail client";
    assertTrue(errorMessage, account.getEmailAddress().equals(TestAddress));
    // return test email client
    return mailClient;
  }

  private final void testDeletingEmailClient(EmailClient mailClient) {
    log.println("test deleting mail client");
    EmailClientAccount clientAccount = mailClient.get(TestAddress);
    boolean ok = mailClient.delete(clientAccount);
    String errorMessage = "unable to delete client account";
    assertTrue(errorMessage, ok);
  }

  private final EmailClientAccount testAddingEmailClientAccount() {
    log.println("test adding mail client account");
    // create simple mail client account
    EmailClientAccount clientAccount = new EmailClientAccount();
    // set email address
    clientAccount.setEmailAddress(TestAddress);
    String errorMessage = "unable to set email address in mail client account";
    assertTrue(errorMessage,
               clientAccount.getEmailAddress().equals(TestAddress));
    // set email ID
    String TestEmailID = "email id";
    clientAccount.setEmailID(TestEmailID);
    errorMessage = "unable to set email ID in mail client account";
    assertTrue(errorMessage,
               clientAccount.getEmailID().equals(TestEmailID));
    // set incoming ID
    String TestInbox = "inbox";
    clientAccount.setIncomingID(TestInbox);
    errorMessage = "unable to set incoming ID in mail client account";
    assertTrue(errorMessage,
               clientAccount.getIncomingID().equals(TestInbox));
    // set outgoing ID
    String TestOutbox = "outbox";
    clientAccount.setOutgoingID(TestOutbox);
    errorMessage = "unable to set outgoing ID in mail client account";
    assertTrue(errorMessage,
               clientAccount.getOutgoingID().equals(TestOutbox));
    // return test client account
    return clientAccount;
  }

  public TestOptionsConfigured(String name) {super(name);}
}
