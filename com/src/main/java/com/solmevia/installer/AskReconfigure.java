/*
 * Runs when the application is already installed and lets the user keep the current configuration
 * or change it, switching later wizard panels on or off to match. On activation a new thread hands
 * the Next button to the GUI. Unless the install is silent, it then shows the saved email
 * addresses and the install directory; a silent install advances at once. When Next is pressed,
 * isOk first checks the directory and only then sets the "Reconfig" property and the panel
 * switches.
 */
package com.solmevia.installer;

import com.valbeza.JExpress.Installer.CustomInstaller;
import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.io.Log;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;
import com.solmevia.envelopes.control.ControlUtil;
import com.solmevia.io.LogFile;

import java.io.File;
import java.util.List;

//
//  The AskReconfigure panel is used when the application is already installed, and
//  wants to enable the user to either install with the same properties/options,
//  or reconfigure in some way.
//

public final class AskReconfigure
    extends WizardPanel
    implements Runnable, InstallPropertyNames, TigerPanelNames, TigerInstallerAttributes {

    private static final String EmptyString = "";

    private static final LogFile log = new LogFile();

    private ManageReconfigureGui reconfigureGui;
    private boolean silentInstall;
    private String applicationDirectory;


    public final void setActive(boolean active) {
        if (active) {
            new Thread(this).start();
        }
    }

    
    /**
     * The button and its two icon names go to the GUI before anything is shown, so the GUI can
     * relabel the button for either choice.
     */
    public final void run() {
        reconfigureGui.setNextButton(getNextButton(),
                getDefaultNextButtonIconName(),
                getDefaultInstallButtonIconName());

        silentInstall = getPropertyList().getBooleanProperty("silentInstall", false);

        // In a silent install silentInstall stays true, so isOk later returns true without
        // checking the directory or changing any panels.
        if (silentInstall) {
            showNextPanel();
        }
        else {
            // Show the email accounts and the install directory
            reconfigureGui.showEmailAccounts(getEmailList());

            applicationDirectory = getPropertyList().getProperty("applicationDirectory", EmptyString);

            reconfigureGui.showAppDir(applicationDirectory);
        }
    }


    /**
     * A false result can come only from installDirOk; in that case setupConfiguration does not run
     * and no panel switches change.
     */
    public final boolean isOk() {
        boolean ok = true;

        if (!silentInstall) {
            ok = installDirOk();

            if (ok) {
                setupConfiguration();
            }
        }

        return ok;
    }


    public final String getNextButtonLabel() {
        String nextButtonLabel = CustomInstaller.getLocalizedString("InstallButton");
        return nextButtonLabel;
    }


    public final String getNextButtonIconName() {
        return getDefaultInstallButtonIconName();
    }


     public final String getName() {
        return "AskReconfigure";
    }


    public final boolean isPreviousButtonEnabled() {
        return false;
    }


    // *** AskReconfigure methods ***

    private final boolean init() {
        boolean ok = true;

        reconfigureGui = new ManageReconfigureGui();

        add(reconfigureGui.createMainPanel());

        return ok;
    }


    /**
     * These three panels are switched off for both choices. One of the two setup methods then
     * enables or disables the rest.
     */
    private final void setupConfiguration() {
        // Turn off the subpanels while figuring out what configuration
        // to setup.
        setEnabledNamedPanel("FindAutoConfigData", false);

        setEnabledNamedPanel("AskJustDoIt", false);

        setEnabledNamedPanel("ConfigCrypto", false);

        // Enable/disable the subpanel depending on the user's option.
        if (reconfigureGui.reconfigure()) {
            // When the GUI's reconfigure() is true, the current configuration is reused and
            // "Reconfig" is set to true; when it is false, the panels for a new setup are enabled.
            setupToReinstall();
        }
        else {
            setupForNewConfiguration();
        }
    }


    /**
     * Sets "Reconfig" to false and turns on the install directory, clients, accounts and account
     * update panels.
     */
    private final void setupForNewConfiguration() {
        log.println("User wants to change the configuration");

        getPropertyList().setBooleanProperty("Reconfig", false);

        setEnabledNamedPanel("GetInstallDir", true);

        setEnabledNamedPanel("GetClients", true);

        setEnabledNamedPanel("GetAccounts", true);

        setEnabledNamedPanel("UpdateMailAccounts", true);
    }


    /**
     * Turns off the clients, accounts and account update panels. The install directory panel is
     * skipped, and the marquees started, only when a non-empty directory is stored; otherwise that
     * panel keeps its current state.
     */
    private final void setupToReinstall() {
        log.println("User wants to use current configuration");
        getPropertyList().setBooleanProperty("Reconfig", true);

        // Don't ask about mail clients or accounts.  Reuse the existing ones.
        setEnabledNamedPanel("GetClients", false);

        setEnabledNamedPanel("GetAccounts", false);

        // Don't update account info
        setEnabledNamedPanel("UpdateMailAccounts", false);

        // Don't ask about the install directory if it has been fixed.
        // This assumes that the user wants the same install directory.

        String dir = getPropertyList().getProperty("applicationDirectory", EmptyString);
        
        if (dir.length() > 0) {
            setEnabledNamedPanel("GetInstallDir", false);
            StartMarquees.getInstance().start();
        }
    }


    /**
     * Checks only when reconfigure() is true. The trimmed directory field must equal the stored
     * directory exactly, and null counts as a mismatch. On a match the directory is created with
     * mkdirs. On a mismatch an error note is shown and the field is reset to the stored value, so
     * the directory cannot be changed from this panel. Example: stored "/opt/app" accepts "
     * /opt/app " after trimming but rejects "/opt/app/".
     */
    private final boolean installDirOk() {
        boolean ok = true;

        if (reconfigureGui.reconfigure()) {
            // Check if the installdir has been changed.
            String newDirectory = reconfigureGui.getInstallDir();
            
            if (newDirectory == null) {
                ok = false;
            }
            else {
                newDirectory = newDirectory.trim();
                ok = newDirectory.equals(applicationDirectory);
            }

            if (ok) {
                File appDir = new File(applicationDirectory);
                appDir.mkdirs();
            }
            else {
                String title = Localize.strings().getString("AppDirChangedTitle");
                String header = Localize.strings().getString("AppDirChangedHeader");
                String note = Localize.strings().getString("AppDirChanged");

                ControlUtil.getInstance().noteError(title, header, note);

                reconfigureGui.setInstallDir(applicationDirectory);
            }
        }

        return ok;
    }


    /**
     * Reads the address list from the email accounts held by the installer options, with no null
     * check on the accounts.
     */
    private final List getEmailList() {
        return InstallerOptions.get().getEmailAccounts().getAddressList();
    }


    private final void initFields() {
        silentInstall = false;
    }


    /**
     * init runs after the superclass constructor, so the GUI exists and is added before the panel
     * can be activated.
     */
    public AskReconfigure(PropertyList propertyList, Log errorLog) {
        super(propertyList, errorLog);
        initFields();
        init();
    }
}
