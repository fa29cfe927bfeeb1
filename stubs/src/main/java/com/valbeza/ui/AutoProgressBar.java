/*
 * Stand-in for com.valbeza.ui.AutoProgressBar (outside code, not served): keeps a progress
 * bar moving on its own while running, its value stepping from the minimum to the maximum
 * and over again. It starts running when made, as callers expect; start() runs it again
 * after stop(), and stop() sets the bar back to an empty bar. The bar is changed on the
 * Swing event thread, by a timer. (Not the bar's indeterminate mode: switching it adds and
 * removes a listener in the window's component tree, which races with the callers that show
 * their dialog boxes from other threads.)
 */
package com.valbeza.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class AutoProgressBar {
    private static final int Delay = 100;
    private static final int Steps = 20;

    private final JProgressBar progressBar;
    private final Timer timer;

    public AutoProgressBar(JProgressBar progressBar) {
        this.progressBar = progressBar;
        timer = new Timer(Delay, new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                step();
            }
        });
        start();
    }

    public void start() {
        if (progressBar != null) {
            timer.start();
        }
    }

    public void stop() {
        timer.stop();
        if (progressBar == null) {
            return;
        }
        Runnable reset = new Runnable() {
            public void run() {
                progressBar.setValue(progressBar.getMinimum());
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            reset.run();
        } else {
            SwingUtilities.invokeLater(reset);
        }
    }

    private void step() {
        int min = progressBar.getMinimum();
        int max = progressBar.getMaximum();
        int value = progressBar.getValue() + Math.max(1, (max - min) / Steps);
        progressBar.setValue(value > max ? min : value);
    }
}
