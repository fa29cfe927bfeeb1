/*
 * Provides the name-and-address part of the add-account dialog: an editable combo of candidate
 * addresses, a user name field and a "new" button. setEmailAddressList fills the combo, always
 * ending with a localized hint entry once the combo exists. initFields then selects an address and
 * fills the name. basicInfoOk validates the address first, then the name. Failures set the
 * inherited errorTitle and errorMessage for the caller and move focus to the offending field.
 * activeEmailAddress remembers the last accepted selection, so addressChanged can tell real
 * changes from repeats.
 */
package com.solmevia.envelopes.control;

import com.valbeza.ui.ButtonsIcons;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.UiLayoutUtilities;
import com.solmevia.envelopes.io.EmailAccounts;
import com.solmevia.envelopes.io.ValidateOptions;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.ComboBoxEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * Set the user's name and email address for a new account
 */
final class AddAddressSubdialog extends AbstractAddressSubdialog {
	/**
	 * Column count given to the user name text field.
	 */
	private static final int MinFieldWidth = 20;
    private static final Log log = new LogFile();
    
    /**
     * Accounts already configured; an address found here is rejected as a duplicate.
     */
    private final EmailAccounts tigerAccounts;
    private JLabel userNameLabel;
    private JTextField userNameField;
    private JLabel emailAddressLabel;
    private JComboBox emailAddressCombo;
    private JButton newButton;
    
    private List emailAddressList;
    /**
     * Last selection seen by setEmailAddressList or addressChanged; an empty string means none.
     */
    private String activeEmailAddress;
	
	
	public final JComboBox getFirstComboBox() {
		
		return emailAddressCombo;
	}
	
	public final JButton getNewButton() {
	    
	    return newButton;
	}

	/**
	 * Short-circuits: the user name is checked only when the address passes. The error text
	 * therefore always describes the first failure.
	 */
	public final boolean basicInfoOk() {
		boolean ok;
		
		getLog().println("verifying name and address");
		ok = emailAddressOk();
        if (ok) {
            ok = userNameOk();
        }
		getLog().println("configuration ok: "+ok);
		return ok;
	}
    
    /**
     * Components must be created by instantiateFields before they are laid out. Row one holds the
     * address label, combo, a blank cell and the new button; row two holds the name label and
     * field.
     */
    public final JPanel createPanel() {
		JPanel panel;
        GridBagControl gc;
        
        panel = instantiateFields();
        gc = new GridBagControl(panel);
		gc.add(GridBagControl.getLabelForTextConstraints(), emailAddressLabel);
		gc.add(GridBagControl.getTextConstraints(), emailAddressCombo);
		gc.addBlankCell();
		gc.add(newButton);
		gc.endRow();
		
		gc.add(GridBagControl.getLabelForTextConstraints(), userNameLabel);
		gc.add(GridBagControl.getTextConstraints(), userNameField);
		gc.endRow();
		
		getLog().println("created panel");
		return panel;
    }
    
	/**
	 * The colour is chosen from the editor text before the new address is selected, so it reflects
	 * the current content. While the hint is showing, the text turns red and the name is cleared.
	 * Otherwise a blank name is derived from the given address.
	 */
	public final void initFields(String emailAddress,String userName) {
		ComboBoxEditor editor;
		JTextComponent component;
		String name = userName;
		String newText;
		
        editor = emailAddressCombo.getEditor();
        component = (JTextComponent)(editor.getEditorComponent());
	    newText = GetTextField.getText(emailAddressCombo);
	    if (Localize.strings().getString("NewEmailAddressHint").equals(newText)) {
			component.setForeground(Color.red);
			name = "";
	    } else {
			component.setForeground(Color.black);
			if (name.length() <= 0) {
			    name = EmailUtil.getInstance().getUserName(emailAddress);
			}
	    }
		
		emailAddressCombo.setSelectedItem(emailAddress);
	    userNameField.setText(name);
		
		getLog().println("inited fields");
		getLog().println("   emailAddress: "+emailAddress);
		getLog().println("       userName: "+name);
	}
	
	public final void setEnabledFields(boolean enabled) {
		
		newButton.setEnabled(enabled);
		emailAddressCombo.setEnabled(enabled);
		userNameField.setEnabled(enabled);
		getLog().println("enabled address fields: "+enabled);
	}
	
	public final String getEmailAddress() {
		
		return GetTextField.getText(emailAddressCombo);
	}
	
	public final String getUserName() {
		
		return GetTextField.getText(userNameField);
	}
	
	public final void setUserName(String userName) {
	
		userNameField.setText(userName);
	}
	
	public final Object getEmailAddressField() {
	    
	    return emailAddressCombo;
	}
	
	public final Object getUserNameField() {
	    
	    return userNameField;
	}
    
	/**
	 * Called before createPanel, this only stores the list and the active address, because the
	 * combo does not exist yet. Called afterwards, it rebuilds the combo with the first address as
	 * the active item and appends the hint as the last entry. A null or empty list becomes an
	 * empty Vector, so instantiateFields can always call toArray.
	 */
	public final void setEmailAddressList(List addressList) {
		String newAddressHint = Localize.strings().getString("NewEmailAddressHint");
		Iterator iterator;
		
		emailAddressList = addressList;
		
		if ((emailAddressList != null) && !emailAddressList.isEmpty()) {
		    iterator = emailAddressList.iterator();
		    activeEmailAddress = (String)iterator.next();
			if (emailAddressCombo != null) {
				emailAddressCombo.removeAllItems();
			    emailAddressCombo.addItem(activeEmailAddress);
			    
			    while (iterator.hasNext()) {
					emailAddressCombo.addItem(iterator.next());
			    }
			}
		} else {
		    emailAddressList = new Vector();
			activeEmailAddress = "";
		}
		
		if (emailAddressCombo != null) {
			emailAddressCombo.addItem(newAddressHint);
		}
	}
    
	/**
	 * Updates the remembered address as a side effect. For example, with "a@x" active, choosing
	 * "b@y" returns true once; a second call with "b@y" still shown returns false.
	 */
	public final boolean addressChanged() {
		boolean changed = false;
		String newEmailAddress;
		
		newEmailAddress = GetTextField.getText(emailAddressCombo);
		if (newEmailAddress.equals(activeEmailAddress)) {
			getLog().println("selected the same email address: "+newEmailAddress);
		} else {
			activeEmailAddress = newEmailAddress;
			changed = true;
			getLog().println("email account changed to "+newEmailAddress);
		}
		
		return changed;
	}
	
    protected final Log getLog() {

        return log;
    }
    
	/**
	 * A blank name first sets the "required" texts. The failure block below then replaces them
	 * with the "invalid" title and message, as it does for any rejected name.
	 */
	private final boolean userNameOk() {
		boolean ok = true;
		String userName;
		
		userName = GetTextField.getText(userNameField);
		if (userName.length() <= 0) {
			errorTitle = Localize.strings().getString("UserNameRequiredTitle");
			errorMessage = Localize.strings().getString("UserNameRequired");
			ok = false;
			getLog().println(errorMessage);
		} else {
		    ok = ValidateOptions.getInstance().isUserNameValid(userName);
		}
		if (!ok) {
			errorTitle = Localize.strings().getString("UserNameInvalidTitle");
			errorMessage = Localize.strings().getString("UserNameInvalid");
			UiLayoutUtilities.setFocus(userNameField);
		}
		getLog().println("user name ok: "+ok);
		return ok;
	}
	
	/**
	 * The hint entry counts as a blank address and is erased from the editor in black. A non-blank
	 * address must be absent from the configured accounts and also pass ValidateOptions; each
	 * check sets its own error texts. The user name is read here only to be logged.
	 */
	private final boolean emailAddressOk() {
		boolean ok = true;
		String emailAddress;
		String newAddressHint;
	    String userName;
	    
		emailAddress = GetTextField.getText(emailAddressCombo);
		getLog().println("email address: "+emailAddress);
	    
	    userName = GetTextField.getText(userNameField);
		getLog().println("user name: "+userName);
		
		newAddressHint = Localize.strings().getString("NewEmailAddressHint");
		if (newAddressHint.equals(emailAddress)) {
			emailAddress = "";
			setComboText(emailAddress,Color.black);
			getLog().println("removed new email address hint");
		}
		
		if (emailAddress.length() <= 0) {
			errorTitle = Localize.strings().getString("EmailAddressRequiredTitle");
			errorMessage = Localize.strings().getString("EmailAddressRequired");
			ok = false;
			getLog().println("email address is blank");
		} else {
			ok = !exists(emailAddress);
		    if (ok) {
				ok = isAddressValid(emailAddress);
		    }
		}
		if (!ok) {
			UiLayoutUtilities.setFocus(emailAddressCombo);
		}
		getLog().println("email address ok: "+ok);
		return ok;
	}
	
	/**
	 * Creates the components but does not lay them out. The combo is seeded from emailAddressList
	 * without the hint, and opens on activeEmailAddress.
	 */
	private final JPanel instantiateFields() {
		JPanel panel;
		ButtonsIcons buttonsIcons;
		String label;
		
	    panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.setBorder(UiLayoutUtilities.getMarginBorder(6));
		
		userNameLabel = new JLabel(Localize.strings().getString("UserNameLabel"));
		userNameField = new JTextField(MinFieldWidth);
		userNameField.setToolTipText(Localize.strings().getString("UserNameTip"));
		userNameField.setName("UserName");
		
		emailAddressLabel = new JLabel(Localize.strings().getString("EmailAddressLabel"));
		emailAddressCombo = new JComboBox(emailAddressList.toArray());
		emailAddressCombo.setName("EmailAddress");
		emailAddressCombo.setEditable(true);
		emailAddressCombo.setToolTipText(Localize.strings().getString("EmailAddressTip"));
		emailAddressCombo. setRequestFocusEnabled(true);
		emailAddressCombo.setSelectedItem(activeEmailAddress);
		
		buttonsIcons = new ButtonsIcons();
		label = Localize.strings().getString("AddAccountButton");
		newButton = buttonsIcons.getIconTextButton(label, "new-tiger.png");
		newButton.setToolTipText(Localize.strings().getString("AddEmailAddressTip"));
		newButton.setName("NewAccountButton");
		
		return panel;
	}
	
	/**
	 * Sets the "invalid address" error texts only on failure.
	 */
	private final boolean isAddressValid(String emailAddress) {
        boolean ok;
        
        ok = ValidateOptions.getInstance().isEmailAddressValid(emailAddress);
        if (ok) {
            getLog().println(emailAddress+" is valid");
        } else {
            errorTitle = Localize.strings().getString("EmailAddressInvalidTitle");
            errorMessage = Localize.strings().getString("EmailAddressInvalid");
            getLog().println("address invalid: "+emailAddress);
        }
        
        return ok;
	}
	
	/**
	 * Returns true when the address is already configured, which means it cannot be added; the
	 * duplicate error texts are set in that case.
	 */
	private final boolean exists(String emailAddress) {
		boolean accountExists = false;
		
		if (tigerAccounts.exists(emailAddress)) {
			accountExists = true;
			errorTitle = Localize.strings().getString("EmailAddressExistsTitle");
			errorMessage = Localize.strings().getString("EmailAddressExists");
			getLog().println(errorMessage);
		} else {
			getLog().println(emailAddress+" does not exist so it can be added");
		}
		return accountExists;
	}
	
    /**
     * Writes directly into the combo's editor text instead of changing the selected item.
     */
    private final void setComboText(String text, Color color) {
		ComboBoxEditor editor;
		JTextComponent component;
		
        editor = emailAddressCombo.getEditor();
        component = (JTextComponent)(editor.getEditorComponent());
		component.setForeground(color);
		component.setText(text);
    }
	
	private final void initDefaults() {
		userNameLabel = null;
		userNameField = null;
		emailAddressLabel = null;
		emailAddressCombo = null;
		newButton = null;
		emailAddressList = null;
		activeEmailAddress = "";
	}

	/**
	 * Create an AddAddressSubdialog
	 */
	public AddAddressSubdialog(EmailAccounts newTigerAccounts) {
		initDefaults();

		tigerAccounts = newTigerAccounts;
		emailAddressList = new Vector();
	}
}
