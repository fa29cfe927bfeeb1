package com.solmevia.installer;

import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.Installer.StatusPanel;
import com.valbeza.io.Log;
import com.valbeza.util.PropertyList;
import com.solmevia.io.LogFile;

import java.util.Enumeration;

/**
 * Reviews the program's menus once the options are configured.
 * The menus themselves are made by the installer framework from the "menus"
 * property that AdjustMenus adjusted; nothing more is known to configure.
 */
public final class ConfigMenus extends StatusPanel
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
        try {
            startProgressBar();
            reviewMenus();
        } catch (Exception e) {
            log.print(e);
        }
        pauseProgressBar();
        showNextPanel();
    }

    public final String getName()
    {
        return "ConfigMenus";
    }

    private final void init()
    {
        String configuringMessage = Localize.strings().getString("Configuring");
        String statusMessage = getLocalizedString("SettingUpMenus");
        String barMessage = Localize.strings().getString("Reviewing", statusMessage);
        initPanel(configuringMessage, statusMessage, barMessage);
    }

    private final void reviewMenus()
    {
        PropertyList menus = getPropertyList().getPropertyListProperty("menus");
        if (menus == null) {
            log.println("no menus");
        } else {
            Enumeration menusEnum = menus.propertyNames();
            while (menusEnum.hasMoreElements()) {
                String name = (String)menusEnum.nextElement();
                updateProgressBarLabel(Localize.strings().getString("Reviewing", name));
                log.println("menu " + name + ": " + getPropertyList().getProperty(name + "MenuArguments"));
            }
        }
    }

    public ConfigMenus(PropertyList properties, Log errorLog)
    {
        super(properties, errorLog);
        init();
    }
}
