/*
 * Stand-in for com.valbeza.ui.DirectorySelectionDialog (outside code, not served): a modal
 * JFileChooser, over the given parent, that lets the user pick a directory. It opens in the
 * default directory (shared by all instances) and shows the prompt as its title.
 * getSelection returns the directory, or null when the user cancels or there is no screen.
 */
package com.valbeza.ui;

import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.io.File;

import javax.swing.JFileChooser;

public class DirectorySelectionDialog {
    private static File defaultDirectory = null;

    private final Container parent;
    private String prompt;

    public DirectorySelectionDialog(Container parent) {
        this.parent = parent;
        prompt = null;
    }

    public static synchronized void setDefaultDirectory(File directory) {
        defaultDirectory = directory;
    }

    private static synchronized File getDefaultDirectory() {
        return defaultDirectory;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public File getSelection() {
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println("no screen to select a directory on" + (prompt == null ? "" : ": " + prompt));
            return null;
        }
        final File[] selection = {null};
        Runnable dialog = new Runnable() {
            public void run() {
                JFileChooser chooser = new JFileChooser(getDefaultDirectory());
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                chooser.setMultiSelectionEnabled(false);
                if (prompt != null) {
                    chooser.setDialogTitle(prompt);
                }
                if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
                    selection[0] = chooser.getSelectedFile();
                }
            }
        };
        UiLayoutUtilities.onEventThreadAndWait(dialog);
        return selection[0];
    }
}
