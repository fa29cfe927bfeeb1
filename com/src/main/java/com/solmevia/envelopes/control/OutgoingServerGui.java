package com.solmevia.envelopes.control;

import com.solmevia.envelopes.io.OutgoingServer;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.util.Vector;

/*
 *		Class:			OutgoingServerGui
 *
 *		Description:		Creates the outgoing server gui.
 *						Handles creation of the gui panel for outgoing mail server creation, deletion,
 *						and modification.
 */
final class OutgoingServerGui extends AbstractServerGui {
	private static final Log			log					= new LogFile();				// error logging

	/*************************************************************************
	 *
	 *				protected method definitions
	 *
	 *************************************************************************/

	/*
	 *		Method:			initDefaults
	 *
	 *		Description:		Initializes our default protocol, link security, and port.
	 */
	protected final void initDefaults() {
		// The default protocol and link security must be entries of the lists built in initLists,
		// where they are the first entry of each.
		defaultPort = OutgoingServer.DefaultPort;		// default outgoing mail port
		defaultProtocol = "SMTP";						// default outgoing mail protocol
		defaultLinkSecurity = "auto";					// default outgoing mail link security
		}

	/*
	 *		Method:			initLabels
	 *
	 *		Description:		Initializes our labels.
	 */
	protected final void initLabels (String namePrefix) {
		// The subdialog calls this with its own prefix, "Outgoing", so both hold the same value.
		serverNamePrefix = namePrefix;
		serverNameLabelString = Localize.strings().getString ("OutgoingServerLabel");
																	// get the server name label
		newFirstServerTip = Localize.strings().getString ("AddFirstOutgoingServerTip");
																	// get tool tip
		newNextServerTip = Localize.strings().getString ("AddNextOutgoingServerTip");
																	// get tool tip
		}

	/*
	 *		Method:			initLists
	 *
	 *		Description:		Initializes our server protocol and link security lists.
	 */
	protected final void initLists() {
		// SMTP is the only outgoing protocol offered. The link security order puts the default,
		// auto, first.
		serverProtocolsList = new Vector();				// list of server protocols
		serverProtocolsList.add ("SMTP");				// smtp mail
		linkSecurityList = new Vector();				// list of link security protocols
		linkSecurityList.add ("auto");					// auto sense link security
		linkSecurityList.add ("none");					// no link security
		linkSecurityList.add ("SSL");					// SSL link security
		linkSecurityList.add ("TLS");					// TLS link security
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
	 * 		Constructor:
	 *
	 * 		Description:		Constructor.
	 *
	 * 		Inputs:
	 *						newHint					Hint passed on to the base class.
	 */
	public OutgoingServerGui(String newHint) {
		// All state lives in the base class; this class only supplies the outgoing values through
		// its init methods.
		super(newHint);		// pass-through constructor
		} 
	}
