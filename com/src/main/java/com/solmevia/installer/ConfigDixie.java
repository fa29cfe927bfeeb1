package com.solmevia.installer;

import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.Installer.StatusPanel;
import com.valbeza.io.Log;
import com.valbeza.util.PropertyList;
import com.solmevia.io.LogFile;

/**
 * The Dixie configuration step. Nothing in this installation needs it
 * configured, so the panel goes straight on to the next one.
 */
public final class ConfigDixie extends StatusPanel
    implements Runnable, InstallPropertyNames, TigerPanelNames, TigerInstallerAttributes
{
    private static final LogFile log = new LogFile();

    public final void setActive(boolean active)
    {
        if (active) {
            new Thread(this).start();
        }
    }

    public final void run()
    {
        log.println("nothing to configure for dixie");
        showNextPanel();
    }

    public final String getName()
    {
        return "ConfigDixie";
    }

    private final void init()
    {
        String configuringMessage = Localize.strings().getString("Configuring");
        initPanel(configuringMessage, "Dixie", Localize.strings().getString("UpdatingFile", "Dixie"));
    }

    public ConfigDixie(PropertyList properties, Log errorLog)
    {
        super(properties, errorLog);
        init();
    }
}
