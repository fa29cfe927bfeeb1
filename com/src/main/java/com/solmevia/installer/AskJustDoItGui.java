/*
 * Builds the "just do it" panel, which holds two word-wrapped instruction labels and a
 * custom-install check box, and keeps the wizard's Next button label and icon in step with that
 * box. createMainPanel must run first because it creates the labels and the box. setNextLabels
 * must supply the button before any relabel takes effect. Relabels are queued on the Swing event
 * thread through UpdatePanel, which also rebuilds both instruction texts from the stored client
 * names. An unchecked box means the preconfigured setup with the do-it label, and a checked box
 * means the expert label.
 */
package com.solmevia.installer;

import com.valbeza.JExpress.Installer.CustomInstaller;
import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.Installer.InstallerConstants;
import com.valbeza.ui.ButtonsIcons;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.JWordWrapLabel;
import com.valbeza.ui.UiLayoutUtilities;
import com.solmevia.envelopes.control.ControlConstants;
import com.solmevia.io.LogFile;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

final class AskJustDoItGui
    extends JPanel
    implements InstallerConstants, ControlConstants, InstallPropertyNames {
    
    private static final LogFile log = new LogFile();

    // gui components
    private JCheckBox customInstall;
    private JButton nextButton;
    private JWordWrapLabel instructions1;
    private JWordWrapLabel instructions2;
    
    // state
    private String doItButtonName;
    private String doItIconName;
    private String expertButtonName;
    private String expertIconName;
    private String clientNames;


    /**
     * Extends Thread but is only handed to SwingUtilities.invokeLater, so its run executes on the
     * event thread, not on a new thread.
     */
    private class UpdatePanel
        extends Thread {

        // Properties
        private final String nextButtonText;
        private final String nextButtonIconName;


        public synchronized void run() {
            // clientNames is read when the queued update runs, not when it was queued, so the
            // latest names set are shown.
            instructions1.setText(getInstructions1(clientNames));

            ButtonsIcons buttonsIcons = new ButtonsIcons();

            nextButton.setText(nextButtonText);
            nextButton.setIcon(buttonsIcons.getIcon(nextButtonIconName));

            // The second instruction joins the client names with "or" and quotes the button's
            // current label, so the text names the button the user should press.
            String text2 = getInstructions2(getOrNames(clientNames), nextButtonText);
            instructions2.setText(text2);
        }
        
        public UpdatePanel(String buttonName, String buttonIconName) {
            super();

            nextButtonText = buttonName;
            nextButtonIconName = buttonIconName;
        }
    }


    // Switches the next button between the "just do it" and the expert label.
    private class CheckBoxListener
        implements ItemListener {

        /**
         * Only events from customInstall count. Both checking and unchecking fire, so the button
         * follows every toggle.
         */
        public void itemStateChanged(ItemEvent event) {
            Object item = event.getItem();

            if (item.equals(customInstall)) {
                String label;
                String theIconName;

                if (customInstall.isSelected()) {
                    label = expertButtonName;
                    theIconName = expertIconName;
                }
                else {
                    label = doItButtonName;
                    theIconName = doItIconName;
                }

                setNextButton(label, theIconName);
            }
        }

        private CheckBoxListener() {
        }
    }
    
    
    public final void setClientNames(String names) {
        clientNames = names;
        log.println("mail client names: " + clientNames);
    }


    /**
     * The result is the inverse of the check box, so the default unchecked state means "just do
     * it".
     */
    public final boolean justDoIt() {
        log.println("just do it: " + !customInstall.isSelected());
        return !customInstall.isSelected();
    }


    /**
     * Must be called before refinePanel or any relabel, because instructions1, instructions2 and
     * customInstall are created only inside createInstructionsPanel. This JPanel itself only gets
     * a BorderLayout; the filled panel is returned for the caller to add.
     */
    public final JPanel createMainPanel() {
        setLayout(new BorderLayout());

        JPanel mainPanel = new JPanel();

        GridBagControl gc = new GridBagControl(mainPanel);

        gc.addVerticalSpace();

        JPanel instructionsPanel = createInstructionsPanel();
        gc.addCentered(instructionsPanel);

        gc.addVerticalSpace();

        return mainPanel;
    }


    /**
     * name2 and theIconName2 are the do-it pair, and name3 and theIconName3 are the expert pair.
     * Storing the button here enables later relabels.
     */
    public final void setNextLabels(JButton button,
                                    String name2, String theIconName2,
                                    String name3, String theIconName3) {
        nextButton = button;

        doItButtonName = name2;
        doItIconName = theIconName2;

        expertButtonName = name3;
        expertIconName = theIconName3;

        log.println("do it button name: " + doItButtonName);
        log.println("do it icon name: " + doItIconName);
        log.println("expert button name: " + expertButtonName);
        log.println("expert icon name: " + expertIconName);
    }


    public final void refinePanel(String startingLabel, String startingIconName) {
        // Sets the second instruction right away. The queued UpdatePanel then refreshes both
        // instructions and the button with the same label.
        String text1 = getInstructions2(getOrNames(clientNames), startingLabel);
        instructions2.setText(text1);

        setNextButton(startingLabel, startingIconName);
    }


    /**
     * With no button set yet, the update is dropped rather than queued.
     */
    private final void setNextButton(String label, String theIconName) {
        if (nextButton != null) {
            UpdatePanel updatePanel = new UpdatePanel(label, theIconName);
            SwingUtilities.invokeLater(updatePanel);
        }
    }


    /**
     * The rows run in order: first instruction, a blank row, second instruction, two blank rows,
     * then the centered check box. The listener is attached here so that toggling the box relabels
     * the button.
     */
    private final JPanel createInstructionsPanel() {
        JPanel panel = new JPanel();

        panel.setLayout(new BorderLayout());
        panel.setBorder(UiLayoutUtilities.getMarginBorder());

        GridBagControl gc = new GridBagControl(panel);

        instructions1 = getLabel1();
        gc.endRow(GridBagControl.getTextConstraints(), instructions1.getScrollPane());

        gc.addBlankRow();

        instructions2 = getLabel2();
        gc.endRow(GridBagControl.getTextConstraints(), instructions2.getScrollPane());

        gc.addBlankRow();

        gc.addBlankRow();

        CheckBoxListener listener = new CheckBoxListener();

        customInstall = new JCheckBox(Localize.strings().getString("CustomInstall"));
        customInstall.setToolTipText(Localize.strings().getString("CustomInstallTip"));
        customInstall.addItemListener(listener);

        gc.addCentered(customInstall);

        return panel;
    }


    private final JWordWrapLabel getLabel1() {
        // The label is constructed with a run of spaces in place of the client names, and its text
        // is then replaced with the localized generic client wording.
        String any_mail_client_string = "                               ";
        String instructions = getInstructions1(any_mail_client_string);

        JWordWrapLabel instructionsLabel = new JWordWrapLabel(instructions);

        instructions = getInstructions1(Localize.strings().getString("ConfigMailClient"));
        instructionsLabel.setText(instructions);

        return instructionsLabel;
    }


    /**
     * The second label is bold and red. Its bold font is derived from the default font of a
     * throwaway text area.
     */
    private final JWordWrapLabel getLabel2() {
        JTextArea dummy = new JTextArea();

        Font boldFont = CustomInstaller.getBoldFont(dummy.getFont());

        JWordWrapLabel instructionsLabel = new JWordWrapLabel();

        String any_mail_client_string = "                               ";
        String default_button_name = CustomInstaller.getLocalizedString("InstallButton");

        String instructions = getInstructions2(any_mail_client_string,
                                               default_button_name);

        instructionsLabel.setFont(boldFont);
        instructionsLabel.setText(instructions);

        instructions = getInstructions2(Localize.strings().getString("ConfigMailClient"),
                                        default_button_name);

        instructionsLabel.setText(instructions);
        instructionsLabel.setForeground(Color.red);

        return instructionsLabel;
    }


    private final String getInstructions1(String clientNames) {
        return Localize.strings().getString("DoItInfo1", clientNames);
    }


    /**
     * Uses the DoItInfo3 template when clientNames contains the localized Or word surrounded by
     * spaces, otherwise DoItInfo2. Both templates get {clientNames, buttonName}. Example, if Or is
     * "or": "A or B" selects DoItInfo3 and "A" selects DoItInfo2. clientNames must be non-null.
     */
    private final String getInstructions2(String clientNames, String buttonName) {
        String[] names = {clientNames, buttonName};
        String s = null;
        String orWithSpaces = " " + com.solmevia.envelopes.control.Localize.strings().getString("Or") + " ";

        if (clientNames.indexOf(orWithSpaces) < 0)
            s = Localize.strings().getString("DoItInfo2", names);
        else
            s = Localize.strings().getString("DoItInfo3", names);

        return s;
    }


    /**
     * Replaces only the first spaced And word with the spaced Or word. Example, if these are "and"
     * and "or": "A, B and C" becomes "A, B or C", and "A and B and C" becomes "A or B and C".
     * clientNames must be non-null.
     */
    private final String getOrNames(String clientNames) {
        String names = clientNames;
        String andWithSpaces = " " + com.solmevia.envelopes.control.Localize.strings().getString("And") + " ";

        int index = names.indexOf(andWithSpaces);

        if (index != -1) {
            String orWithSpaces = " " + com.solmevia.envelopes.control.Localize.strings().getString("Or") + " ";
            names = names.substring(0, index) + orWithSpaces + names.substring(index + andWithSpaces.length());
        }

        return names;
    }


    private final void initFields() {
        nextButton = null;

        instructions1 = null;
        instructions2 = null;

        doItButtonName = null;
        doItIconName = null;

        expertButtonName = null;
        expertIconName = null;

        clientNames = null;
    }


    /**
     * Starts with every reference null; the components exist only after createMainPanel and the
     * button only after setNextLabels.
     */
    AskJustDoItGui() {
        initFields();
    }
}
