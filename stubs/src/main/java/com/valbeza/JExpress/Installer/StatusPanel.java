/*
 * Stand-in for com.valbeza.JExpress.Installer.StatusPanel (the JExpress installer framework, a
 * host program that is not to be had): a panel that shows a title, a status line and a
 * progress bar with a label while its subclass works. Subclasses start their work on
 * setActive(true) and go on with showNextPanel(), so Next and Back are off by default.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.io.Log;
import com.valbeza.runtime.OS;
import com.valbeza.ui.AutoProgressBar;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class StatusPanel extends WizardPanel {
    private final JLabel titleLabel = new JLabel("", JLabel.CENTER);
    private final JLabel statusLabel = new JLabel("", JLabel.CENTER);
    private final JLabel barLabel = new JLabel("", JLabel.CENTER);
    private final JProgressBar progressBar = new JProgressBar();
    private final AutoProgressBar autoProgressBar;

    public StatusPanel(PropertyList properties, Log errorLog) {
        super(properties, errorLog);
        autoProgressBar = new AutoProgressBar(progressBar);
        autoProgressBar.stop();

        titleLabel.setFont(CustomInstaller.getBoldFont(titleLabel.getFont()));
        JPanel panel = new JPanel();
        GridBagControl gc = new GridBagControl(panel);
        gc.endRow(GridBagControl.getTextConstraints(), titleLabel);
        gc.endRow(GridBagControl.getTextConstraints(), statusLabel);
        gc.endRow(GridBagControl.getTextConstraints(), progressBar);
        gc.endRow(GridBagControl.getTextConstraints(), barLabel);
        setLayout(new BorderLayout());
        setBorder(UiLayoutUtilities.getMarginBorder());
        add(panel, BorderLayout.CENTER);
    }

    public void initPanel(String title, String status, String barLabelText) {
        UiLayoutUtilities.update(titleLabel, title);
        UiLayoutUtilities.update(statusLabel, status);
        UiLayoutUtilities.update(barLabel, barLabelText);
    }

    public void startProgressBar() {
        autoProgressBar.start();
    }

    public void pauseProgressBar() {
        autoProgressBar.stop();
    }

    public void stopProgressBar() {
        autoProgressBar.stop();
    }

    public void updateProgressBarLabel(String label) {
        UiLayoutUtilities.update(barLabel, label);
    }

    public String getLocalizedString(String key) {
        return CustomInstaller.getLocalizedString(key);
    }

    public boolean isWindows() {
        return OS.isWindows();
    }

    public boolean isMacOsX() {
        return OS.isMacOsX();
    }

    public boolean isUnix() {
        return OS.isUnix();
    }

    public boolean isNextButtonEnabled() {
        return false;
    }

    public boolean isPreviousButtonEnabled() {
        return false;
    }
}
