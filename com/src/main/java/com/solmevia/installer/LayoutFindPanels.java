/*
 * Builds the wizard's "finding" panel. It shows a bold heading that reads preparing to configure
 * or preparing to install, a bold package name and version line, and a red notice label whose text
 * updateNotice can later replace. The heading choice comes from a static flag shared by all
 * instances. Texts come from the installer properties and localized strings.
 */
package com.solmevia.installer;

import com.valbeza.JExpress.Installer.CustomInstaller;
import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.Installer.InstallerConstants;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.LocaleTranslator;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;

import javax.swing.JLabel;
import javax.swing.JPanel;

final class LayoutFindPanels implements InstallPropertyNames, InstallerConstants
{
    private static final String EmptyString = "";

    /**
     * Static, so setConfigureOnly affects the heading of every instance built afterwards.
     */
    private static boolean configuringOnly = false;

    private final String activity;
    private final PropertyList properties;

    private JLabel noticeLabel;

    public static final void setConfigureOnly(boolean co)
    {
        configuringOnly = co;
    }

    public static final boolean getConfigureOnly()
    {
        return configuringOnly;
    }

    public final JPanel getPanel()
    {
        JPanel panel;

        panel = new JPanel();
        panel.setLayout(new BorderLayout());

        panel.add(activityPanel(), BorderLayout.CENTER);

        return panel;
    }

    /**
     * noticeLabel is created only when getPanel builds the layout, so getPanel has to run before
     * this is called.
     */
    public final void updateNotice(String activity)
    {
        UiLayoutUtilities.update(noticeLabel, activity);
    }

    // ------------------------------------------------------------------------------------
    // PRIVATE:
    // ------------------------------------------------------------------------------------

    private final JPanel activityPanel()
    {
        JLabel label;
        JPanel panel;
        Font   boldFont;
        String message;

        panel = new JPanel();

        GridBagControl gc = new GridBagControl(panel);
        GridBagConstraints textConstraints = GridBagControl.getDefaultConstraints();
        // The notice row stretches across the panel, so its centered text stays centered at any
        // width.
        textConstraints.weightx = 1.0; // spread across the width of the dialog
        textConstraints.fill = GridBagConstraints.HORIZONTAL;

        message = getPrepareMessage();
        label = new JLabel(message);
        boldFont = CustomInstaller.getBoldFont(label.getFont());
        LocaleTranslator.setFont(label, boldFont);
        gc.addCentered(label);

        // A missing property becomes an empty string. For example, with name "Tool" and no version
        // the line reads "Tool  " (two blanks).
        message = properties.getProperty("packageName", EmptyString)+"  "+
                  properties.getProperty("packageVersion", EmptyString);
        label = new JLabel(message);
        LocaleTranslator.setFont(label, boldFont);
        gc.addCentered(label);
        gc.endRow();

        gc.endRow();

        // Starts with the activity text passed to the constructor.
        noticeLabel = new JLabel(activity, JLabel.CENTER);
        noticeLabel.setForeground(Color.red);
        LocaleTranslator.setFont(noticeLabel, boldFont);
        gc.add(textConstraints, noticeLabel);
        gc.endRow();

        return panel;
    }

    private final void initFields()
    {
        noticeLabel = null;
    }

    private final String getPrepareMessage()
    {
        String message;

        if (getConfigureOnly())
            message = Localize.strings().getString("PreparingToConfigure");
        else
            message = Localize.strings().getString("PreparingToInstall");

        return message;
    }

    /**
     * Only stores the arguments; the panel itself is built when getPanel is called.
     */
    public LayoutFindPanels(String activity, PropertyList properties)
    {
        initFields();
        this.activity = activity;
        this.properties = properties;
    }
}
