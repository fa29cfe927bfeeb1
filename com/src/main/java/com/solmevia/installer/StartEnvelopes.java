/*
 * Status panel that starts the EnvelopesServer on a background thread while a progress bar runs,
 * then moves on. Activation spawns a thread whose run starts the bar, starts the server, pauses
 * the bar and shows the next panel, even if starting threw. On cancel the server is restarted only
 * if the EnvelopesRunning property says it was running.
 */
package com.solmevia.installer;

import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.Installer.StatusPanel;
import com.valbeza.io.Log;
import com.valbeza.util.PropertyList;
import com.solmevia.io.LogFile;

public final class StartEnvelopes extends StatusPanel
    implements Runnable, InstallPropertyNames, TigerPanelNames, TigerInstallerAttributes
{
    private static LogFile log = new LogFile();
    
    /**
     * Fills the panel's three messages from localized strings; it always returns true.
     */
    private final boolean init()
    {
        boolean ok = true;

        String configuringMessage = Localize.strings().getString("Configuring");
        String statusMessage = Localize.strings().getString("ConfigStartup");
        String barMessage = Localize.strings().getString("StartEnvelopes");
        initPanel(configuringMessage, statusMessage, barMessage);

        return ok;
    }
    
    //
    // Framework
    //
    
    public final void setActive(boolean b)
    {
        if (b) {
            // Each activation spawns a new thread, so the panel stays responsive while the server
            // starts.
            new Thread(this).start();
        }
    }
    
    public final void run()
    {
        try {
            startProgressBar();
            startEnvelopes();
        } catch (Exception e) {
            log.print(e);
        }
        // These run after the catch, so the installer advances even when starting failed.
        pauseProgressBar();
        showNextPanel();
    }
    
    public final boolean isNextButtonEnabled()
    {
        return false;
    }
    
    public final boolean isPreviousButtonEnabled()
    {
        return false;
    }
    
    public final boolean isCancelButtonEnabled()
    {
        return false;
    }
    
    public final void userCanceled()
    {
        boolean wasRunning;
        
        log.println("user canceled installation");
        wasRunning = getPropertyList().getBooleanProperty("EnvelopesRunning", false);
        if (wasRunning) {
            log.println("restarting Tiger Envelopes");
            updateProgressBarLabel(com.solmevia.envelopes.control.Localize.strings().getString("StartingEnvelopes"));
            startEnvelopes();
        }
    }
    
    public final String getName()
    {
        return "StartEnvelopes";
    }
    
    
    //
    // Implementation
    //
    
    private final void startEnvelopes()
    {
        // Makes up to three attempts: one start call, then at most two waits, each made only while
        // the previous one reported false. The outcome is only logged.
        boolean ok = com.solmevia.envelopes.control.EnvelopesServer.start();
        
        if (!ok) {
            log.println("server isn't up yet; waiting a little longer");
            ok = com.solmevia.envelopes.control.EnvelopesServer.waitForStart();
        }
        
        if (!ok) {
            log.println("server still not up; giving it one last try");
            ok = com.solmevia.envelopes.control.EnvelopesServer.waitForStart();
        }
            
        log.println("envelopes started: " + ok);
    }
    
    
    //
    // Framework
    //

    public StartEnvelopes(PropertyList properties, Log errorLog)
    {
        super(properties, errorLog);
        init();
    }
}
