/*
 * Runs the shared plugin tests from AbstractPluginTest against this plugin, one case per name from
 * getTestNames, each given the command-line arguments.
 */
package com.solmevia.crypto.key.test;

public class PGPPluginTest 
	extends com.solmevia.crypto.test.AbstractPluginTest
{
//	--------------------------------------------------------< methods >---
	public String getPluginName() {
		// testGetName expects the plugin to report exactly this name.
		return "com.solmevia.crypto.key.PGPPlugin";
	}

	public static junit.framework.TestSuite suite(String[] corbaArgs) {
		junit.framework.TestSuite suite = new junit.framework.TestSuite();

		String[] testNames = getTestNames();
		for (int i = 0; i < testNames.length; i++) {
			// Each constructor looks the plugin up with these arguments.
			suite.addTest(new PGPPluginTest(testNames[i], corbaArgs));
		}

		return suite;
	}

	/**
	 * Run all tests.
	 * @param args	command-line arguments
	 */
	public static void main(String[] args) {
		junit.textui.TestRunner.run(suite(args));
	}

	public PGPPluginTest(String name, String[] corbaArgs) {
		super(name, corbaArgs);
	}

}
