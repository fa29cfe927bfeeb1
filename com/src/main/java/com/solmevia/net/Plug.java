package com.solmevia.net;

import com.solmevia.envelopes.server.Main;
import com.solmevia.io.IgnoredLog;
import com.solmevia.io.LineInputStream;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.bouncycastle.crypto.tls.AlwaysValidVerifyer;
import org.bouncycastle.crypto.tls.TlsProtocolHandler;
import org.ibex.net.SSL;

public class Plug {
	private static final boolean Debugging = false;

	private static final int Ibex = 1;
	private static final int Sun = 2;
	private static final int BouncyCastle = 3;
	private static final int SSLPackage = Ibex;
	
	private final static Log log = new LogFile();
	
	public static boolean isConnectionClosedException(Throwable t) {
		return 
			(t instanceof SocketException && t.getMessage() != null &&
				(t.getMessage().startsWith("Broken pipe") ||
				 t.getMessage().startsWith("Socket closed") ||
				 t.getMessage().startsWith("Socket is closed") ||
				 t.getMessage().startsWith("Connection reset by peer") ||
				 t.getMessage().startsWith("Software caused connection abort")
				 ))
			|| (t instanceof IOException && t.getMessage() != null && t.getMessage().startsWith("Connection reset"))
			|| t instanceof ClientQuitException
			|| t instanceof ServerQuitException
			;
	}
	
	private String host;
	private int port;
	private Socket socket;
	private boolean connected;
	private LineInputStream in;
	private OutputStream out;
	private String lineEnding;
	private boolean tls;
	private boolean allowSelfSignedCerts;
	
	private String logIOPrefix;

	public void setAllowSelfSignedCerts(boolean allow) {
		allowSelfSignedCerts = allow;
	}
	public void setLineEnding(String lineEnding) {
		this.lineEnding = lineEnding;
	}
	public boolean getAllowSelfSignedCerts() {
		return allowSelfSignedCerts;
	}
	public LineInputStream getIn() {
		return in;
	}
	public String getLineEnding() {
		return lineEnding;
	}
	public String getLocalHost() {
		return host;
	}
	public int getLocalPort() {
		return port;
	}
	public OutputStream getOut() {
		return out;
	}
	public String getRemoteHost() {
		return socket.getInetAddress().toString();
	}
	public int getRemotePort() {
		return socket.getPort();
	}
	public Socket getSocket() {
		return socket;
	}
	public boolean isConnected() {
		return connected;
	}
	public boolean isServer() {
		return this instanceof Service;
	}
	public boolean isTLSConnection() {
		return tls;
	}
	/** closes this Plug */
	public void close() {
		if(connected) {
			String id = this.toString();
			try {
				try {
					socket.shutdownInput();
					socket.shutdownOutput();
					in.close();
					out.close();
				} catch (IOException ioe) {
					IgnoredLog.getLog().print(ioe);
				}
				try {
					socket.close();
				} catch (IOException ioe) {
					IgnoredLog.getLog().print(ioe);
				}
				
			} finally {
				getLog().println("closed " + id);
				connected = false;
			}
		}
	}
	/** opens this Plug to the given host and port */
	public void open(String host, int port) throws IOException {
		this.host = host;
		this.port = port;
		open(new Socket(host, port));
	}
	/** opens this Plug with the given Socket */
	public void open(Socket socket) throws IOException {
		this.socket = socket;
		if(this.host == null) this.host = socket.getLocalAddress().toString();
		if(this.port == 0) this.port = socket.getLocalPort();
		this.in = new LineInputStream(socket.getInputStream());
		this.out = socket.getOutputStream();
		this.getLog().println("opened " + this.toString());
		connected = true;
	}
	/**
	 * Reads next line from input stream.
	 * @return the next line from the line input stream, or null if not connected
	 * @throws IOException if an I/O error occurs
	 */
	public String readLine() throws IOException {
		String line = null;
		if(connected) {
			line = this.getIn().readLine();
			if(line == null) this.getLog().println(logIOPrefix + "< " + "(null line)"); 
			else this.getLog().println(logIOPrefix + "< " + this.filterLogLine(line));
		}
		return line;
	}
	/**
	 * Reads next line as bytes from input stream.
	 * @return the next line from the line input stream, or null if not connected
	 * @throws IOException if an I/O error occurs
	 */
	public byte[] readLineBytes() throws IOException {
		byte[] bytes = null;
		if(connected) {
			bytes = this.getIn().readLineBytes();
			if(bytes == null) this.getLog().println(logIOPrefix + "< " + "(null line)"); 
			else this.getLog().println(logIOPrefix + "< " + this.filterLogLine(new String(bytes)));
		}
		return bytes;
	}

	/** start TLS on the client side */
	public void startTLS() throws Exception {
		final boolean IsClient = true;
		startTLS(IsClient);
	}
	/** start TLS on the server side */
	public void startTLSServer() throws Exception {
		final boolean IsClient = false;
		startTLS(IsClient);
	}
	public String toString() {
		String str;
		if(this.socket == null) {
			str = "unopened connection";
		} else {
			String local = socket.getLocalAddress() + ":" + socket.getLocalPort();
			String remote = socket.getInetAddress() + ":" + socket.getPort();
			String from;
			String to;
			if(isServer()) {
				from = remote;
				to = local;
			} else {
				from = local;
				to = remote;
			}
			str = "connection from " + from + " to " + to;
		}
		return str;
	}
	/**
	 * Writes text to output stream.
	 * @param text to write
	 * @throws IOException if an I/O error occurs
	 */
	public synchronized void write(String text) throws IOException {
		this.write(text.getBytes());
	}
	/**
	 * Writes bytes to output stream without line ending and logs resulting line.
	 * @param bytes to write
	 * @throws IOException if an I/O error occurs
	 */
	public synchronized void write(byte[] bytes) throws IOException {
		if(connected) {
			getOut().write(bytes);
			getOut().flush();
			String line = new String(bytes).trim();
			getLog().println(logIOPrefix + ">" + " " + filterLogLine(line));
		} else {
			throw new IOException("plug not connected");
		}
	}
	/**
	 * Writes a line to output stream with line ending and logs resulting line.
	 * @param line to write
	 * @throws IOException if an I/O error occurs
	 */
	public synchronized void writeLine(String line) throws IOException {
		this.write(line + this.lineEnding);
	}
	protected void setLogIOPrefix(String prefix) {
		logIOPrefix = prefix;
		getLog().println("log io prefix: " + logIOPrefix);
	}
	protected Log getLog() {
		return this.log;
	}
	protected String filterLogLine(String line) {
		return line;
	}
	@Override
	protected void finalize() throws Throwable {
		try {
			this.close();
		} finally {
			super.finalize();
		}
	}
	/** helper method for start TLS using Ibex */
	private final void setupIbex(boolean isClient) throws Exception {
		if(!isClient) throw new UnsupportedOperationException("Ibex does not support server side SSL");
		SSL.setAllowSelfSignedCerts(getAllowSelfSignedCerts());
		SSL ssl = new SSL(host, port);
		Socket previous = socket;
		socket = ssl;
		in = new LineInputStream(socket.getInputStream());
		out = socket.getOutputStream();
		try {
			previous.close();
		} catch (IOException ioe) {
			IgnoredLog.getLog().print(ioe);
		}
	}
	/** helper method for start TLS using Bouncy Castle */
	private final void setupBouncyCastle(boolean isClient) throws Exception {
		if(!isClient) throw new UnsupportedOperationException("Server side SSL not supported");
		TlsProtocolHandler handler = new TlsProtocolHandler(socket.getInputStream(), socket.getOutputStream());
		AlwaysValidVerifyer verifyer = new AlwaysValidVerifyer();
		handler.connect(verifyer);
		in = new LineInputStream(handler.getTlsInputStream());
		out = handler.getTlsOuputStream();
	}
	/** helper method for start TLS using Sun */
	private final void setupSun(boolean isClient) throws Exception {
		TrustManager[] VeryTrustingTrustManagers = new TrustManager[] {
		  new VeryTrustingTrustManager()
		};
		if(!isClient) throw new UnsupportedOperationException("Server side SSL not supported");
		
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, getAllowSelfSignedCerts() ? VeryTrustingTrustManagers : null, null);
		SSLSocketFactory factory = sslContext.getSocketFactory();
		Socket newSocket = factory.createSocket(socket, host, port, true);
		if(!(newSocket instanceof SSLSocket)) 
			throw new SocketException("could not get SSLSocket");
		SSLSocket sslSocket = (SSLSocket) newSocket;
		sslSocket.setUseClientMode(true);
		
		sslSocket.startHandshake();
		socket = sslSocket;
		in = new LineInputStream(socket.getInputStream());
		out = socket.getOutputStream();
	}
	/** helper method for logging cipher suites */
	private final void logCipherSuites(String type, String[] cipherSuites) {
		if(cipherSuites.length > 0) {
			getLog().println(type + " cipher suites:");
			for(int index=0; index<cipherSuites.length; index++) {
				getLog().println("    cipher suite " + index + ": " + cipherSuites[index]);
			}
		} else getLog().println("no " + type + " cipher suites");
	}
	/** helper method for start TLS */
	private final void startTLS(boolean isClient) throws Exception {
		if(!tls) {
			setupIbex(isClient);
			getLog().println("started TLS " + this.toString());
			tls = true;
		} else getLog().println("already using TLS");
	}
	/** helper method for initializing */
	private final void initialize() {
		allowSelfSignedCerts = Main.getEnvelopesOptions().getGeneralInfo().selfSignedCertsOk();
		connected = false;
		host = null;
		in = null;
		lineEnding = "\r\n";
		logIOPrefix = "";
		out = null;
		port = 0;
		socket = null;
		tls = false;
	}
	/**
	 * Creates a Plug.
	 */
	public Plug() {
		this.initialize();
	}
}
