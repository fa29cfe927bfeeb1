package com.solmevia.installer;

import com.valbeza.JExpress.Installer.CustomInstaller;
import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;
import com.solmevia.envelopes.client.MailClientsInstance;
import com.solmevia.envelopes.io.EmailClients;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.io.File;
import java.util.List;

//
//  When the application wants to start in a define state (e.g. already 
//  configured for sending/receiving email), this panel asks the user 
//  if they want to just click on a button and be ready to go, or if
//  they want to configure things in a custom way.
//

public final class AskJustDoIt
    extends WizardPanel
    implements Runnable, InstallPropertyNames, TigerPanelNames, TigerInstallerAttributes {

    private static final Log log = new LogFile();

    // state
    private String installDirectory;
    private boolean silentInstall;

    // components
    private final AskJustDoItGui doItGui;


    /**
     * Each activation starts a new thread that decides whether this panel is shown or skipped.
     */
    public final void setActive(boolean active) {
        if (active) {
            new Thread(this).start();
        }
    }


    public final void run() {
        installDirectory = getPropertyList().getProperty("applicationDirectory");
        silentInstall = getPropertyList().getBooleanProperty("silentInstall", false);

        // With a silent install or no detected accounts, this panel disables itself, turns on the
        // manual panels and moves on. Otherwise it waits for the user's choice.
        if (silentInstall || MailClientsInstance.get().getEmailAccounts() == null) {
            setEnabledNamedPanel(getName(), false);
            log.println("unable to auto configure accounts");
            setupEnabledManualConfig(true);
            showNextPanel();
        }
        else {
            getNextButton().setEnabled(true);
            setupEnabledManualConfig(true);
            refinePanel();
        }
    }


    public final boolean isOk() {
        // Always returns true, so the wizard moves on with either choice.
        boolean ok = true;

        getNextButton().setEnabled(false);

        if (!silentInstall) {
            boolean justDoIt = doItGui.justDoIt();

            if (justDoIt) { // just start up with preconfigured setup
                // Have the mail client be autoconfigured
                log.println("just do it selected");
                saveClientSettings();

                // Only a known, non-empty directory lets the directory panel be skipped.
                if (installDirectory != null && installDirectory.length() > 0) {
                    // Skip the install directory panel
                    setEnabledNamedPanel("GetInstallDir", false);

                    // Make the install directory, so the path is valid
                    // if the user goes to the installdir panel.
                    File appDir = new File(installDirectory);
                    appDir.mkdirs();
                }

                // Passing false disables both the accounts and the clients panels, because the
                // clients branch needs enabled to be true.
                setupEnabledManualConfig(false);
                log.println("just do it selected");
                StartMarquees.getInstance().start();
            }
            else {
                // the user will configure things on the following panels
                log.println("expert selected");
            }
        }

        return ok;
    }


    public final String getNextButtonLabel() {
        return getLocalizedString("InstallButton");
    }


    public final String getNextButtonIconName() {
        return getDefaultInstallButtonIconName();
    }


    public final boolean isPreviousButtonEnabled() {
        return false;
    }


    public final String getName() {
        return "AskJustDoIt";
    }


    private final void refinePanel() {
        // 1. Show the names of any compatible mail client names found.
        doItGui.setClientNames(MailClientsInstance.get().getClientNames());

        // 2. Get and set the next button's state
        String doItButtonName = getLocalizedString("InstallButton");
        String doItIconName = getDefaultInstallButtonIconName();
        String expertButtonName = getLocalizedString("NextButton");
        String expertIconName = getDefaultNextButtonIconName();

        if (installDirectory != null && installDirectory.length() > 0) {
            // Show the user that the application
            // can be started by clicking on the "Install" button.
            log.println("set doItButton button to Install");
        }
        else {
            // We don't have any directory to install to, so don't call the
            // "just do it" button "Install".  Instead, call it "Next",
            // so it will go to an ask installation directory panel.
            doItButtonName = expertButtonName;
            doItIconName = expertIconName;
            log.println("set doItButton button to Next");
        }

        doItGui.setNextLabels(getNextButton(),
                              doItButtonName, doItIconName,
                              expertButtonName, expertIconName);

        // The button starts with the label and icon of whichever option the GUI reports as
        // selected.
        String startingLabel = doItButtonName;
        String startingIconName = doItIconName;

        if (!doItGui.justDoIt()) {
            startingLabel = expertButtonName;
            startingIconName = expertIconName;
        }

        doItGui.refinePanel(startingLabel, startingIconName);
    }


    private final void setupEnabledManualConfig(boolean enabled) {
        // The accounts panel follows enabled directly. The clients panel is enabled only when
        // clients were also found.
        setEnabledNamedPanel("GetAccounts", enabled);

        // Only if mail clients were found, should names be placed on this panel.
        if (enabled && mailClientsFound()) {
            setEnabledNamedPanel("GetClients", enabled);
            log.println("get client names: " + enabled);
        }
        else {
            setEnabledNamedPanel("GetClients", false);
            log.println("don't get client names");
        }
    }

    // If auto config info alone was found and the just install button
    // clicked, save the info in the install properties
    private final void saveClientSettings() {
        InstallerUtils.getInstance().saveClientNames(getPropertyList());
        InstallerUtils.getInstance().saveAutoConfigData();
    }

    // Returns whether compatible mail clients were found.
    private final boolean mailClientsFound() {
        List clients = getClientList();
        // A null list and an empty list both count as no clients found.
        boolean found = (clients != null && !clients.isEmpty());
        log.println("mail clients found: " + found);
        return found;
    }


    /**
     * Returns null when there is no clients object, and returns an empty list unchanged. Callers
     * must handle both.
     */
    private final List getClientList() {
        List clients = null;
        EmailClients emailClients = InstallerOptions.get().getEmailClients();

        if (emailClients == null) {
            log.println("no email clients");
        }
        else {
            clients = emailClients.getClientList();

            if (clients == null || clients.isEmpty()) {
                log.println("no email clients");
            }
            else {
                log.println("mail clients: " + clients.size());
            }
        }

        return clients;
    }


    private final String getLocalizedString(String name) {
        return CustomInstaller.getLocalizedString(name);
    }


    private final void initFields() {
        installDirectory = null;
        silentInstall = false;
    }


    public AskJustDoIt(PropertyList propertyList, com.valbeza.io.Log errorLog) {
        super(propertyList, errorLog);

        // These defaults hold only until run(), which reloads both fields from the property list.
        initFields();

        doItGui = new AskJustDoItGui();

        add(doItGui.createMainPanel());
    }
}
