/*
 * Runs SMTP, POP3 and IMAP proxies together as one mail server, all three created in the
 * constructor. start launches each proxy's server and then probes each one's name, host and port
 * through NetServiceWaiter. stop asks each server to stop and polls until all three report
 * stopped. The running flag is read and written only inside synchronized methods, so start and
 * stop cannot interleave.
 */
package com.solmevia.net;

import com.solmevia.envelopes.server.Main;
import com.solmevia.io.IgnoredLog;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.io.IOException;
import java.net.BindException;

public class ProxyMailServer {

	private static Log log = new LogFile();
	private String dataDirectory;
	private SMTPProxy smtpProxy;
	private POP3Proxy pop3Proxy;
	private IMAPProxy imapProxy;
	private boolean running;

	public void setDataDirectory(String dataDirectory) {
		this.dataDirectory = dataDirectory;
	}
	/**
	 * Logs the settings, then stores them on the proxy; the name, host and port set here are what
	 * waitForMailService later probes, so set them before calling start.
	 */
	public void setProxyService(MessagingProxy proxy, String name,	String host, int port)
	{
		log.println("proxy service name is " + name);
		log.println("proxy service host is " + host);
		log.println("proxy service port is " + port);
	
		proxy.setName(name);
		proxy.setHost(host);
		proxy.setPort(port);
	}
	public SMTPProxy getSMTPProxy() {
		return smtpProxy;
	}
	public POP3Proxy getPOP3Proxy() {
		return pop3Proxy;
	}
	public IMAPProxy getIMAPProxy() {
		return imapProxy;
	}
	public synchronized boolean isRunning() {
		return running;
	}
	public synchronized void start() throws BindException, IOException {
		if(isRunning()) log.println(this.toString() + " already running");
		else {
			log.println("starting proxies");
			getSMTPProxy().startServer();
			getPOP3Proxy().startServer();
			getIMAPProxy().startServer();

			// The && chain short-circuits: if the SMTP wait fails, the POP3 and IMAP services are
			// not waited for at all, and running becomes false.
			boolean allStarted = false;
			if(waitForMailService(getSMTPProxy())
					&& waitForMailService(getPOP3Proxy())
					&& waitForMailService(getIMAPProxy())) allStarted = true;
			running = allStarted;
			
			if(!running) {
				String msg = "failed to start proxy mail server";
				log.println(msg);
				throw new IOException(msg);
			}
			log.println("started proxy mail server");
		}
	}
	public synchronized void stop() throws IOException {
		if(isRunning()) {
			log.println("stopping " + this.toString());
			getSMTPProxy().getServer().stop();
			getPOP3Proxy().getServer().stop();
			getIMAPProxy().getServer().stop();
			
			log.println("waiting for sessions to end");
			boolean allStopped = false;
			if(getSMTPProxy().getServer().isStopped()
					&& getPOP3Proxy().getServer().isStopped()
					&& getIMAPProxy().getServer().isStopped()) allStopped = true;
			// Rechecks all three servers every 5 seconds with no time limit, so stop blocks until
			// every server reports stopped; an interrupt is logged and polling continues.
			while(!allStopped) {
				try {final int SleepTime = 5*1000; Thread.sleep(SleepTime);} catch(InterruptedException ie) {IgnoredLog.getLog().print(ie);}
				allStopped = false;
				if(getSMTPProxy().getServer().isStopped()
						&& getPOP3Proxy().getServer().isStopped()
						&& getIMAPProxy().getServer().isStopped()) allStopped = true;
			}
			
			running = false;
			log.println("stopped proxy mail server " + this);
		} else log.println("proxy mail server already not running");
	}
	/**
	 * On the first call with no directory set, falls back to Main's data directory and keeps it
	 * for later calls.
	 */
	protected String getDataDirectory() {
		if(dataDirectory == null) dataDirectory = Main.getDataDirectory();
		return dataDirectory;
	}
	protected boolean waitForMailService(Proxy proxy)
	{
		return waitForMailService(proxy.getName(), proxy.getHost(), proxy.getPort());
	}
	protected boolean waitForMailService(String name, String host, int port)
	{
		NetServiceWaiter waiter = new NetServiceWaiter(name, host, port);
		boolean started = waiter.waitForService();
		if(!started) {
			log.println("Mail server \""+ name + "\" did not start.");
			log.printStackTrace();
		}
		return started;
	}
	/**
	 * Returns true or throws IOException naming the server's ID, so callers never receive false.
	 */
	protected boolean waitForMailServiceDown(Proxy proxy) throws IOException
	{
		NetServiceWaiter waiter = new NetServiceWaiter(proxy.getName(), proxy.getHost(), proxy.getPort());
		boolean isDown = waiter.waitForServiceDown();
		if(!isDown) {
			String msg = "mail server \"" + proxy.getServer().getID() + "\" is still up.";
			log.println(msg);
			throw new IOException(msg);
		}
		return isDown;
	}
	private final void initialize() {
		running = false;
	}
	/**
	 * The three proxies exist from construction but none is listening until start is called.
	 */
	public ProxyMailServer() {
		this.initialize();
		smtpProxy = new SMTPProxy();
		pop3Proxy = new POP3Proxy();
		imapProxy = new IMAPProxy();		
	}
}
