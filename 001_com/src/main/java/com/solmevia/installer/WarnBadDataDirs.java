package com.solmevia.installer;

import com.valbeza.io.Log;
import com.valbeza.util.PropertyList;
import com.solmevia.envelopes.io.EnvelopesOptions;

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

    protected final List getNotes()
    {
        int errorCode = getErrorCode();
        List notes = new Vector();
        if (errorCode == -1) {
            notes.add(com.solmevia.envelopes.control.Localize.strings().getString("NoHomeDir"));
        } else if (errorCode == -2) {
            String homeDir = System.getProperty("user.home", "");
            notes.add(com.solmevia.envelopes.control.Localize.strings().getString("DirNotWriteable", homeDir));
        } else if (errorCode == -3) {
            String dataDir = EnvelopesOptions.getEnvelopesDataDir().getPath();
            notes.add(com.solmevia.envelopes.control.Localize.strings().getString("DirNotWriteable", dataDir));
        }
        notes.add(Localize.strings().getString("RestartInstaller"));
        return notes;
    }

    public WarnBadDataDirs(PropertyList properties, Log errorLogFile)
    {
        super(properties, errorLogFile);
    }
}
