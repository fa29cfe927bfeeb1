package com.solmevia.net;

import com.solmevia.io.ExceptionLog;
import com.solmevia.io.IgnoredLog;
import com.solmevia.io.LogFile;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Server runs as a thread to listen for a socket
 * connection on a particular port.
 *
 * <p />Creates a new service for every connection
 * to a port, therefore, the server can maintain
 * multiple connections to the same service or
 * host.
 */
public class Server implements Runnable {
	protected final static LogFile log = new LogFile();

	private static final int MaxBacklog = 20;
	private static final int SocketTimeout = 1000; // in millisecond : time in which we check for whether a socket connection should stop

	private static int threadCount = 0;

	private boolean started; // true if the server thread is started
	private boolean stopped;

	private Service service;

	private String name;
	private String host;
	private int port;
	private InetAddress inetAddress;

	private ServerSocket serverSocket; // socket for listening for connections
	private Thread serverThread;

	private List sessions;

	/** while running is true wait for a socket connection */
	private boolean running;
	/** is set to true if a connection occured */
	private boolean connected;


	/**
	 * Returns whether this component has been started.
	 */
	public synchronized boolean isStarted() {
		return started;
	}
	/**
	 * Returns whether this component has been stopped.
	 */
	public synchronized boolean isStopped() {
		return stopped;
	}

	public boolean isRunning() {
		return running;
	}


	public InetAddress getInetAddress() {
		if (inetAddress == null) {
			try {
				if (host == null) {
					inetAddress = NetUtilities.getLocalHost();
				} else {
					log.println("getting inet address for " + host);
					inetAddress = InetAddress.getByName(host);
				}

				log.println("host name is " + inetAddress.getHostName());
		   	} catch (UnknownHostException uhe) {
				log.print(uhe);
		   	}
		}

		return inetAddress;
	}


	public int getPort() {
		return port;
	}


	public String getName() {
		return name;
	}


	/**
	 * Returns the ID for this server consisting of the name, the host address and port.
	 */
	public String getID() {

		String name = getName();
		if (name == null)
			name = "(no name)";

		// append the InetAddress and port
		String id = name + ' ' + getInetAddress() + ':' + getPort();

		// check if the ServerSocket available
		if (serverSocket == null) {
			id += " (no server socket)";
		}

		return id;
	}


	/**
	 * Listen for connections.
	 */
	public void run() {


		try {
		running = true;

		while (running) {
			try {
				connected = false;

				// loop until running is false or try to accept a connection
				log.println("Waiting for connection to " + getID());

				Socket sessionSocket = null;

				while (running && (!connected)) {
					try {
						sessionSocket = getServerSocket().accept();
						connected = true;
					} catch (Exception ex) {
						// ignore this socket timeout exceptions
					}
				}

				if ( (running) && (connected) ) {
					log.println("accepted connection to local "
							+ getID()
							+ " from remote host "
							+ sessionSocket.getInetAddress()
							+ ':' + sessionSocket.getPort());


					// Create a worker thread from the service port
					// we have a connection so start a worker thread
					Service session = service.getInstance();
					session.open(sessionSocket);
					String serviceClassName = session.getClass().getName();
					String threadName = serviceClassName + '-' + ++threadCount;
					Thread thread = new Thread(session, threadName);


					// keep track of the worker thread
					sessions.add(new Session(session, thread));


					session.setRunning(true);
					thread.start();
					log.println("Started " + threadName);
				}
			} catch (IllegalArgumentException iae) {
				// check if the server socket was closed
				if (Plug.isConnectionClosedException(iae)) {
					log.println("server socket already closed for " + getID());
					log.print(iae);
				} else {
					log.println(getID());
					log.print(iae);
				}
				// try to accept connections again
			}

		} // end while running

		closeServerSocket();


		} catch (IOException ioe) {
			log.print(ioe);
		}

		log.println("Thread stopped " + getID());
	}

	/**
	 * Starts the server running.
	 * Opens up the port so that incoming connections will be accepted.
	 *
	 * @throws BindException If <code>BindException</code> is thrown, then the <code>Server</code> cannot start
	 * because it cannot bind to the specified port address.
	 */
	 public synchronized void start() throws BindException, IOException {
	 	if (started) {
	 		log.println("already started");
	 	} else {
			try {
				// does a getserver socket
				// will throw a bindexception if the port is being used
				if (getInetAddress() == null) {
					throw new UnknownHostException(host);
				}
				getServerSocket();
			} catch (BindException be) {
				log.println("unable to open port: " + getID() + ": " + be.toString());
				throw be;
			} catch (IOException ioe) {
				log.print(ioe);
				throw ioe;
			}

			// start a thread [run() method]
	 		serverThread = new Thread(this);

	 		serverThread.start();
	 		started = true;
			log.println("started " + getID());
	 	}
	 }


	/**
	 * Put this server service in a stopped state.
	 * Closes the port so incoming connections are not accepted.
	 */
	public synchronized void stop() throws IOException {
		if (isStarted()) {
			log.println("stopping server " + getID());
			running = false;
			started = false;
			stopSessions();
		} else {
			log.println("already stopped server " + getID());
		}
	}

	/**
	 * Sends messages to all sessions indicating the service should be stopped.
	 */
	private final void stopSessions() {
		Thread sessionThread = new Thread() {
			public final void run() {
				// stop each session
				for (Iterator serviceSessions = sessions.iterator(); serviceSessions.hasNext(); ) {
					Session session = (Session)serviceSessions.next();
					session.getService().stop();
					// wait on each session thread
					try {
						log.println("waiting on client thread: " + session.getThread() + " in server " + getID());
						session.getThread().join();
						log.println("client thread done: " + session.getThread());
					} catch (InterruptedException ie) {
						log.println("thread interrupted " + session.getThread());
						IgnoredLog.getLog().print(ie);
					}
				}

				// wait on the server thread
				log.println("waiting on server thread: " + serverThread + " in server " + getID());
				try {
					serverThread.join();
				} catch (InterruptedException ie) {
					log.println("server thread interrupted " + getID());
				}
				log.println("server thread done: " + serverThread);

				log.println("waiting for server to stop " + getID());
				NetServiceWaiter waiter = new NetServiceWaiter(getName(), inetAddress.getHostName(), getPort());

				// wait for the service to start
				waiter.isUp();
				// wait for the service to stop
				if (!waiter.waitForServiceDown()) {
					String msg = "server \"" + getID() + "\" is still up.";
					log.println(msg);
					ExceptionLog.getLog().println(msg);
				}
				// waiting for the threads has finished
				stopped = true;
				log.println("stopped server " + getID());
			}
		};	// end stop thread

		sessionThread.start();
	}

	/**
	 * Returns the server socket for this component.
	 */
	private final ServerSocket getServerSocket() throws IOException, SocketException {
		if (serverSocket == null) {

			if (port == 0) {
				// no port configured, so pick an unused one
				log.println("getting port for " + getID());
				serverSocket = getDynamicServerSocket(MaxBacklog, getInetAddress());
				port = serverSocket.getLocalPort();
			} else {
				// will throw a bindexception if the port is being used for another inetaddress
				serverSocket = getServerSocket(getPort(), MaxBacklog, getInetAddress());
			}

			// set the timeout for accept so the thread will stop
			serverSocket.setSoTimeout(SocketTimeout);


		}

		return serverSocket;
	}


	/** Uses a random number generator to obtain a new ServerSocket. */
	private final ServerSocket getDynamicServerSocket(int backlog, InetAddress inetAddress) {
		final int MinPort = 1025;
		final int MaxPort = 65533;

		ServerSocket serverSocket = null;
		int port = 0;
		Random prng = new Random();

		while (serverSocket == null) {
			try {
				port = MinPort + prng.nextInt(MaxPort - MinPort);

				serverSocket = getServerSocket(port, backlog, inetAddress);
				log.println("got new ServerSocket on dynamic port " + port);
			} catch (IOException ioe) {
				log.println("port not available: " + port);
			}
		}

		return serverSocket;
	}

	/**
	 * Returns the ServerSocket using the standard Socket implementation
	 * if secure sockets is not specified. Otherwise, returns a secure socket.
	 */
	private final ServerSocket getServerSocket(int port, int backlog, InetAddress inetAddress) throws IOException {

		ServerSocket serverSocket;

		// create a secure socket if the service uses TLS
		if (service.isTLSService()) {
			SSLServerSocketFactory factory = (SSLServerSocketFactory)SSLServerSocketFactory.getDefault();
			serverSocket = factory.createServerSocket(port, backlog, inetAddress);
		} else {
			serverSocket = new ServerSocket(port, backlog, inetAddress);
		}

		return serverSocket;
	}


	/**
	 * Closes the server socket for this component.
	 */
	private final void closeServerSocket() throws IOException {
		if (serverSocket == null) {
			log.println("server socket is not open");
		} else {
			log.println("closing server socket on " + getID());

			// print info about the server socket for debugging
			String serverSocketID = "InetAddress " + getServerSocket().getInetAddress() +
						", LocalPort " + getServerSocket().getLocalPort();
			log.println("server socket: " + serverSocketID);

			try {
				getServerSocket().close();
			} catch (IOException ioe) {
				log.println("could not close server socket: " + ioe.toString());
				throw ioe;
			}

			// test if the socket is down
			NetServiceWaiter waiter = new NetServiceWaiter(getName(),
															getInetAddress().getHostAddress(),
															getPort());

			boolean isDown = waiter.waitForServiceDown();

			if (! isDown) {
				log.println("server socket did not close: " + serverSocketID);
			}
		}
	}


	/**
	 * Initializes shared resources for all constructors.
	 */
	private final void initState() {
		started = false;
		stopped = false;

		sessions = new Vector();
	}

	/** Constructs a server for the service on the given host. */
	public Server(Service service, String host) {
		this(service);
		this.host = host;
	}

	public Server(Service service, InetAddress inetAddress) {
		this(service);
		this.inetAddress = inetAddress;
	}

	public Server(Service service) {
		initState();

		this.service = service;
		name = service.getName();
		host = service.getHost();
		port = service.getPort();
	}


	private class Session {
		private Service service;

		public Service getService() {
			return service;
		}

		private Thread thread;

		public Thread getThread() {
			return thread;
		}


		public Session(Service service, Thread thread) {
			this.service = service;
			this.thread = thread;
		}
	}
}
