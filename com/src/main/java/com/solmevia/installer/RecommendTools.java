package com.solmevia.installer;

import com.valbeza.JExpress.Installer.CustomInstaller;
import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.Installer.InstallerConstants;
import com.valbeza.io.Log;
import com.valbeza.runtime.OS;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.JWordWrapLabel;
import com.valbeza.ui.LocaleTranslator;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;
import com.solmevia.envelopes.control.ControlConstants;
import com.solmevia.envelopes.server.Constants;
import com.solmevia.io.LogFile;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Recommend useful tools that the installer could not find.
 */
public final class RecommendTools extends WizardPanel
    implements Runnable,
        InstallPropertyNames,
        InstallerConstants,
        TigerPanelNames,
        TigerInstallerAttributes,
        ControlConstants,
        Constants {

    private static LogFile
        log = new LogFile();

    private JLabel
        program1Label,
        program2Label,
        program3Label;

    /**
     * Always returns true, since ok is never changed.
     */
    private final boolean init() {
        boolean
            ok = true;

        JPanel
            mainPanel = getPanel();
        // getPanel also sets this panel's BorderLayout, so add with no constraint places mainPanel
        // in the center.
        add(mainPanel);

        return ok;
    }

    /**
     * Invoke objects on their own thread as a panel is shown
     */
    public final void setActive(boolean active) {
        // A new thread per activation. Each run checks the properties again and writes only the
        // slots of tools still missing.
        if (active) {
            Thread
                thread = new Thread(this);
            thread.start();
        }
    }

    // Methods: Runnable

    /**
     * Check for ant, jikes and kaffe, and recommend the ones that
     * are missing. If all are found, skip this panel.
     */
    public final void run() {
        // Counts the missing tools and picks the label slot for each. Example: with ant found and
        // jikes and kaffe missing on Linux, jikes goes in slot 1, kaffe in slot 2, and slot 3
        // stays empty.
        int
            programCounter = 0;
        String
            antLocation = getPropertyList().getProperty("AntPath");
        // A null path and an empty path both count as not found.
        if (antLocation != null && antLocation.length() > 0) {
            log.println("ant is located in "+antLocation);
        } else {
            programCounter += 1;
            recommendProgram("ant", Localize.strings().getString("AntDownload"), programCounter);
        }

        String
            jikesLocation = getPropertyList().getProperty("JikesPath");
        if (jikesLocation != null && jikesLocation.length() > 0) {
            log.println("jikes is located in "+jikesLocation);
        } else {
            programCounter += 1;
            recommendProgram("jikes", Localize.strings().getString("JikesDownload"), programCounter);
        }

        // kaffe is only recommended on Unix other than Mac OS X
        if (OS.isUnix() && !OS.isMacOsX()) {
            String
                kaffeLocation = getPropertyList().getProperty("KaffePath");
            if (kaffeLocation != null && kaffeLocation.length() > 0) {
                log.println("kaffe is located in "+kaffeLocation);
            } else {
                programCounter += 1;
                recommendProgram("kaffe", Localize.strings().getString("KaffeDownload"), programCounter);
            }
        } else {
            log.println("not recommending kaffe because it doesn't work on this OS, yet");
        }
        // Zero means every tool checked was found. The panel then disables itself and moves on, so
        // it stays on screen only when something must be recommended.
        if (programCounter <= 0) {
            log.println("skipping the tools recommendation panel because all the tools were found");

            // start crawling to the control panel
            setEnabledNamedPanel("RecommendTools", false);
            showNextPanel();
        }
    }

    // Methods: CustomPanel, which extends JPanel

    public final String getName() {
        return "RecommendTools";
    }

    // Methods: private

    /**
     * Get a JPanel interface for installation.
     *
     * @return a JPanel interface for installation
     */
    private final JPanel getPanel() {

        // This sets the layout of the wizard panel itself, not of mainPanel, and must happen
        // before init adds mainPanel.
        setLayout(new BorderLayout());

        JPanel
            mainPanel = new JPanel();
        GridBagControl
            gc = new GridBagControl(mainPanel);

        JLabel
            tmpLabel = new JLabel(Localize.strings().getString("RecommendedTools"));
        Font
            boldFont = CustomInstaller.getBoldFont(tmpLabel.getFont());
        LocaleTranslator.setFont(tmpLabel, boldFont);
        gc.addCentered(tmpLabel);

        JPanel
            initialTipsPanel = getInitialTipsPanel();
        gc.add(initialTipsPanel);
        gc.endRow();

        JPanel
            labelPanel = getLabelsPanel();
        gc.add(labelPanel);
        gc.endRow();

        JPanel
            finalTipsPanel = getFinalTipsPanel();
        gc.add(finalTipsPanel);
        gc.endRow();

        return mainPanel;
    }

    /**
     * Get an introductory informational panel.
     */
    private final JPanel getInitialTipsPanel() {

        JPanel
            tipsPanel = new JPanel();
        GridBagControl
            gc;

        gc = new GridBagControl(tipsPanel);

        JWordWrapLabel
            tip = new JWordWrapLabel(Localize.strings().getString("ToolsTip1"));
        gc.add(GridBagControl.getCheckBoxConstraints(), tip.getScrollPane());
        gc.endRow();

        return tipsPanel;
    }

    /**
     * Get a closing informational panel.
     */
    private final JPanel getFinalTipsPanel() {

        JPanel
            tipsPanel = new JPanel();
        GridBagControl
            gc;

        gc = new GridBagControl(tipsPanel);

        JWordWrapLabel
            tip = new JWordWrapLabel(Localize.strings().getString("ToolsTip2"));
        gc.add(GridBagControl.getCheckBoxConstraints(), tip.getScrollPane());
        gc.endRow();

        return tipsPanel;
    }

    /**
     * Get a border panel for the tool recommendations.
     *
     * @return a bordered panel with the tool recommendation labels
     */
    private final JPanel getLabelsPanel() {

        Font
            boldFont = new Font("BoldFont", Font.BOLD, 12);
        JPanel
            labelsPanel = new JPanel();
        GridBagControl
            gc;

        gc = new GridBagControl(labelsPanel);

        // Three slots, one for each tool run can recommend. They stay empty until recommendProgram
        // fills them.
        program1Label = new JLabel("");
        LocaleTranslator.setFont(program1Label, boldFont);
        gc.add(GridBagControl.getCheckBoxConstraints(), program1Label);
        gc.endRow();

        program2Label = new JLabel("");
        LocaleTranslator.setFont(program2Label, boldFont);
        gc.add(GridBagControl.getCheckBoxConstraints(), program2Label);
        gc.endRow();

        program3Label = new JLabel("");
        LocaleTranslator.setFont(program3Label, boldFont);
        gc.add(GridBagControl.getCheckBoxConstraints(), program3Label);
        gc.endRow();

        JPanel
            borderedPanel = new JPanel();
        borderedPanel.setLayout(new BorderLayout());
        borderedPanel.setBorder(BorderFactory.createLoweredBevelBorder());
        borderedPanel.add(labelsPanel);

        return borderedPanel;
    }

    /**
     * Prepare a message to the user about the fact that we couldn't find
     * the specified program in his path.
     *
     * @param programName the name of the program that we searched the
     * path for, but couldn't find
     */
    private final void recommendProgram(String programName, String downloadUrl, int programCounter) {
        // A count outside 1 to 3 changes no label but is still logged.
        if (programCounter == 1) {
            UiLayoutUtilities.update(program1Label, programName+": "+downloadUrl);
        } else if (programCounter == 2) {
            UiLayoutUtilities.update(program2Label, programName+": "+downloadUrl);
        } else if (programCounter == 3) {
            UiLayoutUtilities.update(program3Label, programName+": "+downloadUrl);
        }
        log.println(programCounter+". "+programName+" was not found in the path");
        log.println("   download from: "+downloadUrl);
    }

    // Constructors

    /**
     * Create and initialize the panel.
     *
     * @param properties input properties used by the rest of the installer
     * @param errorLogFile the log file used for error messages
     */
    public RecommendTools(PropertyList properties, Log errorLogFile) {
        super(properties, errorLogFile);
        init();
    }
}
