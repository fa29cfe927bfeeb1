/*
 * Tests that EnvelopesOptions finds its options file in three ways and that saving keeps each
 * crypto persona's passphrase. The three ways are the default name, a bare filename, and a full
 * pathname. suite() installs a TrapFatalError handler, then builds the two tests by method name.
 * Both setUp() and main() call setupLogs(), which creates the shared static log once, under the
 * data directory's logs/test folder. Each test catches OptionsException, writes it to that log and
 * returns normally.
 */
package com.solmevia.envelopes.io.test;

import com.solmevia.crypto.FatalError;
import com.solmevia.envelopes.control.TrapFatalError;
import com.solmevia.envelopes.io.CryptoPersonas;
import com.solmevia.envelopes.io.EmailAccount;
import com.solmevia.envelopes.io.EmailAccounts;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.envelopes.io.OptionsException;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.io.Pathname;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

/** Tests for {@link EnvelopesOptions}.
*/
public final class
EnvelopesOptionsTest extends
	TestCase
{

//
// STATIC DATA
//

	private static Log log;

//
// STATIC BEHAVIORS
//

	public final static TestSuite
	suite()
	{
		// The handler is installed before any test object is created, so it is already in place
		// when each test in this suite runs.
		FatalError.setHandler(
			new TrapFatalError());

		final TestSuite	suite =
			new TestSuite();

		// The string must match a public test method name exactly, since JUnit's TestCase looks
		// the method up by that name when the test runs.
		suite.addTest(
			new EnvelopesOptionsTest("testConstructors"));

		suite.addTest(
			new EnvelopesOptionsTest("testConvertPassphrases"));

		return suite;
	}

	public final void
	setUp()
		throws Exception
	{
		// setUp runs before every test, but setupLogs builds the log only on its first call, so
		// all tests share one log.
		setupLogs();
	}

	public final void
	tearDown()
		throws Exception
	{
	}

	public final void
	testConvertPassphrases()
	{
		try
		{
			// A bare filename is used here; testConstructors expects such a name to resolve to a
			// file in the default data directory.
			final EnvelopesOptions	envelopesOptionsBefore =
				new EnvelopesOptions("options.test.xml");

			if (envelopesOptionsBefore != null)
			{
				assertNotNull(
					"Unable to open the test options",
					envelopesOptionsBefore);

				final EmailAccounts	emailAccountsBefore =
					envelopesOptionsBefore.getEmailAccounts();

				assertNotNull(
					"Unable to load email accounts",
					emailAccountsBefore);

				final String	emailAccountName =
					"Test User <test@solmevia.local>";

				final EmailAccount	emailAccountBefore =
					emailAccountsBefore.get(emailAccountName);

				assertNotNull(
					"Unable to get account before",
					emailAccountBefore);

				final CryptoPersonas	cryptoPersonasBefore =
					emailAccountBefore.getCryptoPersonas();

				assertNotNull(
					"Unable to load crypto personas",
					cryptoPersonasBefore);

				{
					// The first instance is saved before the same file is read into a second
					// instance. Every before/after comparison below depends on this order.
					envelopesOptionsBefore.setOptions();

// Now reload to make sure you get the same results.
					final EnvelopesOptions	envelopesOptionsAfter =
						new EnvelopesOptions("options.test.xml");

					assertNotNull("Unable to open the test options again",
								  envelopesOptionsAfter);

					final EmailAccounts	emailAccountsAfter =
						envelopesOptionsAfter.getEmailAccounts();

					assertNotNull("Unable to load email accounts",
								  emailAccountsAfter);

					final EmailAccount	emailAccountAfter =
						emailAccountsAfter.get(emailAccountName);

					assertNotNull("Unable to get account after",
								  emailAccountAfter);

					final CryptoPersonas	cryptoPersonasAfter =
						emailAccountAfter.getCryptoPersonas();

					assertNotNull("Unable to load crypto personas",
								  cryptoPersonasAfter);

					final List	cryptoNamesBefore =
						cryptoPersonasBefore.getServicesList();

					final List	cryptoNamesAfter =
						cryptoPersonasAfter.getServicesList();

					// List equality checks order as well as contents, so the reloaded services
					// must come back in the same sequence.
					assertEquals("Crypto personas are not the same before and after save",
								 cryptoNamesBefore, cryptoNamesAfter);

					// Names come from the before list only, which is safe because the previous
					// assert proved both lists equal.
					for (final Iterator cryptoNameI =
							cryptoNamesBefore.iterator();
						 cryptoNameI.hasNext();
						 )
					{
						final String	cryptoName =
							(String) cryptoNameI.next();

						final String	passphraseBefore =
							emailAccountBefore.getPassphrase(cryptoName);

						final String	passphraseAfter =
							emailAccountAfter.getPassphrase(cryptoName);

						// assertEquals treats two nulls as equal, so a persona with no passphrase
						// on both sides passes.
						assertEquals(cryptoName + " passphrases don't match",
									 passphraseBefore, passphraseAfter);
					}
				}
			}
			else
			{
				log.println("unable to run tests because no options");
			}
		}
		catch (final OptionsException optionsException)
		{
			log.print(optionsException);
		}
	}

	public final void
	testConstructors()
	{
		try
		{
			final String	user_home =
				System.getProperty("user.home");

			// The expected parent of the data directory comes from user.home via
			// Pathname.getPathname. It is compared as a plain string with File.getParent, so both
			// must be formatted alike.
			final String	userDirname =
				Pathname.getPathname(user_home);

			final EnvelopesOptions	defaultEnvelopesOptions =
				new EnvelopesOptions();

	// If you can't read the default file, no further tests.

			if (defaultEnvelopesOptions == null)
			{
				log.println("unable to run tests because no options");
			}
			else
			{

	// Check that default file is default

				assertNotNull("Unable to open the default options",
							  defaultEnvelopesOptions);

				final File	defaultOptionsDir =
					new File(defaultEnvelopesOptions.getEnvelopesDataDirname());

				// For example, with a home of /home/u and a data directory of /home/u/data,
				// getParent gives /home/u, matching userDirname.
				assertEquals("Wrong default options dir",
							 defaultOptionsDir.getParent(), userDirname);

				final String	defaultOptionsFilename =
					defaultEnvelopesOptions.getOptionsFilename();

				assertEquals("Wrong default options filename",
							 defaultOptionsFilename,
							 "options.xml");

				final EnvelopesOptions	testOptions =
					new EnvelopesOptions("options.test.xml");

	// Check that file in default directory gets used.

				assertNotNull("Unable to open the test options",
							  testOptions);

				final File	testOptionsDir =
					new File(testOptions.getEnvelopesDataDirname());

				assertEquals("Wrong test options dir",
							 testOptionsDir.getParent(), userDirname);

				final String	testOptionsFilename =
					testOptions.getOptionsFilename();

				assertEquals("Wrong test options filename",
							 testOptionsFilename,
							 "options.test.xml");

	// Override with a non-standard file

				{
					// Built from the installation directory, for example
					// /opt/app/control/templates, to which the filename is appended below.
					final String	optionsDirname =
						defaultEnvelopesOptions.getGeneralInfo().getInstallationDirname() +
						File.separator +
						"control" +
						File.separator +
						"templates";

					final String	optionsFilename =
						"options.test.crypto.xml";

					final String	optionsPathname =
						optionsDirname +
						File.separator +
						optionsFilename;

					final EnvelopesOptions	nonStandardOptions =
						new EnvelopesOptions(optionsPathname);

					assertNotNull("Unable to open the non-standard options",
								  nonStandardOptions);

					final File	nonStandardOptionsDir =
						new File(nonStandardOptions.getEnvelopesDataDirname());

					// With a full pathname, the data directory must be the file's own folder
					// itself, not a folder under the home directory.
					assertEquals("Wrong non-standard options dir",
								 nonStandardOptionsDir.getPath(),
								 optionsDirname);

					final String	nonStandardOptionsFilename =
						nonStandardOptions.getOptionsFilename();

					assertEquals("Wrong non-standard options filename",
								 nonStandardOptionsFilename,
								 optionsFilename);
				}
			}
		}
		catch (final OptionsException optionsException)
		{
			// The exception is only logged here, so the test ends without an assertion failure.
			log.print(optionsException);
		}
	}

//
// STATIC METHODS
//

	public static final void
	main(
		final String []	args)
	{
		setupLogs();
		TestRunner.run(suite());
	}

	/**
	 * Being synchronized, the null check and the assignment happen together, so the log is created
	 * once even if main and setUp both call this method.
	 */
	private static final synchronized void
	setupLogs()
	{
		if (log == null)
		{
			final File	logDir =
				new File(EnvelopesOptions.getEnvelopesDataDir(), "logs");

			final File	testLogDir =
				new File(logDir, "test");

			// The logs directory is set before the LogFile is constructed, so the new log is
			// created after data/logs/test has been configured.
			LogFile.setLogsDirectory(testLogDir.getPath());

			log =
				new LogFile();

			log.println("setup logs in " + testLogDir.getPath());
		}
	}

//
// CONSTRUCTORS
//

	public
	EnvelopesOptionsTest(
		final String	name)
	{
		super(name);
	}

}
