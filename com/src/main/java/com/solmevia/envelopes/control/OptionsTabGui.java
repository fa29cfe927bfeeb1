package com.solmevia.envelopes.control;

import com.valbeza.ui.GridBagControl;
import com.valbeza.util.Sort;
import com.solmevia.crypto.PrivateStorage;
import com.solmevia.envelopes.io.EmailClients;
import com.solmevia.envelopes.io.GeneralInfo;
import com.solmevia.envelopes.io.ValidateOptions;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/*
 *		Class:			OptionsTabGui
 *
 *		Description:		This class creates the email client and options panel.
 *
 */
final class OptionsTabGui implements ControlConstants {
	/**
	 * Fields below stay null or false until getTab builds the panels, and getTab assigns fresh
	 * components each time it runs.
	 */
	private static final String			BlankString			= " ";						// used for pretty formatting
	private static final Log			log					= new LogFile();					// error logging

	/**
	 * Stays null until getTab builds the clients panel. It also stays null when no client names
	 * are found, so callers of getMailClientBoxes must allow for null.
	 */
	private List						mailClientBoxes;										// email client boxes

	/**
	 * Mirrors the add-validation box. It is set from the stored code when the panel is built and
	 * refreshed by changeValidation. setButtonsEnabled and updateValidationCode read it rather
	 * than the box.
	 */
	private boolean						addValidation;											// add validation code to emails

	/**
	 * These components are null until getTab has run. Methods that use them without a null check
	 * require the tab to be built first.
	 */
	private JCheckBox					autoExchangeKeysBox;
	private JCheckBox					addValidationBox;										// add validation code to emails
	private JCheckBox					selfSignedCertsBox;
	private JTextField					validationField;										// validation code
	private JLabel						validationLabel;										// validation code label
	private JButton						stopButton;												// stop server
	private JButton						newButton;												// create new random code

	/*************************************************************************
	 *
	 *				constructor definitions
	 *
	 *************************************************************************/

	/*
	 * 		Constructor:
	 *
	 * 		Description:		Constructor.
	 */
	OptionsTabGui() {
		initFields ();																	// init our fields
		}

	/*************************************************************************
	 *
	 *				public method definitions
	 *
	 *************************************************************************/

	/*
	 *		Method:			getTab
	 *
	 *		Description:		Returns a tab with the various tab elements strewn inside it.
	 */
	public final JPanel getTab() {
		// Every call builds new components and reassigns the fields, so only the components of the
		// latest tab are tracked.
		JPanel				tab				= new JPanel();							// get new a JPanel
		GridBagControl		gc				= new GridBagControl (tab);

		// add a centered tab title label
		JLabel				title			= new JLabel (Localize.strings().getString ("OptionsTitle"),
																JLabel.CENTER);			// create title label
		title.setFont (ControlUtil.getInstance().getBoldFont (title.getFont()));			// use a bold font
		gc.addCentered (title);																// add title to panel
		gc.endRow();

		// add a centered options panel immediately below the title
		gc.addCentered (getSettingsPanel ());
		log.println ("created tab");
		return tab;																			// return the tab
		}

	/*
	 *		Method:			updateValidationCode
	 *
	 *		Description:		Updates the validation code if it has been changed.
	 */
	public final void updateValidationCode() {
		// Does nothing before the tab is built, so it may be called at any time.
		if (validationField != null) {						// if we have a validation field
			String			newCode		= "";					// create an empty string

			// With validation off the new code stays empty, so a stored code is cleared if
			// isValidationCodeValid accepts the empty string.
			if (addValidation)								// if we need to add the validation code
				newCode = GetTextField.getText (validationField);
																// get the current validation code
			setValidationCode (newCode);					// update the validation code string
			}
		}

	/*
	 *		Method:			changeValidation
	 *
	 *		Description:		Updated the validation elements when the validation box is changed.
	 */
	public final void changeValidation() {
		// Requires the tab to be built, because every component here is used without a null check.
		addValidation = getAddValidationBox().isSelected ();			// get whether we should add validation
		getValidationLabel().setEnabled (addValidation);				// enable validation label accordingly
		getValidationField().setEnabled (addValidation);				// enable validation field accordingly
		getNewButton().setEnabled (addValidation);						// enable new button accordingly

		if (addValidation) {											// if we are adding validation code
			String		code		= GetTextField.getText (getValidationField());
			// Only an empty field gets a fresh code. Unchecking never clears the field, so
			// unchecking and rechecking keeps a code the user typed.
			if ((code == null) || (code.length() <= 0))					// if the code isn't already set
				genNewValidationCode ();								// generate a new validation code
			}
		}

	/*
	 *		Method:			genNewValidationCode
	 *
	 *		Description:		Replaces the current validation code with a new randomly
	 *						generated code.
	 */
	public final void genNewValidationCode() {
		String				code		= PrivateStorage.createPassphrase (5);		// generate a new code
		getValidationField().setText (code);										// set the validation field
		log.println ("generated validation code");
		}

	/*
	 *		Method:			changeSelfSignedCerts
	 *
	 *		Description:		Updates the general info with whether or not to accept
	 *						self-signed certificates.
	 */
	public final void changeSelfSignedCerts() {
		// Each change is written straight into the general info. Without general info the box
		// state is not recorded anywhere.
		GeneralInfo			generalInfo		= ControlOptions.get().getGeneralInfo();	// get general info
		if (generalInfo != null) {											// if we have general info
			boolean				selfSignedCertsOk
								= getSelfSignedCertsBox().isSelected ();	// check if we should accept self-signed certs
			generalInfo.setSelfSignedCertsOk (selfSignedCertsOk);			// update general info with current box state
			}
		}

	/*
	 *		Method:			changeMailClients
	 *
	 *		Description:		Finds the mail client check box that was changed and returns it.
	 */
	public final JCheckBox changeMailClients (Object object) {
		// Requires the client boxes to exist, because getSelectedBox iterates the list without a
		// null check. Returns null when object is none of the boxes.
		JCheckBox			changedBox		= getSelectedBox (object, getMailClientBoxes ());
		return changedBox;																// return the changed box
		}

	/*
	 *		Method:			getMailClientBoxes
	 *
	 *		Description:		Returns mail client check boxes.
	 */
	public final List getMailClientBoxes() {
		return (mailClientBoxes);
		}

	/*
	 *		Method:			getAutoExchangeBox
	 *
	 *		Description:		Returns the auto-exchange keys box.
	 */
	public final JCheckBox getAutoExchangeBox() {
		return (autoExchangeKeysBox);
		}

	/*
	 *		Method:			getSelfSignedCertsBox
	 *
	 *		Description:		Returns the self signed certs box.
	 */
	public final JCheckBox getSelfSignedCertsBox() {
		return (selfSignedCertsBox);
		}

	/*
	 *		Method:			getAddValidationBox
	 *
	 *		Description:		Returns whether we add a validation code to our envelopes.
	 */
	public final JCheckBox getAddValidationBox() {
		return (addValidationBox);
		}

	/*
	 *		Method:			getValidationLabel
	 *
	 *		Description:		Returns the validation label.
	 */
	public final JLabel getValidationLabel() {
		return (validationLabel);
		}

	/*
	 *		Method:			getValidationField
	 *
	 *		Description:		Returns the validation field.
	 */
	public final JTextField getValidationField() {
		return (validationField);
		}

	/*
	 *		Method:			getNewButton
	 *
	 *		Description:		Returns the new code generation button.
	 */
	public final JButton getNewButton() {
		return (newButton);
		}

	/*
	 *		Method:			getStopButton
	 *
	 *		Description:		Returns the stop button.
	 */
	public final JButton getStopButton() {
		return (stopButton);
		}

	/*
	 *		Method:			stopButtonEnabled
	 *
	 *		Description:		Sets whether the stop button is enabled (only if the server is up).
	 */
	public final void stopButtonEnabled(boolean enabled){
		// Enabling only takes effect while the server is up, but disabling always applies. This
		// method therefore never enables the stop button for a stopped server.
		if (enabled){
			stopButton.setEnabled(EnvelopesServer.isUp());
		}
		else{
			stopButton.setEnabled(enabled);
		}
	}

	/*
	 *		Method:			setButtonsEnabled
	 *
	 *		Description:		Activates or inactivates the general info buttons.
	 */
	public final void setButtonsEnabled(boolean enable) {
		// The client boxes may be absent when no clients were found. The other components are
		// assumed to be built.
		if	(mailClientBoxes != null) {						// if we have mail client boxes
			Iterator		iterator		= mailClientBoxes.iterator();
																// get a list iterator
			while	(iterator.hasNext()) {						// loop through the list
				JCheckBox		mailClientBox	= (JCheckBox)iterator.next();
																// get the next mail client box
				mailClientBox.setEnabled (enable);				// set the enabled state
				}
			}
		autoExchangeKeysBox.setEnabled (enable);
		selfSignedCertsBox.setEnabled (enable);
		addValidationBox.setEnabled (enable);
		// Enabling restores the validation label, field and button to the add-validation state
		// instead of forcing them on. Disabling turns all three off.
		if	(enable) {
			validationLabel.setEnabled (addValidation);
			validationField.setEnabled (addValidation);
			newButton.setEnabled (addValidation);}
		else {validationLabel.setEnabled (enable);
			validationField.setEnabled (enable);
			newButton.setEnabled (enable);}
		stopButtonEnabled(enable);
		}

	/*************************************************************************
	 *
	 *				private method definitions
	 *
	 *************************************************************************/

	/*
	 *		Method:			getSettingsPanel
	 *
	 *		Description:		Returns the settings panel.
	 */
	public final JPanel getSettingsPanel() {
		// Rows run top to bottom: clients, auto-exchange, certificates, validation, then stop
		// button, with a blank row between each. Each sub-panel assigns its component field while
		// it is built.
		JPanel				panel			= new JPanel();							// get new a JPanel
		GridBagControl		gc				= new GridBagControl (panel);

		// add a client panel option group label
		gc.endRow (GridBagControl.getListConstraints(), getClientsPanel());
		gc.addBlankRow ();

		// add the auto-exchange keys and certificate panels
		gc.endRow (GridBagControl.getCheckBoxConstraints(), getAutoExchangePanel());
		gc.addBlankRow ();
		gc.endRow (GridBagControl.getCheckBoxConstraints(), getCertsPanel());
		gc.addBlankRow ();

		// add a validation code panel
		gc.endRow (GridBagControl.getCheckBoxConstraints(), getValidationPanel());
		gc.addBlankRow ();

		// add a stop button panel
		gc.endRow (GridBagControl.getCheckBoxConstraints(), getStopButtonPanel());
		return panel;
		}

	/*
	 *		Method:			getClientsPanel
	 *
	 *		Description:		Returns the mail clients panel.
	 */
	private final JPanel getClientsPanel() {
		JPanel				panel			= new JPanel();							// get new a JPanel
		GridBagControl		gc				= new GridBagControl (panel);

		JLabel				label			= new JLabel (BlankString +
																Localize.strings().getString ("ActiveMailClients"));
																// format label for pretty appearance
		label.setToolTipText (Localize.strings().getString ("ActivateMailClientLabelTip"));
																// create tool tip
		gc.add (GridBagControl.getListConstraints(), label);				// add label
		// On failure an Unknown label stands in for the boxes, so the panel is still shown.
		if (addMailClientBoxes (gc))									// try adding mail client boxes
			log.println ("added mail clients");					// log success
		else {
			log.println ("unable to add mail clients");			// log failure
			}
		return panel;
		}

	/*
	 *		Method:			addMailClientBoxes
	 *
	 *		Description:		Adds mail client boxes to the panel.
	 */
	private final boolean addMailClientBoxes (GridBagControl gc) {
		boolean				ok				= true;									// assume best case scenario
		EmailClients 		emailClients	= ControlOptions.get().getEmailClients(); // get email clients
		// A missing client list and an empty name list are treated alike. Both fail, show Unknown
		// and leave mailClientBoxes as it was.
		if (emailClients == null) {													// if we don't have email clients
			ok = false;																// note our failure
			log.println ("no email clients");}									// log failure
		else {																		// we have email clients
			List				activeNames		= emailClients.getActiveClients();	// get active mail clients
			List				names			= emailClients.getClientList();		// get list of all names
			if ((names != null) && (names.size() > 0))								// if we have names to connect
				ok = addMailClientBoxes (gc, names, activeNames);					// add client boxes with names
			else {																	// we don't have names
				ok = false;																// note our failure
				log.println ("no email clients");}									// log failure
			}
		if (!ok) {																	// if we failed
			gc.add (GridBagControl.getListConstraints(), new JLabel ("Unknown"));}	// add an unknown label
		// The row is ended in every case, so the following rows start below the clients.
		gc.endRow();
		return ok;
		}

	/*
	 *		Method:			addMailClientBoxes
	 *
	 *		Description:		Adds mail client boxes to the panel.
	 */
	private final boolean addMailClientBoxes (GridBagControl gc, List names, List activeNames) {
		boolean				ok				= true;									// assume best case scenario
		// Each call makes a new list. Boxes from an earlier build are then no longer found by
		// changeMailClients or toggled by setButtonsEnabled.
		mailClientBoxes = new Vector();												// get vector for our boxes
		// Boxes are added in the order names has after this call. Every element must be a String
		// because of the cast below.
		Sort.list (names);															// sort names
		for (Iterator iterator = names.iterator(); iterator.hasNext();) {			// loop through names
			String				name			= (String)iterator.next();					// get name
			JCheckBox			mailClientBox	= new JCheckBox (name);						// create a check box with name
			// A null active list means no client starts checked. Matching uses String equality, so
			// case must agree.
			if ((activeNames != null) && (activeNames.contains (name))) 				// if client is active
				mailClientBox.setSelected (true);										// set check box for client
			String				tip				= Localize.strings().getString ("ActivateMailClientTip", name);
																						// set creation tool tip
			mailClientBox.setToolTipText (tip);											// create tool tip
			mailClientBoxes.add (mailClientBox);										// save client check box
			gc.add (GridBagControl.getListConstraints(), mailClientBox);				// add client check box
			}
		log.println ("mail clients: " + names);
		// Always true once names is non-empty; the calling method handles the failing cases.
		return ok;
		}

	/*
	 *		Method:			getAutoExchangePanel
	 *
	 *		Description:		Returns the auto-exchange keys panel.
	 */
	private final JPanel getAutoExchangePanel() {
		JPanel				panel			= new JPanel();							// get new a JPanel
		GridBagControl		gc				= new GridBagControl (panel);

		// Defaults to on when there is no general info, while the certificate box below defaults
		// to off.
		boolean				autoExchangeKeys
											= true;									// default auto-exchange
		GeneralInfo			generalInfo		= ControlOptions.get().getGeneralInfo();	// get general info
		if (generalInfo != null)							// if we have general info
			autoExchangeKeys = generalInfo.autoExchangeKeys();
																// get auto-exchange keys

		autoExchangeKeysBox = new JCheckBox (Localize.strings().getString ("AutoExchangeKeys"));
		autoExchangeKeysBox.setToolTipText (Localize.strings().getString ("AutoExchangeKeysTip"));
		autoExchangeKeysBox.setSelected (autoExchangeKeys);
		autoExchangeKeysBox.setName ("AutoExchangeBox");
		gc.endRow (GridBagControl.getCheckBoxConstraints(), autoExchangeKeysBox);

		return panel;
		}

	/*
	 *		Method:			getCertsPanel
	 *
	 *		Description:		Returns the certs panel.
	 */
	private final JPanel getCertsPanel() {
		JPanel				panel			= new JPanel();							// get new a JPanel
		GridBagControl		gc				= new GridBagControl (panel);

		boolean				selfSignedCertsOk
											= false;								// default self-signed certs setting
		GeneralInfo			generalInfo		= ControlOptions.get().getGeneralInfo();	// get general info
		if (generalInfo != null)							// if we have general info
			selfSignedCertsOk = generalInfo.selfSignedCertsOk();
																// get whether to accept self signed certs

		selfSignedCertsBox = new JCheckBox (Localize.strings().getString ("AcceptSelfSignedCerts"));
		selfSignedCertsBox.setToolTipText (Localize.strings().getString ("AcceptSelfSignedCertsTip"));
		selfSignedCertsBox.setSelected (selfSignedCertsOk);
		selfSignedCertsBox.setName ("SelfSignedCertBox");
		gc.endRow (GridBagControl.getCheckBoxConstraints(), selfSignedCertsBox);
		return panel;
		}

	/*
	 *		Method:			getStopButtonPanel
	 *
	 *		Description:		Returns the stop button panel.
	 */
	private final JPanel getStopButtonPanel() {
		JPanel				panel			= new JPanel();							// get new a JPanel
		GridBagControl		gc				= new GridBagControl (panel);			// attach gridBag control
		
		String				tips			= Localize.strings().getString ("StopButtonTip");
																		// set button tool tip
		stopButton = ControlUtil.getInstance()
				.getIconButton (Localize.strings().getString ("StopButton"), tips, "stop-tiger.png");
				// Starts enabled whatever the server state; only stopButtonEnabled ties it to
				// EnvelopesServer.isUp.
				stopButton.setEnabled(true);							// set initial value
				stopButton.setName ("StopButton");
		
		String				stopButtonTip
															= Localize.strings().getString ("StopButtonTip");
				JLabel		label			= new JLabel (BlankString +
						Localize.strings().getString ("StopButtonLabel"));
																				// create stop button label
				label.setToolTipText (stopButtonTip);													// set label tool tip
				gc.add (GridBagControl.getLabelForTextConstraints(), stopButton);	// add stop button
		gc.endRow (label);
		return panel;
		}
	
	/*
	 *		Method:			getValidationPanel
	 *
	 *		Description:		Returns the validation code panel.
	 */
	private final JPanel getValidationPanel() {
		final int			MinFieldWidth	= 5;									// minimum field width

		JPanel				panel			= new JPanel();							// get new a JPanel
		GridBagControl		gc				= new GridBagControl (panel);			// attach gridBag control
		
		String				codeTip			= Localize.strings().getString ("ValidationTip");
																					// get validation code tool tip
		String				code			= getValidationCode();					// get current code
		// Validation is on only if the stored code has non-blank text. For example, "   " leaves
		// it off, while the field still shows the three spaces.
		addValidation = false;															// do not add validation code
		if (code.trim().length() > 0)													// if we have a code
			addValidation = true;														// add validation code to envelopes

		addValidationBox = new JCheckBox (Localize.strings().getString ("AddValidation"));
		addValidationBox.setToolTipText (Localize.strings().getString ("AddValidationTip"));
		addValidationBox.setSelected (addValidation);
		addValidationBox.setName ("AddValidationBox");
		gc.add (GridBagControl.getTextConstraints(), addValidationBox);
		gc.addBlankCell();

		validationLabel = new JLabel (Localize.strings().getString ("ValidationCode"));
																					// create validation code label
		validationLabel.setToolTipText (codeTip);										// set label tool tip
		validationLabel.setEnabled (addValidation);
		gc.add (GridBagControl.getLabelForTextConstraints(), validationLabel);

		// MinFieldWidth sets the column count used for the field's preferred width, not a limit on
		// the code length.
		validationField	= new JTextField (MinFieldWidth);			// create field for validation code
		validationField.setText (code);								// get current validation code
		validationField.setName ("ValidationField");
		validationField.setToolTipText (codeTip);					// set field tool tip
		validationField.setEnabled (addValidation);					// enable or disable accordingly
		gc.add (GridBagControl.getTextConstraints(), validationField);	// add validation field
		gc.add (new JLabel (" "));									// add space

		String				tips			= Localize.strings().getString ("NewValidationTip");
																	// set button tool tip
		newButton = ControlUtil.getInstance()
				.getIconTextButton (Localize.strings().getString ("NewButton"), tips, "new-tiger.png");
		newButton.setEnabled (addValidation);						// enable or disable accordingly
		newButton.setName ("NewCodeButton");
		gc.add (newButton);
		gc.endRow();
		log.println ("created validation panel");
		return panel;																// return the panel
		}

	/*
	 *		Method:			getValidationCode
	 *
	 *		Description:		Gets the current validation code.
	 */
	private final String getValidationCode() {
		// Never returns null. Missing general info or a missing code becomes an empty string, so
		// callers can trim the result directly.
		String				code			= null;									// clear the code
		GeneralInfo			generalInfo		= ControlOptions.get().getGeneralInfo();	// get general info
		if	(generalInfo != null) {								// if we have general info
			code = generalInfo.getValidationCode();							// get the current validation code
			}
		if	(code == null)													// if we don't have a code
			code = "";															// clear the code
		return code;
		}

	/*
	 *		Method:			setValidationCode
	 *
	 *		Description:		Sets the validation code if it has been changed.
	 */
	private final void setValidationCode (String newCode) {
		GeneralInfo			generalInfo		= ControlOptions.get().getGeneralInfo();	// get general info
		if (generalInfo != null) {								// if we have general info
			String				originalCode	= generalInfo.getValidationCode();
																				// get current validation code
			if (originalCode == null)													// if we don't have a code
				originalCode = "";														// clear the code
			// A null stored code counts as empty, so an empty new code against an unset code is no
			// change and skips validation.
			if (newCode.equals (originalCode))
				log.println ("no change to validation code");
			else {																		// validation code has changed
				// An invalid code is not saved and the user gets a note. The field keeps the typed
				// text, so field and stored code differ until the next update.
				if (ValidateOptions.getInstance().isValidationCodeValid (newCode)) {	// if the new code is valid
					generalInfo.setValidationCode (newCode);								// save the new code
					log.println ("updated validation code");}
				else {																		// the new code is invalid
					String				max				= String.valueOf (100);
					ControlUtil.getInstance().note (Localize.strings().getString ("ValidationCodeError", max));
					log.println ("validation code invalid: " + newCode);
					}
				}
			}
		}

	/*
	 *		Method:			getSelectedBox
	 *
	 *		Description:		Finds the mail client check box that was changed and returns it.
	 */
	private final JCheckBox getSelectedBox (Object object, List boxes) {
		JCheckBox			selectedBox		= null;									// default selection
		Iterator			iterator		= boxes.iterator();						// get list iterator
		
		// Stops at the first box equal to object and returns null if none matches; only a match is
		// logged.
		while	(iterator.hasNext() && (selectedBox == null)) {							// loop through remaining boxes
			JCheckBox			box				= (JCheckBox)iterator.next();			// get next box
			if	(box.equals (object)) {
				selectedBox = box;
				log.println ("changed " + box.getText());}}
		return selectedBox;																// return the selected box
		}

	/*
	 *		Method:			initFields
	 *
	 *		Description:		Initializes our fields.
	 */
	private final void initFields() {
		// Everything starts empty or off; the panel builders assign the components.
		mailClientBoxes			= null;
		addValidation			= false;
		addValidationBox		= null;
		selfSignedCertsBox		= null;
		validationField			= null;
		validationLabel			= null;
		stopButton				= null;
		newButton				= null;
		}
	}
