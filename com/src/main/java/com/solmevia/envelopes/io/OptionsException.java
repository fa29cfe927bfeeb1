package com.solmevia.envelopes.io;

/**
 * Thrown when a value in the options is missing or corrupt.
 * The message names the option and the value found.
 */
public class OptionsException extends Exception {

	/** Constructs the exception with the given message. */
	public OptionsException(String message) {
		super(message);
	}

	/** Constructs the exception that wraps another exception, with its message. */
	public OptionsException(Exception exception) {
		super(exception.getMessage(), exception);
	}
}
