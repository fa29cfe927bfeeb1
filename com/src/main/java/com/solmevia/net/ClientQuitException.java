package com.solmevia.net;

/**
 * Thrown if the mail client quit or dropped the connection.
 */
public class ClientQuitException extends Exception {
	public ClientQuitException(String message) {
		super(message);
	};
}
