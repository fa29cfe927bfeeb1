package com.solmevia.envelopes.control;

import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.util.Sort;
import com.solmevia.envelopes.io.CryptoServices;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.awt.Dimension;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;

/**
 *  KeyringTabGui
 *
 *   gui for the keyring: the user ids of the keys in the active crypto
 *   programs, with buttons to verify, import, export and remove keys,
 *   and to reload the list.
 */

final class KeyringTabGui implements ControlConstants {

   private static final Log log = new LogFile();

   private final String optionsFilename;

   private CryptoServices cryptoServices;

   private List keyring;           // user ids of the keys, sorted

   private JList jList;

   private JButton verifyButton;
   private JButton importButton;
   private JButton exportButton;
   private JButton removeButton;
   private JButton reloadButton;

   //-------------------------------------------------------------------------

   /**
    * Sets the crypto services whose keys are listed.
    */
   public final void setCryptoServices(CryptoServices services) {
      cryptoServices = services;
   }

   //-------------------------------------------------------------------------

   /**
    * Creates the panel with the keyring in a list and a set of buttons.
    */
   public final JPanel createPanel() {

      updateKeyring();

      jList = new JList(keyring.toArray());
      jList.setToolTipText(Localize.strings().getString("KeyringListTip"));
      jList.setVisibleRowCount(8);
      jList.setName("KeyringList");
      if (!keyring.isEmpty()) {
         jList.setSelectedIndex(0);
      }

      JScrollPane jListScrollPane = new JScrollPane();
      jListScrollPane.setPreferredSize(new Dimension(360, 220));
      jListScrollPane.getViewport().add(jList);

      JPanel listPanel = new JPanel();
      GridBagControl gc = new GridBagControl(listPanel);
      gc.add(Box.createHorizontalStrut(30));
      gc.add(GridBagControl.getListConstraints(), jListScrollPane);
      gc.endRow(createButtonPanel());

      JPanel panel = new JPanel();
      gc = new GridBagControl(panel);
      gc.endRow(GridBagControl.getTextConstraints(), listPanel);
      panel.setName("KeyringTab");
      log.println("created " + panel.getName() + " for " + optionsFilename);

      return UiLayoutUtilities.addTitledBorder(panel, Localize.strings().getString("KeyringBorderTitle"),
                                               TitledBorder.LEFT);
   }

   //-------------------------------------------------------------------------

   /**
    * Reads the user ids of the keys in the active crypto programs.
    */
   public final void updateKeyring() {

      List ids = new Vector();
      List cryptoNames = null;
      if (cryptoServices != null) {
         cryptoNames = cryptoServices.getActiveNames();
      }
      if (cryptoNames != null) {
         for (Iterator iterator = cryptoNames.iterator(); iterator.hasNext(); ) {
            List userIds = CryptoKeys.getUserIdsList(cryptoServices, (String) iterator.next());
            if (userIds != null) {
               for (Iterator i = userIds.iterator(); i.hasNext(); ) {
                  Object id = i.next();
                  if (!ids.contains(id)) {
                     ids.add(id);
                  }
               }
            }
         }
      }
      Sort.list(ids);
      keyring = ids;

      log.println("keyring has " + keyring.size() + " keys");
   }

   //-------------------------------------------------------------------------

   /**
    * Shows the keyring in the list, keeping the selection if the key is still there.
    */
   public final void showKeyring() {

      if (jList == null) {
         log.println("jlist is not ready to display");
      } else {
         Object selection = jList.getSelectedValue();
         UiLayoutUtilities.update(jList, getKeyring());
         if (selection != null && getKeyring().contains(selection)) {
            jList.setSelectedValue(selection, true);
         }
         log.println("displayed keyring");
      }
   }

   //-------------------------------------------------------------------------

   /**
    * Selects the key whose email address matches the account's.
    */
   public final void setCurrentSelection(String currentSelection) {

      if (jList != null && currentSelection != null) {
         String address = EmailUtil.getInstance().getAddress(currentSelection);
         if (address == null) {
            address = currentSelection;
         }
         for (Iterator iterator = getKeyring().iterator(); iterator.hasNext(); ) {
            String id = (String) iterator.next();
            if (address.equalsIgnoreCase(EmailUtil.getInstance().getAddress(id))) {
               jList.setSelectedValue(id, true);
               log.println("selected " + id);
               break;
            }
         }
      }
   }

   //-------------------------------------------------------------------------

   /**
    * @return the user ids of the keys, sorted.
    */
   public final List getKeyring() {
      if (keyring == null) {
         keyring = new Vector();
      }
      return keyring;
   }

   public final JList getList() {
      return jList;
   }

   public final JButton getVerifyButton() {
      return verifyButton;
   }

   public final JButton getImportButton() {
      return importButton;
   }

   public final JButton getExportButton() {
      return exportButton;
   }

   public final JButton getRemoveButton() {
      return removeButton;
   }

   public final JButton getReloadButton() {
      return reloadButton;
   }

   //-------------------------------------------------------------------------

   /**
    * @return the selected user id, or null if none is selected.
    */
   public final String getSelectedName() {

      String selectedName = null;

      try {
         selectedName = (String) jList.getSelectedValue();
      } catch (Exception e) {
         log.print(e);
      }

      return selectedName;
   }

   //-------------------------------------------------------------------------

   /**
    * @return the selected user ids, an empty list if none is selected.
    */
   public final List getSelectedNames() {

      List selections = new Vector();

      try {
         Object[] values = jList.getSelectedValues();
         for (int i = 0; i < values.length; i++) {
            selections.add(values[i]);
         }
      } catch (Exception e) {
         log.print(e);
      }

      return selections;
   }

   //-------------------------------------------------------------------------

   /**
    * Enables the buttons: the ones that work on a key only if there are keys.
    */
   public final void enableTab() {

      boolean keys = !getKeyring().isEmpty();

      setEnabled(verifyButton, keys);
      setEnabled(exportButton, keys);
      setEnabled(removeButton, keys);
      setEnabled(importButton, true);
      setEnabled(reloadButton, true);
      if (jList != null) {
         jList.setEnabled(true);
      }
   }

   /**
    * Disables all the buttons.
    */
   public final void disableTab() {

      setEnabled(verifyButton, false);
      setEnabled(exportButton, false);
      setEnabled(removeButton, false);
      setEnabled(importButton, false);
      setEnabled(reloadButton, false);
      if (jList != null) {
         jList.setEnabled(false);
      }
   }

   //-------------------------------------------------------------------------

   private final void setEnabled(JButton button, boolean enabled) {
      if (button != null) {
         button.setEnabled(enabled);
      }
   }

   private final JPanel createButtonPanel() {

      verifyButton = getButton("VerifyKeyLabel", "VerifyKeyTip", "show-tiger.png", "VerifyKey");
      importButton = getButton("ImportKeyLabel", "ImportKeyButtonTip", "add-tiger.png", "ImportKey");
      exportButton = getButton("ExportKeyButtonLabel", "ExportKeyTip", "send-tiger.png", "ExportKey");
      removeButton = getButton("RemoveKeyLabel", "RemoveKeyTip", "remove-tiger.png", "RemoveKey");
      reloadButton = getButton("ReloadKeysLabel", "ReloadKeysTip", "keys-tiger.png", "ReloadKeys");

      Box buttonBox = Box.createVerticalBox();
      JButton[] buttons = { verifyButton, importButton, exportButton, removeButton, reloadButton };
      for (int i = 0; i < buttons.length; i++) {
         if (i > 0) {
            buttonBox.add(new JLabel("   "));
         }
         buttonBox.add(buttons[i]);
      }

      JPanel buttonsPanel = new JPanel();
      buttonsPanel.add(buttonBox);
      return buttonsPanel;
   }

   private final JButton getButton(String labelKey, String tipKey, String iconName, String name) {
      JButton button = ControlUtil.getInstance().getIconTextButton(
         Localize.strings().getString(labelKey), Localize.strings().getString(tipKey), iconName);
      button.setName(name);
      return button;
   }

   //-------------------------------------------------------------------------

   KeyringTabGui(String optionsFilename) {

      this.optionsFilename = optionsFilename;
      cryptoServices = null;
      keyring = null;
      jList = null;
      if (ControlUtil.getInstance().runningTestOptions(optionsFilename)) {
         log.println("keyring of the test options");
      }
   }
}
