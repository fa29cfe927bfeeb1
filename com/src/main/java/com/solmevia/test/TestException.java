package com.solmevia.test;

/**
    Used to generate a stack trace without actually throwing an
    exception.

    This relies on the fact that an exception stores the stack trace
    on creation;  It is never actually thrown.
 */
public class TestException extends Exception {
    public TestException() {
    }

    /**
     * The message appears as the first line when the stack trace is printed.
     */
    public TestException(String message) {
	super( message );
    }
}
