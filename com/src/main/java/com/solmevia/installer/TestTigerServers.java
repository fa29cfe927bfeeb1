/*
 * Status panel that, once active, tests the main servers on a background thread using the options
 * held by InstallerOptions. Afterwards it pauses the progress bar and moves on whatever the
 * result. The test is skipped when no options are defined, which is written to both logs, or when
 * the installer did not create the options itself. Cancelling deletes the installer's temp files.
 */
package com.solmevia.installer;

import com.valbeza.JExpress.Installer.StatusPanel;
import com.valbeza.io.Log;
import com.valbeza.util.PropertyList;
import com.solmevia.envelopes.control.TestServers;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.io.LogFile;

/**
 * Test the Tiger servers.  The test only runs when the installer created the
 * options.
 */
public final class TestTigerServers extends StatusPanel
implements Runnable, TigerPanelNames
{
    private static final LogFile log = new LogFile();
    /**
     * May be null; logError checks before writing to it.
     */
    private final Log errorLog;

    //
    // Framework
    //

    public final void setActive(boolean b)
    {
        if (b) {
            new Thread(this).start();
        }
    }

    public final void run()
    {
        try {
            startProgressBar();
            EnvelopesOptions envelopesOptions = InstallerOptions.get();

            // Missing options are reported rather than thrown, so the panel still advances
            // normally.
            if (envelopesOptions == null) {

                logError("Envelopes options not defined");

            } else {
                testTigerServers(envelopesOptions);
            }
        } catch (Exception e) {
            log.print(e);
        }
        pauseProgressBar();
        showNextPanel();
    }

    public final void userCanceled()
    {
        InstallerOptions.getInstance().deleteTempFiles();
    }


    public final String getName()
    {
        return "TestTigerServers";
    }

    private final boolean init()
    {
        boolean ok = true;

        String configuringMessage = getLocalizedString("Configuring");
        String statusMessage = Localize.strings().getString("TestServers", "Tiger Envelopes");
        String barMessage = Localize.strings().getString("TestServersStatus", "Tiger Envelopes");
        initPanel(configuringMessage, statusMessage, barMessage);

        return ok;
    }

    private final boolean testTigerServers(EnvelopesOptions envelopesOptions)
    {
        boolean ok = true;

        // Options the installer did not create are not tested, and the result stays true.
        if (InstallerOptions.getInstance().createdOptions()) {
            log.println("testing options");
            // Switches the bar label to the testing message before the test starts.
            updateProgressBarLabel(Localize.strings().getString("TestServersStatus", "Tiger"));
            ok = TestServers.testTigerServers(envelopesOptions);
            log.println("options ok: " + ok);
        } else {
            log.println("no need to test tiger servers");
        }

        return ok;
    }
    
    /**
     * Writes to the class log always, and to the error log passed to the constructor when there is
     * one.
     */
    private final void logError(String message)
    {
        log.println(message);
        if (errorLog != null) {
            errorLog.write(message);
        }
    }


    //
    // Framework
    //

    public TestTigerServers(PropertyList properties, Log errorLogFile)
    {
        super(properties, errorLogFile);
        errorLog = errorLogFile;
        init();
    }
}
