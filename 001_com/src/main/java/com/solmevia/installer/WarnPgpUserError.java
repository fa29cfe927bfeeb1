package com.solmevia.installer;

import com.valbeza.JExpress.Installer.CustomInstaller;
import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.io.Log;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.JWordWrapLabel;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;
import com.solmevia.io.LogFile;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Warns that PGP is installed but has no user key: Tiger Envelopes does not
 * create PGP keys, so PGP can only be used once it has one. Shown only when
 * FindPrereqs found the problem; the install can go on.
 */
public final class WarnPgpUserError extends WizardPanel
    implements InstallPropertyNames, TigerPanelNames, TigerInstallerAttributes
{
    private static final LogFile log = new LogFile();

    private final Log errorLog;
    private String header;

    public final void setActive(boolean active)
    {
        if (active) {
            log.println(header);
            if (getPropertyList().getBooleanProperty("silentInstall", false)) {
                // nobody to warn
                if (errorLog != null) {
                    errorLog.write(header);
                }
                showNextPanel();
            }
        }
    }

    public final String getName()
    {
        return "WarnPgpUserError";
    }

    private final void init()
    {
        String title = com.solmevia.envelopes.control.Localize.strings().getString("KeyMustExistTitle", "PGP");
        header = com.solmevia.envelopes.control.Localize.strings().getString("KeyMustExist", "PGP");
        List notes = new Vector();
        notes.add(com.solmevia.envelopes.control.Localize.strings().getString("AddKeyNow", "PGP"));
        notes.add(com.solmevia.envelopes.control.Localize.strings().getString("PgpAddHint"));
        notes.add(com.solmevia.envelopes.control.Localize.strings().getString("PgpAddCommand"));

        setLayout(new BorderLayout());
        setBorder(UiLayoutUtilities.getMarginBorder());
        add(getPanel(title, notes), BorderLayout.NORTH);
    }

    private final JPanel getPanel(String title, List notes)
    {
        JPanel panel = new JPanel();
        GridBagControl gc = new GridBagControl(panel);

        JLabel titleLabel = new JLabel(title);
        titleLabel.setFont(CustomInstaller.getBoldFont(titleLabel.getFont()));
        gc.addCentered(titleLabel);
        gc.addVerticalSpace();

        JWordWrapLabel headerLabel = new JWordWrapLabel(header);
        headerLabel.setForeground(Color.red);
        gc.endRow(GridBagControl.getTextConstraints(), headerLabel.getScrollPane());

        for (Iterator iterator = notes.iterator(); iterator.hasNext(); ) {
            gc.addBlankRow();
            JWordWrapLabel noteLabel = new JWordWrapLabel((String)iterator.next());
            gc.endRow(GridBagControl.getTextConstraints(), noteLabel.getScrollPane());
        }

        return panel;
    }

    public WarnPgpUserError(PropertyList properties, Log errorLogFile)
    {
        super(properties, errorLogFile);
        errorLog = errorLogFile;
        init();
    }
}
