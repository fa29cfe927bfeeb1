/*
 * Stand-in for com.valbeza.ui.JWordWrapLabel (outside code, not served): a read-only text
 * area that wraps lines at word boundaries and looks like a label (label font and colour,
 * transparent, no border, not focusable). It starts at 40 columns wide; setColumns changes
 * that. getScrollPane gives the one scroll pane that holds it. A new text lays out again the
 * container that holds it (or its scroll pane), as the text's height may have changed.
 */
package com.valbeza.ui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;

public class JWordWrapLabel extends JTextArea {
    private static final int DefaultColumns = 40;

    private JScrollPane scrollPane;

    public JWordWrapLabel() {
        this(null);
    }

    public JWordWrapLabel(String text) {
        super(text);
        setColumns(DefaultColumns);
        setEditable(false);
        setLineWrap(true);
        setWrapStyleWord(true);
        setFocusable(false);
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder());
        Font font = UIManager.getFont("Label.font");
        if (font != null) {
            setFont(font);
        }
        Color foreground = UIManager.getColor("Label.foreground");
        if (foreground != null) {
            setForeground(foreground);
        }
        Color background = UIManager.getColor("Label.background");
        if (background != null) {
            setBackground(background);
        }
    }

    /**
     * Before it has been laid out, wrap the text at the column width, so the height asked
     * for is that of the wrapped text and not of one long line.
     */
    public Dimension getPreferredSize() {
        if (getColumns() > 0 && getWidth() <= 0) {
            setSize(getColumns() * getColumnWidth(), Short.MAX_VALUE);
        }
        return super.getPreferredSize();
    }

    public void setText(String text) {
        super.setText(text);
        // the scroll pane is a validate root: its holder must lay it out again
        Container holder = scrollPane != null ? scrollPane.getParent() : getParent();
        if (holder instanceof JComponent) {
            ((JComponent) holder).revalidate();
        }
    }

    /** The scroll pane (vertical bar when needed, never a horizontal one) that holds this label. */
    public JScrollPane getScrollPane() {
        if (scrollPane == null) {
            scrollPane = new JScrollPane(this,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            scrollPane.setBorder(BorderFactory.createEmptyBorder());
            scrollPane.setOpaque(false);
            scrollPane.getViewport().setOpaque(false);
        }
        return scrollPane;
    }
}
