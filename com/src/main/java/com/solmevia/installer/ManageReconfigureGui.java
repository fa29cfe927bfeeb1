package com.solmevia.installer;

import com.valbeza.JExpress.Installer.CustomInstaller;
import com.valbeza.JExpress.Installer.InstallerConstants;
import com.valbeza.ui.ButtonsIcons;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.LocaleTranslator;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.util.Sort;
import com.solmevia.io.LogFile;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * User interface that asks whether to use the current configuration
 */
public final class ManageReconfigureGui extends JPanel
    implements InstallerConstants {

    private static final String EmptyString = "";

    private static final LogFile log = new LogFile();

    private final String yesAnswer, noAnswer;

    /**
     * Starts as an empty Vector from the constructor, so createListBoxPanel can call toArray
     * before any accounts are shown. After showEmailAccounts it is the caller's list itself, not a
     * copy.
     */
    private List
        selectedList; // persistent list

    private JList
        selectedJList; // displayed list

    private JButton
        nextButton;

    private JRadioButton
        yesButton,
        noButton;

    private JLabel
        appLabel;

    private JTextArea
        appDir;

    private String
        applicationDirectory,
        nextDefaultIconName,
        installDefaultIconName;

    /**
     * @return true if the yes answer is selected
     */
    public final boolean reconfigure() {
        // Only valid after createMainPanel has built the radio buttons, since yesButton is null
        // before that. Returns true until the user picks no, because yes starts selected.
        return yesButton.isSelected();
    }

    public final boolean noButtonSelected() {
        return noButton.isSelected();
    }

    /**
     * Get the install directory from the text area on this panel
     *
     * @return the install directory
     */
    public final String getInstallDir() {
        return appDir.getText();
    }

    /**
     * Set the install directory shown in the text area on this panel
     *
     * @param directory the text to display in the text area
     */
    public final void setInstallDir(String directory) {
        // Keeps the field and the visible text in step. appDir exists only after createMainPanel.
        applicationDirectory = directory;
        UiLayoutUtilities.update(appDir, directory);
    }

    // layout

    /**
     * Construct the GUI
     *
     * @return the panel with all of the user interface controls
     */
    public final JPanel createMainPanel() {

        // use BorderLayout, not Grid Bag Control
        setLayout(new BorderLayout());

        // This panel gets the BorderLayout, but the controls go on the separate panel p, which the
        // caller must add. The settings panel is built first because it creates selectedJList,
        // appLabel and appDir, which the show and set methods update later.
        JPanel p = new JPanel();
        GridBagControl
            gc = new GridBagControl(p);

        JPanel
            settingsPanel = createSettingsPanel();
        gc.add(settingsPanel);
        gc.endRow();

        JPanel
            questionPanel = createQuestionPanel();
        gc.addCentered(questionPanel);

        return p;
    }
    
    /**
     * Set up the parent's next button.
     *
     * @param next the next button used by the parent dialog
     * @param nextIconFileName the appearance of the next button initially
     * @param installIconFileName the appearance of the install button
     */
    public final void setNextButton(JButton next, String nextIconFileName, String installIconFileName) {
        // Each call adds another listener, so this is meant to be called once. Clicks on the next
        // button itself also reach ButtonAction, which switches it to the install text and icon
        // because the source is not noButton.
        nextButton = next;
        nextDefaultIconName = nextIconFileName;
        installDefaultIconName = installIconFileName;
        ButtonAction
            buttonAction = new ButtonAction();
        nextButton.addActionListener(buttonAction); // always report actions
    }

    /**
     * Display the current configuration
     *
     * @param emailList the list of email accounts for EnvelopE
     */
    public final void showEmailAccounts(List emailList) {
        selectedList = emailList;
        // The result of Sort.list is not kept, so the list is ordered where it stands, and the
        // caller's list is reordered with it.
        Sort.list(selectedList);
        UiLayoutUtilities.update(selectedJList, selectedList);
    }

    /**
     * Show the path to the application folder, if it is known.
     * If not, show unknown and reset the next button to its default
     * appearance.
     *
     * @param directory path to the application folder
     */
    public final void showAppDir(String directory) {

        // A non-null directory is needed, since length() is called on it. When it is empty,
        // setNextButton must have been called first, because nextButton is used.
        UiLayoutUtilities.update(appLabel, getLocalizedString("InstallDir")+':');

        applicationDirectory = directory;
        if (applicationDirectory.length() > 0) {
            log.println("application directory: "+applicationDirectory);
        } else {
            // The localized word replaces the field value, so getInstallDir then returns that
            // word, not an empty string.
            applicationDirectory = getLocalizedString("Unknown");
            log.println("application directory unknown");

            // switch the next button back to its default appearance

            String
                label = getLocalizedString("NextButton");
            nextButton.setText(label);
            ButtonsIcons
                buttonsIcons = new ButtonsIcons();
            nextButton.setIcon(buttonsIcons.getIcon(nextDefaultIconName));
        }
        UiLayoutUtilities.update(appDir, applicationDirectory);
    }

    /**
     * Construct the panel that explains what the configuration settings
     * currently are
     *
     * @return a panel with the current email accounts and install directory
     */
    private final JPanel createSettingsPanel() {

        // Added as a strut in the last row, so the settings panel is never narrower than 250
        // pixels.
        int
            MinWidth = 250;

        JPanel
            panel = new JPanel();
        GridBagControl
            gc = new GridBagControl(panel);
        JLabel
            tmpLabel = new JLabel(Localize.strings().getString("CurrentConfiguration"));

        // font cleanup
        Font
            boldFont = CustomInstaller.getBoldFont(tmpLabel.getFont());
        tmpLabel.setFont(boldFont);
        gc.addCentered(tmpLabel);
        

        // email accounts
        JLabel
            tmpL = new JLabel(Localize.strings().getString("EnvelopesUsers"));
        gc.add(GridBagControl.getCheckBoxConstraints(), tmpL);
        gc.endRow();
        
        JPanel
            listBoxPanel = createListBoxPanel();
        gc.endRow(GridBagControl.getListConstraints(), listBoxPanel);
            
        // a bit of space 
        gc.addVerticalSpace();
        
        
        // install directory
        String
            EmptyString = "";
        appLabel = new JLabel(EmptyString);
        gc.add(GridBagControl.getCheckBoxConstraints(), appLabel);
        gc.endRow();

        // read-only text area for the install directory
        appDir = new JTextArea(1, 25);
        appDir.setText(EmptyString);
        // One row, read-only and painted in the panel's background, so it reads as a label while a
        // long path can still scroll.
        appDir.setEditable(false);
        appDir.setBackground(panel.getBackground());
        appDir.setName("InstallDir");

        JScrollPane
            keyScrollPane = new JScrollPane();
        keyScrollPane.setPreferredSize(new Dimension(300, 30));
        keyScrollPane.setBackground(panel.getBackground());
        keyScrollPane.getViewport().setBackground(panel.getBackground());
        keyScrollPane.getViewport().add(appDir);
        gc.add(GridBagControl.getTextConstraints(), keyScrollPane);
        gc.endRow();

        // finish adjusting size
        gc.endRow(Box.createHorizontalStrut(MinWidth));
        
        return panel;
    }                      
    
    private final JPanel createListBoxPanel() {
		
        int
            PreferredWidth = 50,
            PreferredHeight = 35,
            MinHeight = 75;
                
        JPanel
            panel = new JPanel();
        GridBagControl 
            gc = new GridBagControl(panel);
                
        // The JList takes the list's contents as they are at build time. Later accounts reach it
        // only through showEmailAccounts.
        selectedJList = new JList(selectedList.toArray());
        selectedJList.setVisibleRowCount(8);
                    
        JScrollPane
            slPane = new JScrollPane();
        slPane.setPreferredSize(new Dimension(PreferredWidth, PreferredHeight));
        slPane.getViewport().add(selectedJList);
        // The 75-pixel strut keeps this row at least that tall, since the scroll pane asks for
        // only 35.
        gc.add(Box.createVerticalStrut(MinHeight));
        gc.endRow(GridBagControl.getListConstraints(), slPane);
                
        return panel;
    }        
    
    /**
     * Construct the panel that asks whether to use the current
     * configuration
     *
     * @return a panel with the question and yes/no radio buttons
     */
    private final JPanel createQuestionPanel() {

        JPanel
            questionPanel = new JPanel();
        GridBagControl
            gc;

        gc = new GridBagControl(questionPanel);
        ButtonAction
            lAction = new ButtonAction();

        ButtonGroup
            buttonGroup = new ButtonGroup();

        // question to use the currently configured settings or not (rerun the setup program?)
        JLabel
            tmpLabel = new JLabel(Localize.strings().getString("UseCurrentConfiguraiton"));
        LocaleTranslator.setFont(tmpLabel, new Font("BigFont", Font.BOLD, 12));
        gc.addCentered(tmpLabel);

        // yes/no radios for reconfigure or not
        JPanel
            buttonsPanel = new JPanel();
        GridBagControl
            gcButtons = new GridBagControl(buttonsPanel);

        // Sharing one ButtonGroup keeps the two choices exclusive. Yes starts selected, so
        // reconfigure() is true by default.
        yesButton = new JRadioButton(yesAnswer, true); // start out yes
        buttonGroup.add(yesButton);
        yesButton.addActionListener(lAction);
        gcButtons.add(GridBagControl.getButtonConstraints(), yesButton);
        gcButtons.addBlankCell();
        noButton = new JRadioButton(noAnswer, false);
        buttonGroup.add(noButton);
        noButton.addActionListener(lAction); // so we can change the label on the Next button
        gcButtons.add(GridBagControl.getButtonConstraints(), noButton);
        gc.addCentered(buttonsPanel);

        return questionPanel;
    }

    /**
     * Get a localized version of a string from CustomInstaller.
     *
     * @param key the name of the string to get from the resource bundle
     */
    private final String getLocalizedString(String key) {
        return CustomInstaller.getLocalizedString(key);
    }

    /**
     * Set all instance fields to their initial null values.
     */
    private final void clearFields() {
        selectedList = null;
        selectedJList = null;
        nextButton = null;
        yesButton = null;
        noButton = null;
        appLabel = null;
        appDir = null;
        applicationDirectory = null;
        nextDefaultIconName = null;
        installDefaultIconName = null;
    }
    
    // Constructor    

    public ManageReconfigureGui() {
        super();
        // Must run before the Vector is assigned, or it would null the list that
        // createListBoxPanel needs.
        clearFields();
        selectedList = new Vector();
        // The final answer strings are read once here, so the radio labels keep the locale in
        // effect at construction.
        yesAnswer = getLocalizedString("Yes");
        noAnswer = getLocalizedString("No");
    }

    // Event handlers
    
    /**
     * Respond to button clicks from standard buttons.
     *
     * Update the next button's label and icon to match the chosen answer.
     */
    class ButtonAction implements ActionListener {
        
        // Methods: ActionListener
        
        /**
         * Respond to button clicks from standard buttons.
         *
         * The no answer shows the next button; anything else shows
         * the install button.
         */
        public void actionPerformed(ActionEvent e) {
            // Any source but noButton, meaning the yes radio or the next button itself, yields the
            // install text and icon.
            Object
                object = e.getSource();

            String
                nextButtonText = getLocalizedString("InstallButton"),
                nextButtonIconName = installDefaultIconName;

            if (object.equals(noButton)) {
                nextButtonText = getLocalizedString("NextButton");
                nextButtonIconName = nextDefaultIconName;
            }

            // A radio click can come before setNextButton, while nextButton is still null. In that
            // case only the choice changes.
            if (nextButton != null) {
                ButtonsIcons
                    buttonsIcons = new ButtonsIcons();
                nextButton.setText(nextButtonText);
                nextButton.setIcon(buttonsIcons.getIcon(nextButtonIconName));
            }

        }
        
    }
    
}
