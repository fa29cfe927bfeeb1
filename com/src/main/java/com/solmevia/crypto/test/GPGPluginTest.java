/*
 * Runs the shared plugin test cases from AbstractPluginTest against the GnuPG plugin class named
 * by getPluginName.
 */
package com.solmevia.crypto.test;

import junit.framework.TestSuite;
import junit.textui.TestRunner;

/**
 * Unit tester for GnuPG CryptoService plugins.
 */
public class GPGPluginTest extends AbstractPluginTest {
    public String getPluginName() {
        return "com.solmevia.crypto.GPGPlugin";
    }

    /**
     * Builds one GPGPluginTest per name from getTestNames, sharing the same CORBA arguments; main
     * passes its command-line arguments as these.
     */
    public static TestSuite suite(String[] corbaArgs) {
        TestSuite suite = new TestSuite();

        String testNames[] = getTestNames();
        for (int i=0; i < testNames.length; i++) {
            suite.addTest(new GPGPluginTest(testNames[i], corbaArgs));
        }

        return suite;
    }

    public static void main(String [] args) {
        TestRunner.run(suite(args));
    }

    public GPGPluginTest(String s, String[] corbaArgs) {
        super(s, corbaArgs);
    }
}
