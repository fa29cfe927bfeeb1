/*
 * Lazily builds one shared accounts tab and returns the same instance to every caller. The frame
 * passed to setParent is used only if it is set before the first get, because later calls keep the
 * tab already built.
 */
package com.solmevia.installer;

import com.solmevia.envelopes.control.AccountsTab;
import com.solmevia.io.LogFile;

import javax.swing.JFrame;

final class AccountsPanel {

    private static final LogFile log = new LogFile();

    // The panel used to get email accounts from the user.
    private static AccountsTab panel;
        
    private static JFrame parentJFrame = null;

    public static final synchronized AccountsTab get() {
        if (panel == null) {
            panel = new AccountsTab(parentJFrame);
            panel.enableStatus(false);

            log.println("initialized email accounts panel");
                    }

        return panel;
    }

    public static final synchronized void setParent(JFrame jframe) {
        parentJFrame = jframe;

        log.println("set the parent's jframe");
                }

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private AccountsPanel() {
    }
}
