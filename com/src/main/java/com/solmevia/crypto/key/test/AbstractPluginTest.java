package com.solmevia.crypto.key.test;

import com.solmevia.crypto.CryptoException;
import com.solmevia.crypto.CryptoServiceFactory;
import com.solmevia.crypto.FatalError;
import com.solmevia.crypto.key.Constants;
import com.solmevia.crypto.key.KeyService;
import com.solmevia.crypto.test.AllTests;
import com.solmevia.crypto.test.TestErrorHandler;
import com.solmevia.io.LogFile;
import com.solmevia.test.TestCase;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;

import junit.extensions.RepeatedTest;
import junit.extensions.TestSetup;
import junit.framework.Test;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

/**
 * Base class for the key service plugin tests.
 */
public abstract class AbstractPluginTest extends TestCase implements Constants, com.solmevia.crypto.test.Constants {
   private static final boolean RunAllTests = true;
   private static final LogFile log = new LogFile();
   /**
    * Static, so it is shared by every instance in the JVM. Once set, staticInit skips the error
    * handler setup for all later test instances.
    */
   private static boolean inited = false;
   /**
    * Counts passes across every suite() call in the JVM. It is incremented in the per-pass setUp,
    * so the first pass prints as 1.
    */
   private static int testRunCount = 0;
   /**
    * Holds a private copy of the plugin arguments. It stays null until setCorbaArgs receives a
    * non-null array.
    */
   private static String[] corbaArgs = null;
   private KeyService plugin;
   /**
    * Wraps the same plugin instance, so keys it adds are visible through plugin.isValid.
    */
   private TestKeys testKeys;
   
   
   /**
    * Returns the class name of the plugin under test.
    */
   public abstract String getPluginName();

   
   /**
    * This test reports whether the Plugin is available.<br>
    * Function tested: constructor<br>
    */
   public void testAvailability() {
      try {
      	// Only checks that the constructor obtained a plugin. The plugin's own functions are not
      	// called here.
      	assertNotNull("Plugin not available", plugin);
         log.println(getPluginName() + " is available");
	   } catch (Exception e) {
	      log.print(e);
	      fail("Exception: " + e.toString());
	   }
   }
   
   
   /**
    * This method tests the create function.<br>
    * Functions tested: create
    */
   public void testCreate() throws Throwable {
   	
   // Make sure we can run this test, and if not, skip it.
      if (!plugin.isFunctionSupported("create") || !plugin.isFunctionSupported("delete") ||
          !plugin.isFunctionSupported("isValid")) {
         // Returning here makes the test count as passed, not skipped, when the plugin lacks a
         // needed function.
         log.println("unable to test create() for plugin: " + plugin.getName());
         return;
      }

   // Start test
      log.println("start testCreate");

   // Run test
      try {
      // Delete existing user if necessary
         if (plugin.isValid("Test User <test@keytest.example>")) {
            log.println("deleting existing key for Test User <test@keytest.example>");
            // A delete failure is only logged. The assertFalse below is what decides whether the
            // old key is gone.
            try {
               plugin.delete("Test User <test@keytest.example>");
            } catch (Exception ex) {
               log.print(ex);
            }
         }
         assertFalse("Unable to delete key", plugin.isValid("Test User <test@keytest.example>"));
      
      // Create new user
         testKeys.add("Test User <test@keytest.example>");
         // Success is judged through isValid and getFingerprint rather than anything returned by
         // add.
         assertTrue("Unable to create key", plugin.isValid("Test User <test@keytest.example>"));
         assertNotNull("No key fingerprint", plugin.getFingerprint("Test User <test@keytest.example>"));
      } catch (Exception e) {
         // Assertion failures are Errors, not Exceptions, so they bypass this catch. Only
         // exceptions are logged and rethrown.
         log.print(e);
         throw e;
      }

   // Stop test
      log.println("done testCreate");
   }
   
   
   /**
    * This method tests the delete function.<br>
    * Functions tested: create, delete
    */
   public void testDelete() throws Throwable {
   	
   // Make sure we can run this test, and if not, skip it.
      if (!plugin.isFunctionSupported("create") || !plugin.isFunctionSupported("delete") ||
          !plugin.isFunctionSupported("isValid")) {
         log.println("unable to test delete() for plugin: " + plugin.getName());
         return;
      }

   // Start test
      log.println("start testDelete");

   // Run test
      try {
      // Add test user if necessary
         if (!plugin.isValid("Test User <test@keytest.example>")) {
            // Adds the key only when missing, because an earlier test or tearDown may already have
            // created it.
            testKeys.add("Test User <test@keytest.example>");
         }
         assertTrue("Unable to add key", plugin.isValid("Test User <test@keytest.example>"));
      
      // Delete the user
         plugin.delete("Test User <test@keytest.example>");
         assertFalse("Unable to delete key", plugin.isValid("Test User <test@keytest.example>"));
      } catch (Exception e) {
         log.print(e);
         throw e;
      }
   
   // Stop test
      log.println("done testDelete");
   }
   
   
   /**
    * This method tests the exportPublic function.<br>
    * Functions tested: create, exportPublic
    */
   public void testExportPublic() throws Throwable {
   	
   // Make sure we can run this test, and if not, skip it.
      if (!plugin.isFunctionSupported("create") || !plugin.isFunctionSupported("exportPublic") ||
          !plugin.isFunctionSupported("isValid")) {
         log.println("unable to test exportPublic() for plugin: " + plugin.getName());
         return;
      }

   // Start test
      log.println("start testExportPublic");
   
   // Run test
      try {
      // Add test user if necessary
         if (!plugin.isValid("Test User <test@keytest.example>")) {
            testKeys.add("Test User <test@keytest.example>");
         }
         assertTrue("Unable to add key", plugin.isValid("Test User <test@keytest.example>"));
      
      // Export the key
         String key;
      
         key = plugin.exportPublic("Test User <test@keytest.example>");
         // A null export throws NullPointerException here, which the catch below logs and
         // rethrows.
         assertTrue("Public key is length zero", key.trim().length() > 0);
         log.println("key for Test User <test@keytest.example>:\n" + key);
      
         try {

         // Export a key that doesn't exist
            key = plugin.exportPublic("Test User3 <test3@keytest.example>");
            if (key == null) {
               log.println("key is null, which is ok");
            } else if (key.trim().length() <= 0) {
               log.println("key is zero length, which is ok");
            } else {
               fail("Public key should be null or length zero");
            }
         } catch (CryptoException ce) {
            // A CryptoException is also acceptable.
            log.println("got a CryptoException, as expected");
         }
      } catch (Exception e) {
         log.print(e);
         throw e;
      }
   
   // Stop test
      log.println("done testExportPublic");
   }
   
   
   /**
    * This method tests the importPublic function.<br>
    * Functions tested: create, exportPublic, delete, importPublic
    */
   public void testImportPublic() throws Throwable {
   
   // Make sure we can run this test, and if not, skip it.
      if (!plugin.isFunctionSupported("create") || !plugin.isFunctionSupported("exportPublic") ||
          !plugin.isFunctionSupported("importPublic") || !plugin.isFunctionSupported("isValid")) {
         log.println("unable to test importPublic() for plugin: " + plugin.getName());
         return;
      }

   // Start test
      log.println("start testImportPublic");

   // Run test
      try {
      // Add test user if necessary
         if (!plugin.isValid("Test User <test@keytest.example>")) {
            testKeys.add("Test User <test@keytest.example>");
         }
         assertTrue("Unable to add key", plugin.isValid("Test User <test@keytest.example>"));
      
      // Extract and delete the local key
         String key = plugin.exportPublic("Test User <test@keytest.example>");
         plugin.delete("Test User <test@keytest.example>");
         assertFalse("Unable to delete key", plugin.isValid("Test User <test@keytest.example>"));

      // Import the public key
         plugin.importPublic(key.getBytes());
         assertTrue("User not valid", plugin.isValid("Test User <test@keytest.example>"));
         String newKey = plugin.exportPublic("Test User <test@keytest.example>");

         // Both texts are logged before the assertion so a mismatch can be read in full from the
         // log.
         if (!key.equals(newKey)) {
            log.println("old key for Test User <test@keytest.example>: " + key);
            log.println("new key for Test User <test@keytest.example>: " + newKey);
         }
         assertEquals("Imported key different from exported key", key, newKey);
      
      // Replace the imported public key with a full key again
         plugin.delete("Test User <test@keytest.example>");
         // After the import only a public key exists. Deleting it and adding again leaves a full
         // key, which is newly created rather than the original.
         testKeys.add("Test User <test@keytest.example>");
      } catch (Exception e) {
         log.print(e);
         throw e;
      }
   
   // Stop test
      log.println("done testImportPublic");
   }
   
   
   /**
    * This method test the isFunctionSupported function.<br>
    * Functions tested: create, delete, exportPublic, importPublic, isFunctionSupported, isValid
    */
   public void testIsFunctionSupported() throws Throwable {
      // All six must be supported. A single missing function fails this, despite the wording of
      // the message.
      boolean supported = 
         plugin.isFunctionSupported("create") &&
         plugin.isFunctionSupported("delete") &&
         plugin.isFunctionSupported("exportPublic") &&
         plugin.isFunctionSupported("importPublic") &&
         plugin.isFunctionSupported("isFunctionSupported") &&
         plugin.isFunctionSupported("isValid");
      assertTrue("None of the standard functions are supported", supported);
   }
   
   
   /**
    * This method tests the IsValid function.<br>
    * Functions tested: isValid
    */
   public void testIsValid() throws Throwable {
      // The valid IDs need a key for Test User to exist when this runs. Nothing in this method
      // creates it.
      String[] validIDs = {"Test User <test@keytest.example>", "<test@keytest.example>", "test@keytest.example"};
      String[] invalidIDs = {"Non Existent <non@keytest.example>", "<non@keytest.example>", "non@keytest.example"};
   
      for (int i=0; i<validIDs.length; i++) {
         assertTrue("Valid ID tested as invalid: " + validIDs[i], plugin.isValid(validIDs[i]));
      }
      for (int i=0; i<invalidIDs.length; i++) {
         assertFalse("Invalid ID tested as valid: " + invalidIDs[i], plugin.isValid(invalidIDs[i]));
      }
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
      // Runs after the constructor, so testKeys is already set. The superclass setup comes before
      // the keys are added.
      log.println("setting up");

   	// Initialize the super class.
      super.oneTimeSetUp();
   
   // Make sure the test keys exist
      testKeys.addKeys();
   }
   

   /**
    * Returns an empty test suite; subclasses provide their own.
    *
    * @param corbaArgs Arguments passed to the plugin.
    *
    * @return an empty TestSuite.
    */
   public static TestSuite suite(String[] corbaArgs)     
   {
      log.println("WARNING: Generating empty test suite. Subclasses should override this method.");
      // The arguments are stored even though the returned suite is empty.
      setCorbaArgs(corbaArgs);
      return new TestSuite();
   }
   
   
   /**
    * Stores a copy of the arguments used to create plugins.
    */
   public static void setCorbaArgs(String[] args) {
      // A null argument keeps the previously stored value. Copying means later changes to the
      // caller's array do not reach it.
      if (args != null) {
         String[] newargs = new String[args.length];
         System.arraycopy(args, 0, newargs, 0, args.length);
         corbaArgs = newargs;
      }
   }
   
   
   /**
    * @return A cloned copy of the static corbaargs attribute.
    */
   public static String[] getCorbaArgs() {
      // Returns null if nothing was stored. Each call returns a fresh copy the caller may change.
      String[] args = null;
      if (corbaArgs != null) {
         args = new String[corbaArgs.length];
         System.arraycopy(corbaArgs, 0, args, 0, corbaArgs.length);
      }
      return args;
   }
   
   
   /**
    * Adds the tests of the named plugin to the suite.
    */
   private static final void addTests(String pluginName, TestSuite suite) 
      throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, 
             IllegalArgumentException, IllegalAccessException
   {
      // Builds the test class name by convention, e.g. "BC" gives
      // "com.solmevia.crypto.key.test.BCPluginTest".
      String pluginTestClassName = "com.solmevia.crypto.key.test." + pluginName + "PluginTest";
      // Passes empty arguments, not the stored corbaArgs.
      String[] corbaArgs = new String[0];
      AllTests.addPluginTest(suite, pluginTestClassName, corbaArgs);
   }
   
   
   private final void staticInit() {
   
   // See if we need to do the static initialization again
   	if (!inited) {
      
      // Figure out the default error handler
         TestErrorHandler.makeDefault();

         inited = true;
      }
   }


   /**
    * Returns the names of the test methods.
    */
   public static String[] getTestNames()     
   {
   	// Each name must match a test method exactly, because suites build one instance per name. The
   	// order here is the order of execution.
   	return new String[] {
         "testAvailability",
         "testCreate",
         "testDelete",
         "testExportPublic",
         "testImportPublic",
         "testIsFunctionSupported",
         "testIsValid",
      };
   }


   /**
    * Runs the plugin tests.
    */
   public static void main(String[] corbaArgs) {
      System.out.print("Starting test at " + new Date());
      
      // Runs suite() with no arguments, so the argument of main is not passed on.
      TestRunner.run(suite());
      
      System.out.println("Ending test at " + new Date());
   }


   public static Test suite( )      
   {
   // Specify how many times we should run the tests.
      final int TestPasses = 20;
   
   // Specify which sets of tests we should run.
      final boolean TestGPG = false;
      final boolean TestPGP = false;
      final boolean TestBC = true;
   
   // Add the individual tests
      TestSuite suite = new TestSuite();
   	// A plugin test class that cannot be loaded is logged, and the suite runs without it rather
   	// than failing.
   	try {
      	if (TestGPG) {
            addTests("GPG", suite);
         }
         if (TestPGP) {
            addTests("PGP", suite);
         }
         if (TestBC) {
            addTests("BC", suite);
         }
      } catch (Exception ex) {
         log.print(ex);
      }
      
   // Wrap the tests in a TestSetup class to perform the setUp 
   // and tearDown methods once per test pass.
      Test setup = new TestSetup(suite) {
         protected final void setUp() 
         {
            // With TestPasses 20, the passes print as "1 of 20" through "20 of 20" on the first
            // suite() call. Later calls keep counting from there.
            System.out.println("Started test run " + (++testRunCount) + " of " + TestPasses);
            System.out.print("memory: " + Runtime.getRuntime().freeMemory());
            System.out.println(" free of " + Runtime.getRuntime().totalMemory());
         }
         protected final void tearDown() 
         {
            System.out.println("Finished test run " + testRunCount + " of " + TestPasses);
         }
      };
      
   // Wrap the perpass setup/teardown tests in a RepeatedTest class 
   // so we can run the tests numerous times. 
      Test test = new RepeatedTest(setup, TestPasses);
   
      // RepeatedTest runs the wrapped suite 20 times, with the TestSetup setUp and tearDown once
      // per pass.
      return test;
   }
   
      
   public AbstractPluginTest(String testName) {
      // With null, the stored arguments are left unchanged, but getService receives null.
      this(testName, null);
   }
   
      
   public AbstractPluginTest(String testName, String[] corbaArgs) {
      super(testName);
      setCorbaArgs(corbaArgs);
         
   // Create the plugin
      try {
         // Every test instance creates its own plugin. getService gets this constructor's
         // argument, not the stored copy.
         plugin = (KeyService) CryptoServiceFactory.getService(getPluginName(), corbaArgs);
      } catch (CryptoException ce) {
         log.print(ce);
         // If stopProgram returns, plugin stays null and testAvailability reports it.
         FatalError.stopProgram(ce);
      }

   // Create the testKeys instance
      testKeys = new TestKeys(plugin);
   
   // Do the static initialization if we haven't done it yet
      staticInit();
   }
}
