package com.solmevia.envelopes.server;

import com.solmevia.crypto.AbstractPlugin;
import com.solmevia.crypto.CryptoException;
import com.solmevia.crypto.CryptoService;
import com.solmevia.crypto.CryptoServiceFactory;
import com.solmevia.envelopes.io.AbstractMailServers;
import com.solmevia.envelopes.io.CryptoServices;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.envelopes.io.MailServer;
import com.solmevia.envelopes.io.OrbCommand;
import com.solmevia.io.ExceptionLog;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.io.Pathname;
import com.solmevia.net.MessagingProxy;
import com.solmevia.net.ProxyMailServer;
import com.solmevia.util.PicoParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;

/**
 * The Envelopes server: starts the restarter service and the SMTP,
 * POP3 and IMAP proxies, with the crypto filters.
 * <p>
 * The proxies listen where the options' Tiger servers say; the
 * restarter service listens on a free loopback port written to
 * restarter.xml in the data directory. Logs go to the data
 * directory's logs/server folder.
 */
public class Main
{
	private static final String Localhost = "127.0.0.1";
	private static final int DefaultSMTPPort = 9025;
	private static final int DefaultPOP3Port = 9110;
	private static final int DefaultIMAPPort = 9143;
	private static final String ConsoleLogFilename = "console.log";

	private static Log log = new LogFile();

	private static EnvelopesOptions envelopesOptions = null;
	private static ProxyMailServer proxyMailServer = null;
	private static boolean restarterStarted = false;


	public static void main(String[] args)
	{
		Options.setLogsDirectory();
		setConsole();
		log.println("starting Tiger Envelopes server");

		try {
			if (getEnvelopesOptions() == null) {
				fatalStop("unable to load the options from " + getDataDirectory());
			}
			EnvelopesOptions.createDataDir();

			RestarterServer.getInstance().start();
			restarterStarted = true;
			setCryptoExecutables();
			startProxies();
			log.println("started Tiger Envelopes server");
		}
		catch (Throwable t) {
			fatalStop(t);
		}
	}


	/**
	 * Returns the options, loading them the first time.
	 *
	 * @return the options, or null if they could not be loaded
	 */
	public static synchronized EnvelopesOptions getEnvelopesOptions()
	{
		if (envelopesOptions == null) {
			try {
				envelopesOptions = new EnvelopesOptions();
			}
			catch (Exception e) {
				log.println("unable to load options");
				log.print(e);
				ExceptionLog.getLog().print(e);
			}
		}
		return envelopesOptions;
	}


	public static String getDataDirectory()
	{
		return Pathname.getPathname(EnvelopesOptions.getEnvelopesDataDir());
	}


	public static CryptoServices getCryptoServices()
	{
		CryptoServices cryptoServices = null;
		if (getEnvelopesOptions() != null) {
			cryptoServices = getEnvelopesOptions().getCryptoServices();
		}
		return cryptoServices;
	}


	/**
	 * Hands the crypto programs chosen in the options (the control panel's
	 * Encryption tab) to the crypto services; none chosen means the default.
	 */
	private static void setCryptoExecutables()
	{
		CryptoServices cryptoServices = getCryptoServices();
		List names = (cryptoServices == null) ? null : cryptoServices.getCryptoNames();
		if (names != null) {
			for (Iterator i = names.iterator(); i.hasNext(); ) {
				com.solmevia.envelopes.io.CryptoService service = cryptoServices.get((String) i.next());
				try {
					CryptoService crypto = CryptoServiceFactory.getService(service.getClassname());
					if (crypto instanceof AbstractPlugin) {
						((AbstractPlugin) crypto).setExecutable(service.getExecutable());
					}
				}
				catch (CryptoException ce) {
					log.print(ce);
				}
			}
		}
	}


	/**
	 * Returns the arguments of the options' ORB command. Crypto services
	 * run in this process, so nothing needs them to start an ORB.
	 */
	public static String[] getOrbArgs()
	{
		String[] orbArgs = new String[0];
		if (getEnvelopesOptions() != null) {
			OrbCommand orbCommand = getEnvelopesOptions().getOrbCommand();
			if (orbCommand != null && orbCommand.getArg() != null) {
				orbArgs = new PicoParser(orbCommand.getArg().trim()).toArray();
			}
		}
		return orbArgs;
	}


	/**
	 * Stops the proxies. Sessions still open are ended.
	 */
	public static synchronized void stop()
	{
		log.println("stopping Tiger Envelopes server");
		if (proxyMailServer != null) {
			try {
				proxyMailServer.stop();
			}
			catch (Exception e) {
				log.print(e);
				ExceptionLog.getLog().print(e);
			}
		}
		log.println("stopped Tiger Envelopes server");
	}


	/**
	 * Stops the restarter service, which removes restarter.xml, and
	 * ends the program.
	 */
	public static void exit()
	{
		exit(0);
	}


	public static void fatalStop(String msg)
	{
		log.println("fatal error: " + msg);
		ExceptionLog.getLog().println("fatal error: " + msg);
		stop();
		exit(1);
	}


	public static void fatalStop(Throwable t)
	{
		log.println("fatal error");
		log.print(t);
		ExceptionLog.getLog().print(t);
		stop();
		exit(1);
	}


	private static final void exit(int status)
	{
		if (restarterStarted) {
			RestarterServer.getInstance().stop();
		}
		log.println("exit " + status);
		System.exit(status);
	}


	/**
	 * Sends what the program and its libraries print to the console to
	 * console.log in the logs directory: a server started by the
	 * Restarter has no one reading its output.
	 */
	private static final void setConsole()
	{
		try {
			File logsDir = new File(LogFile.getLogsDirectory());
			logsDir.mkdirs();
			PrintStream console = new PrintStream(new FileOutputStream(new File(logsDir, ConsoleLogFilename), true), true);
			System.setOut(console);
			System.setErr(console);
		}
		catch (IOException ioe) {
			log.print(ioe);
		}
	}


	/**
	 * Configures the proxies from the options' Tiger servers, adds the
	 * crypto filters and starts them.
	 */
	private static final void startProxies() throws Exception
	{
		EnvelopesOptions options = getEnvelopesOptions();
		ProxyMailServer server = new ProxyMailServer();
		server.setDataDirectory(getDataDirectory());

		setProxyService(server, server.getSMTPProxy(),
				findServer(options.getTigerOutgoingServers(), "SMTP"), "Tiger SMTP", DefaultSMTPPort);
		setProxyService(server, server.getPOP3Proxy(),
				findServer(options.getTigerIncomingServers(), "POP3"), "Tiger POP3", DefaultPOP3Port);
		setProxyService(server, server.getIMAPProxy(),
				findServer(options.getTigerIncomingServers(), "IMAP"), "Tiger IMAP", DefaultIMAPPort);

		server.getSMTPProxy().addFilter(new EncryptingMessageFilter(options));
		server.getPOP3Proxy().addFilter(new DecryptingMessageFilter(options));
		server.getIMAPProxy().addFilter(new DecryptingMessageFilter(options));

		proxyMailServer = server;
		server.start();
	}


	private static final void setProxyService(ProxyMailServer server, MessagingProxy proxy,
			MailServer tigerServer, String defaultName, int defaultPort)
	{
		if (tigerServer == null) {
			log.println("no Tiger server in the options for " + defaultName + ", using port " + defaultPort);
			server.setProxyService(proxy, defaultName, Localhost, defaultPort);
		}
		else {
			server.setProxyService(proxy, tigerServer.getName(), tigerServer.getHost(), tigerServer.getPort());
		}
	}


	/**
	 * Returns the first server for the protocol, or null.
	 */
	private static final MailServer findServer(AbstractMailServers servers, String protocol)
	{
		MailServer found = null;
		if (servers != null) {
			List names = servers.getServerNames();
			if (names != null) {
				for (Iterator i = names.iterator(); i.hasNext() && found == null; ) {
					MailServer server = servers.get((String) i.next());
					if (server != null && protocol.equalsIgnoreCase(server.getProtocol())) {
						found = server;
					}
				}
			}
		}
		return found;
	}
}
