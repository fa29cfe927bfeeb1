package com.solmevia.envelopes.control;

import com.valbeza.ui.UiLayoutUtilities;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * <p>
 * Send user feedback
 * </p>
 */

final class SendFeedback
   extends JDialog
   implements ControlConstants {
   
   // Constants

   // text shown when done
   private static final String
      FeedbackDone = Localize.strings().getString("FeedbackDone");
   
   // blank line in the status area
   private static final String
      BlankSpace = " ";
   
   // log intermediate messages
   private static final Log
      log = new LogFile();
   
   // fields from caller
   private final String
      name,
      comments,
      clientDetails;
   private final List
      buttons,
      checkBoxes;
   
   // components
   private final SendFeedbackGui
      gui;
      
   // Public methods
   
   // send the feedback, or report that there is none
   
   public final void sendReport() {
      
      gui.startProgressBar();
      
      // no feedback?
      if (!nameOk() && !commentsOk() && !anyButtonSelected() && !anyCheckBoxSelected()) {
         warnNoFeedback();
      } else {
         sendFeedback();
      }
      gui.stopProgressBar();
      gui.setDialogBoxEnabled(true);
      
   } // sendReport
   
   
   // create the panel which will display and report progress in sending the feedback
   
   public final void createPanel() {
      
      final JPanel // panel for send-feedback dialog box
         panel;
      final String
         title;
 
      // create screen
      panel = gui.getPanel();   
      getContentPane().setLayout(new BorderLayout());
      getContentPane().add(panel, BorderLayout.CENTER);
      
      // set the width of the dialog box
      getContentPane().add(Box.createHorizontalStrut(500), BorderLayout.NORTH);
      
      // set title
      title = Localize.strings().getString("FeedbackProgressBar");
      this.setTitle(title);
      
      // listen for buttons pushed
      createListeners(); 
      
      // disable dialog box until progress stops
      
      gui.setDialogBoxEnabled(false);
      
      // prepare panel
      
      pack();
      UiLayoutUtilities.centerOnScreen(this);
      
      log.println("created feedback dialog box");
      
   } // createPanel
   
   
   // update screen when sending no data
   
   private final void warnNoFeedback() {
      
      gui.addNewLineText(Localize.strings().getString("FeedbackNoDataStatus"));
      gui.setHeaderLabel(FeedbackDone);
      this.setTitle(FeedbackDone);
      
   } // warnNoFeedback
   
   
   // send the feedback
   
   private final void sendFeedback() {
      
      File // feedback file data directory
         dataDir;
      File // feedback file
         feedbackReport;
      String // file pathname
         filename;
      boolean // true if the feedback was sent
         sent = false;
         
      gui.addNewLineText(Localize.strings().getString("FeedbackStartStatus"));
      
      // filename
      
      dataDir = EnvelopesOptions.getEnvelopesDataDir();
      feedbackReport = new File(dataDir, "tiger-feedback.txt");
      filename = feedbackReport.getPath();
      
      // save the feedback
    
      if (saveFeedback(feedbackReport)) {
         
         gui.addNewLineText(Localize.strings().getString("SendingStatus"));
         
         // upload the report
            
         if (send(filename)) {
            sent = true;
            feedbackReport.delete(); // only delete file if file was able to send
            gui.addNewLineText(Localize.strings().getString("FeedbackSent"));
            gui.addNewLineText(BlankSpace);
            gui.addNewLineText(Localize.strings().getString("FeedbackOkStatus"));
         } else {
            gui.addNewLineText(BlankSpace);
            gui.addNewLineText(Localize.strings().getString("FeedbackErrorStatus", filename));
         }
      }
      
      gui.setHeaderLabel(sent ? Localize.strings().getString("FeedbackSent") : FeedbackDone);
      this.setTitle(FeedbackDone);
  
   } // sendFeedback
   
   
   // send the file
   
   private final boolean send(String filename) {
      
      UploadFile // uploader
         upload;
      boolean // true if file sent successfully
         ok = true;
      
      // upload
      upload = new UploadFile(gui.getStatusArea());
      ok = upload.send(filename, "https://www.reports.example/cgi-bin/feedback-report.pl");
      log.println("uploaded file: " + ok);
      
      return ok;
      
   } // send
   
   
   // save the feedback

   private final boolean saveFeedback(File feedbackReport) {
      
      SaveFeedback // creates feedback file
         saveFeedback;
      boolean // true if feedback saved successfully
         ok = true;
      
      // save feedback
      saveFeedback = new SaveFeedback(name, comments, clientDetails, buttons, checkBoxes);
      ok = saveFeedback.save(feedbackReport);
      log.println("saved feedback: " + ok);
      
      return ok;
      
   } // saveFeedback
   

   // [name] field filled in
   private final boolean nameOk() {
      
      boolean
         is = false;
         
      if ((name != null) && (name.length() > 0)) {
         is = true;
      }
      
      return is;
      
   } // nameOk
   
   
   // [comments] field filled in
   private final boolean commentsOk() {
      
      boolean
         is = false;
         
      if ((comments != null) && (comments.length() > 0)) {
         is = true;
      }
      
      return is;
      
   } // commentsOk
   
   
   // at least one radio button has been selected
   private final boolean anyButtonSelected() {
      
      boolean // true if any radio button has been selected
         selected = false;
      
      if ((buttons != null) && (!buttons.isEmpty())) {

         Iterator // loops through each button
            iterator;
         JRadioButton // radio button to be checked
            button;
         
         // check each radio button
         iterator = buttons.iterator();
         while (iterator.hasNext() && !selected) {
            button = (JRadioButton)iterator.next();
            selected = button.isSelected();
         }
      }
      
      return selected;
      
   } // anyButtonSelected
   
   
   // at least one check box has been selected
   private final boolean anyCheckBoxSelected() {
      
      boolean // true if any check box has been selected
         selected = false;
      
      if ((checkBoxes != null) && (!checkBoxes.isEmpty())) {

         Iterator // loops through each check box
            iterator;
         JCheckBox // check box to be checked
            button;
         
         // check each check box
         iterator = checkBoxes.iterator();
         while (iterator.hasNext() && !selected) {
            button = (JCheckBox)iterator.next();
            selected = button.isSelected();
         }
      }
      
      return selected;
      
   } // anyCheckBoxSelected
   
   
   // Return up to the requested number of characters in the string
   
   private final String trim(String oldString, int maxLength) {

      String // trimmed version of the string
         newString;
         
      newString = oldString;
      
      if ((newString != null) && (newString.length() > maxLength)) {
         newString = newString.substring(0, maxLength);
      }
      
      return newString;
      
   } // trim
   
   
   // Private methods
   
   // listen for button pushes

   private final void createListeners() {
     
      WindowAction // window listener
         lWindow;
      ButtonAction // button listener
         lAction;

      // windows
      
      lWindow = new WindowAction();
      this.addWindowListener(lWindow);
      
      // buttons
      
      lAction = new ButtonAction();    
      gui.getDoneButton().addActionListener(lAction);
      
      log.println("added listeners");
      
   } // createListeners
   

   // button has been pushed
   
   private final void doneButtonClicked() {
      
      log.println("done button clicked");
      exit();
      
   } // doneButtonClicked
   
   
   // close the window
   
   private final void closeWindow() {
      
      log.println("window closed");
      
      exit();
      
   } // closeWindow
   
   
   // exit the dialog box
   
   private final void exit() {
      
      this.setVisible(false);
      this.dispose();
      
   } // exit
   
   
   // Initialization
   
   // create the feedback dialog

   public SendFeedback(JFrame parent, String senderName,
      String senderComments, String senderClientDetails,
      List senderButtons, List senderCheckBoxes) {
      
      super(parent, true);
         
      this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      
      name = trim(senderName, 100);
      comments = trim(senderComments, 10000);
      clientDetails = senderClientDetails;
      buttons = senderButtons;
      checkBoxes = senderCheckBoxes;
      
      // create GUI components
      gui = new SendFeedbackGui();
      
   }
   
   // Classes
  
   // Activity listeners
   
   // whenever a button is pushed
   
   private class ButtonAction
      implements ActionListener {
      
      public void actionPerformed(ActionEvent e) {
         
         Object // object containing button
            button;
         
         button = e.getSource();
         
         if (button.equals(gui.getDoneButton())) {
            doneButtonClicked();
         }
         
      } // actionPerformed
      
   } // ButtonAction   
    
        
   // watch for the window to be closed
   
   private class WindowAction
      extends WindowAdapter {
     
      public void windowClosing(WindowEvent e) {

         Object // object containing window 
            window;
            
         window = e.getSource();         
         
         if (window.equals(SendFeedback.this)) {
            closeWindow();
         }
         
      } // windowClosing
      
   } // WindowAction

} // class SendFeedback
