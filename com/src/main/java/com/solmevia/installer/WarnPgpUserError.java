package com.solmevia.installer;

import com.valbeza.io.Log;
import com.valbeza.util.PropertyList;

import java.util.List;
import java.util.Vector;

/**
 * Warns that PGP is installed but has no user key: Tiger Envelopes does not
 * create PGP keys, so PGP can only be used once it has one. Shown only when
 * FindPrereqs found the problem; the install can go on.
 */
public final class WarnPgpUserError extends AbstractWarnPanel
{
    public final String getName()
    {
        return "WarnPgpUserError";
    }

    protected final String getTitle()
    {
        return com.solmevia.envelopes.control.Localize.strings().getString("KeyMustExistTitle", "PGP");
    }

    protected final String getHeader()
    {
        return com.solmevia.envelopes.control.Localize.strings().getString("KeyMustExist", "PGP");
    }

    protected final List getNotes()
    {
        List notes = new Vector();
        notes.add(com.solmevia.envelopes.control.Localize.strings().getString("AddKeyNow", "PGP"));
        notes.add(com.solmevia.envelopes.control.Localize.strings().getString("PgpAddHint"));
        notes.add(com.solmevia.envelopes.control.Localize.strings().getString("PgpAddCommand"));
        return notes;
    }

    public WarnPgpUserError(PropertyList properties, Log errorLogFile)
    {
        super(properties, errorLogFile);
    }
}
