package com.solmevia.envelopes.server;

import com.solmevia.io.ExceptionLog;
import com.solmevia.io.LogFile;
import com.solmevia.io.Pathname;
import com.solmevia.net.Service;
import com.solmevia.util.XML;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.BindException;

public class RestarterServer implements RestarterConstants {
	private static final String LocalHost = "127.0.0.1";
	private static LogFile log = new LogFile();
	private static RestarterServer instance;
	
	public static synchronized RestarterServer getInstance() {
		// The method is synchronized, so two threads cannot each create an instance.
		if (instance == null) instance = new RestarterServer();
		
		return instance;
	}
	
	public static void deleteOptionsFile() {
		String optionsPathname = getOptionsPathname();
		File optionsFile = new File(optionsPathname);
		
		if (optionsFile.exists()) {
			log.println("deleted options file");
			optionsFile.delete();
		}
		else log.println("options file not deleted because it does not exist");
	}
	
	public void start() throws BindException,IOException {
		Service service = new RestarterService();
		service.setName("Restarter service");
		// serve on local host
		service.setHost(host);
		// use any free port
		service.startServer();
		// Taken from the running server socket, so the file records the port actually bound.
		port = service.getServer().getPort();
		writeOptions();
		log.println("started");
	}
	
	public void stop() {
		deleteOptionsFile();
		log.println("stopped");
	}
	
	protected void finalize() throws Throwable {
		try {
			log.println("restarter server is now down");
		}
		finally {
			super.finalize();
		}
	}

	private static final String getOptionsPathname() {
		return Pathname.getPathname(Main.getDataDirectory(), ControlFilename);
	}
	
	/**
	 * Any failure, including a file that cannot be written, is logged to both logs and not
	 * rethrown, so start still logs started.
	 */
	private final void writeOptions() {
		try {
			// create and go
			options = new XML(ControlTag);
			options.setValue(HostAttribute, host);
			options.setValue(PortAttribute, port);
			String pathname = getOptionsPathname();
			log.println("writing control options (host: " + host + ", port: " + port + ") to " + pathname);
			options.write(new FileWriter(pathname));
		}
		catch (Exception e) {logFatalError(e);}
	}

	private final void logFatalError(Throwable t) {
		log.print(t);
		ExceptionLog.getLog().print(t);
	}
	

	private String host = LocalHost;
	private int port;
	private XML options;
	
	private RestarterServer() {}
}
