package com.solmevia.installer;

import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.io.Log;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;
import com.solmevia.crypto.CryptoService;
import com.solmevia.envelopes.control.CryptoKeys;
import com.solmevia.envelopes.control.CryptoServiceManager;
import com.solmevia.envelopes.control.InitConfig;
import com.solmevia.envelopes.io.CryptoServices;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.envelopes.server.JVM;
import com.solmevia.io.LogFile;
import com.solmevia.util.Subprogram;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;

/**
    Checks what Tiger Envelopes needs to run: a usable data directory,
    a recent enough JVM and a crypto program, and turns on the warning
    panel for a problem found. Also looks for the optional tools
    (ant, jikes, kaffe) in the path.
 */
public final class FindPrereqs extends WizardPanel
                               implements
                                  Runnable,
                                  InstallPropertyNames,
                                  TigerPanelNames,
                                  TigerInstallerAttributes
{
    private static final LogFile log = new LogFile();

    public final void setActive(boolean active) {
        if (active) {
            Thread thread = new Thread(this);
            thread.start();
        }
    }

    public final void run() {
        try {
            findPrereqs();
            findTools();
        }
        catch (Exception e) {
            log.print(e);
        }
        setEnabledNamedPanel("FindPrereqs", false);
        showNextPanel();
    }

    public final boolean isNextButtonEnabled() {
        return false;
    }

    public final boolean isPreviousButtonEnabled() {
        return false;
    }

    public final boolean isCancelButtonEnabled() {
        return false;
    }

    public final String getName() {
        return "FindPrereqs";
    }

    /**
        Only the warning for the first problem found is shown.
     */
    private final void findPrereqs() {

        setEnabledNamedPanel("WarnBadDataDirs", false);
        setEnabledNamedPanel("WarnJvmError", false);
        setEnabledNamedPanel("WarnCryptoError", false);
        setEnabledNamedPanel("WarnPgpUserError", false);

        int dataDirError = getDataDirError();
        if (dataDirError != 0) {
            getPropertyList().setProperty("DataDirError", String.valueOf(dataDirError));
            setEnabledNamedPanel("WarnBadDataDirs", true);
            log.println("data directory error: " + dataDirError);
        }
        else if (!JVM.isOk()) {
            setEnabledNamedPanel("WarnJvmError", true);
            log.println("jvm too old");
        }
        else {
            // checks the crypto programs and makes the ready ones active
            InitConfig initConfig = new InitConfig(getPropertyList().getBooleanProperty("OptionsPreexist", false));
            if (!initConfig.prereqsOk()) {
                setEnabledNamedPanel("WarnCryptoError", true);
                log.println("no crypto program ready");
            }
            else if (pgpUserMissing()) {
                setEnabledNamedPanel("WarnPgpUserError", true);
                log.println("pgp has no user");
            }
        }
    }

    /**
        @return 0 if the data directory is ok, else the error code
                DirFilesUtil.reportFatalDirError() reports.
     */
    private final int getDataDirError() {
        int error = 0;

        String homeDirname = System.getProperty("user.home", "");
        File homeDir = new File(homeDirname);
        if (homeDirname.length() <= 0 || !homeDir.isDirectory()) {
            error = -1;
        }
        else if (!homeDir.canWrite()) {
            error = -2;
        }
        else {
            EnvelopesOptions.createDataDir();
            File dataDir = EnvelopesOptions.getEnvelopesDataDir();
            if (!dataDir.isDirectory() || !dataDir.canWrite()) {
                error = -3;
            }
        }

        return error;
    }

    /**
        PGP keys aren't created by Tiger, so PGP needs a user of its own.
     */
    private final boolean pgpUserMissing() {
        boolean missing = false;

        CryptoServices cryptoServices = InstallerOptions.get().getCryptoServices();
        CryptoService pgp = CryptoServiceManager.getInstance().getInterface(cryptoServices, "PGP");
        try {
            if (pgp != null && pgp.isAvailable()) {
                missing = (CryptoKeys.getUserIds(cryptoServices, "PGP") == null);
            }
        }
        catch (Exception e) {
            log.print(e);
        }

        return missing;
    }

    private final void findTools() {
        findTool("ant", "AntPath");
        findTool("jikes", "JikesPath");
        findTool("kaffe", "KaffePath");
    }

    /**
        Set the property to the program's full path, if it's in the path.
     */
    private final void findTool(String program, String propertyName) {

        String pathname = null;
        try {
            pathname = Subprogram.getExecutablePathname(program);
        }
        catch (IOException e) {
            log.print(e);
        }

        if (pathname == null) {
            log.println(program + " not found in the path");
        }
        else {
            getPropertyList().setProperty(propertyName, pathname);
            log.println(propertyName + ": " + pathname);
        }
    }

    private final boolean init(PropertyList properties) {

        boolean ok = true;

        setLayout(new BorderLayout());

        // add a panel to display status info
        LayoutFindPanels layout = new LayoutFindPanels(Localize.strings().getString("SearchingForPrereqs"), properties);
        add(layout.getPanel());

        return ok;
    }

    /**
        @param properties The PropertyList that contains important state and status info for the installer.
        @param errorLog   An error log file.
     */
    public FindPrereqs(PropertyList properties, Log errorLog) {

        super(properties, errorLog);

        init(properties);
    }
}
