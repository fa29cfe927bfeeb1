/*
 * Stand-in for com.valbeza.JExpress.Installer.TextPanel (the JExpress installer framework, a
 * host program that is not to be had): a panel that shows a text file. The subclass lays out
 * the panel (getPanel, called once when the panel is made, may set up textArea and
 * backgroundColor) and reads the file named by setTextFilename into text (getFile, called
 * when the panel is first shown); showText puts text into textArea.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.io.Log;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Color;

import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

public abstract class TextPanel extends WizardPanel {
    protected String filename = null;
    protected boolean active = false;
    protected boolean gotFile = false;
    protected StringBuffer text = new StringBuffer();
    protected JTextArea textArea = null;
    protected Color backgroundColor = null;
    protected JViewport displayViewport = null;

    public TextPanel(PropertyList properties, Log errorLog) {
        super(properties, errorLog);
        add(getPanel());
    }

    /** The panel that shows the text. */
    protected abstract JPanel getPanel();

    /** Reads the file into text and shows it; false when it can't be read. */
    public abstract boolean getFile();

    public void setActive(boolean active) {
        this.active = active;
        if (active && !gotFile) {
            getFile();
        }
    }

    public void setTextFilename(String filename) {
        this.filename = filename;
        gotFile = false;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Color color) {
        backgroundColor = color;
        if (textArea != null && color != null) {
            textArea.setBackground(color);
        }
    }

    public void setNextButtonEnabled(final boolean enabled) {
        if (SwingUtilities.isEventDispatchThread()) {
            getNextButton().setEnabled(enabled);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    getNextButton().setEnabled(enabled);
                }
            });
        }
    }

    /** Shows text in textArea, from its start. */
    public void showText() {
        final String shown = text.toString();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (textArea != null) {
                    textArea.setText(shown);
                    textArea.setCaretPosition(0);
                }
            }
        });
    }
}
