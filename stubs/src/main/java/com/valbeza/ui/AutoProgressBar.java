/*
 * Stand-in for com.valbeza.ui.AutoProgressBar (outside code, not served): keeps a progress
 * bar moving on its own (indeterminate mode) while running. It starts running when made, as
 * callers expect; start() runs it again after stop(), and stop() sets the bar back to an
 * ordinary, empty bar. The bar is changed on the Swing event thread.
 */
package com.valbeza.ui;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class AutoProgressBar {
    private final JProgressBar progressBar;

    public AutoProgressBar(JProgressBar progressBar) {
        this.progressBar = progressBar;
        start();
    }

    public void start() {
        setRunning(true);
    }

    public void stop() {
        setRunning(false);
    }

    private void setRunning(final boolean running) {
        if (progressBar == null) {
            return;
        }
        Runnable change = new Runnable() {
            public void run() {
                progressBar.setIndeterminate(running);
                if (!running) {
                    progressBar.setValue(progressBar.getMinimum());
                }
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            change.run();
        } else {
            SwingUtilities.invokeLater(change);
        }
    }
}
