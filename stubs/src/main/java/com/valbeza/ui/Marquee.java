/*
 * Stand-in for com.valbeza.ui.Marquee (outside code, not served): a panel that paints a
 * background image (found the way ButtonsIcons finds icons) with lines of text over it,
 * inside the given margins and wrapped at word boundaries, plus an optional line of bottom
 * text just above the bottom margin. When a close label is set, a close button sits under
 * the picture. The setters may be called from any thread at any time; the panel repaints.
 */
package com.valbeza.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

public class Marquee {
    private static final int DefaultMargin = 10;

    private final Picture picture = new Picture();
    private JPanel panel;
    private JButton closeButton;
    private String closeTip;
    private boolean defaultButton;

    private volatile ImageIcon background;
    private volatile List text = new ArrayList();
    private volatile Color textColor = Color.black;
    private volatile int topMargin = DefaultMargin;
    private volatile int bottomMargin = DefaultMargin;
    private volatile int leftMargin = DefaultMargin;
    private volatile int rightMargin = DefaultMargin;
    private volatile int fontSize = 0;
    private volatile String bottomText;

    public Marquee() {
        panel = null;
        closeButton = null;
        closeTip = null;
        defaultButton = false;
    }

    /** The background image; null or an image that can't be found leaves the background plain. */
    public void setBackgroundFilename(String filename) {
        background = new ButtonsIcons().getIcon(filename);
        changed();
    }

    /** The lines of text to show; null shows none. */
    public void setText(List lines) {
        List copy = new ArrayList();
        if (lines != null) {
            for (Iterator iterator = lines.iterator(); iterator.hasNext();) {
                Object line = iterator.next();
                copy.add(line == null ? "" : line.toString());
            }
        }
        text = copy;
        changed();
    }

    public void setTextColor(Color color) {
        textColor = color == null ? Color.black : color;
        changed();
    }

    public void setTopMargin(int margin) {
        topMargin = margin;
        changed();
    }

    public void setBottomMargin(int margin) {
        bottomMargin = margin;
        changed();
    }

    public void setLeftMargin(int margin) {
        leftMargin = margin;
        changed();
    }

    public void setRightMargin(int margin) {
        rightMargin = margin;
        changed();
    }

    /** The size in points of the text; 0 (or less) keeps the panel's own font size. */
    public void setFontSize(int size) {
        fontSize = size;
        changed();
    }

    public void setBottomText(String line) {
        bottomText = line;
        changed();
    }

    /** Gives the marquee a close button with this label. */
    public synchronized void setCloseLabel(String label) {
        if (closeButton == null) {
            closeButton = new JButton(label);
            if (closeTip != null) {
                closeButton.setToolTipText(closeTip);
            }
            if (panel != null) {
                addCloseButton();
            }
        } else {
            closeButton.setText(label);
        }
    }

    public synchronized void setCloseTip(String tip) {
        closeTip = tip;
        if (closeButton != null) {
            closeButton.setToolTipText(tip);
        }
    }

    /** Whether the close button becomes the default button of the window the panel is in. */
    public synchronized void setDefaultButton(boolean isDefault) {
        defaultButton = isDefault;
        if (panel != null) {
            setRootDefaultButton();
        }
    }

    /** The close button, or null when no close label has been set. */
    public synchronized JButton getCloseButton() {
        return closeButton;
    }

    public synchronized JPanel getPanel() {
        if (panel == null) {
            panel = new JPanel(new BorderLayout()) {
                public void addNotify() {
                    super.addNotify();
                    setRootDefaultButton();
                }
            };
            panel.add(picture, BorderLayout.CENTER);
            if (closeButton != null) {
                addCloseButton();
            }
        }
        return panel;
    }

    /** Done with the marquee: gives up the default button and drops the image. */
    public synchronized void exit() {
        if (closeButton != null) {
            JRootPane root = SwingUtilities.getRootPane(closeButton);
            if (root != null && root.getDefaultButton() == closeButton) {
                root.setDefaultButton(null);
            }
        }
        background = null;
        changed();
    }

    private void addCloseButton() {
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttons.add(closeButton);
        panel.add(buttons, BorderLayout.SOUTH);
        panel.revalidate();
    }

    private synchronized void setRootDefaultButton() {
        if (defaultButton && closeButton != null && panel != null) {
            JRootPane root = SwingUtilities.getRootPane(panel);
            if (root != null) {
                root.setDefaultButton(closeButton);
            }
        }
    }

    private void changed() {
        picture.revalidate();
        picture.repaint();
    }

    /** Paints the background image and the text. */
    private class Picture extends JComponent {

        public Dimension getPreferredSize() {
            if (isPreferredSizeSet()) {
                return super.getPreferredSize();
            }
            ImageIcon image = background;
            if (image != null) {
                return new Dimension(image.getIconWidth(), image.getIconHeight());
            }
            FontMetrics metrics = getFontMetrics(getTextFont());
            int width = 0;
            int lines = 0;
            for (Iterator iterator = text.iterator(); iterator.hasNext();) {
                width = Math.max(width, metrics.stringWidth((String) iterator.next()));
                lines++;
            }
            String bottom = bottomText;
            if (bottom != null) {
                width = Math.max(width, metrics.stringWidth(bottom));
                lines++;
            }
            return new Dimension(leftMargin + width + rightMargin,
                topMargin + lines * metrics.getHeight() + bottomMargin);
        }

        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                ImageIcon image = background;
                int left = 0;
                int top = 0;
                if (image != null) {
                    left = Math.max(0, (getWidth() - image.getIconWidth()) / 2);
                    top = Math.max(0, (getHeight() - image.getIconHeight()) / 2);
                    g2.drawImage(image.getImage(), left, top, this);
                }
                paintText(g2);
            } finally {
                g2.dispose();
            }
        }

        private void paintText(Graphics2D g2) {
            g2.setFont(getTextFont());
            g2.setColor(textColor);
            FontMetrics metrics = g2.getFontMetrics();
            int x = leftMargin;
            int width = Math.max(1, getWidth() - leftMargin - rightMargin);
            int bottomLine = getHeight() - bottomMargin - metrics.getDescent();
            String bottom = bottomText;
            int lastLine = bottom == null ? bottomLine : bottomLine - metrics.getHeight();
            int y = topMargin + metrics.getAscent();
            for (Iterator lines = text.iterator(); lines.hasNext() && y <= lastLine;) {
                List pieces = wrap((String) lines.next(), metrics, width);
                for (Iterator iterator = pieces.iterator(); iterator.hasNext() && y <= lastLine;) {
                    g2.drawString((String) iterator.next(), x, y);
                    y += metrics.getHeight();
                }
            }
            if (bottom != null) {
                g2.drawString(bottom, x, bottomLine);
            }
        }

        private Font getTextFont() {
            Font font = getFont();
            if (font == null) {
                font = new Font(Font.DIALOG, Font.PLAIN, 12);
            }
            int size = fontSize;
            return size > 0 ? font.deriveFont((float) size) : font;
        }

        /** The line cut at spaces into pieces no wider than width (a single long word stays whole). */
        private List wrap(String line, FontMetrics metrics, int width) {
            List pieces = new ArrayList();
            String[] words = line.split(" ");
            StringBuilder piece = new StringBuilder();
            for (int i = 0; i < words.length; i++) {
                String next = piece.length() == 0 ? words[i] : piece + " " + words[i];
                if (piece.length() > 0 && metrics.stringWidth(next) > width) {
                    pieces.add(piece.toString());
                    piece.setLength(0);
                    piece.append(words[i]);
                } else {
                    piece.setLength(0);
                    piece.append(next);
                }
            }
            pieces.add(piece.toString());
            return pieces;
        }
    }
}
