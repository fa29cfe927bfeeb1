/*
 * Keeps the mail-client adapters detected as installed for the current operating system, and
 * spreads each request over the clients that the shared options mark as active. The static options
 * must be set before an instance is built. The constructor then probes each candidate adapter,
 * keeps the installed ones in clientList, and registers any new name as active in the options'
 * client registry. Each public operation reads the active names from the options and matches them
 * to adapters by name through getClient. It then either calls every adapter or merges their
 * accounts and servers, where the first client to report an address or host name wins. Problems
 * are logged, and configure and restore also report them through a false result.
 */
package com.solmevia.envelopes.client;

import com.valbeza.runtime.OS;
import com.solmevia.envelopes.control.ControlUtil;
import com.solmevia.envelopes.io.EmailAccount;
import com.solmevia.envelopes.io.EmailAccounts;
import com.solmevia.envelopes.io.EmailClient;
import com.solmevia.envelopes.io.EmailClients;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.envelopes.io.MailServer;
import com.solmevia.envelopes.io.RemoteIncomingServers;
import com.solmevia.envelopes.io.RemoteOutgoingServers;
import com.solmevia.envelopes.server.Constants;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**	MailClients supports a list of email clients, and manages setup.
 */
public final class MailClients implements Constants, MailClientConstants {
	// Message Strings
	private static final String NoActiveClients = "no active mail clients";
	private static final String UnableToGetClient = "unable to get mail client for ";

	// Object
	private static final Log log = new LogFile();
	/**
	 * Shared by every instance. The constructor reads it once to decide whether to detect clients,
	 * while getActiveClients and addClient read its current value on each call.
	 */
	private static EnvelopesOptions envelopesOptions;
	/**
	 * Holds only adapters whose isInstalled() returned true, in the order initClients tried them;
	 * that order decides which adapter getClient returns when names repeat.
	 */
	private final List clientList = new Vector();


	/**
	 * Replacing the options later changes the active list that existing instances see, but does
	 * not re-run client detection for them.
	 */
	public static final void setOptions(EnvelopesOptions options) {
		envelopesOptions = options;
		log.println("set options");
	}

	/** Pass the accounts, incoming, and outgoing
		to each active mail client.
	 */
	public final void preset(EmailAccounts clientAccounts, RemoteIncomingServers clientIncoming, RemoteOutgoingServers clientOutgoing) {
		// Active names come from the options, not from clientList, so an active name with no
		// installed adapter gets null from getClient and is skipped.
		List clients = getActiveClients();
		if (clients != null && clients.size() > 0) {
			String clientName;
			Iterator clientIter = clients.iterator();
			while (clientIter.hasNext()) {
				clientName = (String)clientIter.next();
				AbstractMailClient mailClient = getClient(clientName);
				if (mailClient != null) {
					mailClient.preset(clientAccounts, clientIncoming, clientOutgoing);
				}
			}
		} else {
			log.println("no active clients");
		}
	}

	/** Load the email accounts for each active mail client
	 */
	public final void load() {
		// Only adapters that report their accounts as not yet loaded are loaded, so a repeated
		// call leaves already loaded clients alone.
		List clients = getActiveClients();
		if (clients != null && clients.size() > 0) {
			String clientName;
			Iterator clientIter = clients.iterator();
			while (clientIter.hasNext()) {
				clientName = (String)clientIter.next();
				AbstractMailClient mailClient = getClient(clientName);
				if (mailClient == null) {
					log.println("unable to find get " + clientName + " client");
				} else if (mailClient.accountsLoaded()) {
					log.println(clientName + " accounts already loaded");
				} else {
					mailClient.load();
					log.println("loaded " + clientName + " accounts");
				}
			}
		} else {
			log.println("no active clients");
		}
	}

	/**
	 * Starts true, and only an installed adapter with unloaded accounts clears it; missing
	 * adapters and a null or empty active list all leave the result true.
	 */
	public final boolean allAccountsLoaded() {
		boolean loaded = true;

		List clients = getActiveClients();
		if (clients != null && clients.size() > 0) {
			String clientName;
			Iterator clientIter = clients.iterator();
			while (clientIter.hasNext()) {
				clientName = (String)clientIter.next();
				AbstractMailClient mailClient = getClient(clientName);
				if (mailClient == null) {
					log.println("unable to get " + clientName + " client");
				} else if (!mailClient.accountsLoaded()) {
					loaded = false;
					log.println(clientName + " has not been loaded");
				}
			}
		} else {
			log.println("no active clients");
		}

		return loaded;
	}

	public final String getClientNames() {
		List clients = getActiveClients();
		String names = ControlUtil.getInstance().getReadableNames(clients);
		log.println("client names: " + names);
		return names;
	}

	/**
	 * Lists the names of every installed adapter, active or not, in a new Vector, so changing the
	 * result does not touch clientList.
	 */
	public final List getClientList() {
		List clientList = null;
		if (this.clientList != null) {
			clientList = new Vector();
			Iterator iter = this.clientList.iterator();
			AbstractMailClient mailClient;
			while (iter.hasNext()) {
				mailClient = (AbstractMailClient)iter.next();
				clientList.add(mailClient.getClientName());
			}
			log.println("total mail clients: " + clientList.size());
		} else {
			log.println("no mail clients");
		}
		return clientList;
	}

	/* If clients exist, filter out the active ones
	 */
	public final List getActiveClients() {
		// Stays null when the options have no client registry or the registry lists no clients;
		// otherwise it is whatever the registry reports as active, which callers check for null
		// and for empty alike.
		List active = null;

		EmailClients emailClients = envelopesOptions.getEmailClients();
		if (emailClients != null) {
			List list = emailClients.getClientList();
			if (list == null || list.isEmpty()) {
				log.println("no known mail clients");
			} else {
				active = emailClients.getActiveClients();
			}
		}

		return active;
	}

	/**
	 * A fixed list of display names that does not depend on the OS or on what is installed; a new
	 * list is built on each call.
	 */
	public static final List getSupportClients() {
		List supported = new Vector();
		supported.add("KMail");
		supported.add("MacMail");
		supported.add("Outlook Express");
		supported.add("Outlook 2000");
		supported.add("Outlook");
		supported.add("Thunderbird");

		log.println("supported mail clients: " + supported.size());
		return supported;
	}

	/** Create incoming and outgoing servers, and accounts
		if clients have been setup
	 */
	public final boolean configure(List newAddresses) {
		// No active clients or no new addresses counts as success and returns true. A failing
		// client does not stop the loop, so the later clients are still configured and only the
		// combined result shows the failure.
		boolean configured = true;

		List clients = getActiveClients();
		if (clients == null || clients.size() < 1 || newAddresses == null || newAddresses.size() < 1) {
			log.println("no active mail clients to configure");
		} else {
			String clientName;
			Iterator clientIter = clients.iterator();
			while (clientIter.hasNext()) {
				clientName = (String)clientIter.next();
				AbstractMailClient mailClient = getClient(clientName);
				if (mailClient == null) {
					log.println("unable to get " + clientName);
					configured = false;
				} else if (mailClient.configure(newAddresses)) {
					log.println("configured " + mailClient.getClientName());
				} else {
					log.println("error configuring " + clientName);
					configured = false;
				}
			}
		}

		return configured;
	}

	/**
	 * As in configure, a null account set or no active clients returns true, and every client is
	 * still tried after one of them fails.
	 */
	public final boolean restore(EmailAccounts removedAccounts) {
		boolean restored = true;

		List clients = getActiveClients();
		if (removedAccounts == null || clients == null || clients.size() < 1) {
			log.println("no accounts to restore");
		} else {
			String clientName;
			Iterator clientIter = clients.iterator();
			while (clientIter.hasNext()) {
				clientName = (String)clientIter.next();
				AbstractMailClient mailClient = getClient(clientName);
				if (mailClient == null) {
					log.println("unable to get " + clientName);
					restored = false;
				} else if (mailClient.restore(removedAccounts)) {
					log.println("restored " + mailClient.getClientName());
				} else {
					log.println("error restoring " + mailClient.getClientName());
					restored = false;
				}
			}
		}

		return restored;
	}

	/** Get unique email accounts for each active mail client.
	 */
	public final EmailAccounts getEmailAccounts() {
		// The merged set is passed through getUniqueAccounts once per client, so clients earlier
		// in the active list win on shared addresses. It stays null if no client contributes an
		// address.
		EmailAccounts uniqueAccounts = null;
		List clients = getActiveClients();
		if (clients == null || clients.size() < 1) {
			log.println(NoActiveClients);
		} else {
			String clientName;
			Iterator clientIter = clients.iterator();
			while (clientIter.hasNext()) {
				clientName = (String)clientIter.next();
				AbstractMailClient mailClient = getClient(clientName);
				if (mailClient == null) {
					log.println(UnableToGetClient + clientName);
				} else {
					uniqueAccounts = getUniqueAccounts(mailClient.getClientName(), uniqueAccounts, mailClient.getEmailAccounts());
				}
			}
		}
		return uniqueAccounts;
	}

	/** Get unique email accounts for each active mail client.
	 */
	public final EmailAccounts getUnusedEmailAccounts(EmailAccounts tigerEmailAccounts) {
		// Same merge as getEmailAccounts, but each adapter is given the passed accounts and
		// contributes only what its getUnusedEmailAccounts returns for them.
		EmailAccounts uniqueAccounts = null;
		List clients = getActiveClients();
		if (clients == null || clients.size() < 1) {
			log.println(NoActiveClients);
		} else {
			String clientName;
			Iterator clientIter = clients.iterator();
			while (clientIter.hasNext()) {
				clientName = (String)clientIter.next();
				AbstractMailClient mailClient = getClient(clientName);
				if (mailClient == null) {
					log.println(UnableToGetClient + clientName);
				} else {
					uniqueAccounts = getUniqueAccounts(mailClient.getClientName(), uniqueAccounts, mailClient.getUnusedEmailAccounts(tigerEmailAccounts));
				}
			}
		}
		return uniqueAccounts;
	}

	/**	Get all the client incoming servers
	 */
	public final RemoteIncomingServers getIncomingServers() {
		// Merges by host name through getUniqueIncomingServers, so the first active client to list
		// a host keeps its server entry; the result is null if no client lists any.
		RemoteIncomingServers clientServers = null;
		List clients = getActiveClients();
		if (clients == null || clients.size() < 1) {
			log.println(NoActiveClients);
		} else {
			String clientName;
			Iterator clientIter = clients.iterator();
			while (clientIter.hasNext()) {
				clientName = (String)clientIter.next();
				AbstractMailClient mailClient = getClient(clientName);
				if (mailClient == null) {
					log.println(UnableToGetClient + clientName);
				} else {
					clientServers = getUniqueIncomingServers(mailClient.getClientName(), clientServers, mailClient.getIncomingServers());
				}
			}
		}
		return clientServers;
	}

	/**	Get all the client incoming servers
	 */
	public final RemoteIncomingServers getUnusedIncomingServers(RemoteIncomingServers remoteIncomingServers) {
		// Same merge as getIncomingServers, over what each adapter reports as unused against the
		// given servers.
		RemoteIncomingServers clientServers = null;
		List clients = getActiveClients();
		if (clients == null || clients.size() < 1) {
			log.println(NoActiveClients);
		} else {
			String clientName;
			Iterator clientIter = clients.iterator();
			while (clientIter.hasNext()) {
				clientName = (String)clientIter.next();
				AbstractMailClient mailClient = getClient(clientName);
				if (mailClient == null) {
					log.println(UnableToGetClient + clientName);
				} else {
					clientServers = getUniqueIncomingServers(mailClient.getClientName(), clientServers, mailClient.getUnusedIncomingServers(remoteIncomingServers));
				}
			}
		}
		return clientServers;
	}

	/**	Get all the client outgoing servers
	 */
	public final RemoteOutgoingServers getOutgoingServers() {
		// Outgoing counterpart of getIncomingServers, merged by host name with the first client
		// winning.
		RemoteOutgoingServers clientServers = null;
		List clients = getActiveClients();
		if (clients == null || clients.size() < 1) {
			log.println(NoActiveClients);
		} else {
			String clientName;
			Iterator clientIter = clients.iterator();
			while (clientIter.hasNext()) {
				clientName = (String)clientIter.next();
				AbstractMailClient mailClient = getClient(clientName);
				if (mailClient == null) {
					log.println("unable to get mail client for " + clientName);
				} else {
					clientServers = getUniqueOutgoingServers(mailClient.getClientName(), clientServers, mailClient.getOutgoingServers());
				}
			}
		}
		return clientServers;
	}

	/**	Get all the client outgoing servers
	 */
	public final RemoteOutgoingServers getUnusedOutgoingServers(RemoteOutgoingServers remoteOutgoingServers) {
		// Outgoing counterpart of getUnusedIncomingServers.
		RemoteOutgoingServers clientServers = null;
		List clients = getActiveClients();
		if (clients == null || clients.size() < 1) {
			log.println(NoActiveClients);
		} else {
			String clientName;
			Iterator clientIter = clients.iterator();
			while (clientIter.hasNext()) {
				clientName = (String)clientIter.next();
				AbstractMailClient mailClient = getClient(clientName);
				if (mailClient == null) {
					log.println("unable to get mail client for " + clientName);
				} else {
					clientServers = getUniqueOutgoingServers(mailClient.getClientName(), clientServers, mailClient.getUnusedOutgoingServers(remoteOutgoingServers));
				}
			}
		}
		return clientServers;
	}

	/**	Get the Mail Client with the given name.
	 *	@return AbstractMailClient If cannot be found, return null.
	 */
	private final AbstractMailClient getClient(String clientName) {
		// Linear search with case-sensitive equals that stops at the first match. It returns null
		// without logging for an empty list or a null name, and logs only when a non-null name
		// matches no adapter.
		AbstractMailClient mailClient = null;
		boolean found = false;

		if (clientList == null || clientList.isEmpty() || clientName == null) {
			return mailClient;
		}

		Iterator iter = clientList.iterator();
		AbstractMailClient client;
		String myName;
		while (iter.hasNext() && !found) {
			client = (AbstractMailClient)iter.next();
			myName = client.getClientName();
			if (clientName.equals(myName)) {
				found = true;
				mailClient = client;
			}
		}

		if (!found) {
			log.println("unable to find client: " + clientName);
		}

		return mailClient;
	}

	/** Account names are not guaranteed to be unique across clients.
	 *	This may lead to some clients coming up with the same account.email
	 */
	private final EmailAccounts getUniqueAccounts(String clientName, EmailAccounts oldAccounts, EmailAccounts newAccounts) {
		// Copies only addresses not already in oldAccounts, so data from an earlier client is
		// kept. Example: old {a}, new {a, b} gives {a from old, b from new}. With no new
		// addresses, oldAccounts comes back as it was, possibly null. Otherwise that same object
		// is filled and returned, created first if it was null.
		EmailAccounts uniqueAccounts = oldAccounts;
		if (newAccounts == null || newAccounts.getAddressList() == null || newAccounts.getAddressList().size() < 1) {
			log.println("no new " + clientName + " accounts");
		} else {
			if (uniqueAccounts == null) {
				uniqueAccounts = new EmailAccounts();
			}
			String email;
			List addresses = newAccounts.getAddressList();
			Iterator addressIter = addresses.iterator();
			while (addressIter.hasNext()) {
				email = (String)addressIter.next();
				if (!uniqueAccounts.exists(email)) {
					EmailAccount emailAccount = newAccounts.get(email);
					uniqueAccounts.set(emailAccount);
				}
			}
		}
		return uniqueAccounts;
	}

	/** Server hostnames are not guaranteed to be unique across clients.
	 *	This may lead to some clients coming up with the same hostname.
	 */
	private final RemoteIncomingServers getUniqueIncomingServers(String clientName, RemoteIncomingServers oldServers, RemoteIncomingServers newServers) {
		// Same rule as getUniqueAccounts, keyed by host name: a host already present keeps its
		// existing MailServer, and oldServers is changed in place and returned.
		RemoteIncomingServers uniqueServers = oldServers;
		if (newServers == null || newServers.getServerNames() == null || newServers.getServerNames().size() < 1) {
			log.println("no new " + clientName + " incoming servers");
		} else {
			if (uniqueServers == null) {
				uniqueServers = new RemoteIncomingServers();
			}
			String hostName;
			List serverList = newServers.getServerNames();
			Iterator hostNameIter = serverList.iterator();
			while (hostNameIter.hasNext()) {
				hostName = (String)hostNameIter.next();
				if (!uniqueServers.exists(hostName)) {
					MailServer server = newServers.get(hostName);
					uniqueServers.set(server);
					log.println("added " + clientName + " incoming server " + hostName);
				}
			}
		}
		return uniqueServers;
	}

	/**
	 * Mirrors getUniqueIncomingServers for outgoing servers.
	 */
	private final RemoteOutgoingServers getUniqueOutgoingServers(String clientName, RemoteOutgoingServers oldServers, RemoteOutgoingServers newServers) {
		RemoteOutgoingServers uniqueServers = oldServers;
		if (newServers == null || newServers.getServerNames() == null || newServers.getServerNames().size() < 1) {
			log.println("no new " + clientName + " outgoing servers");
		} else {
			if (uniqueServers == null) {
				uniqueServers = new RemoteOutgoingServers();
			}
			String hostName;
			List serverList = newServers.getServerNames();
			Iterator hostNameIter = serverList.iterator();
			while (hostNameIter.hasNext()) {
				hostName = (String)hostNameIter.next();
				if (!uniqueServers.exists(hostName)) {
					MailServer server = newServers.get(hostName);
					uniqueServers.set(server);
					log.println("added " + clientName + " outgoing server " + hostName);
				}
			}
		}
		return uniqueServers;
	}

	/**
	 * On Windows the three Outlook-family adapters are tried. The Mac OS X adapter is tried when
	 * that check passes, and KMail only when it fails and the Unix check passes. Thunderbird is
	 * tried on every platform. The add order here sets the order of clientList.
	 */
	private final void initClients() {
		if (OS.isWindows()) {
			addClient(new OutlookPost2KClient(envelopesOptions));
			addClient(new Outlook2KClient(envelopesOptions));
			addClient(new OutlookExpressClient(envelopesOptions));
		}
		if (OS.isMacOsX()) {
			addClient(new MacMailClient(envelopesOptions));
		} else if (OS.isUnix()) {
			addClient(new KMailClient(envelopesOptions));
		}
		addClient(new ThunderbirdClient(envelopesOptions));

		if (clientList != null && clientList.size() > 0) {
			log.println("finished initing " + clientList.size() + " mail clients");
		} else {
			log.println("no mail clients found");
		}
	}

	/**
	 * Adapters that are null or not installed are dropped before any lookup, so clientList only
	 * ever holds installed ones.
	 */
	private final void addClient(AbstractMailClient mailClient) {
		if (mailClient == null || !mailClient.isInstalled()) {
			return;
		}

		EmailClients emailClients = envelopesOptions.getEmailClients();
		String clientName = mailClient.getClientName();
		clientList.add(mailClient);

		// A name already in the registry is left as it is, so an existing active setting,
		// including false, survives detection. With no registry the adapter is still kept but not
		// registered.
		if (emailClients != null && !emailClients.exists(clientName)) {
			EmailClient emailClient = new EmailClient();
			emailClient.setClientName(clientName);
			emailClient.setActive(true);
			emailClients.set(emailClient);
			log.println("added email-client: " + clientName);
		}

		log.println("added client: " + clientName);
	}


	/**
	 * Without options it only logs, leaving clientList empty, so every getClient lookup on this
	 * instance returns null.
	 */
	public MailClients() {
		if (envelopesOptions == null) {
			log.println("setOptions() must be called before initing MailClients");
		} else {
			initClients();
		}
	}
}
