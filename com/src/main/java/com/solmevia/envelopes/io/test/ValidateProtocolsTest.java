package com.solmevia.envelopes.io.test;

import com.solmevia.envelopes.io.ValidateProtocols;

import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

/** Tests for {@link ValidateProtocols}.
*/
public final class
ValidateProtocolsTest extends
	TestCase
{

//
// STATIC BEHAVIORS
//

	public final static TestSuite
	suite()
	{
		final TestSuite	suite =
			new TestSuite();

		suite.addTest(
			new ValidateProtocolsTest("testPop3Commands"));

		suite.addTest(
			new ValidateProtocolsTest("testPop3Responses"));

		return suite;
	}

	public final void
	testPop3Commands()
	{
		final ValidateProtocols	validate =
			ValidateProtocols.getInstance();

		assertTrue("USER rejected", validate.isPop3CommandValid("USER test@@test@solmevia.local"));
		assertTrue("LIST rejected", validate.isPop3CommandValid("LIST"));
		assertTrue("TOP rejected", validate.isPop3CommandValid("TOP 1 10"));
		assertFalse("USER without a name accepted", validate.isPop3CommandValid("USER"));
		assertFalse("RETR of two messages accepted", validate.isPop3CommandValid("RETR 1 2"));
		assertFalse("unknown keyword accepted", validate.isPop3CommandValid("XTND 1"));
		assertFalse("long keyword accepted", validate.isPop3CommandValid("CAPABILITY"));
		assertFalse("long argument accepted",
					validate.isPop3CommandValid("PASS 0123456789012345678901234567890123456789x"));
	}

	public final void
	testPop3Responses()
	{
		final ValidateProtocols	validate =
			ValidateProtocols.getInstance();

		assertTrue("+OK rejected", validate.isPop3InitialResponseValid("+OK POP3 ready"));
		assertTrue("-ERR rejected", validate.isPop3InitialResponseValid("-ERR busy"));
		assertFalse("unknown status accepted", validate.isPop3InitialResponseValid("OK ready"));

		assertTrue("ASCII line rejected", validate.isPop3MultiResponseValid("Subject: hello"));
		assertFalse("non-ASCII line accepted", validate.isPop3MultiResponseValid("Subject: h\u00e9llo"));
	}

//
// STATIC METHODS
//

	public static final void
	main(
		final String []	args)
	{
		TestRunner.run(suite());
	}

//
// CONSTRUCTORS
//

	public
	ValidateProtocolsTest(
		final String	name)
	{
		super(name);
	}

}
