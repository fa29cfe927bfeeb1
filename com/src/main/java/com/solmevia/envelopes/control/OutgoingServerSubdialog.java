package com.solmevia.envelopes.control;

import com.solmevia.envelopes.client.MailClientsInstance;
import com.solmevia.envelopes.io.RemoteOutgoingServers;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

/*
 *		Class:			OutgoingServerSubdialog
 *
 *		Description:		Creates and handles the outgoing server subdialog.
 */
final class OutgoingServerSubdialog extends AbstractServerSubdialog {
	private static final Log			log					= new LogFile();				// error logging
	/**
	 * Static, so it is shared by every subdialog. Constructing a new one replaces the servers seen
	 * by all existing instances.
	 */
	private static RemoteOutgoingServers remoteServers;									// remote outgoing servers
	/**
	 * Filled once per instance on the first list init, and only when a mail clients instance
	 * exists; otherwise it stays null.
	 */
	private RemoteOutgoingServers		mailClientServers;									// unused mail client outgoing servers

	/*************************************************************************
	 *
	 *				public method definitions
	 *
	 *************************************************************************/

	/*
	 *		Method:			updateServer
	 *
	 *		Description:		Updates the current server.
	 */
	public final void updateServer () {
		getLog().println ("updating server");								// log update
		updateServerOptions (remoteServers);								// finish common update work
		}

	/*
	 *		Method:			serverExists
	 *
	 *		Description:		Checks whether the current server exists.
	 */
	public final boolean serverExists() {
		// A null or empty name counts as existing, so it is never accepted as a new server name.
		boolean				ok				= true;									// assume server exists
		String				name			= getName ();							// get name
		if ((name != null) && (name.length() > 0)) {
			ok = !isServerNameUnique (name);}											// we have a valid name
		getLog().println (name + " exists: " + ok);
		return ok;
		}

	/*************************************************************************
	 *
	 *				protected method definitions
	 *
	 *************************************************************************/

	/*
	 *		Method:			isServerNameUnique
	 *
	 *		Description:		Checks if the given server name is unique.
	 */
	protected final boolean isServerNameUnique (String name) {
		boolean				unique		= true;										// assume server name is unique
		// With no remote servers set, every name is unique.
		if (remoteServers != null) {													// we have remote servers
			unique = !remoteServers.exists (name);
			}
		return unique;
		}

	/*
	 *		Method:			getServer
	 *
	 *		Description:		Gets remote outgoing server with the given name.
	 */
	protected final boolean getServer (String name) {
		boolean				serverKnown		= false;				// default unknown server
		serverKnown = getServer (name, remoteServers, mailClientServers);
		return serverKnown;
		}

	/*
	 *		Method:			initLabels
	 *
	 *		Description:		Initializes labels.
	 */
	protected final void initLabels() {
		// The gui gets the same prefix, so the labels of both use one value.
		serverNamePrefix = "Outgoing";
		gui.initLabels (serverNamePrefix);												// init gui labels
		serverNameRequiredTitle = Localize.strings().getString ("OutgoingServerNameRequiredTitle");
		serverNameQuestion = Localize.strings().getString ("OutgoingServerQuestion");	// get the server name message
		serverNameNeeded = Localize.strings().getString ("OutgoingServerNeeded");		// get name needed message
		portWarning1  = Localize.strings().getString ("OutgoingPortNumberRequired1");
																				// port warning title
		portWarning2  = Localize.strings().getString ("OutgoingPortNumberRequired2");
		}

	/*
	 *		Method:			initLists
	 *
	 *		Description:		Initializes lists.
	 */
	protected final void initLists() {
		gui.initLists ();																// init gui lists
		initServerNamesList();
		}

	/*
	 *		Method:			getLog
	 *
	 *		Description:		Returns the log file.
	 */
	protected final Log getLog() {
		return (log);
		}

	/*
	 *		Method:			setRemoteServers
	 *
	 *		Description:		Sets the remote servers.
	 */
	protected static final void setRemoteServers (RemoteOutgoingServers newRemoteServers) {
		remoteServers = newRemoteServers;
		}

	/*************************************************************************
	 *
	 *				private method definitions
	 *
	 *************************************************************************/

	/*
	 *		Method:			initServerNamesList
	 *
	 *		Description:		Initializes the server names list.
	 */
	private final void initServerNamesList() {
		// Computed against the remote servers current at the first call. This instance does not
		// refresh it when they change later.
		if ((mailClientServers == null) && (MailClientsInstance.get() != null)) {
			mailClientServers = MailClientsInstance.get ().getUnusedOutgoingServers (remoteServers);}	// ensure we have default client outgoing servers
		initServerList (remoteServers, mailClientServers);								// init server list
		}

	/*
	 *		Method:			initFields
	 *
	 *		Description:		Initializes our fields.
	 */
	private final void initFields() {
		mailClientServers			= null;
		}

	/*
	 * 		Constructor:
	 *
	 * 		Description:		Constructor.
	 */
	public OutgoingServerSubdialog(RemoteOutgoingServers newRemoteServers) {
		initFields ();																	// init our fields
		// Replaces the static servers for every subdialog, and is set before the gui is created.
		setRemoteServers (newRemoteServers);
		gui = new OutgoingServerGui (newServerHint);									// create outgoing server gui
		} 
	}
