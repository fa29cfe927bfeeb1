/*
 * Reports whether the local Envelopes proxies are running by combining Restarter availability with
 * three NetServiceWaiter probes of the SMTP, POP3 and IMAP proxies on the loopback address. Up
 * means all four checks pass, partly up means at least one passes, and down means at least one
 * fails.
 */
package com.solmevia.envelopes.server;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.net.NetServiceWaiter;
import com.solmevia.util.ServiceWaiter;

public class EnvelopesStatus
	extends ServiceWaiter
	implements com.solmevia.envelopes.io.Options
{
	private static final long TimeLimit = 30000;
	private static Log log = new LogFile();

	private final NetServiceWaiter smtpWaiter;
	private final NetServiceWaiter pop3Waiter;
	private final NetServiceWaiter imapWaiter;


	public boolean isUp()
	{
		boolean isUp = false;
		if (Restarter.isAvailable()
			&& smtpWaiter.isUp()
			&& pop3Waiter.isUp()
			&& imapWaiter.isUp())
		{
			isUp = true;
		}
		return isUp;
	}


	public boolean isPartlyUp()
	{
		boolean isPartlyUp = false;
		if (Restarter.isAvailable()
			|| smtpWaiter.isUp()
			|| pop3Waiter.isUp()
			|| imapWaiter.isUp())
		{
			isPartlyUp = true;
		}
		return isPartlyUp;
	}


	public boolean isDown()
	{
		boolean isDown = false;
		if (!Restarter.isAvailable()
			|| !smtpWaiter.isUp()
			|| !pop3Waiter.isUp()
			|| !imapWaiter.isUp())
		{
			isDown = true;
		}
		return isDown;
	}
	

	/**
	 * For example, SMTP up but IMAP down makes isPartlyUp true and isUp false, so isPartlyDown is
	 * true; when everything is up it is false.
	 */
	public boolean isPartlyDown()
	{
		boolean isPartlyDown = false;
		if (isPartlyUp() && !isUp()) isPartlyDown = true;
		return isPartlyDown;
	}


	protected Log getLog()
	{
		return log;
	}


	public EnvelopesStatus()
	{
		super("Envelopes server waiter", TimeLimit);
		setLog(log);
		smtpWaiter = new NetServiceWaiter("smtp proxy", "127.0.0.1", 9025);
		pop3Waiter = new NetServiceWaiter("pop3 proxy", "127.0.0.1", 9110);
		imapWaiter = new NetServiceWaiter("imap proxy", "127.0.0.1", 9143);
	}
}
