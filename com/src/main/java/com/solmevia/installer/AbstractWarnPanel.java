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

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A warning panel, shown only when FindPrereqs found its problem: a title,
 * the warning in red and notes, as the control panel shows them. In a silent
 * install the warning goes to the error log and the install goes on.
 */
abstract class AbstractWarnPanel extends WizardPanel
    implements InstallPropertyNames, TigerPanelNames, TigerInstallerAttributes
{
    private static final LogFile log = new LogFile();

    private final Log errorLog;

    protected abstract String getTitle();

    protected abstract String getHeader();

    protected abstract List getNotes();

    public final void setActive(boolean active)
    {
        if (active) {
            String header = getHeader();
            List notes = getNotes();
            log.println(header + ' ' + notes);

            if (getPropertyList().getBooleanProperty("silentInstall", false)) {
                // nobody to warn
                if (errorLog != null) {
                    errorLog.write(header);
                }
                showNextPanel();
            } else {
                removeAll();
                add(getPanel(header, notes), BorderLayout.NORTH);
                revalidate();
                repaint();
            }
        }
    }

    private final JPanel getPanel(String header, List notes)
    {
        JPanel panel = new JPanel();
        GridBagControl gc = new GridBagControl(panel);

        JLabel titleLabel = new JLabel(getTitle());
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

    AbstractWarnPanel(PropertyList properties, Log errorLogFile)
    {
        super(properties, errorLogFile);
        errorLog = errorLogFile;
        setLayout(new BorderLayout());
        setBorder(UiLayoutUtilities.getMarginBorder());
    }
}
