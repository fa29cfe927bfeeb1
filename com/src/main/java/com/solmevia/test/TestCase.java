package com.solmevia.test;

import java.util.Enumeration;

import junit.extensions.RepeatedTest;
import junit.extensions.TestSetup;
import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * JUnit test case with a set-up and tear-down done once around a
 * whole suite, and a suite repeated a number of passes.
 * <p>
 * Subclasses override oneTimeSetUp(), oneTimeTearDown() and
 * getTestPasses(), and return addSetUpTearDowns(suite) from their
 * suite() method.
 */
public abstract class TestCase extends junit.framework.TestCase
{
    //  ----------------------------------------------------------
    /**
     *  Wrap the suite in the one-time set-up and tear-down of its
     *  first test case of this class, repeated that test case's
     *  number of passes.
     */
    public static Test addSetUpTearDowns( TestSuite suite ) {
        TestCase template = null;
        Enumeration tests = suite.tests();

        while ( template == null && tests.hasMoreElements() ) {
            Object test = tests.nextElement();
            if ( test instanceof TestCase ) {
                template = (TestCase) test;
            }
        }

        return ( template == null ) ? suite : addSetUpTearDowns( template, suite );
    }


    //  ----------------------------------------------------------
    /**
     *  Wrap the suite in the template's one-time set-up and
     *  tear-down, repeated the template's number of passes.
     */
    public static Test addSetUpTearDowns( final TestCase template, TestSuite suite ) {
        Test repeated = new RepeatedTest( suite, template.getTestPasses() );

        return new TestSetup( repeated ) {
            protected void setUp() {
                template.oneTimeSetUp();
            }

            protected void tearDown() {
                template.oneTimeTearDown();
            }
        };
    }


    //  ----------------------------------------------------------
    /**
     *  Called once before all the tests of a suite.
     */
    protected void oneTimeSetUp() {
    }


    //  ----------------------------------------------------------
    /**
     *  Called once after all the tests of a suite.
     */
    protected void oneTimeTearDown() {
    }


    //  ----------------------------------------------------------
    /**
     *  The number of times the suite's tests are run.
     */
    protected int getTestPasses() {
        return 1;
    }


    //  ==========================================================
    //  Constructors
    //  ==========================================================

    //  ----------------------------------------------------------
    public TestCase() {
    }


    //  ----------------------------------------------------------
    public TestCase( String name ) {
        super( name );
    }

} // End TestCase
