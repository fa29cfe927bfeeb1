package com.solmevia.envelopes.control;

import com.valbeza.ui.UiLayoutUtilities;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.awt.BorderLayout;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;

/**
 * The splash screen: Tiger's logo, shown while the control panel starts.
 */
final class ShowLogoWindow extends JWindow {

   private static final Log log = new LogFile();

   private static final String LogoFilename = "tigercontrol.jpg";

   private boolean ready;

   public final void createPanel() {
      ImageIcon logo = ControlUtil.getInstance().getIcon(LogoFilename);
      if (logo == null) {
         log.println("unable to find " + LogoFilename);
      } else {
         JPanel panel = new JPanel();
         panel.setLayout(new BorderLayout());
         panel.add(new JLabel(logo), BorderLayout.CENTER);

         getContentPane().setLayout(new BorderLayout());
         getContentPane().add(UiLayoutUtilities.addBeveledBorder(panel), BorderLayout.CENTER);
         pack();

         UiLayoutUtilities.centerOnScreen(this);
         ready = true;
         log.println("created logo window");
      }
   }

   /**
    * @return true if the logo is ready to be shown.
    */
   public final boolean logoReady() {
      return ready;
   }

   public final void exit() {
      setVisible(false);
      dispose();
      log.println("removed logo window");
   }

   public ShowLogoWindow() {
      super();
      ready = false;
   }
}
