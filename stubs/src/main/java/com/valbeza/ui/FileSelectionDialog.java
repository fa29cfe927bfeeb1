/*
 * Stand-in for com.valbeza.ui.FileSelectionDialog (outside code, not served): a modal
 * JFileChooser that lets the user pick a file, a directory, or either (directories only,
 * files only, or both when neither or both are asked for). It shows the prompt as its title
 * and the given text on its approve button. All instances share one default directory: the
 * dialog opens there, and after a selection it becomes the directory the user was in.
 * getSelection returns the choice, or null when the user cancels or there is no screen.
 */
package com.valbeza.ui;

import java.awt.GraphicsEnvironment;
import java.io.File;

import javax.swing.JFileChooser;

public class FileSelectionDialog {
    private static File defaultDirectory = null;

    private String prompt;
    private boolean directoriesOnly;
    private boolean filesOnly;
    private String approveButtonText;

    public FileSelectionDialog() {
        prompt = null;
        directoriesOnly = false;
        filesOnly = false;
        approveButtonText = null;
    }

    /** The shared default directory, or null when none has been set. */
    public static synchronized File getDefaultDirectory() {
        return defaultDirectory;
    }

    public static synchronized void setDefaultDirectory(String dirname) {
        defaultDirectory = dirname == null ? null : new File(dirname);
    }

    private static synchronized void setDefaultDirectory(File directory) {
        defaultDirectory = directory;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public void setDirectoriesOnly(boolean directoriesOnly) {
        this.directoriesOnly = directoriesOnly;
    }

    public void setFilesOnly(boolean filesOnly) {
        this.filesOnly = filesOnly;
    }

    public void setApproveButtonText(String text) {
        approveButtonText = text;
    }

    public File getSelection() {
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println("no screen to select a file on" + (prompt == null ? "" : ": " + prompt));
            return null;
        }
        final File[] selection = {null};
        Runnable dialog = new Runnable() {
            public void run() {
                JFileChooser chooser = new JFileChooser(getDefaultDirectory());
                chooser.setFileSelectionMode(getSelectionMode());
                chooser.setMultiSelectionEnabled(false);
                if (prompt != null) {
                    chooser.setDialogTitle(prompt);
                }
                if (chooser.showDialog(null, approveButtonText) == JFileChooser.APPROVE_OPTION) {
                    selection[0] = chooser.getSelectedFile();
                    setDefaultDirectory(chooser.getCurrentDirectory());
                }
            }
        };
        UiLayoutUtilities.onEventThreadAndWait(dialog);
        return selection[0];
    }

    private int getSelectionMode() {
        if (directoriesOnly && !filesOnly) {
            return JFileChooser.DIRECTORIES_ONLY;
        }
        if (filesOnly && !directoriesOnly) {
            return JFileChooser.FILES_ONLY;
        }
        return JFileChooser.FILES_AND_DIRECTORIES;
    }
}
