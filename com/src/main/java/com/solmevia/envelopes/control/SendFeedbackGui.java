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
 * Gui Interface for sending user feedback
 * </p>
 */

final class SendFeedbackGui
   implements ControlConstants {
   
   // Constants

   // size of scroll areas
   private static final int
      MinRows = 15,
      MinColumns = 30;
   
   // system independent line separator
   private static final String
      LineSeparator = System.getProperty("line.separator");

   // text shown when done
   private static final String
      FeedbackDone = Localize.strings().getString("FeedbackDone");
   
   // log intermediate messages
   private static final Log
      log = new LogFile();
   
   // components
   private JButton
      doneButton;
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
      // Each call adds exactly one line, ended with the platform separator.
      statusArea.append(text + LineSeparator);
      // Moving the caret to the end scrolls the view to the newest line; otherwise the view stays
      // where it was.
      statusArea.setCaretPosition(statusArea.getDocument().getLength()); // scroll to latest
   } // addNewLineText
   
   
   // enable or disable dialog box controls
   
   public final void setDialogBoxEnabled(boolean enabled) {
      // Only the done button is switched; the status area stays as it is.
      doneButton.setEnabled(enabled);
   } // setDialogBoxEnabled
   
   
   // start the progress bar
   
   public final void startProgressBar() {
      
      log.println("starting progress bar");
      autoProgress = new AutoProgressBar(progressBar);
      progressLabel.setEnabled(true);
      
   } // startProgressBar
   
   
   // stop the progress bar

   public final void stopProgressBar() {
      
      // Null until startProgressBar has run, so calling stop first does nothing.
      if (autoProgress != null) {
      
         log.println("stopping progess bar");
         autoProgress.stop();
         // The label now shows the done text in place of the title.
         progressLabel.setText(FeedbackDone);
      }
      
   } // stopProgressBar
   
 
   // Return panel's button
   
   public final JButton getDoneButton() {
      return doneButton;
   } // getDoneButton
   

   // Set the header text

   public final void setHeaderLabel(String text) {
      headerLabel.setText(text);
   } // setHeaderLabel
   
   
   // Set Status to the specified text.

   public final void setStatus(String text) {
      // Replaces the whole text, unlike addNewLineText, which appends.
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
      
      reportIcon = ControlUtil.getInstance().getIcon("feedback-tiger.png");
      // The header label is created here, so setHeaderLabel works only after getPanel.
      headerLabel = new JLabel(Localize.strings().getString("SendFeedbackTitle"),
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
      
      // done button
      
      gc.endRow(getDoneButtonPanel()); // buttons and help
      gc.endRow();
      
      // disable controls until sending feedback completed
      
      setDialogBoxEnabled(false);
      
      log.println("created feedback dialog box");
      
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
      // The text area asks for 15 rows by 120 columns (30 * 4), but the scroll pane below sets the
      // preferred size to 300 by 220.
      statusArea.setLineWrap(true);
      statusArea.setWrapStyleWord(true);
      // Read-only: only this class writes to it.
      statusArea.setEditable(false);
      statusArea.setEnabled(true);
      statusArea.setName("FeedbackStatusArea");
      statusArea.setToolTipText(Localize.strings().getString("FeedbackMessageTip"));
      statusArea.setText("");
      statusScrollPane = new JScrollPane();
      statusScrollPane.setPreferredSize(new Dimension(300, 220));
      statusScrollPane.getViewport().add(statusArea);
      gc.add(GridBagControl.getListConstraints(), statusScrollPane);
      // The strut's height of 220 matches the scroll pane's preferred height.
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
      
      progressLabel = new JLabel(Localize.strings().getString("SendFeedbackTitle"), JLabel.CENTER);
      progressLabel.setName("FeedbackProgressBar");
      progressLabel.setEnabled(false); // depends on when progress bar started
      progressLabel.setEnabled(true);
  
      // progress bar
     
      progressBar = new JProgressBar();
      // The bar counts from 0 to 100 while the AutoProgressBar drives it.
      progressBar.setMaximum(100);
      progressBar.setToolTipText(Localize.strings().getString("FeedbackProgressBarTip"));
      
      gc.add(progressLabel);
      gc.endRow(progressBar);
      
      return panel;
      
   } // getProgressPanel
   
   
   // Build panel with accept button

   private final JPanel getDoneButtonPanel() {

      JPanel // panel to be returned
         panel;
      String
         doneLabel,
         doneTip;
      ButtonsIcons // creates buttons and their icons
         buttonsIcons;
     
      // get the text for the button
      
      doneLabel = Localize.strings().getString("OkButton");
      doneTip = Localize.strings().getString("DoneFeedbackTip");
 
      buttonsIcons = new ButtonsIcons();
      panel = buttonsIcons.getOkPanel(doneLabel, null);
      // The done button comes from the same ButtonsIcons that built the panel.
      doneButton = buttonsIcons.getOkButton();
      doneButton.setName("FeedbackDoneButton");
      doneButton.setToolTipText(doneTip);
      log.println("get done button panel");
      
      return panel;

   } // getDoneButtonPanel
   
   
   // Private methods
  
   // Initialization
   
   // initializing fields

   private final void initFields() {
      
      // All components stay null until getPanel builds them, so the public methods other than
      // stopProgressBar need getPanel to run first.
      doneButton = null;
      headerLabel = null;
      progressLabel = null;
      progressBar = null;
      autoProgress = null;
      statusArea = null;
      
   } // initFields

   
   // default constructor

   SendFeedbackGui() {
      
      initFields();
      
   } // constructor

} // class SendFeedbackGui
