/*
 * Runs the shared plugin test cases from AbstractPluginTest against the Pretty Good Privacy plugin
 * class named by getPluginName.
 */
package com.solmevia.crypto.test;

import junit.framework.TestSuite;
import junit.textui.TestRunner;

/**
 * Unit tester for Pretty Good Privacy plugins.
 */
public class PGPPluginTest extends AbstractPluginTest {

    public String getPluginName() {
        return "com.solmevia.crypto.PGPPlugin";
    }

    /**
     * Factory that returns a PGPPluginTest for one test name with the given CORBA arguments.
     */
    public static AbstractPluginTest createPluginTest(String s, String[] corbaArgs) {
        return new PGPPluginTest(s, corbaArgs);
    }

    /**
     * Builds one instance per name from getTestNames; main passes its command-line arguments as
     * the CORBA arguments.
     */
    public static TestSuite suite(String[] corbaArgs) {
        TestSuite suite = new TestSuite();

        String testNames[] = getTestNames();
        for (int i=0; i < testNames.length; i++) {
            suite.addTest(new PGPPluginTest(testNames[i], corbaArgs));
        }

        return suite;
    }

    public static void main(String [] args) {
        TestRunner.run(suite(args));
    }

    public PGPPluginTest(String s, String[] corbaArgs) {
        super(s, corbaArgs);
    }
}
