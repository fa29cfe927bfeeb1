/*
 * Stand-in for com.valbeza.ui.ButtonsIcons (outside code, not served): loads icons and makes
 * buttons and OK/Cancel button panels. An image is looked up on the class path by its name
 * as given (e.g. "status-tiger.png"), and else under "images/" (e.g. "images/status-tiger.png").
 * The OK and Cancel buttons of the last panel made are kept for getOkButton/getCancelButton.
 */
package com.valbeza.ui;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.MediaTracker;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

public class ButtonsIcons {
    private static final String ImagesFolder = "images/";
    private static final int Gap = 6;

    private JButton okButton;
    private JButton cancelButton;

    public ButtonsIcons() {
        okButton = null;
        cancelButton = null;
    }

    /** The image as an icon, or null when it can't be found or read. */
    public ImageIcon getIcon(String imageName) {
        if (imageName == null || imageName.length() == 0) {
            return null;
        }
        ClassLoader loader = ButtonsIcons.class.getClassLoader();
        URL url = loader.getResource(imageName);
        if (url == null) {
            url = loader.getResource(ImagesFolder + imageName);
        }
        if (url == null) {
            return null;
        }
        ImageIcon icon = new ImageIcon(url);
        if (icon.getImageLoadStatus() != MediaTracker.COMPLETE) {
            return null;
        }
        return icon;
    }

    /**
     * A button that shows only the image; the label becomes its accessible name. When the
     * image can't be found, the button shows the label instead.
     */
    public JButton getIconButton(String label, String imageName) {
        ImageIcon icon = getIcon(imageName);
        JButton button;
        if (icon == null) {
            button = new JButton(label);
        } else {
            button = new JButton(icon);
            button.getAccessibleContext().setAccessibleName(label);
        }
        return button;
    }

    /** A button that shows the label and, when it can be found, the icon. */
    public JButton getIconTextButton(String label, String iconName) {
        return new JButton(label, getIcon(iconName));
    }

    public JButton getOkButton() {
        return okButton;
    }

    public JButton getCancelButton() {
        return cancelButton;
    }

    /** A panel with an OK and a Cancel button of the same width, side by side, centered. */
    public JPanel getOkCancelPanel(String okLabel, String okTip, String cancelLabel, String cancelTip) {
        okButton = makeButton(okLabel, okTip);
        cancelButton = makeButton(cancelLabel, cancelTip);
        JPanel buttons = new JPanel(new GridLayout(1, 0, Gap, 0));
        buttons.add(okButton);
        buttons.add(cancelButton);
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        panel.add(buttons);
        return panel;
    }

    /** A panel with an OK button, centered. */
    public JPanel getOkPanel(String label, String tip) {
        okButton = makeButton(label, tip);
        cancelButton = null;
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        panel.add(okButton);
        return panel;
    }

    private JButton makeButton(String label, String tip) {
        JButton button = new JButton(label);
        if (tip != null) {
            button.setToolTipText(tip);
        }
        return button;
    }
}
