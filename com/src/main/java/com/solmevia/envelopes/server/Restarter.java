/*
 * Controls the Envelopes process from a separate command-line run. start launches Envelopes as a
 * child process and waits for its service, and stop sends a Stop line over a local socket.
 * available reports whether that socket can be reached. The inner Session reads the host and port
 * from an XML options file in the data directory, connects, and expects a Ready line before it
 * counts as connected. Each static entry point is synchronized on the class, and each uses a fresh
 * Session that it closes by sending Bye.
 */
package com.solmevia.envelopes.server;

import com.solmevia.io.ExceptionLog;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.io.Pathname;
import com.solmevia.net.Plug;
import com.solmevia.util.XML;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.util.List;

public class Restarter implements RestarterConstants {
	/**
	 * A connection is attempted in the constructor, so callers check isConnected before sending
	 * any command.
	 */
	private class Session extends Plug {
		private boolean connected;
		/**
		 * Keeps Bye from being written more than once per Session.
		 */
		private boolean saidBye;
		private XML options;
		private Socket socket;
		/**
		 * Caches the result of readOptions; once this is true, the file is not read again for this
		 * Session.
		 */
		private boolean gotOptions;
		
		public boolean isConnected() {
			if (connected) log.println("Connected to Envelopes Restarter");
			else log.println("Not connected to Envelopes Restarter");
			
			return connected;
		}

		/**
		 * Returns true only if the Stop line was written; it does not wait for any reply. open()
		 * returns at once when already connected, so no second handshake happens.
		 */
		public boolean stop() {
			boolean stopRequested = false;
			
			if (open()) {
				try {
					writeLine(Stop);
					stopRequested = true;
				} catch (IOException e) {
					log.print(e);
				}
				if (stopRequested) log.println("Envelopes stop requested");
				else log.println("Envelopes stop not requested");
			}
			else log.println("could not connect, so assuming stopped");
			
			return stopRequested;
		}
		
		public final String getHost() {
			String host = null;
			
			if (readOptions()) host = options.getValue(HostAttribute);
			
			return host;
		}

		/**
		 * Returns 0 when the options file is missing or has no port, and open() treats that as
		 * unusable. A non-numeric value makes parseInt throw NumberFormatException.
		 */
		public final int getPort() {
			int port = 0;
			
			if (readOptions()) {
				String portString = options.getValue(PortAttribute);
				if (portString != null) {
					port = Integer.parseInt(portString);
				}
			}
			
			return port;
		}
		
		
		public void close() {
			if (connected) {
				log.println("closing session");
				try {
					sayBye();
					// The finally clears connected even if closing the underlying Plug throws, so
					// a later close, such as the one from finalize, does nothing.
					super.close();
				}
				finally {connected = false;}
			}
		}

		protected Log getLog() {
			return Restarter.log;
		}
		
		protected void finalize() throws Throwable {
			try {
				close();
			}
			finally {
				super.finalize();
			}
		}
		
		private final String getOptionsPathname() {
			return Pathname.getPathname(Options.getDataDirectory(), ControlFilename);
		}
		
		/**
		 * A missing file just returns false, so callers treat the restarter as unreachable. A file
		 * that vanishes between exists and opening, or any read error, ends the program through
		 * Main.fatalStop.
		 */
		private final boolean readOptions() {
			if (!gotOptions) {
				FileReader xmlFile = null;
				String pathname = getOptionsPathname();
				
				try {
					// only read the options file if it exists
					File f = new File(pathname);
					
					if (f.exists()) {
						xmlFile = new FileReader(pathname);
						options = new XML(xmlFile);
						gotOptions = true;
					}
					else log.println("no restarter options found");
				}
				catch (FileNotFoundException fnfe) {
					String msg = "Restarter options file not found: " + pathname;
					log.println(msg);
					Main.fatalStop(msg);
				}
				catch (IOException ioe) {
					log.print(ioe);
					Main.fatalStop(ioe);
				}
				finally {
					if (xmlFile != null) {
						try { xmlFile.close();}
						catch (IOException ioe) {
							log.print(ioe);
						}
					}
				}
			}
			
			return gotOptions;
		}
		
		/**
		 * Runs three checks in turn, each gated by ok: options with a host and a port above zero,
		 * a socket from getSocket, and a first line equal to Ready ignoring case. Only the last
		 * check sets connected.
		 */
		private final boolean open() {
			String host = null;
			int port = 0;
			boolean ok;
			
			if (!connected) {
				// if necessary, read options
				ok = readOptions();
				
				if (ok) {
					// if we have host/port parms, we're OK;
					// otherwise, can't connect
					host = getHost();
					port = getPort();
					boolean hasHostAndPort = false;
					
					if (host != null && port > 0) hasHostAndPort = true;
					ok = hasHostAndPort;
					
					if (ok) log.println("host: " + host + ", port: " + port);
					else log.println("unable to get host(" + host + ") and/or port (" + port + ')');
				}
				
				// if necessary, attempt connection
				if (ok) {
					socket = Restarter.getSocket(host, port);
					boolean hasSocket = false;
					
					if (socket != null) hasSocket = true;
					ok = hasSocket;
				}
				
				if (ok) {
					// if connected, make sure server is ready
					try {
						super.open(socket);
						String response = readLine();
						
						if (response == null) log.println("expected '" + Ready + "' from server, got null");
						else if (response.equalsIgnoreCase(Ready)) connected = true;
						else log.println("expected '" + Ready + "' from server, got: " + response);
					}
					catch (IOException ioe) {
						log.print(ioe);
						// Releases the socket already handed to the Plug when the handshake read
						// fails.
						super.close();
					}
				}
				
				if (!connected) {
					log.println("Unable to connect to server");
				}
			}
			
			return connected;
		}
		
		private final void sayBye() {
			if (!saidBye) {
				saidBye = true;
				try {writeLine(Bye);}
				catch (IOException ioe) {
					log.print(ioe);
				}
			}
		}
		
		private final void clearOptionsState() {
			gotOptions = false;
		}

		
		public Session() {
			super();
			// On construction, immediately establish connection with server 
			clearOptionsState();
			open();
		}
	}
	
	private static Log log = new LogFile();

	/**
	 * Does nothing when the status says Envelopes is already up, so repeated starts launch no
	 * second process.
	 */
	public static synchronized void start() {
		log.println("starting envelopes");
		EnvelopesStatus envelopesStatus = new EnvelopesStatus();
		
		if (envelopesStatus.isUp()) log.println("Envelopes is already running");
		else {
			try {
				// With the options file removed first, a Session opened afterwards can only find a
				// file written since this launch.
				RestarterServer.deleteOptionsFile();
				List argList = Options.getGeneralInfo().getCommandLine();
				
				if (argList != null) {
					String[] EmptyStringArray = new String[0];
					String[] args = (String[])(argList.toArray(EmptyStringArray));
					for (int i = 0; i < args.length; i++) log.println("arg: " + args[i]);
					// A null environment makes exec give the child this process's environment.
					String[] ParentEnvironment = null;
					String workingDirPath = Options.getGeneralInfo().getInstallationDirname();
					log.println("working dir: " + workingDirPath);
					File workingDir = new File(workingDirPath);
					// exec does not wait for the child; waitForService decides whether it came up.
					Runtime.getRuntime().exec(args, ParentEnvironment, workingDir);
					if (envelopesStatus.waitForService()) {
						log.println("Envelopes started");
					}
					else log.println("Envelopes launched, but is not running");
				}
				else log.println("Envelopes not started. No command line args.");
			}
			catch (IOException e) {log.print(e);}
		}
	}

	public static synchronized void stop() {
		log.println("stopping Envelopes");
		EnvelopesStatus envelopesStatus = new EnvelopesStatus();

		// Proceeds even when the status is only partly up, because the Stop command needs only the
		// restarter socket.
		if (envelopesStatus.isPartlyUp()) {
			Session session = new Restarter().createSession();
			if (session.isConnected()) {
				boolean stopRequested = session.stop();
				// Closing sends Bye and releases the socket before waiting for the service to go
				// down.
				session.close();
				if (stopRequested) {
					if (envelopesStatus.waitForServiceDown()) log.println("Envelopes stopped");
					else {
						String msg = "Envelopes told to stop, but still running";
						log.println(msg);
						// The failure is also recorded in the shared exception log.
						ExceptionLog.getLog().println(msg);
					}
				}
			}
			else log.println("Envelopes server is not available");
		}
		else log.println("Envelopes is already not running");
	}
	
	public static void main(String[] args) {
		boolean ok = false;
		
		Options.setLogsDirectory();
		
		// Each recognized command sets ok; any other word falls through to the usage message.
		if (args.length > 0) {
			String command = args[0];
			
			if (command.equals("start")) {
				ok = true;
				start();
			}
			if (command.equals("stop")) {
				ok = true;
				stop();
			}
			if (command.equals("available")) {
				ok = true;
				System.out.println(isAvailable());
			}
		}
		if (!ok) {
			if (args.length > 0) log.println("Bad args: " + args[0]);
			else log.println("No args");
			System.err.println("usage: restarter [ start | stop ]");
		}
    }
	
	static synchronized boolean isAvailable() {
		log.println("getting Envelopes Restarter status");
		Session session = new Restarter().createSession();
		boolean running = session.isConnected();
		session.close();
		return running;
	}
	
	/**
	 * Returns null when the socket cannot be opened, which open() takes as not connected.
	 */
	private static final Socket getSocket(String host, int port) {
		Socket socket = null;
		
		try {
			debugSleep();
			socket = new Socket(host,port);
			debugSleep();
			log.println("local host: " + socket.getLocalAddress() + ", port: " + socket.getLocalPort());
			log.println("remote host: " + socket.getInetAddress() + ", port: " + socket.getPort());
		}
		catch (IOException ioe) {
			log.println("Unable to open socket to " + host + " port " + port + " : " + ioe.toString());
			// don't log ConnectException because it's the normal case when trying to connect to a nonexistent RestarterServer 
			if (!(ioe instanceof ConnectException)) log.print(ioe);
		}
		
		return socket;
	}
	
	private static final void debugSleep() {
		int SleepTime = 0;
	}


	
	private final Session createSession() {
		return new Session();
	}

	public Restarter() {}
}
