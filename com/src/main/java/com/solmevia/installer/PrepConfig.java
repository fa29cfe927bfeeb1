package com.solmevia.installer;

import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.io.Log;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.envelopes.io.GeneralInfo;
import com.solmevia.envelopes.io.PreconfigOptions;
import com.solmevia.io.LogFile;

import java.awt.BorderLayout;
import java.io.File;

/**
 * Prepares the options file for an existing installation and moves on
 * to the control panel.
 */
public final class PrepConfig extends WizardPanel
    implements Runnable,
    InstallPropertyNames,
    TigerInstallerAttributes,
    TigerPanelNames {

    private static LogFile log = new LogFile();

    /**
     * Invoke objects on their own thread as a panel is shown
     */
    public final void setActive(boolean active) {
        // Each activation starts a new thread, so run works off the Swing event thread and runs
        // again every time the panel is shown.
        if (active) {
            Thread
                thread = new Thread(this);
            thread.start();
        }
    }

    // Methods: Runnable

    public final void run() {
        // The directory is stored first. The three panels are disabled and StartControlPanel set
        // before showNextPanel, which is called last.
        setApplicationDirectory();

        // start crawling to the control panel
        setEnabledNamedPanel("DirectoryPanel", false);
        setEnabledNamedPanel("InstallFilesPanel", false);
        setEnabledNamedPanel("PrepConfig", false);
        getPropertyList().setBooleanProperty("StartControlPanel", true);
        showNextPanel();
    }

    // Methods: CustomPanel, which extends JPanel

    /**
     * Determine whether the next button should be enabled so the
     * user can click on it.
     */
    public final boolean isNextButtonEnabled() {
        // All three navigation buttons stay off, and the panel leaves only through showNextPanel
        // in run.
        return false;
    }

    /**
     * Determine whether the previous button should be enabled so the
     * user can click on it.
     */
    public final boolean isPreviousButtonEnabled() {
        return false;
    }

    /**
     * Determine whether the cancel button should be enabled so the
     * user can click on it.
     */
    public final boolean isCancelButtonEnabled() {
        return false;
    }

    public final String getName() {
        return "PrepConfig";
    }

    // Methods: private

    /**
     * Startup initialization.
     *
     * @param properties currently defined properties
     * @return whether initialization was successful
     */
    private final boolean init(PropertyList properties) {

        // Nothing below changes ok, so init always reports success.
        boolean
            ok = true;

        setLayout(new BorderLayout());

        LayoutFindPanels
            installerLayout;

        // display options
        LayoutFindPanels.setConfigureOnly(true);
        installerLayout = new LayoutFindPanels(Localize.strings().getString("SearchingForEnvelopes"), properties);
        add(installerLayout.getPanel());

        return ok;
    }

    /**
     * If a start directory is set, prepare the options file for it and
     * use it as the application directory.
     */
    private final void setApplicationDirectory() {
        String
            applicationDirectory = getPropertyList().getProperty("startDirectory", "");
        // An unset property gives the empty default, so nothing is prepared and
        // applicationDirectory is left as it was.
        if (applicationDirectory != null && applicationDirectory.length() > 0) {

            prepOptionsFile(applicationDirectory);

            getPropertyList().setProperty("applicationDirectory", applicationDirectory);
            log.println("preset install directory to: "+applicationDirectory);
        }
    }
    
    /**
     * Make sure an options file exists, copying the template if needed,
     * and set its installation directory.
     */
    private final boolean prepOptionsFile(String installDir) {
        
        boolean
            ok = false;
        File
            dataDir = EnvelopesOptions.getEnvelopesDataDir();
        if (dataDir != null) {
            File
                optionsFile = new File(dataDir, "options.xml");
            // A missing data directory counts like a missing file and falls through to copying the
            // template.
            ok = optionsFile.exists();
        }
        if (ok) {
            log.println("found options.xml");
        } else {
            ok = PreconfigOptions.getInstance().copyTemplate(installDir, "options.xml");
            log.println("copied options template: "+ok);
        }
        // Reached only when the file exists or the copy succeeded. A failed copy returns false
        // without touching the options.
        if (ok) {
            EnvelopesOptions
                envelopesOptions = InstallerOptions.get();
            if (envelopesOptions == null) {
                log.println("unable to instantiate EnvelopesOptions");
            } else {
                GeneralInfo
                    generalInfo = envelopesOptions.getGeneralInfo();
                if (generalInfo == null) {
                    log.println("unable to instantiate GeneralInfo");
                } else {
                    ok = true;
                    generalInfo.setInstallationDirname(installDir);
                    log.println("set envelopes options's install directory");
                }
            }
        }
        return ok;
    }

    // Constructors

    /**
     * Create and initialize the panel.
     *
     * @param properties input properties used by the rest of the installer
     * @param errorLogFile the log file used for error messages
     */
    public PrepConfig(PropertyList properties, Log errorLogFile) {
        // The layout is built once here, after super has taken the properties.
        super(properties, errorLogFile);
        init(properties);
    }
}
