package com.solmevia.envelopes.control;

import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.util.Sort;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.awt.Color;
import java.awt.Dimension;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;

/**
 *  AccountsTabGui
 *
 *   gui for add/delete email accounts.
 *
 */

final class AccountsTabGui implements ControlConstants {

   private static final Log log = new LogFile();

   private JList jList;		// the list of email accounts

   private JButton showButton;

   private JButton addButton;

   private JButton changeButton;

   private JButton removeButton;

   private JLabel showLabel;

   private JLabel addLabel;

   private JLabel changeLabel;

   private JLabel removeLabel;

   private JLabel status;        // info about current activity in dialogs

   private boolean statusActive;

   //-------------------------------------------------------------------------

   /**
    * creates the main panel with the email accounts in a list and a
    * set of buttons.
    *
    * @param tigerAddresses has a list of all the tiger email addresses.
    *
    */

   public final JPanel getPanel(List tigerAddresses) {

      JPanel panel = new JPanel();
      GridBagControl gc = new GridBagControl(panel);

      gc.endRow(GridBagControl.getTextConstraints(), createListPanel(tigerAddresses));

      gc.addBlankRow();
      status = new JLabel("                                                       ");
      status.setForeground(Color.red);
      if (statusActive) {
         gc.addCentered(status);
      }

      // activate/deactivate buttons as necessary

      enableAccountButtons(tigerAddresses);

      panel.setName("AccountsTab");
      log.println("created " + panel.getName());

      return UiLayoutUtilities.addTitledBorder(panel, Localize.strings().getString("EmailAccountsBorderTitle"),
                                                   TitledBorder.LEFT);
   }

   //-------------------------------------------------------------------------

   /**
    * @return the currently highlighted selection among the email
    * accounts listed.
    */

   public final String getCurrentSelection() {

      String currentSelection = null;

   if (jList != null && jList.getSelectedValue() != null) {
         currentSelection = (String) jList.getSelectedValue();
      }

      log.println("currentSelection: " + currentSelection);
      return currentSelection;
   }

   //-------------------------------------------------------------------------

   public final void addFirstAccount() {
      addButton.doClick();
   }

   //-------------------------------------------------------------------------

   /**
    * selects the address that had the error in the list.
    */

   public final void selectAddress(String addressWithError) {

      if (addressWithError.length() > 0) {
	 jList.setSelectedValue(addressWithError, true);
      }
   }

    //-------------------------------------------------------------------------

    /**
     * informs user of developments during the adding/changing of a mail
     * account.
     *
     * @param statusMessage says what is going on.
     **/

   public final void setStatus(String statusMessage) {

      if (statusActive && status != null) {
	 status.setText(statusMessage);
	 log.println("status: " + statusMessage);
      }
   }

    //-------------------------------------------------------------------------

    /**
     * sets this status field active/inactive.
     **/

   public final void enableStatus(boolean activate) {
      statusActive = activate;
      log.println("status active: " + statusActive);
   }

   //-------------------------------------------------------------------------

    /**
     * Get the add button.
     */

   public final JButton getAddButton() {
      return addButton;
   }

   //-------------------------------------------------------------------------

    /**
     * Get the change button.
     */

   public final JButton getChangeButton() {
      return changeButton;
   }

   //-------------------------------------------------------------------------

    /**
     * Get the show button.
     */

   public final JButton getShowButton() {
      return showButton;
   }

   //-------------------------------------------------------------------------

   /**
    * Get the remove button.
    */

   public final JButton getRemoveButton() {
      return removeButton;
   }

   //-------------------------------------------------------------------------

   public final JList getList() {
      return jList;
   }

   //-------------------------------------------------------------------------

   /**
    *
    * @return null, if no items are currently selected. Otherwise the email
    * address of one of the selected items.
    */

   public final String getSelectedName() {

      String selectedName = null;

      try {
	 selectedName = (String) jList.getSelectedValue();
      } catch (ArrayIndexOutOfBoundsException ae) {
	 log.println("current selection is no longer valid");
      } catch (Exception e) {
	 log.print(e);
      }

      return selectedName;
   }

   //-------------------------------------------------------------------------

   /**
    *
    * @return An array containing email addresses of items that are
    * currently selected.
    */

   public final Object[] getSelectedNames() {

      Object[] selections = null;

      try {
	 selections = jList.getSelectedValues();
      } catch (ArrayIndexOutOfBoundsException ae) {
	 log.println("current selection is no longer valid");
      } catch (Exception e) {
	 log.print(e);
      }

      return selections;
   }

   //-------------------------------------------------------------------------

   /**
    * Activates the remove, change, and show buttons if there are
    * one or more email accounts.  The Add button is always active.
    *
    * @param tigerAddresses are the email addresses to list.
    */

   public final void enableAccountButtons(List tigerAddresses) {

      if (tigerAddresses == null || tigerAddresses.size() <= 0) {

         getRemoveButton().setEnabled(false);
	 setLabelEnabled(getRemoveLabel(), false);
         getChangeButton().setEnabled(false);
	 setLabelEnabled(getChangeLabel(), false);
	 getShowButton().setEnabled(false);
	 setLabelEnabled(getShowLabel(), false);

	 log.println("enabled add button only");

      } else {

         getRemoveButton().setEnabled(true);
	 setLabelEnabled(getRemoveLabel(), true);
         getChangeButton().setEnabled(true);
	 setLabelEnabled(getChangeLabel(), true);
	 getShowButton().setEnabled(true);
	 setLabelEnabled(getShowLabel(), true);

	 log.println("enabled all buttons");
      }

      getAddButton().setEnabled(true);
      setLabelEnabled(getAddLabel(), true);
   }

   //-------------------------------------------------------------------------

   /**
    * Disables all the buttons.
    */

   public final void disableAccountButtons() {

      getShowButton().setEnabled(false);
      setLabelEnabled(getShowLabel(), false);
      getAddButton().setEnabled(false);
      setLabelEnabled(getAddLabel(), false);
      getChangeButton().setEnabled(false);
      setLabelEnabled(getChangeLabel(), false);
      getRemoveButton().setEnabled(false);
      setLabelEnabled(getRemoveLabel(), false);

      log.println("disabled all buttons");
   }

   //-------------------------------------------------------------------------

   /**
    * Updates the display of email accounts.
    * The list is redrawn.
    *
    * @param tigerAddresses are the email addresses to list.
    */

   public final void displayList(List tigerAddresses ) {

      Sort.list(tigerAddresses);

      if (jList == null) {

         log.println("jlist is not ready to display");

      } else {

	 jList.setListData(tigerAddresses.toArray());
	 if (!tigerAddresses.isEmpty()) {
	    jList.setSelectedIndex(0);
	 }

	 UiLayoutUtilities.update(jList, tigerAddresses);
         enableAccountButtons(tigerAddresses);

	 log.println("displayed list: " + tigerAddresses.size() +
	             " accounts showing");
      }
   }

   //-------------------------------------------------------------------------

   /**
    * Returns a panel containing a list and a set of buttons.
    *
    * @param tigerAddresses are the email addresses to list.
    *
    * @return a panel with the list and buttons.
    */

   private final JPanel createListPanel(List tigerAddresses) {

      Sort.list(tigerAddresses);

      jList = new JList(tigerAddresses.toArray());
      jList.setToolTipText(Localize.strings().getString("TigerAddressesTip"));
      jList.setVisibleRowCount(5);
      jList.setName("ActiveAccountList");
      if (!tigerAddresses.isEmpty()) {
	 jList.setSelectedIndex(0);
      }

      JScrollPane jListScrollPane = new JScrollPane();
      jListScrollPane.setPreferredSize(new Dimension(300, 220));
      jListScrollPane.getViewport().add(jList);

      JPanel panel = new JPanel();
      GridBagControl gc = new GridBagControl(panel);

      gc.add(Box.createHorizontalStrut(30));
      gc.add(GridBagControl.getListConstraints(), jListScrollPane);
      gc.endRow(createButtonPanel());

      return panel;
   }

   //-------------------------------------------------------------------------

   private final JPanel createButtonPanel() {

      String buttonsPosition = "Center"; // BorderLayout constant

      Box buttonBox = Box.createVerticalBox();

      buttonBox.add(Box.createVerticalGlue(), buttonsPosition);
      buttonBox.add(getShowButtonPanel());

      buttonBox.add(Box.createVerticalGlue(), buttonsPosition);
      buttonBox.add(new JLabel("   "));
      buttonBox.add(getAddButtonPanel());

      buttonBox.add(Box.createVerticalGlue(), buttonsPosition);
      buttonBox.add(new JLabel("   "));
      buttonBox.add(getChangeButtonPanel());

      buttonBox.add(Box.createVerticalGlue(), buttonsPosition);
      buttonBox.add(new JLabel("   "));
      buttonBox.add(getRemoveButtonPanel());

      JPanel buttonsPanel = new JPanel();
      buttonsPanel.add(buttonBox);

      return buttonsPanel;
   }

   //-------------------------------------------------------------------------

   /**
    * Presents an Add Button and a label.
    *
    * @return The Add Button panel.
    */

   private final JPanel getAddButtonPanel() {

      JPanel panel = new JPanel();
      GridBagControl gc = new GridBagControl(panel);

      String label = Localize.strings().getString("AddEmailAccountLabel");
      String tip = Localize.strings().getString("AddMailboxTipLabel");
      addButton = ControlUtil.getInstance().getIconButton(label, tip, "add-tiger.png");
      addButton.setName("AddEmailAccount");
      gc.addCentered(addButton);

      addLabel = ControlUtil.getInstance().getLabel(label, addButton);
      if (addLabel != null) {
	 gc.addCentered(addLabel);
      }
      return panel;
   }

   //-------------------------------------------------------------------------

   /**
    * Presents a Show Button and a label.
    *
    * @return The Show Button panel.
    */

   private final JPanel getShowButtonPanel() {

      JPanel panel = new JPanel();
      GridBagControl gc = new GridBagControl(panel);

      String label = Localize.strings().getString("ShowEmailAccountLabel");
      String tip = Localize.strings().getString("ShowMailboxTipLabel");
      showButton = ControlUtil.getInstance().getIconButton(label, tip, "show-tiger.png");
      showButton.setName("ShowEmailAccount");
      gc.addCentered(showButton);

      showLabel = ControlUtil.getInstance().getLabel(label, showButton);
      if (showLabel != null) {
	 gc.addCentered(showLabel);
      }

      return panel;
   }

   //-------------------------------------------------------------------------

   /**
    * Presents a Change Button and a label.
    *
    * @return The Change Button panel.
    */

   private final JPanel getChangeButtonPanel() {

      JPanel panel = new JPanel();
      GridBagControl gc = new GridBagControl(panel);

      String label = Localize.strings().getString("ChangeEmailAccountLabel");
      String tip = Localize.strings().getString("ChangeMailboxTipLabel");
      changeButton = ControlUtil.getInstance().getIconButton(label, tip, "change-tiger.png");
      changeButton.setName("ChangeEmailAccount");
      gc.addCentered(changeButton);

      changeLabel = ControlUtil.getInstance().getLabel(label, changeButton);
      if (changeLabel != null) {
	 gc.addCentered(changeLabel);
      }

      return panel;
   }

   //-------------------------------------------------------------------------

   /**
    * Presents a Remove Button and a label.
    *
    * @return The Remove Button panel.
    */

   private final JPanel getRemoveButtonPanel() {

      JPanel panel = new JPanel();
      GridBagControl gc = new GridBagControl(panel);

      String label = Localize.strings().getString("RemoveEmailAccountLabel");
      String tip = Localize.strings().getString("RemoveMailboxTipLabel");
      removeButton = ControlUtil.getInstance().getIconButton(label, tip, "remove-tiger.png");
      removeButton.setName("DeleteEmailAccount");
      gc.addCentered(removeButton);

      removeLabel = ControlUtil.getInstance().getLabel(label, removeButton);
      if (removeLabel != null) {
	 gc.addCentered(removeLabel);
      }

      return panel;
   }

   //-------------------------------------------------------------------------

   private final JLabel getAddLabel() {
      return addLabel;
   }

   //-------------------------------------------------------------------------

    /**
     * @return The Show Button label, which may be null.
     */

   private final JLabel getShowLabel() {
      return showLabel;
   }

   //-------------------------------------------------------------------------

    /**
     * @return The Change Button label, which may be null.
     */

   private final JLabel getChangeLabel() {
      return changeLabel;
   }

   //-------------------------------------------------------------------------

    /**
     * @return The Remove Button label, which may be null.
     */

   private final JLabel getRemoveLabel() {
      return removeLabel;
   }

   //-------------------------------------------------------------------------

   private final void setLabelEnabled(JLabel label, boolean active) {

      if (label != null) {
	 label.setEnabled(active);
      }
   }

   //-------------------------------------------------------------------------

   private final void initFields() {

      jList = null;
      showButton = null;
      addButton = null;
      changeButton = null;
      removeButton = null;

      showLabel = null;
      addLabel = null;
      changeLabel = null;
      removeLabel = null;

      status = null;
      statusActive = true;
   }

   //-------------------------------------------------------------------------

   AccountsTabGui() {
      initFields();
   }
}
