/*
 * Stand-in for com.valbeza.ui.WizardPanel (the panel base of the JExpress installer framework,
 * a host program that is not to be had). Making a panel registers it with the host runner
 * (com.valbeza.JExpress.Host), which shows the registered panels in the order they were made.
 * The host calls setActive(true) when the panel is shown and setActive(false) when it is left,
 * isOk() on Next (false stays on the panel), userCanceled() on Cancel, and asks the panel for
 * the state and label of its buttons. showNextPanel() is a Next from the program, from any thread.
 */
package com.valbeza.ui;

import com.valbeza.JExpress.Host;
import com.valbeza.JExpress.Installer.CustomInstaller;
import com.valbeza.io.Log;
import com.valbeza.util.PropertyList;

import javax.swing.JButton;
import javax.swing.JPanel;

public class WizardPanel extends JPanel {
    private final PropertyList properties;

    public WizardPanel(PropertyList properties, Log errorLog) {
        this.properties = properties;
        Host.register(this);
    }

    public PropertyList getPropertyList() {
        return properties;
    }

    /** Called with true when the panel is shown, with false when it is left. */
    public void setActive(boolean active) {
    }

    /** Called on Next; false keeps the panel. */
    public boolean isOk() {
        return true;
    }

    /** Called on every panel when the user cancels. */
    public void userCanceled() {
    }

    public boolean isNextButtonEnabled() {
        return true;
    }

    public boolean isPreviousButtonEnabled() {
        return true;
    }

    public boolean isCancelButtonEnabled() {
        return true;
    }

    public String getNextButtonLabel() {
        return CustomInstaller.getLocalizedString("NextButton");
    }

    public String getNextButtonIconName() {
        return getDefaultNextButtonIconName();
    }

    /** The name setEnabledNamedPanel knows the panel by. */
    public String getName() {
        return getClass().getSimpleName();
    }

    /** A disabled panel is skipped; the name need not be of a panel made yet. */
    public void setEnabledNamedPanel(String name, boolean enabled) {
        Host.setEnabledNamedPanel(name, enabled);
    }

    /** Goes on as if the user pressed Next on this panel, when it is still the one shown. */
    public void showNextPanel() {
        Host.showNextPanel(this);
    }

    public JButton getNextButton() {
        return Host.getNextButton();
    }

    public JButton getPreviousButton() {
        return Host.getPreviousButton();
    }

    public JButton getCancelButton() {
        return Host.getCancelButton();
    }

    public String getDefaultNextButtonIconName() {
        return "next.png";
    }

    public String getDefaultInstallButtonIconName() {
        return "install.png";
    }

    public String getDefaultFinishedButtonIconName() {
        return "finished.png";
    }
}
