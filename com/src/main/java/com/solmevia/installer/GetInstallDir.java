/*
 * A directory-selection wizard panel whose next button shows the localized install label and the
 * default install icon. When the inherited isOk accepts the directory and the install is not
 * silent, it starts the shared marquee display before returning.
 */
package com.solmevia.installer;

import com.valbeza.JExpress.Installer.CustomInstaller;
import com.valbeza.JExpress.Installer.DirectoryPanel;
import com.valbeza.io.Log;
import com.valbeza.util.PropertyList;

public final class GetInstallDir
    extends DirectoryPanel
    implements TigerPanelNames
{
    public final String getNextButtonLabel()
    {
        return CustomInstaller.getLocalizedString("InstallButton");
    }

    /**
    * Returns the name of the icon displayed in the next button.
    */
    public final String getNextButtonIconName()
    {
        return getDefaultInstallButtonIconName();
    }

    public final String getName()
    {
        return "GetInstallDir";
    }

    // --------------------------------------------------------------

    public final boolean isOk()
    {
        boolean ok;

        // The marquee starts only after the base check passes, so a rejected directory starts
        // nothing.
        ok = super.isOk();

        if (ok && !getPropertyList().getBooleanProperty("silentInstall", false))
        {
            // start the marquee display
            StartMarquees.getInstance().start();
        }

        return ok;
    }

    public GetInstallDir(PropertyList propertyList, Log errorLog)
    {
        super(propertyList, errorLog);
    }
}
