package com.solmevia.crypto.key.test;

import junit.framework.TestSuite;
import junit.textui.TestRunner;

/**
 * Tests the Bouncy Castle key plugin.
 */
public class BCPluginTest extends AbstractPluginTest
{
   
   
   /**
    * Returns the class name of the plugin under test.
    */
   public String getPluginName() {
      // This full class name is what the base constructor passes to
      // CryptoServiceFactory.getService.
      return "com.solmevia.crypto.key.BCPlugin";
   }

   
   /**
    * Returns a test suite for the tests in the class.
    *
    * @param corbaArgs Arguments passed to the plugin.
    *
    * @return the TestSuite with the test <code>BCPluginTest</code>.
    */
   public static TestSuite suite(String[] corbaArgs)     
   {
	   TestSuite suite = new TestSuite();
      String[] testNames = getTestNames();
      for (int i=0; i<testNames.length; i++) {
      	// Creates one instance per test name, each creating its own plugin.
      	suite.addTest(new BCPluginTest(testNames[i], corbaArgs));
      }
      return suite;
   }
   
   
   /**
    * Runs this class just by itself.
    */
   public static void main(String[] corbaArgs) {
	   // Command-line arguments are passed on as the plugin arguments.
	   TestRunner.run(suite(corbaArgs));
   }
   
      
   public BCPluginTest(String testName, String[] corbaArgs) {
      super(testName, corbaArgs);
   }
}
