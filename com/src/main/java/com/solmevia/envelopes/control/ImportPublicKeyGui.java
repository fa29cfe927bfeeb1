package com.solmevia.envelopes.control;

import com.valbeza.ui.ButtonsIcons;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.JWordWrapLabel;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.util.Sort;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * The display for the public key import dialog box.
 *
 *<br/>
 */
final class ImportPublicKeyGui extends JDialog
    implements ControlConstants {

    /**
     * Row and column counts for the paste area; the scroll pane's fixed preferred size below
     * decides how much of it shows.
     */
    private static final int MinRows = 10;
    private static final int MinColumns = 25;
    /**
     * Width of the filename field, in columns.
     */
    private static final int MinFieldWidth = 20;

    private static final Log log = new LogFile();

    // The instructions to the user.
    private JWordWrapLabel instructionsLabel;

    // The text pane for pasting the public key data.
    private JTextArea pubKeyData;

    // The field to let the user optionally enter the path of the file to import.
    private JTextField importFilenameField;

    // Browse button to load the import filename.
    private JButton browseButton;

    // The ok button.
    private JButton okButton;

    // The cancel button.
    private JButton cancelButton;

    // If there is only one cryptography service available,
    // we display a simple label with the one service name.
    private JLabel cryptoNameLabel;

    // If there are two or more cryptography services,
    // we display a button for each service.
    private List cryptoNameButtons;

    // The current instructions string, in case
    // we overwrite it with an error.
    private String instructions;

    /**
     * Report an error in place of the instructions.
     * @param  status A string that describes the error in more details than
     *                is possible in subject line of a dialog box.
     */
    public final void showStatus(final String status) {
        // The error is logged before it replaces the instructions; the saved instructions string
        // is left alone so showInstructions can bring it back.
        log.println(status);
        instructionsLabel.setForeground(Color.red);
        instructionsLabel.setText(status);
    }

    /**
     * Restore the instructions.
     */
    public final void showInstructions() {
        // Call this only after getPanel; until then instructionsLabel and instructions are null.
        instructionsLabel.setForeground(Color.black);
        instructionsLabel.setText(instructions);
    }

    /**
     * Get the user-entered public key, if any.
     * @return A string with the public key the user entered.
     */
    public final String getKeyData() {
        // The text may come back null; only non-null text is trimmed, so null passes through to
        // the caller.
        String keyData = GetTextField.getText(pubKeyData);
        if (keyData != null) {
            // Trim surrounding whitespace
            keyData = keyData.trim();
        }
        return keyData;
    }

    /**
     * Set the user-entered public key, if any.
     * @param publicKey A string containing the public key data.
     */
    public final void setKeyData(final String publicKey) {
        pubKeyData.setText(publicKey);
    }

    /**
     * Get the filename entered in the filename text field, if any.
     * @return A string with a pathname, or null if the user did not enter
     *   anything. The string may contain an invalid filename.
     */
    public final String getImportFilename() {
        return GetTextField.getText(importFilenameField);
    }

    /**
     * Set the pathname in the filename text field, if any.
     * @param filename A string with a pathname.
     */
    public final void setImportFilename(final String filename) {
        importFilenameField.setText(filename);
    }

    /**
     * Get the name of the cryptography service to use when importing keys.
     * @return The name of the cryptography service from the label, if there
     *   is only one service, or from the button names, if there are
     *   multiple buttons.
     */
    public final String getCryptoName() {
        String cryptoName = null;
        // Buttons exist only when two or more services were given; otherwise the label holds the
        // single name, or an empty string when there were none.
        if (cryptoNameButtons != null && cryptoNameButtons.size() > 0) {
            Iterator iterator = cryptoNameButtons.iterator();
            // The loop stops at the first selected button, and the group allows only one. When no
            // button is selected the result stays null.
            while (iterator.hasNext() && cryptoName == null) {
                JRadioButton button = (JRadioButton)iterator.next();
                if (button.isSelected()) {
                    cryptoName = button.getText();
                }
            }
        }
        else {
            cryptoName = GetTextField.getText(cryptoNameLabel);
        }
        return cryptoName;
    }

    /**
     * Get the dialog box's browse button.
     * @return The button that opens the file to import a key from.
     */
    public final JButton getBrowseButton() {
        return browseButton;
    }

    /**
     * Get the dialog box's ok button.
     * @return The button that starts the import.
     */
    public final JButton getOkButton() {
        return okButton;
    }

    /**
     * Get the dialog box's cancel button.
     * @return The button that cancels the dialog box.
     */
    public final JButton getCancelButton() {
        return cancelButton;
    }

    /**
     * Disable the entire dialog box while it is working.
     */
    public final void disableDialogBox() {
        setDialogBoxEnabled(false);
    }

    /**
     * Enable the entire dialog box when it is done working.
     */
    public final void enableDialogBox() {
        setDialogBoxEnabled(true);
    }

    /**
     * Get the panel for this dialog box.
     * @return Panel for the instructions, cryptography service, import filename,
     *   pasted public key, and buttons.
     */
    public final JPanel getPanel( List activeNames) {
        // Builds every component the other methods use, so this must run before any getter, setter
        // or enable call. Rows go top to bottom: instructions, service, filename, "or", paste
        // area, buttons.
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.setBorder(UiLayoutUtilities.getMarginBorder());
        GridBagControl gc = new GridBagControl(panel);
        gc.addCentered(getInstructionsPanel());
        gc.addVerticalSpace();
        gc.endRow(GridBagControl.getTextConstraints(),getCryptoNamePanel(activeNames));
        gc.addVerticalSpace();
        gc.endRow(GridBagControl.getTextConstraints(),getFilenamePanel());
        gc.endRow();

        // The leading spaces indent the "Or" label under the filename row.
        String Or = "   "+Localize.strings().getString("Or");
        JLabel orLabel = new JLabel(Or);
        gc.endRow(GridBagControl.getTextConstraints(), orLabel);
        gc.endRow();

        gc.endRow(GridBagControl.getTextConstraints(),getPastePanel());
        gc.addCentered(getButtonsPanel());
        return panel;
    }

    /**
     * Get the instructions to the user.
     * @return A non-editable text label with an explanation.
     */
    private final JPanel getInstructionsPanel() {
        JPanel panel = new JPanel();
        GridBagControl gc = new GridBagControl(panel);
        // Kept in a field so showInstructions can restore it after showStatus overwrites the
        // label.
        instructions = Localize.strings().getString("PublicKeyInstructions");
        instructionsLabel = new JWordWrapLabel(instructions);
        instructionsLabel.setName("ImportInstructions1");
        JScrollPane box = instructionsLabel.getScrollPane();
        gc.addCentered(box);
        return panel;
    }

    /**
     * Get the panel where the user can paste in the public key.
     * @return A pane with and entry fields for pasting in the public key.
     */
    private final JPanel getPastePanel() {
        JPanel panel = new JPanel();
        GridBagControl gc = new GridBagControl(panel);
        // Each call replaces pubKeyData, so calling getPanel again leaves the earlier area cut off
        // from the getters.
        pubKeyData = new JTextArea(MinRows, MinColumns);
        pubKeyData.setName("ImportPublicKey");
        String tip = Localize.strings().getString("NewPublicKeyTip");
        pubKeyData.setToolTipText(tip);
        // TODO Change hard-coded preferred size:
        JScrollPane keyScrollPane = new JScrollPane();
        // This size, not the row and column counts of the text area, sets the visible area; longer
        // keys scroll inside it.
        keyScrollPane.setPreferredSize(new Dimension(300, 73));
        keyScrollPane.getViewport().add(pubKeyData);
        String pubKeyTitle = Localize.strings().getString("PastePublicKey");
        JLabel publicKeyTitle = new JLabel(pubKeyTitle);
        gc.add(GridBagControl.getTextConstraints(), publicKeyTitle);
        gc.endRow();
        gc.add(GridBagControl.getListConstraints(), keyScrollPane);
        // The 220-pixel strut ending the row reserves vertical room beside the key area.
        gc.endRow(Box.createVerticalStrut(220));
        return panel;
    }

    /**
     * Get the panel where the user can enter the name of the file with
     * the public key.
     * @return A pane with a field for specifying the file name of an
     *   exported public key to be imported.
     */
    private final JPanel getFilenamePanel() {
        JPanel panel = new JPanel();
        GridBagControl gc = new GridBagControl(panel);
        String importFilename = Localize.strings().getString("ImportFilename");
        gc.add(GridBagControl.getCheckBoxConstraints(), new JLabel(importFilename, SwingConstants.CENTER));
        importFilenameField = new JTextField(MinFieldWidth);
        String importFilenameTip = Localize.strings().getString("ImportFilenameTip");
        importFilenameField.setToolTipText(importFilenameTip);
        importFilenameField.setName("ImportFilenameField");
        gc.add(GridBagControl.getTextConstraints(), importFilenameField);
        ButtonsIcons buttonsIcons = new ButtonsIcons();
        String browse = Localize.strings().getString("BrowseButton");
        // Icon resource name handed to ButtonsIcons together with the button text.
        String browseIconPath = "browse-valbeza.png";
        browseButton = buttonsIcons.getIconTextButton(browse, browseIconPath);
        String tip = Localize.strings().getString("ImportBrowseTip");
        browseButton.setToolTipText(tip);
        browseButton.setName("ImportBrowseButton");
        gc.add(GridBagControl.getLabelForTextConstraints(), browseButton);
        gc.endRow();
        return panel;
    }

    /**
     * Get the panel that shows the cryptography service name and
     * lets the user select an alternate service in case
     * there is more than one to choose from.
     * @return A pane that shows the cryptography service being
     *   used, or a button for each service.
     */
    private final JPanel getCryptoNamePanel(List activeNames) {
        final String Spacer = "   ";
        JPanel panel = new JPanel();
        GridBagControl gc = new GridBagControl(panel);
        Box buttonBox = Box.createHorizontalBox();
        // Stays empty when no services are active, so the label shows no name.
        String currentCryptoName = "";
        if (activeNames != null && !activeNames.isEmpty()) {
            // Taken before the list is sorted, so it is the first name in the caller's order.
            currentCryptoName = (String)activeNames.get(0);
        }
        cryptoNameLabel = new JLabel(currentCryptoName);
        cryptoNameLabel.setName("CurrentCryptoName");
        String cryptoLabel = Localize.strings().getString("ImportCryptoLabel");
        buttonBox.add(new JLabel(cryptoLabel));
        buttonBox.add(new JLabel(Spacer));
        // A single service, or none, gets the plain label; radio buttons appear only for two or
        // more.
        if (activeNames != null && activeNames.size() > 1) {
            ButtonGroup group = new ButtonGroup();
            cryptoNameButtons = new Vector();
            // The list is passed to Sort.list before iterating, so the buttons come out in the
            // order it leaves.
            Sort.list(activeNames);
            Iterator i = activeNames.iterator();
            while (i.hasNext()) {
                String name = (String)i.next();
                JRadioButton button = new JRadioButton(name);
                String tip = Localize.strings().getString("ImportKeyTip", name);
                button.setToolTipText(tip);
                // The button's component name is the service name itself.
                button.setName(name);
                cryptoNameButtons.add(button);
                // The group makes the buttons mutually exclusive. None is selected here, so
                // getCryptoName returns null until the user picks one.
                group.add(button);
                buttonBox.add(button);
                // Spacers go only between buttons, never after the last one.
                if (i.hasNext()) {
                    buttonBox.add(new JLabel(Spacer));
                }
                log.println("active crypto service: "+name);
            }
        }
        else {
            buttonBox.add(cryptoNameLabel);
            log.println("active crypto service: "+currentCryptoName);
        }
        gc.endRow(GridBagControl.getListConstraints(), buttonBox);
        return panel;
    }

    /**
     * Get the panel that shows the ok and cancel buttons.
     * @return A pane with the ok and cancel buttons for the
     *   public key import dialog box.
     */
    private final JPanel getButtonsPanel() {
        OkCancelPanel okCancelPanel = new OkCancelPanel();
        String okToolTip = Localize.strings().getString("OkImportTip");
        String cancelToolTip = Localize.strings().getString("CancelImportTip");
        JPanel buttonsPanel = okCancelPanel.getOkCancelPanel(okToolTip, cancelToolTip);
        okButton = okCancelPanel.getOkButton();
        cancelButton = okCancelPanel.getCancelButton();
        // Makes OK the root pane's default button, so Enter can start the import.
        getRootPane().setDefaultButton(okButton);
        log.println("created button panel");
        return buttonsPanel;
    }

    /**
     * Enable or disable all the fields.
     * @param enable Enable all the fields if true, otherwise disable all the fields.
     */
    private final void setDialogBoxEnabled(final boolean enable) {
        // The instructions and service labels are left as they are; only the inputs and buttons
        // toggle.
        pubKeyData.setEnabled(enable);
        importFilenameField.setEnabled(enable);
        browseButton.setEnabled(enable);
        okButton.setEnabled(enable);
        cancelButton.setEnabled(enable);
        // The radio buttons exist only when there were several services.
        if (cryptoNameButtons != null && !cryptoNameButtons.isEmpty()) {
            Iterator i = cryptoNameButtons.iterator();
            while (i.hasNext()) {
                JRadioButton button = (JRadioButton)i.next();
                button.setEnabled(enable);
            }
        }
    }

    /**
     * Reset all the fields.
     */
    private final void clearFields() {
        // Every component stays null until getPanel builds it.
        instructionsLabel = null;
        pubKeyData = null;
        importFilenameField = null;
        browseButton = null;
        okButton = null;
        cancelButton = null;
        cryptoNameLabel = null;
        cryptoNameButtons = null;
        instructions = null;
    }

    /**
     * Create a dialog box to enter a public key.
     */
    ImportPublicKeyGui() {
        super();
        clearFields();
    }
}
