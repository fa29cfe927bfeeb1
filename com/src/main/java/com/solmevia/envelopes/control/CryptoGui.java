/*
 * Builds and drives a Swing panel where the user picks a crypto service and types a passphrase
 * twice. The constructor reads the sorted active service names and the default service from
 * CryptoServiceManager. createCryptoPersonaPanel builds every label, field and button, so it must
 * run before initFields, updateFields, setEnabledFields or the passphrase accessors. Radio buttons
 * exist only when more than one service is active; otherwise the name is shown as a plain label
 * and the button list stays null. changeService and setCryptoNameButton move currentCryptoName,
 * and updateFields then refreshes the tip, labels and focus to match it.
 */
package com.solmevia.envelopes.control;

import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.JWordWrapLabel;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.util.Sort;
import com.solmevia.envelopes.io.CryptoServices;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.awt.BorderLayout;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

class CryptoGui extends JPanel implements ControlConstants {

   /**
    * Column count given to both password fields.
    */
   private static final int MinFieldWidth = 20;
   /**
    * One of the two markers returned by getTipType and compared in setTips.
    */
   private static final String AutoTips = "auto";
   private static final String ManualTips = "manual";
   private static final String EmptyString = "";
   private static final Log log = new LogFile();

   private JLabel cryptoNameLabel;
   /**
    * One radio button per active name, created only when there are at least two names; null
    * otherwise, which is why the loops over it check for null first.
    */
   private List cryptoNameButtons;
   private JWordWrapLabel tip;
   private JLabel passphraseLabel;
   private JPasswordField passphraseField;
   private JPasswordField passphraseAgainField;
   private JLabel passphraseAgainLabel;
   /**
    * Active service names, sorted in place by the constructor; may be null when no services are
    * available.
    */
   private List activeNames;
   private String currentCryptoName;
   /**
    * Localized tip text cached on first use by getModernTip and cleared by clearFields.
    */
   private String modernTip;
   
   /**
    * The three builder calls create the widget fields as a side effect, and the panels are stacked
    * centered as tips, name, then passphrase.
    */
   public JPanel createCryptoPersonaPanel() {
      JPanel panel = new JPanel();
      panel.setLayout(new BorderLayout());
      panel.setBorder(UiLayoutUtilities.getMarginBorder(6));
      GridBagControl gc = new GridBagControl(panel);
      
      JPanel namePanel = getCryptoNamePanel();
      JPanel tipsPanel = getTipsPanel();
      JPanel passphrasePanel = getPassphrasePanel();
      
      gc.addCentered(tipsPanel);
      gc.addCentered(namePanel);
      gc.addCentered(passphrasePanel);

      // The title is chosen only after getCryptoNamePanel has run, because getTitle depends on
      // cryptoNameButtons, which that builder creates.
      panel = UiLayoutUtilities.addTitledBorder(panel, getTitle(), TitledBorder.LEFT);

      return panel;
   }
   
   /**
    * Always shows the modern tip, whatever the current service supports, and blanks both
    * passphrase fields.
    */
   public void initFields() {
      log.println("initializing fields to blanks");
      cryptoNameLabel.setText(currentCryptoName);
      passphraseLabel.setText(getPassphraseLabel());
      passphraseField.setText(EmptyString);
      passphraseAgainField.setText(EmptyString);
      tip.setText(getModernTip());
   }

   /**
    * The radio buttons and the first passphrase field follow the flag directly, while the retype
    * pair follows it only when the current service supports "create".
    */
   public void setEnabledFields(boolean enabled) {
      if (cryptoNameButtons != null) {
         Iterator iterator = cryptoNameButtons.iterator();
         while (iterator.hasNext()) {
            JRadioButton button = (JRadioButton)iterator.next();
            button.setEnabled(enabled);
         }
      }

      // the retyped passphrase is only usable when the service supports creating keys
      if (CryptoServiceManager.getInstance().isActionSupported("create", currentCryptoName)) {
         passphraseAgainLabel.setEnabled(enabled);
         passphraseAgainField.setEnabled(enabled);
      } else {
         passphraseAgainLabel.setEnabled(false);
         passphraseAgainField.setEnabled(false);
      }
      passphraseField.setEnabled(enabled);

      log.println("enabled crypto fields: " + enabled);
   }
   
   public String getCryptoName() {
      return currentCryptoName;
   }

   public void setCryptoName(String cryptoName) {
      currentCryptoName = cryptoName;
   }

   public String getPassphrase() {
      return GetTextField.getText(passphraseField);
   }

   public void setPassphrase(String passphrase) {
      passphraseField.setText(passphrase);
   }

   public String getRetypedPassphrase() {
      return GetTextField.getText(passphraseAgainField);
   }

   public void setRetypedPassphrase(String passphrase) {
      passphraseAgainField.setText(passphrase);
   }

   public List getCryptoButtons() {
      return cryptoNameButtons;
   }
   
   public List getActiveNames() {
      return activeNames;
   }

   public JPasswordField getFirstTextField() {
      return passphraseField;
   }
   
   /**
    * Any value other than "again" focuses the first passphrase field; the argument must not be
    * null, since equals is called on it.
    */
   public void setFocus(String field) {
      if (field.equals("again")) {
         UiLayoutUtilities.setFocus(passphraseAgainField);
      } else {
         UiLayoutUtilities.setFocus(passphraseField);
      }
   }

   /**
    * Typically called after changeService, since that method updates only the name and leaves the
    * tip and labels stale. Focus always ends on the first passphrase field.
    */
   public void updateFields(String newPassphrase, String newPassphraseRetyped) {
      log.println("setting fields for " + currentCryptoName);

      setTips();
      cryptoNameLabel.setText(currentCryptoName);

      passphraseAgainField.setText(newPassphraseRetyped);

      passphraseLabel.setText(getPassphraseLabel());
      passphraseField.setText(newPassphrase);
      
      UiLayoutUtilities.setFocus(passphraseField);
   }
   
   /**
    * Matches on the button's visible text and stops at the first hit. For example, with buttons
    * "A" and "B", passing "B" selects B and relabels the name and passphrase. Passing "C", or
    * calling when there are no buttons, returns false and leaves currentCryptoName unchanged.
    */
   public boolean setCryptoNameButton(String cryptoName) {
      boolean found = false;

      if (cryptoNameButtons != null) {
         Iterator iterator = cryptoNameButtons.iterator();
         while (iterator.hasNext() && !found) {
            JRadioButton button = (JRadioButton)iterator.next();
            if (button.getText().equals(cryptoName)) {
               found = true;
               button.setSelected(true);
               currentCryptoName = cryptoName;
               cryptoNameLabel.setText(currentCryptoName);
               passphraseLabel.setText(getPassphraseLabel());
               log.println("selected crypto button: " + cryptoName);
            }
         }
      }
      
      return found;
   }
   
   /**
    * Finds the clicked button by equality and returns true only when its text differs from
    * currentCryptoName. It does not change labels or button selection.
    */
   public boolean changeService(Object selectedButton) {
      boolean save = false;
      String newName = null;
      
      Iterator iterator = cryptoNameButtons.iterator();
      while (iterator.hasNext() && newName == null) {
         JRadioButton button = (JRadioButton)iterator.next();
         if (button.equals(selectedButton)) {
            newName = button.getText();
         }
      }
      
      if (newName != null && !newName.equals(currentCryptoName)) {
         save = true;
         currentCryptoName = newName;
         log.println("crypto name changed: " + currentCryptoName);
      }
      
      return save;
   }

   private final JPanel getCryptoNamePanel() {
      JPanel panel = new JPanel();
      GridBagControl gc = new GridBagControl(panel);
      
      // The label is always created so that initFields and updateFields can set its text, but it
      // is added to the panel only in the single-name case.
      cryptoNameLabel = new JLabel(currentCryptoName);
      cryptoNameLabel.setName("CurrentCryptoName");
      gc.add(GridBagControl.getListConstraints(), new JLabel(Localize.strings().getString("CryptoProgramLabel")));

      // if more than one, show buttons
      if (activeNames != null && activeNames.size() > 1) {

         ButtonGroup buttonGroup = new ButtonGroup();
         cryptoNameButtons = new Vector();

         // Collects the names as a comma-separated list used only for the log line.
         StringBuffer names = new StringBuffer();
         Iterator iterator = activeNames.iterator();
         while (iterator.hasNext()) {
            String name = (String)iterator.next();
            JRadioButton button = new JRadioButton(name);
            if (name.equals(currentCryptoName)) {
               button.setSelected(true);
            }
            button.setToolTipText(Localize.strings().getString("CryptoProgramTip"));
            button.setName(name);
            cryptoNameButtons.add(button);
            buttonGroup.add(button);
            gc.add(GridBagControl.getListConstraints(), button);
            // A separator goes before every name except the first, e.g. "A, B, C".
            if (names.length() > 0) {
               names.append(", ");
            }
            names.append(name);
         }
         gc.endRow();
         
         log.println("active crypto services: " + names.toString());
      }
      
      // otherwise show the current name as a label
      else {
         // endRow with the label places it as the last cell of the row.
         gc.endRow(GridBagControl.getListConstraints(), cryptoNameLabel);
      }
      
      return panel;
   }
   
   private final JPanel getTipsPanel() {
      JPanel panel = new JPanel();
      GridBagControl gc = new GridBagControl(panel);
      
      String initialTip = Localize.strings().getString("LimitedPassphraseTip", "GPG");
      
      // start with the longer tip so the panel is sized for either
      if (initialTip.length() < getModernTip().length()) {
         initialTip = getModernTip();
      }

      tip = new JWordWrapLabel();
      // Wraps the tip at 30 columns inside its scroll pane.
      tip.setColumns(30);
      tip.setText(initialTip);
      gc.addCentered(tip.getScrollPane());
      
      return panel;
   }
   
   private final JPanel getPassphrasePanel() {
      JPanel panel = new JPanel();
      GridBagControl gc = new GridBagControl(panel);
      
      String label = getPassphraseLabel();
      passphraseLabel = new JLabel(label);
      passphraseField = new JPasswordField(MinFieldWidth);
      passphraseField.setName("PassphraseField");
      passphraseField.setToolTipText(Localize.strings().getString("PassphraseTip"));
      gc.add(GridBagControl.getLabelForTextConstraints(), passphraseLabel);
      gc.add(GridBagControl.getTextConstraints(), passphraseField);
      gc.endRow();
      
      label = Localize.strings().getString("PassphraseAgainLabel");
      passphraseAgainLabel = new JLabel(label);
      passphraseAgainField = new JPasswordField(MinFieldWidth);
      passphraseAgainField.setName("PassphraseAgain");
      passphraseAgainField.setText(EmptyString);
      passphraseAgainField.setToolTipText(Localize.strings().getString("PassphraseAgainTip"));
      gc.add(GridBagControl.getLabelForTextConstraints(), passphraseAgainLabel);
      gc.add(GridBagControl.getTextConstraints(), passphraseAgainField);
      gc.endRow();
      
      return panel;
   }
   
   /**
    * Shows the modern tip when the current service supports "create"; otherwise it shows the
    * limited tip formatted with the current service name.
    */
   private final void setTips() {
      String tipType = getTipType();
      
      if (tipType.equals(AutoTips)) {
         tip.setText(getModernTip());
      } else {
         tip.setText(Localize.strings().getString("LimitedPassphraseTip", currentCryptoName));
      }
   }

   /**
    * Defaults to manual, switches to auto only when "create" is supported, and logs the result on
    * every call.
    */
   private final String getTipType() {
      String tipType = ManualTips;

      if (CryptoServiceManager.getInstance().isActionSupported("create", currentCryptoName)) {
         tipType = AutoTips;
      }
      
      log.println("type of tips: " + tipType);
      
      return tipType;
   }

   private final String getModernTip() {
      if (modernTip == null) {
         modernTip = Localize.strings().getString("ModernPassphraseTip");
      }
      return modernTip;
   }

   /**
    * True only when there are at least two buttons; since buttons are built only for two or more
    * names, this matches the buttons existing at all.
    */
   private final boolean multipleCryptoPrograms() {
      boolean multiple = false;

      if (cryptoNameButtons != null && cryptoNameButtons.size() > 1) {
         multiple = true;
      }
      
      return multiple;
   }
   
   /**
    * Uses the plural subtitle when the user can choose between several programs, and the singular
    * one otherwise.
    */
   private final String getTitle() {
      String title;
      
      if (multipleCryptoPrograms()) {
         title = Localize.strings().getString("PassphrasesSubtitle");
      } else {
         title = Localize.strings().getString("PassphraseSubtitle");
      }

      return title;
   }
   
   /**
    * The passphrase label text is formatted with the current service name, so it must be refreshed
    * whenever that name changes.
    */
   private final String getPassphraseLabel() {
      return Localize.strings().getString("PassphraseLabel", currentCryptoName);
   }
   
   /**
    * Nulls every field so the constructor starts from a known state before any widget exists.
    */
   private final void clearFields() {
      cryptoNameLabel = null;
      cryptoNameButtons = null;
      tip = null;
      passphraseLabel = null;
      passphraseField = null;
      passphraseAgainField = null;
      passphraseAgainLabel = null;
      activeNames = null;
      currentCryptoName = null;
      modernTip = null;
   }

   /**
    * Sorting the active names in place fixes the order in which radio buttons are later laid out.
    */
   public CryptoGui() {
      clearFields();
      
      CryptoServices cryptoServices = CryptoServiceManager.getInstance().getAvailableServices();
      if (cryptoServices != null) {
         activeNames = cryptoServices.getActiveNames();
         if (activeNames != null && !activeNames.isEmpty()) {
            Sort.list(activeNames);
         }
      }
      // The default name is taken even when no services are found; if it is not among the active
      // names, no radio button starts out selected.
      currentCryptoName = CryptoServiceManager.getInstance().getDefaultCryptoService();
   }
}
