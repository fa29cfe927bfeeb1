/*
 * Status panel that, once active, tests the servers listed in the test options file on a
 * background thread. When the test ends, it stops the progress bar and moves to the next panel
 * whether the test passed, failed or threw. The file name comes from ConfigTestOptions, and the
 * parsed options go to TestServers.testTestServers; run ignores the boolean result. Cancelling
 * deletes the installer's temp files.
 */
package com.solmevia.installer;

import com.valbeza.JExpress.Installer.StatusPanel;
import com.valbeza.io.Log;
import com.valbeza.util.PropertyList;
import com.solmevia.envelopes.control.ConfigTestOptions;
import com.solmevia.envelopes.control.TestServers;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.envelopes.io.OptionsException;
import com.solmevia.io.LogFile;

/**
 * Test the servers named in the test options file.
 */
public final class TestTestServers extends StatusPanel
implements Runnable, TigerPanelNames
{
    private static LogFile log = new LogFile();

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
            testTestServers();
        } catch (Exception e) {
            log.print(e);
        }
        stopProgressBar();
        showNextPanel();
    }

    public final void userCanceled()
    {
        InstallerOptions.getInstance().deleteTempFiles();
    }

    public final String getName()
    {
        return "TestTestServers";
    }

    private final boolean init()
    {
        boolean ok = true;

        String testName = Localize.strings().getString("TestServerName");
        String configuringMessage = Localize.strings().getString("Configuring");
        // The localized server name is filled into both the status message and the bar message.
        String statusMessage = Localize.strings().getString("TestServers", testName);
        String barMessage = Localize.strings().getString("TestServersStatus", testName);
        initPanel(configuringMessage, statusMessage, barMessage);

        return ok;
    }
    
    private final boolean testTestServers()
    {
        boolean ok = true;
        
        log.println("starting to test options.test.xml");
        
        String optionsFilename = ConfigTestOptions.getFilename();
    
        try {
            EnvelopesOptions testOptions = new EnvelopesOptions(optionsFilename);
        
            ok = TestServers.testTestServers(testOptions);
            
        } catch (OptionsException e) {
            log.print(e);
        }
        
        log.println("finished testing " + optionsFilename);
    
        return ok;
    }


    //
    // Framework
    //

    public TestTestServers(PropertyList properties, Log errorLogFile)
    {
        super(properties, errorLogFile);
        init();
    }
}
