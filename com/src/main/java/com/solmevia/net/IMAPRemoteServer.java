package com.solmevia.net;

import com.solmevia.io.IgnoredLog;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.util.PicoParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The connection from an <CODE>IMAPProxy</CODE> to the remote IMAP
 * server.
 * <p>
 * While the pump runs, a thread carries every line the server sends
 * to the mail client. The proxy stops the pump while it reads a
 * response itself, for example to filter fetched messages.
 *
 **/
public class IMAPRemoteServer extends Plug implements Runnable {
    private static final Log log = new LogFile();

    private static final String TagPrefix = "TIGER";
    private static final String CRLF = "\r\n";
    private static final String OK = "OK";
    private static final long PumpWait = 20;

    private IMAPProxy client;
    private String capability;
    private int tagCount;
    private boolean running;
    private boolean pumping;
    private Thread pumpThread;
    private final Object pumpLock = new Object();

    public void setClient(IMAPProxy client) {
	this.client = client;
    }

    public synchronized String getNextTag() {
	tagCount++;
	return TagPrefix + tagCount;
    }

    public String getCapability() {
	return capability;
    }

    public boolean isRunning() {
	return running;
    }

    /**
     * Reads the server's greeting and capabilities, then starts the
     * pump thread. The pump carries server lines to the client once
     * the first tagged response has been read.
     **/
    public void start() throws IOException {
	String greeting = readLine();
	if (greeting == null) {
	    throw new IOException("remote IMAP server closed the connection");
	}
	getLog().println("greeting: " + greeting);

	String tag = getNextTag();
	writeLine(tag + " CAPABILITY");
	String line = readLine();
	while (line != null && !isTagged(line, tag)) {
	    if (line.toUpperCase().startsWith("* CAPABILITY")) {
		capability = line.substring("* CAPABILITY".length()).trim();
	    }
	    line = readLine();
	}
	getLog().println("capability: " + capability);

	running = true;
	pumping = false;
	pumpThread = new Thread(this, getClass().getName() + "-pump");
	pumpThread.start();
    }

    public void stop() {
	if (running) {
	    running = false;
	    stopPump();
	    close();
	    getLog().println("stopped remote server connection");
	}
    }

    public void stopPump() {
	synchronized (pumpLock) {
	    pumping = false;
	}
    }

    public void startPump() {
	synchronized (pumpLock) {
	    pumping = true;
	}
    }

    /**
     * Carries lines from the server to the client while the pump runs.
     **/
    public void run() {
	try {
	    while (running) {
		boolean pumped = false;
		synchronized (pumpLock) {
		    if (pumping && isConnected() && getIn().available() > 0) {
			pumped = true;
			if (!pumpLine()) {
			    getLog().println("remote server closed the connection");
			    running = false;
			    if (client != null) {
				client.stop();
			    }
			}
		    }
		}
		if (!pumped) {
		    try {
			Thread.sleep(PumpWait);
		    } catch (InterruptedException ie) {
			IgnoredLog.getLog().print(ie);
		    }
		}
	    }
	} catch (Exception e) {
	    if (running) {
		getLog().print(e);
	    }
	    running = false;
	}
	getLog().println("pump stopped");
    }

    /**
     * Reads lines up to the line tagged with <CODE>tag</CODE>. The pump
     * then carries the server's later responses to the client.
     * @return the tagged response without its tag
     **/
    public String readTaggedLine(String tag) throws IOException {
	stopPump();
	String status = null;
	String line = readLine();
	while (line != null && status == null) {
	    if (isTagged(line, tag)) {
		status = line.substring(tag.length()).trim();
	    } else {
		line = readLine();
	    }
	}
	if (status == null) {
	    status = "NO remote server closed the connection";
	}
	startPump();
	return status;
    }

    /**
     * Reads the server's response up to the line tagged with
     * <CODE>tag</CODE>, writing the untagged lines, with any literals,
     * to <CODE>out</CODE>.
     * @return the tagged response without its tag
     **/
    public String getMultilineResponse(String tag, OutputStream out) throws IOException {
	String status = null;
	byte[] lineBytes = readLineBytes();
	while (lineBytes != null && status == null) {
	    String line = new String(lineBytes);
	    if (isTagged(line, tag)) {
		status = line.substring(tag.length()).trim();
	    } else {
		out.write(lineBytes);
		out.write(CRLF.getBytes());
		int literalSize = getLiteralSize(line);
		if (literalSize > 0) {
		    out.write(readBytes(literalSize));
		}
		lineBytes = readLineBytes();
	    }
	}
	if (status == null) {
	    status = "NO remote server closed the connection";
	}
	return status;
    }

    /**
     * @return true if the status, with or without its tag, is OK
     **/
    public boolean isStatusOk(String status) {
	boolean ok = false;
	if (status != null) {
	    PicoParser parser = new PicoParser(status.trim());
	    String word = parser.nextToken();
	    if (word != null && !word.equalsIgnoreCase(OK)) {
		word = parser.nextToken();
	    }
	    ok = word != null && word.equalsIgnoreCase(OK);
	}
	return ok;
    }

    protected Log getLog() {
	return log;
    }

    protected String filterLogLine(String line) {
	return IMAPProxy.filterIMAPLogLine(line);
    }

    /**
     * Copies one line, and the literal it announces, to the client.
     * @return false at the end of the server's stream
     **/
    private final boolean pumpLine() throws IOException, ClientQuitException {
	byte[] lineBytes = readLineBytes();
	boolean more = (lineBytes != null);
	if (more && client != null) {
	    ByteArrayOutputStream line = new ByteArrayOutputStream();
	    line.write(lineBytes);
	    line.write(CRLF.getBytes());
	    int literalSize = getLiteralSize(new String(lineBytes));
	    if (literalSize > 0) {
		line.write(readBytes(literalSize));
	    }
	    client.writeClient(line.toByteArray());
	}
	return more;
    }

    private final byte[] readBytes(int count) throws IOException {
	byte[] bytes = new byte[count];
	int total = 0;
	while (total < count) {
	    int n = getIn().read(bytes, total, count - total);
	    if (n < 0) {
		throw new IOException("remote server closed the connection in a literal");
	    }
	    total += n;
	}
	return bytes;
    }

    /**
     * @return the size of the literal that ends the line, or 0
     **/
    static final int getLiteralSize(String line) {
	int size = 0;
	String text = line.trim();
	if (text.endsWith("}")) {
	    int start = text.lastIndexOf('{');
	    if (start >= 0) {
		String number = text.substring(start + 1, text.length() - 1);
		if (number.endsWith("+")) {
		    number = number.substring(0, number.length() - 1);
		}
		try {
		    size = Integer.parseInt(number);
		} catch (NumberFormatException nfe) {
		    size = 0;
		}
	    }
	}
	return size;
    }

    private static final boolean isTagged(String line, String tag) {
	return line.startsWith(tag + ' ');
    }

    public IMAPRemoteServer() {
	super();
	client = null;
	capability = "";
	tagCount = 0;
	running = false;
	pumping = false;
	setLogIOPrefix("mail server");
    }
}
