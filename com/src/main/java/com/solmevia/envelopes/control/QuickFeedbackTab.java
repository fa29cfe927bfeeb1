/*
 * Shows a feedback tab whose Send button starts a new background Upload and whose Clear button
 * empties the form. createTab builds the panel through the gui object, makes Send the Enter-key
 * default, wires both buttons and activates the tab. Upload reads the selected radio answers. If
 * any answer names a problem and the user agrees, it sends a full report with logs; otherwise it
 * mails the quick impressions. Either way it clears the form and reactivates the tab.
 */
package com.solmevia.envelopes.control;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Tab for sending quick feedback.
 */

final class QuickFeedbackTab extends JDialog implements ControlConstants
{
   private static final Log     log = new LogFile();

   /**
    * Owner frame passed to the send dialogs Upload opens.
    */
   private final JFrame         parentJFrame;
   private final QuickFeedbackTabGui  gui;

   public final JPanel createTab()
   {
      JPanel panel = gui.createTab();

      // With Send as the root pane's default button, pressing Enter in the dialog triggers it.
      getRootPane().setDefaultButton( gui.getSendButton() );

      createListeners();
      setTabActive( true );

      return panel;
   } // createTab


   public final void setTabActive( boolean enabled )
   {
      gui.setTabActive( enabled );
   }

   /**
    * Create the listeners that handle user actions on the tab panel's GUI components.
    */
   private final void createListeners()
   {
      ButtonAction lAction = new ButtonAction();
      gui.getSendButton()   .addActionListener( lAction );
      gui.getClearButton()  .addActionListener( lAction );

      log.println( "added listeners" );
   } // createListeners


   private final void sendButtonClicked()
   {
      // The tab stays inactive until Upload.run reactivates it after the send finishes.
      setTabActive( false );
      
      // A new thread for each click, so its details buffer always starts empty.
      Upload upload = new Upload();
      upload.start();
   }


   public QuickFeedbackTab( JFrame jframe )
   {
      parentJFrame = jframe;
      gui = new QuickFeedbackTabGui();
   }


   /**
    * ButtonAction implements an event listener to handle button clicks.
    */
   private class ButtonAction implements ActionListener
   {
      public void actionPerformed( ActionEvent event )
      {
         Object source = event.getSource();

         // Compares object identity against the buttons the gui object returns.
         if ( source == gui.getSendButton() )
         {
            sendButtonClicked();
         }
         else if ( source == gui.getClearButton() )
         {
            gui.clearFeedback();
         }
      }
   }

   /**
    * Sends the feedback in a background thread.
    */
   private class Upload extends Thread implements ControlConstants
   {
      /**
       * Comma-separated labels of the selected problem answers, built by isBad and passed to the
       * full report.
       */
      private StringBuffer details;
      private List         buttons;

      public synchronized void run()
      {
         log.println( "sending feedback" );

         // Must be set before okToSendFullReport, which walks this list.
         buttons = gui.getButtonAnswers();

         if ( okToSendFullReport() )
         {
            // Something went wrong, let user send us full log details.
            sendFullReport();
         }
         else
         {
            // Otherwise just mail the quick impressions.
            sendQuickImpressions();
         }

         gui.clearFeedback();
         setTabActive( true );
      }

      private final synchronized void sendQuickImpressions()
      {
         log.println( "sending quick impressions" );

         SendFeedback dialog = new SendFeedback( parentJFrame,
                                                 gui.getName(),
                                                 gui.getComments(),
                                                 gui.getMailClientDetails(),
                                                 gui.getButtonAnswers(),
                                                 gui.getCheckBoxAnswers() );

         // The panel must be built before sending and showing the dialog.
         dialog.createPanel();
         dialog.sendReport();
         dialog.setVisible( true );
      } // sendQuickImpressions


      private final synchronized void sendFullReport()
      {
         SendReport dialog = new SendReport( parentJFrame );
         dialog.createPanel();

         // Unlike the quick path, this one also passes the list of problem labels collected in
         // details.
         dialog.sendFeedbackAndLogs( gui.getName(), gui.getComments(), 
                                     gui.getMailClientDetails(), 
                                     gui.getButtonAnswers(),
                                     gui.getCheckBoxAnswers(),
                                     details.toString() );
         dialog.setVisible( true );
      } // sendFullReport


      /**
       * Has the user indicated some problems with the program that would
       * warrant saving the server and control logs to report to us.
       * If they indicate problems, give them a chance to back out.
       */
      private final boolean okToSendFullReport()
      {
         boolean sendFullReport     = false;
         boolean confusingOrErrors  = false;

         // The loop visits every button instead of stopping at the first problem, so details lists
         // every selected problem answer.
         if (buttons != null && !buttons.isEmpty())
         {
             Iterator it = buttons.iterator();

             while ( it.hasNext() )
             {
                JRadioButton button = (JRadioButton) it.next();
                if ( button.isSelected() )
                {
                   // Only selected buttons reach isBad, because isBad also records the button's
                   // label.
                   if ( isBad( button.getName() ) )
                   {
                      confusingOrErrors = true;
                   }
                }
             }
         }

         if ( confusingOrErrors )
         {
            // A bad answer alone is not enough: the user must confirm, and declining falls back to
            // quick impressions.
            sendFullReport = okToSend();
         }

         return sendFullReport;
      } // okToSendFullReport

      private final boolean okToSend()
      {
         boolean ok = false;

         List explanation = new Vector();
         explanation.add( Localize.strings().getString( "WantBugReport1" ) );
         explanation.add( Localize.strings().getString( "WantBugReport2" ) );

         ok = ControlUtil.getInstance().ask( Localize.strings().getString( "OkToSendBugReportTitle" ),
                                             Localize.strings().getString( "OkToSendBugReport" ),
                                             explanation );

         log.println( "ok to send bug report: " + ok );

         return ok;
      } // okToSend

      /**
       * Matches the names by case-sensitive substring. As a side effect it appends a label for
       * each match: "Confusing Menus" becomes "Confusing- Menus", and a second match adds ", "
       * before its own label.
       */
      private final boolean isBad( String name )
      {
         boolean bad = false;

         if ( name != null &&
              ( name.indexOf( "Confusing" ) >= 0 ||
                name.indexOf( "DidntWork" ) >= 0 ||
                name.indexOf( "No" )        >= 0 ) )
         {
            bad = true;
            if ( details.length() > 0 )
            {
               details.append( ", " );
            }

            // Insert a dash before the first space.
            String label = name;
            int i = label.indexOf( ' ' );
            if ( i >= 0 )
            {
               label = label.substring( 0, i ) + '-' + label.substring( i );
            }
                
            details.append( label );
         }

         return bad;
      } // isBad

      private final void initialize()
      {
         // Starts each upload with no collected labels; buttons is filled in later by run.
         details = new StringBuffer();
         buttons = null;
      }


      private Upload()
      {
         super();
         initialize();
      }

   } // class Upload

} // class QuickFeedbackTab
