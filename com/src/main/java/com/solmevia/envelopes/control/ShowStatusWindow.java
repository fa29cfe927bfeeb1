package com.solmevia.envelopes.control;

import com.valbeza.ui.AutoProgressBar;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.UiLayoutUtilities;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.awt.BorderLayout;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

/**
 * Tells the user what Envelopes is doing while it starts the installer,
 * with a progress bar that keeps moving.
 */
final class ShowStatusWindow extends JWindow {

   private static final Log log = new LogFile();

   private JProgressBar progressBar;
   private AutoProgressBar autoProgress;

   public final void createPanel() {
      JPanel panel = new JPanel();
      GridBagControl gc = new GridBagControl(panel);
      gc.addVerticalSpace();

      progressBar = new JProgressBar();
      gc.addCentered(progressBar);
      gc.endRow();

      JLabel statusLabel = new JLabel(Localize.strings().getString("StartingInstaller"),
                                      SwingConstants.CENTER);
      gc.addCentered(statusLabel);
      gc.endRow();

      gc.addCentered(Box.createHorizontalStrut(300));

      JPanel dialogPanel = new JPanel();
      dialogPanel.setLayout(new BorderLayout());
      dialogPanel.setBorder(UiLayoutUtilities.getMarginBorder());
      dialogPanel.add(UiLayoutUtilities.addBeveledBorder(panel), BorderLayout.CENTER);

      getContentPane().setLayout(new BorderLayout());
      getContentPane().add(dialogPanel, BorderLayout.CENTER);
      pack();

      UiLayoutUtilities.centerOnScreen(this);

      autoProgress = new AutoProgressBar(progressBar);
      autoProgress.start();
      log.println("created status window");
   }

   /**
    * @return true if the status is ready to be shown.
    */
   public final boolean statusReady() {
      return autoProgress != null;
   }

   public final void exit() {
      if (autoProgress != null) {
         autoProgress.stop();
         autoProgress = null;
      }
      setVisible(false);
      dispose();
      log.println("removed status window");
   }

   public ShowStatusWindow() {
      super();
      progressBar = null;
      autoProgress = null;
   }
}
