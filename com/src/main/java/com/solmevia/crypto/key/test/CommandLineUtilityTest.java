package com.solmevia.crypto.key.test;

import com.solmevia.crypto.CryptoException;
import com.solmevia.crypto.CryptoServiceFactory;
import com.solmevia.crypto.FatalError;
import com.solmevia.crypto.key.CommandLineUtility;
import com.solmevia.crypto.key.OpenPGPKeys;
import com.solmevia.crypto.test.Constants;
import com.solmevia.crypto.test.TestErrorHandler;
import com.solmevia.io.LogFile;
import com.solmevia.test.TestCase;
import com.solmevia.test.TestRunner;

import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * Tests the key command line utility.
 */
public class CommandLineUtilityTest extends TestCase implements Constants {
   private static final boolean RunAllTests = false;
   /**
    * Returned by getTestPasses as the number of attempts per test.
    */
   private static final int TestPasses = 1;
   private static final LogFile log = new LogFile();
   /**
    * Static, so every test instance and test shares one key store. Keys left by one test are seen
    * by the next.
    */
   private static final OpenPGPKeys openPGPKeys = new OpenPGPKeys();
   /**
    * Uses the same OpenPGPKeys instance, so tearDown's addKeys acts on the store the tests check.
    */
   private static final TestKeys testKeys = new TestKeys(openPGPKeys);
   
   
   /**
    * This method tests the create function.<br>
    * Functions tested: create
    */
   public void testCreate() throws Throwable {
      try {
      // Delete existing user if necessary
         if (openPGPKeys.isValid("Test User <test@keytest.example>")) {
            log.println("deleting existing key for Test User <test@keytest.example>");
            // A delete failure is only logged. The assertFalse below decides whether the key is
            // gone.
            try {
               openPGPKeys.delete("Test User <test@keytest.example>");
            } catch (Exception ex) {
               log.print(ex);
            }
         }
         assertFalse("Unable to delete key", openPGPKeys.isValid("Test User <test@keytest.example>"));
      
      // Run test
         String[] args = {
            CryptoServiceFactory.getDefaultCryptoServiceName(),
            "create",
            "Test User <test@keytest.example>",
            "256 AV Audio",
         };
         // Arguments are service name, command, user ID and, for create, the same passphrase that
         // addKey uses. The result is checked through openPGPKeys afterward.
         CommandLineUtility.main(args);
         assertTrue("Unable to create key", openPGPKeys.isValid("Test User <test@keytest.example>"));
      } catch (Exception e) {
         log.print(e);
         throw e;
      }
   }
   
   
   /**
    * This method tests the delete function.<br>
    * Functions tested: create, delete
    */
   public void testDelete() throws Throwable {
      try {
      // Add test user if necessary
         if (!openPGPKeys.isValid("Test User <test@keytest.example>")) {
            addKey("Test User <test@keytest.example>", "256 AV Audio");
         }
         assertTrue("Unable to add key", openPGPKeys.isValid("Test User <test@keytest.example>"));
      
      // Run test
         String[] args = {
            CryptoServiceFactory.getDefaultCryptoServiceName(),
            "delete",
            "Test User <test@keytest.example>",
         };
         CommandLineUtility.main(args);
         assertFalse("Unable to delete key", openPGPKeys.isValid("Test User <test@keytest.example>"));
      } catch (Exception e) {
         log.print(e);
         throw e;
      }
   }
   
   
   /**
    * This method tests the export function.<br>
    * Functions tested: create, export
    */
   public void testExportPublic() throws Throwable {
      try {
      // Add test user if necessary
         if (!openPGPKeys.isValid("Test User <test@keytest.example>")) {
            addKey("Test User <test@keytest.example>", "256 AV Audio");
         }
         assertTrue("Unable to add key", openPGPKeys.isValid("Test User <test@keytest.example>"));
      
      // Run test
         String[] args = {
            CryptoServiceFactory.getDefaultCryptoServiceName(),
            "export",
            "Test User <test@keytest.example>",
         };
         // There is no assertion, so this passes as long as main throws nothing.
         CommandLineUtility.main(args);
      } catch (Exception e) {
         log.print(e);
         throw e;
      }
   }
   
   
   /**
    * This method exports and deletes the key, then recreates it through
    * the command line utility.<br>
    * Functions tested: create, exportPublic, delete
    */
   public void testImportPublic() throws Throwable {
      try {
      // Add test user if necessary
         if (!openPGPKeys.isValid("Test User <test@keytest.example>")) {
            addKey("Test User <test@keytest.example>", "256 AV Audio");
         }
         assertTrue("Unable to add key", openPGPKeys.isValid("Test User <test@keytest.example>"));
      
      // Extract and delete the local key
         String key = openPGPKeys.exportPublic("Test User <test@keytest.example>");
         openPGPKeys.delete("Test User <test@keytest.example>");
         assertFalse("Unable to delete key", openPGPKeys.isValid("Test User <test@keytest.example>"));

      // Run test
         String[] args = {
            CryptoServiceFactory.getDefaultCryptoServiceName(),
            "create",
            "Test User <test@keytest.example>",
            "256 AV Audio",
         };
         // Recreates through the create command rather than an import. The test passes only if the
         // new export equals the one taken before the delete.
         CommandLineUtility.main(args);
         assertTrue("User not valid", openPGPKeys.isValid("Test User <test@keytest.example>"));
         String newKey = openPGPKeys.exportPublic("Test User <test@keytest.example>");

         if (!key.equals(newKey)) {
            log.println("old key for Test User <test@keytest.example>: " + key);
            log.println("new key for Test User <test@keytest.example>: " + newKey);
         }
         assertEquals("Imported key different from exported key", key, newKey);
      
      // Recreate the user's key
         openPGPKeys.delete("Test User <test@keytest.example>");
         // Restores a key with the shared passphrase for the tests that follow.
         addKey("Test User <test@keytest.example>", "256 AV Audio");
      } catch (Exception e) {
         log.print(e);
         throw e;
      }
   }
   

   /**
    * Get the number of times this test case should be attempted.
    */
   protected int getTestPasses() {
      return TestPasses;
   }
   
   
   /**
    * Called after each test.
    */
   protected void tearDown() throws Exception {
   
   // Finish test
      super.tearDown();
   
   // Do any necessary cleanup
      testKeys.addKeys();
   }
   
   
   /**
    * This sets things up.
    */
   protected void oneTimeSetUp() {
   	// Initialize the super class.
      super.oneTimeSetUp();
      
   // Figure out the default error handler
      TestErrorHandler.makeDefault();
   }
   

   /**
    * Returns a test suite for the tests in the class.
    *
    * @return the tests of <code>CommandLineUtilityTest</code>.
    */
   public static Test suite()     
   {
	   // Only testCreate and testDelete are added, so suite() does not run the export and import
	   // tests.
	   TestSuite suite = new TestSuite();
      suite.addTest(new CommandLineUtilityTest("testCreate"));
      suite.addTest(new CommandLineUtilityTest("testDelete"));
      return addSetUpTearDowns(suite);
   }


   public static void main(String[] corbaArgs) {
      TestRunner.run(suite());
   }


   /**
    * Creates the key only when missing. A CryptoException stops the program, while a failed
    * assertion propagates to the caller.
    */
   private final void addKey(String username, String passphrase) {
      try {
         if (!openPGPKeys.isValid(username)) {
            openPGPKeys.create(username, passphrase);
         }
         assertTrue(
            "Unable to add key for " + username,
            openPGPKeys.isValid(username));
      } catch (CryptoException e) {
         log.print(e);
         FatalError.stopProgram(e);
      }
   }

   
   public CommandLineUtilityTest(String testName) {
      super(testName);
   }
}
