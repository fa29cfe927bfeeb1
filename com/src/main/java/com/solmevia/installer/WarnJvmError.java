package com.solmevia.installer;

import com.valbeza.io.Log;
import com.valbeza.util.PropertyList;
import com.solmevia.envelopes.server.JVM;

import java.util.List;
import java.util.Vector;

/**
 * Warns that this JVM is too old for Tiger Envelopes, as the control panel does.
 * Shown only when FindPrereqs found the problem.
 */
public final class WarnJvmError extends AbstractWarnPanel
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
        return "WarnJvmError";
    }

    protected final String getTitle()
    {
        return com.solmevia.envelopes.control.Localize.strings().getString("MinJvmRequiredTitle");
    }

    protected final String getHeader()
    {
        return com.solmevia.envelopes.control.Localize.strings().getString("MinJvmRequiredError", JVM.getMinOkVersion());
    }

    protected final List getNotes()
    {
        List notes = new Vector();
        notes.add(com.solmevia.envelopes.control.Localize.strings().getString("MinJvmRequiredNotes"));
        return notes;
    }

    public WarnJvmError(PropertyList properties, Log errorLogFile)
    {
        super(properties, errorLogFile);
    }
}
