package com.solmevia.test;

import junit.framework.Test;
import junit.framework.TestResult;

/**
 * Run a test from the command line and report the results.
 */
public class TestRunner
{
    //  ----------------------------------------------------------
    public static TestResult run( Test test ) {
        return junit.textui.TestRunner.run( test );
    }

} // End TestRunner
