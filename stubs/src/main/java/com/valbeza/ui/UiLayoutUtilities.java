/*
 * Stand-in for com.valbeza.ui.UiLayoutUtilities (outside code, not served): margins and
 * borders for panels (the add...Border methods put the panel inside a new bordered panel and
 * return that), placing windows on the screen, focus, and update methods that set a value on
 * the Swing event thread whatever thread calls them.
 */
package com.valbeza.ui;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

public class UiLayoutUtilities {
    private static final int DefaultMargin = 10;

    public static Border getMarginBorder() {
        return getMarginBorder(DefaultMargin);
    }

    /** An empty border of the given width on every side. */
    public static Border getMarginBorder(int margin) {
        return BorderFactory.createEmptyBorder(margin, margin, margin, margin);
    }

    /** The panel inside a new panel with a lowered bevel border. */
    public static JPanel addBeveledBorder(JPanel panel) {
        return wrap(panel, BorderFactory.createBevelBorder(BevelBorder.LOWERED));
    }

    /**
     * The panel inside a new panel with two bevels: the outer one of the given type
     * (BevelBorder.RAISED or BevelBorder.LOWERED), the inner one of the other type.
     */
    public static JPanel addDoubleBevel(JPanel panel, int bevelType) {
        int outer = bevelType == BevelBorder.RAISED ? BevelBorder.RAISED : BevelBorder.LOWERED;
        int inner = outer == BevelBorder.RAISED ? BevelBorder.LOWERED : BevelBorder.RAISED;
        Border border = BorderFactory.createCompoundBorder(
            BorderFactory.createBevelBorder(outer), BorderFactory.createBevelBorder(inner));
        return wrap(panel, border);
    }

    /** The panel inside a new panel with an etched, titled border; justification as in TitledBorder. */
    public static JPanel addTitledBorder(JPanel panel, String title, int justification) {
        Border border = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
            title, justification, TitledBorder.DEFAULT_POSITION);
        return wrap(panel, border);
    }

    public static void centerOnScreen(Window window) {
        Rectangle screen = getScreenBounds();
        if (screen == null) {
            return;
        }
        int x = screen.x + Math.max(0, (screen.width - window.getWidth()) / 2);
        int y = screen.y + Math.max(0, (screen.height - window.getHeight()) / 2);
        window.setLocation(x, y);
    }

    /** Shrinks the window to fit on the screen, if it has to, and moves it onto the screen. */
    public static void adjustBounds(Window window) {
        Rectangle screen = getScreenBounds();
        if (screen == null) {
            return;
        }
        Rectangle bounds = window.getBounds();
        bounds.width = Math.min(bounds.width, screen.width);
        bounds.height = Math.min(bounds.height, screen.height);
        bounds.x = Math.max(screen.x, Math.min(bounds.x, screen.x + screen.width - bounds.width));
        bounds.y = Math.max(screen.y, Math.min(bounds.y, screen.y + screen.height - bounds.height));
        window.setBounds(bounds);
    }

    /** Paints the whole panel at once (on the event thread). */
    public static void paintNow(final JPanel panel) {
        onEventThread(new Runnable() {
            public void run() {
                panel.paintImmediately(0, 0, panel.getWidth(), panel.getHeight());
            }
        });
    }

    /** Gives the component the focus in its window, now if it is showing, else once it is shown. */
    public static void setFocus(final JComponent component) {
        if (component.isShowing()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    component.requestFocusInWindow();
                }
            });
        } else {
            component.addHierarchyListener(new HierarchyListener() {
                public void hierarchyChanged(HierarchyEvent event) {
                    if ((event.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0
                        && component.isShowing()) {
                        component.removeHierarchyListener(this);
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                component.requestFocusInWindow();
                            }
                        });
                    }
                }
            });
        }
    }

    public static void update(final JLabel label, final String text) {
        onEventThread(new Runnable() {
            public void run() {
                label.setText(text);
            }
        });
    }

    public static void update(final JTextComponent field, final String text) {
        onEventThread(new Runnable() {
            public void run() {
                field.setText(text);
            }
        });
    }

    /** Shows the items of the list (copied now) in the JList; selected items that are still there stay selected. */
    public static void update(final JList jList, List list) {
        final Object[] items = list == null ? new Object[0] : list.toArray();
        onEventThread(new Runnable() {
            public void run() {
                List selected = Arrays.asList(jList.getSelectedValues());
                jList.setListData(items);
                for (int i = 0; i < items.length; i++) {
                    if (selected.contains(items[i])) {
                        jList.addSelectionInterval(i, i);
                    }
                }
            }
        });
    }

    public static void update(final JRadioButton button, final boolean selected) {
        onEventThread(new Runnable() {
            public void run() {
                button.setSelected(selected);
            }
        });
    }

    private static JPanel wrap(JPanel panel, Border border) {
        JPanel outer = new JPanel(new BorderLayout());
        outer.setBorder(border);
        outer.add(panel, BorderLayout.CENTER);
        return outer;
    }

    /** The usable part of the screen (without task bars), or null when there is no screen. */
    private static Rectangle getScreenBounds() {
        if (GraphicsEnvironment.isHeadless()) {
            return null;
        }
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
    }

    /** Runs a task on the Swing event thread and waits for it to end. */
    static void onEventThreadAndWait(Runnable task) {
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(task);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            }
        }
    }

    private static void onEventThread(Runnable task) {
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }
}
