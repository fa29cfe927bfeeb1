package com.solmevia.envelopes.io.test;

import com.solmevia.envelopes.server.Options;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.test.TestCase;

import junit.framework.Test;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

/** Suite of tests for the com.solmevia.envelopes.io package.
 */
public class
AllTests extends
     TestCase
{

//
// STATIC DATA
//

	private static final boolean RunAllTests = true;

	private static final String TestLogsDir = "test";

	private final static Log log =
		new LogFile();

	public static void
	logMessage(
		final String	message)
	{
		// Echoed to standard error so messages also appear in the runner's console.
		System.err.println(message);
		log.println(message);
	}

//
// STATIC METHODS
//

	/** Creates a suite of all test cases
		for the classes in the com.solmevia.envelopes.io package.
		@return		The test suite.
	*/
	public static Test
	suite()
	{
		TestSuite suite =
			new TestSuite();

		// Set before the child suites are built, so anything they create while building already
		// uses the test logs directory.
		setLogsDirectory();

//
//	Test the classes in the com.solmevia.envelopes.io package.
//
		suite.addTest(EnvelopesOptionsTest.suite());
		suite.addTest(ValidateOptionsTest.suite());
		suite.addTest(ValidateProtocolsTest.suite());

		return suite;
	}

	public static void
	main(
		final String []	args)
	{
		setLogsDirectory();

		TestRunner.run(suite());
	}

	protected static void
	setLogsDirectory()
	{
		Options.setLogsDirectory(
			AllTests.TestLogsDir);
	}

//
// CONSTRUCTORS
//
	/** Constructs the test with the given name.
		@param name	Name of the test.
	*/
	public
	AllTests(
		final String	name)
	{
		super(name);

		// Also set here so a test case constructed by itself, without going through suite(), uses
		// the same logs directory.
		setLogsDirectory();
	}

}
