/*
 * Shows a small undecorated window with a progress bar driven by AutoProgressBar and a status line
 * while other work runs. run, meant for another thread, builds and shows the window on the Swing
 * event thread, and stop hides and disposes it there. The volatile stopped flag keeps a stop that
 * arrives before run from ever letting the window appear.
 */
package com.solmevia.envelopes.control;

import com.valbeza.ui.AutoProgressBar;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.UiLayoutUtilities;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.awt.BorderLayout;

import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

final class AutoFeedback extends JWindow implements Runnable {

   private static final Log log = new LogFile();

   private String statusMessage;
   private JLabel statusLabel;
   private JProgressBar progressBar;
   private AutoProgressBar autoProgress;
   /**
    * Set by stop from any thread and read on the event thread, hence volatile.
    */
   private volatile boolean stopped;

   // Swing runs the window in its event thread; the callers are other threads.
   public final void run() {
      inEventThread(new Runnable() {
         public void run() {
            if (!stopped) {
               showFeedback();
            }
         }
      });
   }

   public final void stop() {
      stopped = true;
      inEventThread(new Runnable() {
         public void run() {
            hideFeedback();
         }
      });
   }

   /**
    * Runs the task directly when already on the event thread, where invokeAndWait cannot be
    * called; otherwise waits for it to finish, logging any interruption or exception from the
    * task.
    */
   private static void inEventThread(Runnable task) {
      if (SwingUtilities.isEventDispatchThread()) {
         task.run();
      } else {
         try {
            SwingUtilities.invokeAndWait(task);
         } catch (Exception e) {
            log.print(e);
         }
      }
   }

   /**
    * The window is shown only if createPanel left a progress driver to start.
    */
   private final void showFeedback() {
      createPanel();
      if (autoProgress == null) {
         log.println("unable to show auto progress box");
      } else {
         autoProgress.start();
         setVisible(true);
         log.println("showed auto progress box");
      }
   }

   /**
    * A message set before the window is built is used when the label is created; later ones update
    * the existing label.
    */
   public final void setMessage(String messageString) {
      statusMessage = messageString;
      if (statusLabel != null) {
         statusLabel.setText(statusMessage);
      }
   }

   /**
    * Clearing autoProgress means a second stop neither stops nor logs again; hiding and disposing
    * still happen each time.
    */
   private final void hideFeedback() {
      if (autoProgress != null) {
         autoProgress.stop();
         autoProgress = null;
         log.println("exiting AutoFeedback");
      }
      setVisible(false);
      dispose();
   }

   /**
    * The progress driver can only be made after createStatusPanel has created progressBar, and
    * centering follows pack so the window size is known. The 200-pixel strut at the top holds a
    * minimum width.
    */
   private final void createPanel() {
      JPanel dialogPanel = new JPanel();
      dialogPanel.setLayout(new BorderLayout());
      dialogPanel.setBorder(UiLayoutUtilities.getMarginBorder());
      GridBagControl gc = new GridBagControl(dialogPanel);
      gc.add(createStatusPanel());

      getContentPane().setLayout(new BorderLayout());
      getContentPane().add(dialogPanel, BorderLayout.CENTER);
      getContentPane().add(Box.createHorizontalStrut(200), BorderLayout.NORTH);
      getContentPane().add(dialogPanel);

      autoProgress = new AutoProgressBar(progressBar);

      pack();

      UiLayoutUtilities.centerOnScreen(this);

      log.println("created dialog box");
   }

   private final JPanel createStatusPanel() {
      JPanel panel = new JPanel();
      GridBagControl gc = new GridBagControl(panel);
      gc.addVerticalSpace();

      progressBar = new JProgressBar();
      gc.addCentered(progressBar);
      gc.endRow();

      statusLabel = new JLabel(statusMessage, SwingConstants.CENTER);
      gc.addCentered(statusLabel);
      gc.endRow();

      // Keeps the status column at least 300 pixels wide even for a short message.
      gc.addCentered(Box.createHorizontalStrut(300));

      return UiLayoutUtilities.addBeveledBorder(panel);
   }

   public AutoFeedback() {
      super();
   }

   /**
    * The owner forms make the window belong to the given parent window or frame.
    */
   public AutoFeedback(JWindow owner) {
      super(owner);
   }

   public AutoFeedback(JFrame owner) {
      super(owner);
   }
}
