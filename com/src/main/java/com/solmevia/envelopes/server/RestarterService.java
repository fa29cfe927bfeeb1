/*
 * Handles one restarter connection on the Envelopes side. It refuses peers that are not local,
 * greets with Ready, then reads one command per line. Stop shuts Envelopes down, replies Ok, stops
 * the listening server and exits the process. Bye or end of input ends the session, and any other
 * line is answered as ignored.
 */
package com.solmevia.envelopes.server;

import com.solmevia.io.ExceptionLog;
import com.solmevia.io.LogFile;
import com.solmevia.net.NetUtilities;
import com.solmevia.net.Service;

import java.io.IOException;

public class RestarterService extends Service implements RestarterConstants {
	private static LogFile log = new LogFile();
	
	/**
	 * Returns a new service carrying the same name, host and port as this one.
	 */
	public Service getInstance() {
		RestarterService service = new RestarterService();
		service.setName(getName());
		service.setHost(getHost());
		service.setPort(getPort());
		
		return service;
	}
	
	public void run() {
		log.println("pending session from port " + getSocket().getPort());
		
		// Because log is static, this lock lets only one session across all instances run its body
		// at a time; the others wait after logging pending.
		synchronized (log) {
			log.println("starting session from port " + getSocket().getPort());
			
			try {
				// if request comes from a nonlocal host, report it and exit
				if (!NetUtilities.isLocalHost(getSocket().getInetAddress())) {
					String msg = "attempt to connect from nonlocal host: " + getSocket().getInetAddress();
					log.println(msg);
					ExceptionLog.getLog().println(msg);
					stop();
				}
				else {
					// say hello
					writeLine(Ready);
					
					while (isRunning()) {
						log.println("waiting for command");
						String command = readLine();
						if (command == null) {
							log.println("no command");
							// Stop() rather than return from the while loop, so that the server side thread exits too
							stop();
							log.println("stopped session");
						}
						else {
							log.println("command: " +  command);

							if (command.equalsIgnoreCase(Stop)) stopEnvelopes();
							else if (command.equalsIgnoreCase(Bye)) stop();
							else {
								writeLine("ignored command: " + command);
							}
						}
					}
				}
			}
			catch (Exception e) {log.print(e);}
			finally {
				close();
				log.println("closed connection");
			}
			
			log.println("ending session from port " + getSocket().getPort());
		}
	}
	
	/**
	 * Main.exit runs in finally, so the process exits even if Main.stop or writing Ok throws.
	 */
	private final void stopEnvelopes() throws IOException {
		try {
			log.println("stopping envelopes");
			Main.stop();
			log.println("stopped envelopes");
			// Ok is sent only after Main.stop returns, so the client sees it once shutdown has
			// run.
			writeLine(Ok);
			// stop accepting requests and close listening socket
			stop();
			getServer().stop();
		}
		finally {
			Main.exit();
		}
	}
}
