/*
 * Stand-in for com.valbeza.JExpress.Installer.DirectoryPanel (the JExpress installer framework,
 * a host program that is not to be had): asks for the install directory in a text field with
 * a Browse button. The checks are those of com.valbeza.JExpress.Installer.VerifyDirectory,
 * which the project itself holds (com, built after this module): it is reached by name
 * at run time. isOk() accepts the directory when VerifyDirectory.isOk does, which also sets
 * the applicationDirectory property. In a silent install the panel goes on by itself.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.io.Log;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class DirectoryPanel extends WizardPanel {
    private static final String VerifyDirectoryClass = "com.valbeza.JExpress.Installer.VerifyDirectory";
    private static final String Component = "";

    private final JTextField directoryField = new JTextField();

    public DirectoryPanel(PropertyList properties, Log errorLog) {
        super(properties, errorLog);

        JPanel panel = new JPanel();
        GridBagControl gc = new GridBagControl(panel);
        JLabel label = new JLabel(CustomInstaller.getLocalizedString("InstallDir") + ':');
        label.setFont(CustomInstaller.getBoldFont(label.getFont()));
        JButton browseButton = new JButton(CustomInstaller.getLocalizedString("BrowseButton"));
        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                browse();
            }
        });
        gc.endRow(GridBagControl.getTextConstraints(), label);
        gc.add(GridBagControl.getTextConstraints(), directoryField);
        gc.endRow(GridBagControl.getButtonConstraints(), browseButton);
        setLayout(new BorderLayout());
        setBorder(UiLayoutUtilities.getMarginBorder());
        add(panel, BorderLayout.NORTH);
    }

    public void setActive(boolean active) {
        if (active) {
            directoryField.setText((String) verify("getInitialDir",
                new Class[] {String.class, PropertyList.class},
                new Object[] {Component, getPropertyList()}));
            if (getPropertyList().getBooleanProperty("silentInstall", false)) {
                showNextPanel();
            }
        }
    }

    public boolean isOk() {
        Boolean ok = (Boolean) verify("isOk",
            new Class[] {String.class, String.class, PropertyList.class},
            new Object[] {directoryField.getText().trim(), Component, getPropertyList()});
        return ok.booleanValue();
    }

    public String getName() {
        return "DirectoryPanel";
    }

    private void browse() {
        File dir = (File) verify("browse",
            new Class[] {Container.class, File.class, PropertyList.class},
            new Object[] {this, new File(directoryField.getText().trim()), getPropertyList()});
        if (dir != null) {
            directoryField.setText(dir.getPath());
        }
    }

    /** Calls the static VerifyDirectory method. */
    private static Object verify(String method, Class[] types, Object[] args) {
        try {
            return Class.forName(VerifyDirectoryClass).getMethod(method, types).invoke(null, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(VerifyDirectoryClass + " is not on the class path", e);
        }
    }
}
