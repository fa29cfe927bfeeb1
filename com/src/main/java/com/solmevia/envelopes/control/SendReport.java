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
import java.util.List;

import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * <p>
 * Send a bug report
 * </p>
 */

final class SendReport
   extends JDialog
   implements ControlConstants {
   
   // Constants
    
   // blank line in the status area
   private static final String
      BlankLine = "";

   // text for done button
   private static final String
      DoneButtonText = Localize.strings().getString("OkButton");
   
   // log intermediate messages
   private static final Log
      log = new LogFile();
   
   // fields
   private final SendReportGui
      gui;
   private boolean
      ok;
   private String
      reportPath,
      name,
      subject,
      details,
      zipFilename;
   
   // Public methods
   
   // Return status
   
   public final boolean isOk() {
      return ok;
   } // isOk
   
 
   // send a full bug report: data & stack trace
   
   public final void sendFullReport(
      String sendName, String sendSubject, String sendDetails, 
      String sendZipFilename) {
      
      PrepFullReport // thread to gather and compress bug report
         prep;
         
      gui.startProgressBar(Localize.strings().getString("PrepReportProgressBar"));
      
      name = validate(sendName, 100);
      subject = validate(sendSubject, 200);
      details = validate(sendDetails, 10000);
      zipFilename = sendZipFilename;
      
      prep = new PrepFullReport();
      prep.start(); // to avoid locking up main application
      
   } // sendFullReport

   
   // send user feedback with logs
   
   public final void sendFeedbackAndLogs(
      String sendName, String sendComments, String sendClientDetails, 
      List sendButtons, List sendCheckBoxes, String sendDetails) {
      
      PrepFeedback // thread to save, and upload feedback
         prep;
      String
         comments;
         
      gui.startProgressBar(Localize.strings().getString("FeedbackStartStatus"));
      
      name = validate(sendName, 100);
      details = validate(sendDetails, 10000);
      comments = validate(sendComments, 10000);
      subject = "Full report with feedback";
      zipFilename = "tiger.report.zip";
      
      prep = new PrepFeedback(comments, sendClientDetails, sendButtons, sendCheckBoxes);
      prep.start(); // to avoid locking up main application
      
   } // sendFeedbackAndLogs

   // create the panel which will display and report progress in sending the bug report
   
   public final void createPanel() {
      
      final JPanel // panel for send-report dialog box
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
      title = Localize.strings().getString("UnexpectedEventReportTitle");
      this.setTitle(title);
      
      // listen for buttons pushed
      createListeners(); 
      
      // disable dialog box until progress stops
      
      gui.setDialogBoxEnabled(false);
      
      // prepare panel
      
      pack();
      UiLayoutUtilities.centerOnScreen(this);
      
      log.println("created report dialog box");
      
   } // createPanel
   
   
   // prepare the bug report for sending
   
   private final void prepareBugReport() {
      
      gui.setProgressBarLabel(Localize.strings().getString("PrepReportProgressBar"));

      reportPath = prepareReport();
      
      if ((reportPath != null) && (reportPath.length() > 0)) {
         
         gui.setHeaderLabel(Localize.strings().getString("ReadyToSendReport"));
         gui.setStatus(Localize.strings().getString("CompressedFileReady", reportPath));
         addNewLineText(BlankLine);
         addNewLineText(BlankLine);
         addNewLineText(Localize.strings().getString("PrivateDataRemoved"));
         addNewLineText(BlankLine);
         addNewLineText(Localize.strings().getString("ReviewFileBeforeSending"));
         
      } else {
         
         // bug report wasn't written successfully
         gui.setupActionButton();
         gui.setHeaderLabel(Localize.strings().getString("BugReportError"));
      }
      
      gui.stopProgressBar(Localize.strings().getString("ReportReadyProgressBar"));
      
      gui.setDialogBoxEnabled(true);
      
   } // prepareBugReport
   
   
   // prepare the report
   
   private final String prepareReport() {
      
      PrepareBugReport // prepares log report to send
         prep;
      String // path to zip file
         zipPathname = null;
      
      // prepare application logs

      try {
         
         log.println("preparing report");
         
         // prepare logs
         
         prep = new PrepareBugReport(gui.getStatusArea());
         prep.setZipFilename(zipFilename);
         ok = prep.saveReport(name, subject, details);
         if (ok) {
            ok = prep.prepareLogs();
         }
         
         // done
         
         zipPathname = prep.getZipPathname();
         
      } catch (Exception e) {
         log.print(e);
      }
      
      log.println("finished preparing report");
      
      return zipPathname;
      
   } // prepareReport
   
   
   // Return up to the requested number of characters in the string
   
   private final String validate(String oldString, int maxLength) {

      String // validated and possibly modified version of the string
         newString;
         
      newString = oldString;
      
      if ((newString != null) && (newString.length() > maxLength)) {
         newString = newString.substring(0, maxLength);
      }
      
      return newString;
      
   } // validate

  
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
      gui.getActionButton().addActionListener(lAction);
      
      log.println("added listeners");
      
   } // createListeners
   
   
   // add a line to the status windows
   
   private final void addNewLineText(String text) { gui.addNewLineText(text); }

   
   // button has been pushed
   
   private final void actionButtonClicked() {
      
      Upload // thread to send log report when user has finished preparing it
         upload;
      String // text in button
         buttonText;
      
      buttonText = gui.getActionButton().getText();
      log.println(buttonText + " button clicked");
      
      // disable the button
      gui.setDialogBoxEnabled(false);
      
      if (buttonText.equals(DoneButtonText)) {
         
         exit();
         
      } else {
         
         // Run in a new thread to avoid locking up main application
         // and to allow progress bar to be updated in real time.
         
         upload = new Upload();
         upload.start();
      }
      
   } // actionButtonClicked
   
   
   // close the window
   
   private final void closeWindow() {
      
      log.println("window closed");
      
      exit();
      
   } // closeWindow
   
   
   // exit the dialog box
   
   private final void exit() {
      
      // exit the dialog box
      this.setVisible(false);
      this.dispose();
      
   } // exit
   
   
   // Initialization
   
   // initializing fields

   private final void initFields() {
      
      ok = false;
      reportPath = null;
      name = null;
      subject = null;
      details = null;
      zipFilename = null;
      
   } // initFields
   
  
   // send a bug report

   public SendReport(JFrame parent) {
      
      super(parent, true);
      initFields();
         
      this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      
      // create GUI components
      gui = new SendReportGui();
      
   }
   
   // Classes
   
   private class PrepFullReport 
      extends Thread 
      implements ControlConstants {
      
      public synchronized void run() {
         prepareBugReport();
      } // run
      
   } // class PrepFullReport
      
      
   private class PrepFeedback 
      extends Thread 
      implements ControlConstants {

      private final String
         comments,
         clientDetails;
      private final List 
         buttonAnswers,
         checkBoxAnswers;
         
      public PrepFeedback(String c, String cd, List ba, List cba) {
         super();
         comments = c;
         clientDetails = cd;
         buttonAnswers = ba;
         checkBoxAnswers = cba;
      } // constructor
      
      public synchronized void run() {
         
         SaveFeedback // creates feedback file
            saveFeedback;
         UploadFile // uploads feedback
            upload;
         File // feedback file
            feedbackReport;
         File // feedback file data directory
            dataDir;
                  
         // save the feedback
         
         saveFeedback = new SaveFeedback(name, comments, clientDetails, buttonAnswers, checkBoxAnswers);
         dataDir = EnvelopesOptions.getEnvelopesDataDir();
         feedbackReport = new File(dataDir, "tiger-feedback.txt");
           
         if (saveFeedback.save(feedbackReport)) {
            
            log.println("saved feedback");
            
            // upload the report
            
            upload = new UploadFile();
            ok = upload.send(feedbackReport.getPath(), "https://www.reports.example/cgi-bin/feedback-report.pl");
            log.println("uploaded file: " + ok);
            
         } else {
            log.println("unable to save feedback");
         }
         
         prepareBugReport();
         
      } // run
      
   } // PrepFeedback
   
   
   // Activity listeners
   
   // whenever a button is pushed
   
   private class ButtonAction
      implements ActionListener {
      
      public void actionPerformed(ActionEvent e) {
         
         Object // object containing button
            button;
         
         button = e.getSource();
         
            if (button.equals(gui.getActionButton())) {
            actionButtonClicked();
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
         
         if (window.equals(SendReport.this)) {
            closeWindow();
         }
         
      } // windowClosing
      
   } // WindowAction

   
   // upload the report in the background
   
   private class Upload
      extends Thread
      implements ControlConstants {
      
      public synchronized void run() {
         
         gui.setHeaderLabel(Localize.strings().getString("SendingReportHeader"));
         gui.startProgressBar(Localize.strings().getString("SendingReportLabel"));
         
         gui.setStatus(Localize.strings().getString("SendingReportStatus"));
         addNewLineText(BlankLine);
         
         gui.setupActionButton();
         
         // upload report
         
         if (send(reportPath)) {
            File f = new File(reportPath);
            f.delete();
            addNewLineText(BlankLine);
            addNewLineText(Localize.strings().getString("BugReportOkStatus"));
            addNewLineText(BlankLine);
            addNewLineText(Localize.strings().getString("BugReportFollowup"));
            gui.setHeaderLabel(Localize.strings().getString("ReportSent"));
          } else {
            gui.setStatus(Localize.strings().getString("BugReportErrorStatus", reportPath));
            gui.setHeaderLabel(Localize.strings().getString("PrepReportDone"));
          }
         
         // restore progress bar
         
         gui.stopProgressBar(Localize.strings().getString("PrepReportDone"));
         
         // enable dialog box controls
         
         gui.setDialogBoxEnabled(true);
         
      } // run
      
      
      // send the file
      
      private final boolean send(String filename) {
         
         UploadFile // uploader
            upload;
         boolean // true if file sent successfully
            ok = false;
         
         try {
            
            // upload
            upload = new UploadFile(gui.getStatusArea());
            ok = upload.send(filename, "https://www.reports.example/cgi-bin/bugreport.pl");
            log.println("uploaded file: " + ok);
            
         } catch (Exception e) {
            log.print(e);
         }
         
         return ok;
         
      } // send

   } // Upload

} // class SendReport
