/*
 * Shows an account's email address and user name as labels beside localized captions, laid out in
 * two grid rows. createPanel creates the labels through instantiateFields and then lays them out.
 * initFields, setEnabledFields and the getters all work on those labels, so createPanel must run
 * before any of them. The getters read the labels' text, and the field accessors return the label
 * components themselves.
 */
package com.solmevia.envelopes.control;

import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.UiLayoutUtilities;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

class ChangeAddressSubdialog extends AbstractAddressSubdialog
	{
	private static final Log log                         = new LogFile();
	private       JLabel    userNameLabel;
	private       JLabel    userNameDisplay;
	private       JLabel    emailAddressLabel;
	private       JLabel    emailAddressDisplay;

	public JPanel createPanel()
		{
		// instantiateFields creates both captions and both display labels, which must exist before
		// they are added to the grid.
		JPanel panel = instantiateFields();
		GridBagControl gc = new GridBagControl(panel);
		gc.add(GridBagControl.getLabelForTextConstraints(),
								emailAddressLabel);
		gc.add(GridBagControl.getTextConstraints(), emailAddressDisplay);
		gc.endRow();
		gc.add(GridBagControl.getLabelForTextConstraints(),
								userNameLabel);
		gc.add(GridBagControl.getTextConstraints(), userNameDisplay);
		gc.endRow();
		log.println("created panel");
		return panel;
		}

	/**
	 * Only the display labels change; the captions keep their localized text.
	 */
	public void initFields(String emailAddress, String userName)
		{
		emailAddressDisplay.setText(emailAddress);
		userNameDisplay.setText(userName);
		log.println("inited fields");
		log.println("   emailAddress: " + emailAddress);
		log.println("       userName: " + userName);
		}

	public void setEnabledFields(boolean enabled)
		{
		emailAddressDisplay.setEnabled(enabled);
		userNameDisplay.setEnabled(enabled);
		}

	/**
	 * Reads the text shown in the address label through GetTextField.
	 */
	public String getEmailAddress()
		{
		return GetTextField.getText(emailAddressDisplay);
		}

	public String getUserName()
		{
		return GetTextField.getText(userNameDisplay);
		}

	public void setUserName(String userName)
		{
		userNameLabel.setText(userName);
		}

	/**
	 * Returns the display label component itself, typed as Object.
	 */
	public Object getEmailAddressField()
		{
		return emailAddressDisplay;
		}

	public Object getUserNameField()
		{
		return userNameDisplay;
		}

	protected Log getLog()
		{
		return log;
		}

	private final JPanel instantiateFields()
		{
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		// Adds a 6-pixel margin around the panel.
		panel.setBorder(UiLayoutUtilities.getMarginBorder(6));
		userNameLabel = new JLabel(Localize.strings().getString("UserNameLabel"));
		userNameDisplay = new JLabel();
		userNameDisplay.setName("UserNameDisplay");
		emailAddressLabel = new JLabel(Localize.strings().getString("EmailAddressLabel"));
		emailAddressDisplay = new JLabel();
		emailAddressDisplay.setName("EmailAddressDisplay");
		return panel;
		}
	}
