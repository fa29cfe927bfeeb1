package com.solmevia.net;

import com.solmevia.envelopes.io.Options;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.io.IOException;
import java.net.BindException;
import java.util.HashMap;
import java.util.Map;

/**
 * Service is a class that is run as a thread and handles socket
 * connections.
 * Service may have common methods used by all services, such as
 * open a Servers and Plugs. 
 */
public abstract class Service extends Plug 
				implements Runnable, Options {

	/**
	 * Static, so every Service instance and subclass writes to this one log.
	 */
	protected final static LogFile log = new LogFile();
	private String name; // name of the service
	private String host; // host being used by the service
	private int port;	// port number the servvice is using
	private boolean running; // true if the server is still running


	private Map servers; // all servers created by instance of this service

	/**
	 * Returns a new instance of this service.
	 */
	public abstract Service getInstance();

	/**
	 * Returns true if SSL sockets are being used for receiving socket
	 * connections.
	 */
	public boolean isTLSService() {
		return false;
	}
	


	/** 
	 * Returns the unique service name.
	 * 
	 * @return The service name.
	 */
	public String getName() {
		return name;
	}
	
	/** 
	 * Sets the unique service name. 
	 */
	public void setName(String name) {
		this.name = name;
		log.println("name: " + name);
	}
	
	/**
	 * Gets the host address, or domain name, for the service.
	 * 
	 * @return The host address in String format; returns null if
	 * the host address has not been set.
	 */
	public String getHost() {
		return host;
	}
	
	/**
	 * Sets the host address for the service.
	 * 
	 * @param host The host address in String format or null to use
	 * the localhost address.
	 */
	public void setHost(String host) {
		this.host = host;
		log.println("host: " + host);
	}

	/**
	 * Gets the port number used by the service.
	 * 
	 * @return The port number the service is configured to use; 
	 * returns 0 to indicate that the Server for this service should
	 * choose a non-static unused port number.	 
	 */
	public int getPort() {
		return port;
	}
	
	/**
	 * Sets the port number to be used by the service; the default value
	 * for this number is 0.
	 * 
	 * <p />Once the service is started, the port number may not be
	 * changed.
	 */
	public void setPort(int port) {
		this.port = port;
		log.println("port: " + port);
	}
	
	
	/**
	 * Starts the service.
	 * 
	 * @throws java.net.BindException Thrown if the port required by the
	 * service is already in use by another service.	 
	 */
	public synchronized void startServer() 
		throws BindException, IOException {
		// start the server [which calls the run method]
		Server server = getServer();
		log.println("starting " + getName() + " server");						
		
		// make sure the server is not started twice
		if (server.isStarted()) {
			log.println(getName() + " server already started");
		} else {
			server.start();
			log.println("started " + getName() + " server");
		}			
	}
	
	/**
	 * Gets the Server for this Service; a new Server is created
	 * if there isn't already a Server for this Service.
	 */
	public Server getServer() {
		Server server;
		// Keyed by the current name, so renaming the service after this call makes the next call
		// create a second Server. A null name is also a valid HashMap key.
		if (servers.containsKey(getName())) {
			server = (Server)servers.get(getName());
		} else {
			server = new Server(this);
			servers.put(getName(), server);
		}

		return server;		
	}
	

	/**
	 * Handles the connection; implemented by each service.
	 */
	public abstract void run();
	


	/**
	 * Returns true if the server is still running. 
	 */ 
	public boolean isRunning() {
		return running;
	}
	
	public void setRunning(boolean aRunning) {
		running = aRunning;
	}

	/**
	 * Sets running to false which will stop the server after the current
	 * cycle. Once setRunning(false) is called, the port will be 
	 * free for reuse. Calls close();
	 */
	public synchronized void stop() {
		// running starts false, so close() runs only after setRunning(true) and only on the first
		// stop; later calls just log.
		if (isRunning()) {
			setRunning(false);
			close();
			log.println("stopped service " + getName());	
		} else {
			log.println("already stopped service " + getName());
		}
	}
	
	protected void finalize() throws Throwable {
		// Stops a still-running service when it is collected; finally makes sure super.finalize()
		// runs even if stop() throws.
		try {
			stop();
		} finally {
			super.finalize();
		}
	}

	
	protected Log getLog() {
		return log;
	}
	
	
	/**
	 * Initializes shared resources for all constructors.
	 */	
	private final void initState() {
		running = false;
		servers = new HashMap();
	}
	
	/**
	 * Constructs a Service object.
	 */
	public Service() {
		// Creates the servers map that getServer() reads; without it getServer() throws
		// NullPointerException.
		initState();
	}
}
