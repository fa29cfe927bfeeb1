package com.solmevia.envelopes.control;

import com.solmevia.io.Log;

import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Base for the email address and user name part of a dialog. Subclasses supply the panel, its
 * fields and the Log that basicInfoOk writes to.
 */
abstract class AbstractAddressSubdialog extends JPanel {
  /**
   * If an error occurs while executing the dialog, we record information
   * about the error.
   */
  protected String errorTitle;
  protected String errorMessage;
  
  /**
   * Get a message with the reason for the error, if any, that occurred
   * while executing the dialog.
   * 
   * @return an error message
   */
  public String getErrorMessage() {
    return errorMessage;
  }
  
  /**
   * Get a brief title describing the error, if any, that occurred
   * while executing the dialog.
   * 
   * @return an error title
   */
  public String getErrorTitle() {
    return errorTitle;
  }
  
  /**
   * Return true if the Ok button should be enabled based on checking
   * basic configuration information for possible problems.
   * 
   * @return whether to enable the Ok button
   */
  public boolean basicInfoOk() {
    // The base check finds no problems and always returns true; a subclass overrides this to add
    // its own checks.
    boolean ok = true;
    // getLog is abstract, so a subclass must return a usable Log before basicInfoOk is called.
    getLog().println( "configuration ok " + ok );
    return ok;
  }
  
  /**
   * Get the JTextField to focus on.
   * @return the JTextField on which to set the focus
   */
  public JTextField getFirstTextField() {
    // The base panel has no such field, so callers must handle null unless a subclass overrides
    // this.
    return null;
  }
  
  /**
   * Get the primary JComboBox defined on the panel.
   * @return the first JComboBox defined
   */
  public JComboBox getFirstComboBox() {
    return null;
  }
  
  /**
   * Get the new server button.
   * @return the new server button
   */
  public JButton getNewButton() {
    return null;
  }
  
  /**
   * Set the list of email addresses.
   * @param emailAddressList the list of email addresses
   */
  public void setEmailAddressList( List emailAddressList ) {
    // We don't use the email address list
  }
  
  /**
   * Get the email address field.
   * @return the email address combo box
   */
  public abstract Object getEmailAddressField();
  
  /**
   * Get the user name field.
   * @return the user name combo box
   */
  public abstract Object getUserNameField();
  
  /**
   * The base never reports a change.
   */
  public boolean addressChanged() {
    return false;
  }
  
  /**
   * Create the panel that contains the email address
   * and user name fields and buttons. The dialog adds
   * this panel to the dialog's main panel.
   * 
   * @return the panel containing the email address subfields
   */
  public abstract JPanel createPanel();
  
  /**
   * Initialize the values for the emailAddress and userName
   * fields.
   * 
   * @param newEmailAddress the email address to use
   * @param newUserName the user name to use
   */
  public abstract void initFields( String newEmailAddress, String newUserName );
  
  /**
   * Enable or disable fields depending on whether the main dialog
   * is enabled.
   * 
   * @param enabled True if the fields should be enabled, False for disabled
   */
  public abstract void setEnabledFields( boolean enabled );
  
  /**
   * Get the user name.
   * 
   * @return the user name
   */
  public abstract String getUserName();
  
  /**
   * Get the email address.
   * 
   * @return the email address
   */
  public abstract String getEmailAddress();
  
  /**
   * Set the user name.
   * 
   * @param newName the new name
   */
  protected abstract void setUserName( String newName );
  
  protected abstract Log getLog();
  
  /**
   * Create the initial error title and message strings.
   */
  private final void initErrors() {
    // Empty strings keep both error getters from returning null until an error is recorded.
    errorTitle = "";
    errorMessage = "";
  }
  
  /**
   * Initialize an AbstractAddressSubdialog object.
   */
  AbstractAddressSubdialog() {
    super();
    // initErrors is private, so a subclass cannot override it while this constructor runs.
    initErrors();
  }
}
