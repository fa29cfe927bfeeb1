package com.solmevia.installer;

import com.valbeza.io.Log;
import com.valbeza.util.PropertyList;
import com.solmevia.envelopes.control.DirFilesUtil;

import java.util.List;
import java.util.Vector;

/**
 * Warns that Tiger Envelopes' data directory can't be made or written, with
 * the messages DirFilesUtil.reportFatalDirError() shows in the control panel.
 * Shown only when FindPrereqs found the problem (its code is the DataDirError
 * property).
 */
public final class WarnBadDataDirs extends AbstractWarnPanel
{
    /**
     * Tiger Envelopes can't run, so the install can only be canceled.
     */
    public final boolean isNextButtonEnabled()
    {
        return false;
    }

    public final String getName()
    {
        return "WarnBadDataDirs";
    }

    private final int getErrorCode()
    {
        return Integer.parseInt(getPropertyList().getProperty("DataDirError", "0"));
    }

    protected final String getTitle()
    {
        return com.solmevia.envelopes.control.Localize.strings().getString("FatalErrorTitle");
    }

    protected final String getHeader()
    {
        int errorCode = getErrorCode();
        String key = "FatalError";
        if (errorCode == -1) {
            key = "NoHomeDirHeader";
        } else if (errorCode == -2) {
            key = "HomeDirNotWriteableHeader";
        } else if (errorCode == -3) {
            key = "DataDirNotWriteableHeader";
        }
        return com.solmevia.envelopes.control.Localize.strings().getString(key);
    }

    /**
     * The notes of the control panel's report, which DirFilesUtil also shows
     * in a dialog; a silent install has nobody to show it to.
     */
    protected final List getNotes()
    {
        String restart = Localize.strings().getString("RestartInstaller");
        List notes = new Vector();
        if (getPropertyList().getBooleanProperty("silentInstall", false)) {
            notes.add(restart);
        } else {
            notes = DirFilesUtil.getInstance().reportFatalDirError(getErrorCode(), restart);
        }
        return notes;
    }

    public WarnBadDataDirs(PropertyList properties, Log errorLogFile)
    {
        super(properties, errorLogFile);
    }
}
