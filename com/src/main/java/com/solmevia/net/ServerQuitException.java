package com.solmevia.net;

/**
 * Thrown if the server received a quit command from
 * the client.
 */
public class ServerQuitException extends Exception {
	/**
	 * Package-private, so only classes in com.solmevia.net can throw this exception.
	 */
	ServerQuitException() {
		super();
	};

	ServerQuitException(String message) {
		super(message);
	};
}
