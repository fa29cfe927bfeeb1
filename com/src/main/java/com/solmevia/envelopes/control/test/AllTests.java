/*
 * Builds and runs the JUnit suite for options, Tiger XML and GUI XML tests. The logs directory is
 * set to "test" before the suite is built or run, and again whenever an instance is created.
 */
package com.solmevia.envelopes.control.test;

import com.solmevia.envelopes.server.Options;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.test.TestCase;

import junit.framework.Test;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

public class AllTests extends TestCase
{

    /**
     * A compile-time switch; while true, the GUI XML tests are added to the suite.
     */
    private static final boolean RunAllTests = true;

    private static final String TestLogsDir = "test";

    private static final Log log = new LogFile();


    /**
     * Writes the message both to standard error and to the shared log.
     */
    public static void logMessage(String message)
    {
        System.err.println(message);
        log.println(message);
    }

	
    public static Test suite()
    {
        TestSuite suite = new TestSuite();

        setLogsDirectory();

        suite.addTest(TestOptionsConfigured.suite());
        suite.addTest(TestTigerXml.suite());

        if (RunAllTests)
        {
            suite.addTest(TestGuiXml.suite());
        }

        return suite;
    }


    public static void main( String[] args )
    {
        setLogsDirectory();

        TestRunner.run(suite());
    }


    protected static void setLogsDirectory()
    {
        Options.setLogsDirectory(TestLogsDir);
    }


    public AllTests(String name)
    {
        super(name);
        setLogsDirectory();
    }

}
