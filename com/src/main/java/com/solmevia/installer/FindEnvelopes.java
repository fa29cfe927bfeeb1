package com.solmevia.installer;

import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.Installer.InstallerConstants;
import com.valbeza.io.Log;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;
import com.solmevia.envelopes.control.EnvelopesServer;
import com.solmevia.envelopes.io.CryptoServices;
import com.solmevia.envelopes.io.EmailAccounts;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.envelopes.io.GeneralInfo;
import com.solmevia.envelopes.io.Options;
import com.solmevia.envelopes.server.Constants;
import com.solmevia.io.LogFile;

import java.awt.BorderLayout;
import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
    Look for an installed version of Envelopes
    that has already been properly configured.

    Envelopes may or may not be running when the
    user re-installs Envelopes.  If it's running,
    stop it, otherwise we can't overwrite the
    running files.
 */
public final class FindEnvelopes extends WizardPanel
                                 implements
                                    Runnable,
                                    InstallPropertyNames,
                                    InstallerConstants,
                                    TigerPanelNames,
                                    TigerInstallerAttributes,
                                    Constants,
                                    Options
{
    /**
     * One log shared by every instance of this panel.
     */
    private static final LogFile log = new LogFile();
    
    private final PropertyList properties;

    public final void setActive(boolean active) {
        if (active) {
            Thread thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * The environment is logged and the old options are checked before the server is stopped. The
     * panel then skips itself.
     */
    public final void run() {
        
        boolean configured = false;

        // Log interesting system info
        recordEnvironment();

        // Has Envelopes already been configured?
        setOptionsPreexist();
        // With no options loaded, the install counts as unconfigured, so AskReconfigure is
        // disabled.
        if (InstallerOptions.get() != null) {
            configured = envelopesConfigured(InstallerOptions.get());
        }
        
        if (configured) {
            // Preconfigured is set only when true. Nothing here sets it false.
            getPropertyList().setBooleanProperty("Preconfigured", configured);
            log.println("Envelopes is already configured");
        }
        else {
            setEnabledNamedPanel("AskReconfigure", false);
            log.println("Envelopes is not configured, yet");
        }
        
        setEnabledNamedPanel("FindEnvelopes", false);
        
        // stop Tiger Envelopes, so that the server isn't running and we can overwrite files
        stopEnvelopes();
        
        // skip to the next panel, don't show this one at all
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
        return "FindEnvelopes";
    }

    /**
        Has Envelopes already been properly configured?
     */
    private final boolean envelopesConfigured(EnvelopesOptions options) {
    
        boolean ok = false;
        
        // check that active crypto services exist
        CryptoServices cryptoServices = options.getCryptoServices();
        List names = cryptoServices.getActiveNames();
        boolean hasKeys = false;
        if (names != null && !names.isEmpty()) {
            hasKeys = true;
        }
        
        ok = hasKeys;
        
        // check that email accounts exist
        if (ok) {
            EmailAccounts emailAccounts = options.getEmailAccounts();
            ok = emailAccountsConfigured(emailAccounts, names);
        }
        
        // record installation directory
        boolean setOk = setApplicationDirProperty(options);
        
        // combine ok
        if (ok) {
            ok = setOk;
        }
        
        return ok;
    }
    
    /**
     * True once any active service reports a ready account. An empty service list gives false.
     */
    private final boolean emailAccountsConfigured(EmailAccounts emailAccounts, List activeCryptoServiceNames) {
    
        boolean ok = false;
        
        Iterator it = activeCryptoServiceNames.iterator();
        while (it.hasNext() && !ok) {
            String name = (String)it.next();
            if (emailAccounts.isOk(name)) {
                ok = true;
            }
        }
        
        log.println("1 or more email accounts ready: " + ok);

        return ok;
    }
    
    /**
     * An applicationDirectory already in the property list takes priority over the one in the
     * saved options. An empty string counts as missing.
     */
    private final boolean setApplicationDirProperty(EnvelopesOptions options) {
        
        boolean ok = false;
        
        // check the installer property first
        String value = getPropertyList().getProperty("applicationDirectory");
        if (value != null && value.length() > 0) {
            ok = true;
            log.println("Envelopes installed in " + value);
        }
        else {
            // get installation directory
            GeneralInfo info = options.getGeneralInfo();
            value = info.getInstallationDirname();
            
            // save it
            if (value == null || value.length() <= 0) {
                // ok is defaulted to false anyway
            }
            else {
                getPropertyList().setProperty("applicationDirectory", value);
                ok = true;
                log.println("Envelopes previously installed in " + value);
            }
        }
        
        return ok;
    }
    
    /**
     * The running state must be read before stop is called, since afterwards it no longer shows
     * whether the server was up.
     */
    private final void stopEnvelopes() {

        // save state so the restart panel loads up properly
        getPropertyList().setBooleanProperty("EnvelopesRunning", EnvelopesServer.isUp());

        // tell EnvelopesServer to stop
        EnvelopesServer.stop();
        
        // log
        log.println("stopped envelopes");
    }
    
    /**
     * Records only whether options.xml exists in the data directory, not whether it can be read.
     */
    private final void setOptionsPreexist() {
    
        // get the options file
        File optionsFile = new File(EnvelopesOptions.getEnvelopesDataDir(), "options.xml");
        boolean exists = optionsFile.exists();
        
        // status for other panels
        getPropertyList().setBooleanProperty("OptionsPreexist", exists);
        
        // log
        log.println("options file pre-exists: " + exists);
    }

    private final void recordEnvironment() {

        recordSystemProperty("os.name");
        recordSystemProperty("os.version");
        recordSystemProperty("os.arch");

        recordSystemProperty("user.home");
        recordSystemProperty("user.dir");
        recordSystemProperty("java.version");
        recordSystemProperty("java.vendor");
        recordSystemProperty("java.class.path");
    }
    
    /**
     * Unset properties are logged as empty. Failures are caught so that logging never interrupts
     * run.
     */
    private final void recordSystemProperty(String whatToLog) {
        try {
            String value = System.getProperty(whatToLog, "");
            log.println(whatToLog + ": " + value);
        }
        catch (Exception e) {
            log.println("unable to get value of " + whatToLog);
            log.print(e);
        }
    }
    
    /**
     * Uses the properties field, so the constructor must assign it before calling this. Always
     * returns true.
     */
    private final boolean init() {
    
        boolean ok = true;
    
        setLayout(new BorderLayout());
        
        // add a panel to display status info
        LayoutFindPanels installerLayout = new LayoutFindPanels(Localize.strings().getString("SearchingForEnvelopes"), properties);
        add(installerLayout.getPanel());

        return ok;
    }

    /**
        @param properties The PropertyList that contains important state and status info for the installer.
        @param errorLog   An error log file.
     */

    public FindEnvelopes(PropertyList properties, Log errorLog) {

        super(properties, errorLog);
        
        // Must be set before init, which reads it.
        this.properties = properties;

        init();
    }
}
