package com.solmevia.envelopes.control;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * AcctStatusSubdialog
 *
 *    informs user of developments during the adding/changing of a mail
 * account.
 **/

final class AcctStatusSubdialog extends JPanel {

   private static final Log log = new LogFile();

   private JLabel statusLabel;

   //-------------------------------------------------------------------------

   /**
    * informs user of expected developments during the adding/changing of a
    * mail account.
    *
    * @param message is non-urgent news.
    **/

   public final void setPlainStatus(String message) {

      statusLabel.setForeground(Color.black);
      statusLabel.setText(message);
      log.println("updated status: " + message);
   }

   //-------------------------------------------------------------------------

   /**
    * informs user of unexpected developments during the adding/changing of a
    * mail account.
    *
    * @param message is urgent news.
    **/

   public final void setAlertStatus(String message) {

      statusLabel.setForeground(Color.red);
      statusLabel.setText(message);
      log.println("updated status: " + message);
   }

   //-------------------------------------------------------------------------

   /**
    * resets the status message to the default text.
    */

   public final void resetStatus() {
      setPlainStatus(Localize.strings().getString("EmailAccountStatus"));
   }

   //-------------------------------------------------------------------------

   public final JPanel createPanel(){

      // The label goes into this new panel, not into the subdialog itself, so callers must add the
      // returned panel.
      JPanel panel = new JPanel();

      // The label exists only after createPanel; every setter before that fails on the null label
      // left by initFields.
      statusLabel = new JLabel();
      // Stays red until the first setPlainStatus or resetStatus.
      statusLabel.setForeground(Color.red);
      panel.add(statusLabel, "Center");

      return panel;
   }

   /**
    * sets the preferred width of the status label.
    */

   public final void setWidth(int width) {

      Dimension dimension = statusLabel.getPreferredSize();
      // Only the width changes; for example, 300 with a preferred height of 16 gives 300 by 16.
      dimension.setSize(width, dimension.getHeight());
      statusLabel.setPreferredSize(dimension);
      log.println("set  width: " + width);
   }

   /**
    * enables or disables the status label.
    */

   public final void setEnabledFields(boolean enabled) {
      statusLabel.setEnabled(enabled);
   }

   //-------------------------------------------------------------------------

   private final void initFields() {

      statusLabel = null;
   }

   AcctStatusSubdialog(){

      initFields();
   }
}
