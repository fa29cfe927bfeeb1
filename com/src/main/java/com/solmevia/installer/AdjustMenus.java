/*
 * Rewrites menu settings in the install property list from a status panel that does its work on a
 * background thread once it is activated. It always sets the uninstaller argument so the uninstall
 * menu item runs without prompting. On Mac OS X only, it also changes the autostart menu entry to
 * use the Java console and to background its command. The progress bar starts before these edits
 * and pauses after them. The wizard then moves to the next panel even if an edit throws an
 * Exception, because that exception is only logged. Next, Previous and Cancel stay disabled while
 * it runs.
 */
package com.solmevia.installer;

import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.Installer.StatusPanel;
import com.valbeza.io.Log;
import com.valbeza.runtime.OS;
import com.valbeza.util.PropertyList;
import com.solmevia.io.LogFile;

import java.util.Enumeration;

// Tiger: AdjustMenus -- a panel for adjusting menu settings

public final class AdjustMenus
    extends StatusPanel
    implements Runnable, InstallPropertyNames, TigerPanelNames, TigerInstallerAttributes {

    private static LogFile log = new LogFile();

    /**
     * Each activation starts a new thread, so activating the panel twice starts two runs.
     */
    public final void setActive(boolean active) {
        if (active) {
            new Thread(this).start();     // Run this now
        }
    }

    public final void run() {
        try {
            startProgressBar();

            // Adjust the "uninstall" menu item so it doesn't prompt the user.
            adjustUninstallMenu();

            // Adjust the "Automatic Startup" menu item's action.
            adjustAutoStartMenu();
        }
        catch (Exception exception) {
            log.print(exception);
        }
        
        // This is reached after success and after a caught exception alike, so the wizard moves on
        // in both cases.
        pauseProgressBar();
        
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
        return "AdjustMenusPanel";
    }


    /**
     * Fills the panel's status text at construction; the template is the localized "Reviewing"
     * string with the autostart label substituted into it.
     */
    private final boolean init() {
        boolean ok = true;

        String autoStart = Localize.strings().getString("ConfigAutoStartup");
        String action = Localize.strings().getString("Configuring");
        String description = getLocalizedString("SettingUpMenus");

        String descriptionTemplate = Localize.strings().getString("Reviewing", autoStart);

        initPanel(action, description, descriptionTemplate);

        return ok;
    }


    private final void adjustUninstallMenu() {
        final String noPrompt = "-n";

        // make the uninstaller menu item run without prompting
        getPropertyList().setProperty("uninstallerArgs", noPrompt);

        log.println("setting uninstaller menu's arg to " + noPrompt);
    }


    // On Mac OS X, make the "Automatic Startup" menu item use the
    // Java console and run in the background.

    private final void adjustAutoStartMenu() {
        if (OS.isMacOsX()) {
            adjustMacMenu();
        }
        else {
            log.println("nothing to do on " + System.getProperty("os.name"));
        }
    }


    /**
     * Looks in the "menus" property list for the key equal to menuName and edits only the first
     * match. The list is then written back under "menus".
     */
    private final void adjustMacMenu() {
        final String menuName = "Envelopes Autostart";

        Enumeration enumerator;

        boolean found = false;

        String appDir = getPropertyList().getProperty("applicationDirectory", "");

        PropertyList menusProperties = getPropertyList().getPropertyListProperty("menus");

        if (appDir != null && menusProperties != null) {
            enumerator = menusProperties.propertyNames();

            // The found flag ends the scan at the first matching key, so a menu is adjusted at
            // most once per run.
            while (enumerator.hasMoreElements() && !found) {
                String name = (String)enumerator.nextElement();

                if (name.equals(menuName)) {
                    log.println("adjusting menuName: " + name);
                    adjustMenu(menusProperties, name);
                    found = true;
                }
            }
        }

        log.println("finished adjusting menus");

        // Set the adjusted properties
        getPropertyList().setPropertyListProperty("menus", menusProperties);
    }


    /**
     * A menu entry's value is itself a serialized property list. It is parsed, given
     * useJavaConsole = true and " &" appended to commandLineArguments, then serialized back under
     * the same key. Example: arguments "-q" become "-q &", and missing arguments become " &".
     */
    private final void adjustMenu(PropertyList menusProperties, String menuName) {
        String menuProperty = menusProperties.getProperty(menuName);

        if (menuProperty != null) {
            PropertyList subProperties = new PropertyList();
            subProperties.fromString(menuProperty);

            subProperties.setBooleanProperty("useJavaConsole", true);

            String args = subProperties.getProperty("commandLineArguments", "");
            subProperties.setProperty("commandLineArguments", args + " &");

            menusProperties.setProperty(menuName, subProperties.getPropertyList().toString());
        }
    }


    /**
     * init runs after the superclass constructor, so the status text is ready before the panel is
     * activated.
     */
    public AdjustMenus(PropertyList propertyList, Log errorLog) {
        super(propertyList, errorLog);
        init();
    }
}
