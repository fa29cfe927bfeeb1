package com.solmevia.envelopes.control;

import com.valbeza.ui.AutoProgressBar;
import com.valbeza.ui.ButtonsIcons;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.UiLayoutUtilities;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * <p>
 * Gui Interface for preparing and sending a bug report. The action
 * button sends the report until setupActionButton() makes it the
 * button that closes the dialog box.
 * </p>
 */

final class SendReportGui
   implements ControlConstants {
   
   // Constants

   // size of scroll areas
   private static final int
      MinRows = 15,
      MinColumns = 30;
   
   // system independent line separator
   private static final String
      LineSeparator = System.getProperty("line.separator");

   // log intermediate messages
   private static final Log
      log = new LogFile();
   
   // components
   private JButton
      actionButton;
   private JLabel
      headerLabel,
      progressLabel;
   private JProgressBar
      progressBar;
   private AutoProgressBar
      autoProgress;
   private JTextArea
      statusArea;
         
   // Public methods

   // Add a line of text to the text in JTextArea
   
   public final void addNewLineText(String text) {
      statusArea.append(text + LineSeparator);
      statusArea.setCaretPosition(statusArea.getDocument().getLength()); // scroll to latest
   } // addNewLineText
   
   
   // enable or disable dialog box controls
   
   public final void setDialogBoxEnabled(boolean enabled) {
      actionButton.setEnabled(enabled);
   } // setDialogBoxEnabled
   
   
   // start the progress bar
   
   public final void startProgressBar(String label) {
      
      log.println("starting progress bar");
      stopProgressBar(label);
      autoProgress = new AutoProgressBar(progressBar);
      progressLabel.setEnabled(true);
      
   } // startProgressBar
   
   
   // stop the progress bar

   public final void stopProgressBar(String label) {
      
      if (autoProgress != null) {
      
         log.println("stopping progess bar");
         autoProgress.stop();
         autoProgress = null;
      }
      setProgressBarLabel(label);
      
   } // stopProgressBar
   
   
   // Set the text by the progress bar
   
   public final void setProgressBarLabel(String text) {
      progressLabel.setText(text);
   } // setProgressBarLabel
   
 
   // Return panel's button
   
   public final JButton getActionButton() {
      return actionButton;
   } // getActionButton
   
   
   // Make the action button the button that closes the dialog box
   
   public final void setupActionButton() {
      actionButton.setText(Localize.strings().getString("OkButton"));
      actionButton.setIcon(null);
      actionButton.setToolTipText(Localize.strings().getString("DoneReportTip"));
   } // setupActionButton
   

   // Set the header text

   public final void setHeaderLabel(String text) {
      headerLabel.setText(text);
   } // setHeaderLabel
   
   
   // Set Status to the specified text.

   public final void setStatus(String text) {
      statusArea.setText(text);
   } // setStatus

   
   // Return JTextArea fields
  
   public final JTextArea getStatusArea() { return statusArea; }
   
   
   // Return panel listing status messages/buttons

   public final JPanel getPanel() {
      
      JPanel // panel to be returned
         panel;
      GridBagControl // hides some GridBag complexities 
         gc; 
      ImageIcon // icon for window
         reportIcon;
               
      // configure default panel
      
      panel = new JPanel();
      panel.setLayout(new BorderLayout());
      panel.setBorder(UiLayoutUtilities.getMarginBorder());
      
      // configure multilayout panel
      
      gc = new GridBagControl(panel);
      
      // header text
      
      reportIcon = ControlUtil.getInstance().getIcon("start-report-tiger.png");
      headerLabel = new JLabel(Localize.strings().getString("PrepReportHeader"),
         reportIcon, // icon shown with the header text
         JLabel.CENTER); // horizontal alignment
      gc.addVerticalSpace();
      gc.addCentered(headerLabel); // text instructions to user
      gc.addVerticalSpace();
      
      // message
      
      gc.endRow(getMessagePanel());
      
      // progress bar
      
      gc.endRow(getProgressPanel());
      
      gc.endRow();
      
      // action button
      
      gc.endRow(getActionButtonPanel()); // buttons and help
      gc.endRow();
      
      // disable controls until the report is ready
      
      setDialogBoxEnabled(false);
      
      log.println("created report dialog box");
      
      return panel;
      
   } // getPanel
   
   
   // Build status messages panel and status JTextArea

   private final JPanel getMessagePanel() {
      
      JPanel // configuration panel
         panel;
      GridBagControl // hides some GridBag complexities 
         gc;
      JScrollPane // allows JTextArea to scroll when necessary
         statusScrollPane;

      // configure default panel
      
      panel = new JPanel();
      gc = new GridBagControl(panel);
      
      // status area
      
      statusArea = new JTextArea(MinRows, MinColumns * 4);
      statusArea.setLineWrap(true);
      statusArea.setWrapStyleWord(true);
      statusArea.setEditable(false);
      statusArea.setEnabled(true);
      statusArea.setName("ReportStatusArea");
      statusArea.setToolTipText(Localize.strings().getString("ReportMessageTip"));
      statusArea.setText("");
      statusScrollPane = new JScrollPane();
      statusScrollPane.setPreferredSize(new Dimension(300, 220));
      statusScrollPane.getViewport().add(statusArea);
      gc.add(GridBagControl.getListConstraints(), statusScrollPane);
      gc.endRow(Box.createVerticalStrut(220));
           
      return panel;
      
   } // getMessagePanel
   
   
   // Build progress bar panel

   private final JPanel getProgressPanel() {
      
      JPanel // panel
         panel;
      GridBagControl // hides some GridBag complexities 
         gc; 
      
      // configure default panel
      
      panel = new JPanel();
      gc = new GridBagControl(panel);
      
      gc.endRow(Box.createHorizontalStrut(30));
      
      // progress label
      
      progressLabel = new JLabel(Localize.strings().getString("PrepReportProgressBar"), JLabel.CENTER);
      progressLabel.setName("ReportProgressBar");
      progressLabel.setEnabled(false); // depends on when progress bar started
      progressLabel.setEnabled(true);
  
      // progress bar
     
      progressBar = new JProgressBar();
      progressBar.setMaximum(100);
      progressBar.setToolTipText(Localize.strings().getString("ReportProgressBarTip"));
      
      gc.add(progressLabel);
      gc.endRow(progressBar);
      
      return panel;
      
   } // getProgressPanel
   
   
   // Build panel with the send button

   private final JPanel getActionButtonPanel() {

      JPanel // panel to be returned
         panel;
      String
         sendLabel,
         sendTip;
      ButtonsIcons // creates buttons and their icons
         buttonsIcons;
     
      // get the text for the button
      
      sendLabel = Localize.strings().getString("SendReportButton");
      sendTip = Localize.strings().getString("SendReportTip");
 
      buttonsIcons = new ButtonsIcons();
      panel = buttonsIcons.getOkPanel(sendLabel, null);
      actionButton = buttonsIcons.getOkButton();
      actionButton.setIcon(buttonsIcons.getIcon("send-tiger.png"));
      actionButton.setName("ReportActionButton");
      actionButton.setToolTipText(sendTip);
      log.println("get action button panel");
      
      return panel;

   } // getActionButtonPanel
   
   
   // Private methods
  
   // Initialization
   
   // initializing fields

   private final void initFields() {
      
      actionButton = null;
      headerLabel = null;
      progressLabel = null;
      progressBar = null;
      autoProgress = null;
      statusArea = null;
      
   } // initFields

   
   // default constructor

   SendReportGui() {
      
      initFields();
      
   } // constructor

} // class SendReportGui
