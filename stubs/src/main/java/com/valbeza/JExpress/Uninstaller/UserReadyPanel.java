/*
 * Stand-in for com.valbeza.JExpress.Uninstaller.UserReadyPanel (the JExpress uninstaller, a host
 * program that is not to be had): the panel that asks the user whether to go on with the
 * uninstall. When made it lays itself out with setupPanel(), which by default shows the
 * notices panel; log() writes to the uninstaller's log, the Log "juninstall.log".
 */
package com.valbeza.JExpress.Uninstaller;

import com.valbeza.io.Log;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class UserReadyPanel extends WizardPanel {
    private final Log uninstallLog = new Log("juninstall.log");

    public UserReadyPanel(PropertyList properties, Log errorLog) {
        super(properties, errorLog);
        setupPanel();
    }

    protected void setupPanel() {
        setLayout(new BorderLayout());
        add(getNoticesPanel(), BorderLayout.CENTER);
    }

    /** The notices the user should read before the uninstall; none by default. */
    protected JPanel getNoticesPanel() {
        return new JPanel();
    }

    protected void log(String message) {
        uninstallLog.write(message);
    }
}
