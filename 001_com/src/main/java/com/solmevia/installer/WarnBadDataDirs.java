package com.solmevia.installer;

import com.valbeza.JExpress.Installer.CustomInstaller;
import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.io.Log;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.JWordWrapLabel;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.io.LogFile;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Warns that Tiger Envelopes' data directory can't be made or written, with
 * the messages DirFilesUtil.reportFatalDirError() shows in the control panel.
 * Shown only when FindPrereqs found the problem (its code is the DataDirError
 * property).
 */
public final class WarnBadDataDirs extends WizardPanel
    implements InstallPropertyNames, TigerPanelNames, TigerInstallerAttributes
{
    private static final LogFile log = new LogFile();

    private final Log errorLog;

    public final void setActive(boolean active)
    {
        if (active) {
            int errorCode = Integer.parseInt(getPropertyList().getProperty("DataDirError", "0"));
            String header = getHeader(errorCode);
            String note = getNote(errorCode);
            log.println(header);
            log.println(note);

            if (getPropertyList().getBooleanProperty("silentInstall", false)) {
                // nobody to warn
                if (errorLog != null) {
                    errorLog.write(header + ' ' + note);
                }
                showNextPanel();
            } else {
                removeAll();
                add(getPanel(header, note), BorderLayout.NORTH);
                revalidate();
                repaint();
            }
        }
    }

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

    private final String getHeader(int errorCode)
    {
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

    private final String getNote(int errorCode)
    {
        String note = "";
        if (errorCode == -1) {
            note = com.solmevia.envelopes.control.Localize.strings().getString("NoHomeDir");
        } else if (errorCode == -2) {
            String homeDir = System.getProperty("user.home", "");
            note = com.solmevia.envelopes.control.Localize.strings().getString("DirNotWriteable", homeDir);
        } else if (errorCode == -3) {
            String dataDir = EnvelopesOptions.getEnvelopesDataDir().getPath();
            note = com.solmevia.envelopes.control.Localize.strings().getString("DirNotWriteable", dataDir);
        }
        return note;
    }

    private final JPanel getPanel(String header, String note)
    {
        JPanel panel = new JPanel();
        GridBagControl gc = new GridBagControl(panel);

        JLabel titleLabel = new JLabel(com.solmevia.envelopes.control.Localize.strings().getString("FatalErrorTitle"));
        titleLabel.setFont(CustomInstaller.getBoldFont(titleLabel.getFont()));
        gc.addCentered(titleLabel);
        gc.addVerticalSpace();

        JWordWrapLabel headerLabel = new JWordWrapLabel(header);
        headerLabel.setForeground(Color.red);
        gc.endRow(GridBagControl.getTextConstraints(), headerLabel.getScrollPane());

        gc.addBlankRow();
        JWordWrapLabel noteLabel = new JWordWrapLabel(note);
        gc.endRow(GridBagControl.getTextConstraints(), noteLabel.getScrollPane());

        gc.addBlankRow();
        JWordWrapLabel restartLabel = new JWordWrapLabel(Localize.strings().getString("RestartInstaller"));
        gc.endRow(GridBagControl.getTextConstraints(), restartLabel.getScrollPane());

        return panel;
    }

    private final void init()
    {
        setLayout(new BorderLayout());
        setBorder(UiLayoutUtilities.getMarginBorder());
    }

    public WarnBadDataDirs(PropertyList properties, Log errorLogFile)
    {
        super(properties, errorLogFile);
        errorLog = errorLogFile;
        init();
    }
}
