/*
 * Runs the shared plugin test cases from AbstractPluginTest against the Bouncy Castle plugin class
 * named by getPluginName, and adds a test that runs Bouncy Castle's own OpenPGP regression tests.
 */
package com.solmevia.crypto.test;

import com.solmevia.io.LogFile;

import junit.framework.TestSuite;
import junit.textui.TestRunner;

/**
 * Unit tester for Bouncy Castle CryptoService plugins.
 */
public class BCPluginTest extends AbstractPluginTest {
    private static final boolean RunNativeRegressionTests = false;

    private static LogFile log = new LogFile();

    public String getPluginName() {
        return "com.solmevia.crypto.BCPlugin";
    }

    /**
     * Creates one BCPluginTest per name from getTestNames, each given the same CORBA arguments.
     */
    public static TestSuite suite(String[] corbaArgs) {
        TestSuite suite = new TestSuite();

        String testNames[] = getTestNames();
        for (int i=0; i < testNames.length; i++) {
            suite.addTest(new BCPluginTest(testNames[i], corbaArgs));
        }

        return suite;
    }

    /**
     * Runs each regression test in array order and logs its result; assertTrue throws on the first
     * failure, so later tests in the array do not run.
     */
    public void testNativeRegression() {
        org.bouncycastle.util.test.Test[] tests = org.bouncycastle.openpgp.test.RegressionTest.tests;
        org.bouncycastle.util.test.Test test;
        org.bouncycastle.util.test.TestResult result;
        String passfail, message;
        for (int i=0; i < tests.length; i++) {
            test = tests[i];

            result = test.perform();
            if (result.isSuccessful()) {
                passfail = "passed";
            } else {
                passfail = "failed";
            }
            message = "BC native regression test " + test.getName()
                + ' ' + passfail + ": " + result.toString();
            log.println(message);

            assertTrue(message, result.isSuccessful());
        }
    }

    public static void main(String [] args) {
        // Command-line arguments are passed straight through as the CORBA arguments.
        TestRunner.run(suite(args));
    }

    public BCPluginTest(String s, String[] corbaArgs) {
        super(s, corbaArgs);
    }
}
