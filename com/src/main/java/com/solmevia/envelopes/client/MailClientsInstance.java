/*
 * Lazily builds one shared MailClients, but only after setOptions has run; before that, get
 * returns null. Both methods lock the class, so construction happens at most once.
 */
package com.solmevia.envelopes.client;

import com.solmevia.envelopes.io.EnvelopesOptions;

/**	Singleton for accessing MailClients across classes
 */
public final class MailClientsInstance {
	private static MailClients mailClients = null;
	private static boolean inited = false;

	public static final synchronized MailClients get() {
		if (mailClients == null && inited) {
			mailClients = new MailClients();
		}
		return mailClients;
	}

	public static final synchronized void setOptions(EnvelopesOptions envelopesOptions) {
		MailClients.setOptions(envelopesOptions);
		inited = true;
	}
}
