package com.solmevia.installer;

import com.valbeza.io.Log;
import com.valbeza.runtime.OS;
import com.valbeza.util.PropertyList;

import java.util.List;
import java.util.Vector;

/**
 * Warns that no crypto program is ready for Tiger Envelopes, as the control
 * panel does. Shown only when FindPrereqs found the problem; the install
 * can go on and a crypto program be installed later.
 */
public final class WarnCryptoError extends AbstractWarnPanel
{
    public final String getName()
    {
        return "WarnCryptoError";
    }

    protected final String getTitle()
    {
        return com.solmevia.envelopes.control.Localize.strings().getString("CryptoPackageMissingTitle");
    }

    protected final String getHeader()
    {
        return com.solmevia.envelopes.control.Localize.strings().getString("CryptoWarning");
    }

    protected final List getNotes()
    {
        List notes = new Vector();
        notes.add(com.solmevia.envelopes.control.Localize.strings().getString("CryptoWarningNotes1"));
        notes.add(com.solmevia.envelopes.control.Localize.strings().getString("CryptoWarningNotes2", OS.getSystemPath()));
        return notes;
    }

    public WarnCryptoError(PropertyList properties, Log errorLogFile)
    {
        super(properties, errorLogFile);
    }
}
