package com.solmevia.net;

import java.io.IOException;

/**
 * Base class for proxies that fetch incoming mail for a mail client.
 *
 **/
public abstract class IncomingMessagingProxy
extends MessagingProxy
{
    /**
     * Reads the next command from the mail client.
     * @return the command line, or null if the client closed the
     * connection or the proxy was stopped
     **/
    public String readCommand() throws IOException {
	String command = null;
	try {
	    command = readLine();
	} catch (IOException ioe) {
	    if (isConnectionClosedException(ioe) || !isRunning()) {
		getLog().println("connection closed while reading command: " + ioe.getMessage());
	    } else {
		throw ioe;
	    }
	}
	if (command == null) {
	    getLog().println("no command");
	}
	return command;
    }

    public IncomingMessagingProxy() {
	super();
    }
}
