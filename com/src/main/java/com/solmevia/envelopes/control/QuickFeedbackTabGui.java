/*
 * Builds a Swing feedback form: quick-click rows of radio buttons (overall impression, installer,
 * mail configuration, tests), a wrapped comments area, an optional name field and Send/Clear
 * buttons. The constructor only nulls the fields and reads the install directory, so createTab
 * must run before any other public method; every widget, list and the mail client summary are
 * created while getPanel builds the layout. Each row's radio buttons share a ButtonGroup with one
 * hidden, preselected member, so a row starts with no visible answer chosen. Callers read results
 * through the getters, which return the live widgets' text and the same lists the rows were added
 * to.
 */
package com.solmevia.envelopes.control;

import com.valbeza.runtime.OS;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.UiLayoutUtilities;
import com.solmevia.envelopes.io.EmailClient;
import com.solmevia.envelopes.io.EmailClients;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.awt.Dimension;
import java.awt.Font;
import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

final class QuickFeedbackTabGui implements ControlConstants {

   /**
    * Row count for the comments area; its visible size is set by the scroll pane instead.
    */
   private static final int MinRows = 15;
   private static final int MinColumns = 30;
   /**
    * Horizontal gap in pixels placed between answers within a row.
    */
   private static final int Margin = 10;

   private static final Log log = new LogFile();

   /**
    * Read once in the constructor; setInstallerLabelName looks for a JExpress subdirectory beneath
    * it.
    */
   private final String installDirname;

   private JButton sendButton;
   private JButton clearButton;

   private JTextField nameField;
   private JTextArea comments;
   /**
    * Every visible radio button from all rows, in layout order; hidden group members are kept
    * apart in deselectedButtons.
    */
   private List buttonAnswers;
   /**
    * One check box per auto-configured mail client; stays empty when none are configured.
    */
   private List checkBoxAnswers;
   /**
    * One hidden radio button per row, never added to any box, so it is never displayed.
    */
   private List deselectedButtons;

   /**
    * Summary line built while the configuration row is added, e.g. "Tiger found: None" or "Tiger
    * configured: A B"; null until createTab runs.
    */
   private String mailClientDetails;

   /**
    * Never null once set: holds the client list or the single entry "None".
    */
   private List foundClientNames;
   /**
    * Null rather than empty when no client has addresses.
    */
   private List configClientNames;
   private String installerLabel;
   private String installerNamePrefix;

   /**
    * Must be the first call, since setTabActive and the getters dereference widgets that only
    * getPanel creates; calling it again replaces every widget and list with new ones.
    */
   public final JPanel createTab() {
      final JPanel panel = getPanel();
      setTabActive(true);
      log.println("created " + panel.getName() + " tab");
      return panel;
   }

   /**
    * Check boxes are switched along with the visible radio buttons; hidden group members are left
    * alone because they are not in buttonAnswers.
    */
   public final void setTabActive(final boolean active) {
      nameField.setEnabled(active);
      comments.setEnabled(active);
      sendButton.setEnabled(active);
      clearButton.setEnabled(active);

      if (buttonAnswers != null && !buttonAnswers.isEmpty()) {
         JRadioButton button;
         for (Iterator iterator=buttonAnswers.iterator(); iterator.hasNext();) {
            button = (JRadioButton)iterator.next();
            button.setEnabled(active);
         }
      }

      if (checkBoxAnswers != null && !checkBoxAnswers.isEmpty()) {
         JCheckBox button;
         for (Iterator iterator=checkBoxAnswers.iterator(); iterator.hasNext();) {
            button = (JCheckBox)iterator.next();
            button.setEnabled(active);
         }
      }
   }

   public final JButton getSendButton() {
      return sendButton;
   }

   public final JButton getClearButton() {
      return clearButton;
   }

   public final String getName() {
      return GetTextField.getText(nameField);
   }

   public final String getComments() {
      return GetTextField.getText(comments);
   }

   public final String getMailClientDetails() {
      return mailClientDetails;
   }

   /**
    * The list the rows were built into, so callers see each button's current selection state.
    */
   public final List getButtonAnswers() {
      return buttonAnswers;
   }

   public final List getCheckBoxAnswers() {
      return checkBoxAnswers;
   }

   /**
    * Clears only the text and hands each hidden group member to UiLayoutUtilities.update; mail
    * client check boxes are not touched, so their ticks survive a clear.
    */
   public final void clearFeedback() {
      nameField.setText("");
      comments.setText("");

      if (deselectedButtons != null && !deselectedButtons.isEmpty()) {
         JRadioButton button;
         for (Iterator iterator=deselectedButtons.iterator(); iterator.hasNext();) {
            button = (JRadioButton)iterator.next();
            UiLayoutUtilities.update(button, true);
         }
      }
   }

   /**
    * Rows appear top to bottom in call order; getButtonsPanel is the step that assigns sendButton
    * and clearButton.
    */
   private final JPanel getPanel() {
      final JPanel panel = new JPanel();
      final GridBagControl gc = new GridBagControl(panel);

      gc.endRow(GridBagControl.getTextConstraints(), getSubtitlePanel());
      gc.endRow(GridBagControl.getTextConstraints(), getQuickClicksPanel());
      gc.endRow(GridBagControl.getTextConstraints(), getNameCommentsPanel());
      gc.addBlankRow();
      gc.addCentered(getButtonsPanel());

      return panel;
   }


   /**
    * Reuses the OK/Cancel panel: OK becomes Send and Cancel becomes Clear, with component names
    * set so they can be found by name.
    */
   private final JPanel getButtonsPanel() {
      final String sendTip = Localize.strings().getString("SendFeedbackTip");
      final String clearTip = Localize.strings().getString("ClearFeedbackTip");

      final OkCancelPanel okCancelPanel = new OkCancelPanel();
      final JPanel buttonsPanel = okCancelPanel.getOkCancelPanel(sendTip, clearTip);

      sendButton = okCancelPanel.getOkButton();

      sendButton.setText(Localize.strings().getString("SendFeedback"));
      final Icon sendIcon = ControlUtil.getInstance().getIcon("send-tiger.png");
      sendButton.setIcon(sendIcon);
      sendButton.setName("FeedbackSendButton");

      clearButton = okCancelPanel.getCancelButton();
      clearButton.setText(Localize.strings().getString("ClearFeedback"));
      clearButton.setName("FeedbackClearButton");

      return buttonsPanel;
   }

   private final JPanel getSubtitlePanel() {
      final JPanel panel = new JPanel();
      final GridBagControl gc = new GridBagControl(panel);

      final JLabel subtitle = new JLabel(Localize.strings().getString("FeedbackOptional"));
      final Font font = subtitle.getFont();
      subtitle.setFont(ControlUtil.getInstance().getBoldFont(font));
      subtitle.setName("FeedbackOptional");
      gc.addCentered(subtitle);
      gc.endRow();

      return panel;
   }

   /**
    * The text area asks for 15 rows by 120 columns, but the scroll pane is fixed at 250x75, so
    * long comments wrap at word boundaries and scroll rather than stretching the form.
    */
   private final JPanel getNameCommentsPanel() {
      final int Height = 75;
      final int Width = 250;

      final JPanel panel = new JPanel();
      final GridBagControl gc = new GridBagControl(panel);

      final String commentsTip = Localize.strings().getString("FeedbackCommentsTip");
      final JLabel commentsLabel = new JLabel(Localize.strings().getString("FeedbackComments"));
      commentsLabel.setToolTipText(commentsTip);

      comments = new JTextArea(MinRows, 120);
      comments.setLineWrap(true);
      comments.setWrapStyleWord(true);
      comments.setName("Comments");
      comments.setToolTipText(commentsTip);

      final JScrollPane commentsScrollPane = new JScrollPane();
      commentsScrollPane.setPreferredSize(new Dimension(Width, Height));
      commentsScrollPane.getViewport().add(comments);

      gc.add(GridBagControl.getLabelConstraints(), commentsLabel);
      gc.add(GridBagControl.getTextConstraints(), commentsScrollPane);
      // The strut of the same height keeps this row at least 75 pixels tall.
      gc.add(Box.createVerticalStrut(Height));
      gc.endRow();

      gc.endRow();

      final String nameTip = Localize.strings().getString("OptionalNameTip");
      final JLabel nameLabel = new JLabel(Localize.strings().getString("FeedbackName"));
      nameLabel.setToolTipText(nameTip);

      nameField = new JTextField();
      nameField.setName("Name");
      nameField.setToolTipText(nameTip);

      gc.add(GridBagControl.getLabelForTextConstraints(), nameLabel);
      gc.add(GridBagControl.getTextConstraints(), nameField);
      gc.endRow();

      return panel;
   }

   /**
    * The three lists must exist before any add* call appends to them.
    */
   private final JPanel getQuickClicksPanel() {
      final JPanel panel = new JPanel();
      final GridBagControl gc = new GridBagControl(panel);

      buttonAnswers = new Vector();
      checkBoxAnswers = new Vector();
      deselectedButtons = new Vector();

      foundClientNames = getFoundClientNames();
      // Reads foundClientNames, so it has to follow the assignment above.
      configClientNames = getConfiguredClientNames();

      addImpressionsPanel(gc);
      gc.endRow();
      addInstallerOkPanel(gc);
      gc.endRow();
      addConfiguredOkPanel(gc);
      gc.endRow();
      addPassesTestsOkPanel(gc);
      gc.endRow();

      return panel;
   }

   private final void addImpressionsPanel(final GridBagControl gc) {
      addEasyPanel(Localize.strings().getString("OverallImpression"),
                   Localize.strings().getString("OverallImpressionTip"), "OverallImpression", gc);
   }

   /**
    * The installer row leaves out the "didn't work" answer.
    */
   private final void addInstallerOkPanel(final GridBagControl gc) {
      final boolean IncludeDidntWork = false;
      setInstallerLabelName();

      addEasyPanel(installerLabel, Localize.strings().getString("InstallerOkTip"), installerNamePrefix,
                   gc, IncludeDidntWork);
   }

   /**
    * Shows a generic configuration row when no client was auto-configured, otherwise one check box
    * per configured client.
    */
   private final void addConfiguredOkPanel(final GridBagControl gc) {
      if (configClientNames == null || configClientNames.isEmpty()) {

         final boolean IncludeDidntWork = false;
         addEasyPanel(Localize.strings().getString("ConfigurationOk"),
                      Localize.strings().getString("ConfigurationOkTip"),
                      "Configuration", gc, IncludeDidntWork);

         // With found names A and B this builds "Tiger found: A B"; when nothing was found the
         // list holds "None", giving "Tiger found: None".
         mailClientDetails = "Tiger found:";
         String name;
         for (Iterator iterator=foundClientNames.iterator(); iterator != null && iterator.hasNext();) {
            mailClientDetails += ' ';
            name = (String)iterator.next();
            mailClientDetails += name;
         }
      }
      else {
         addMailClientPanel(gc);
      }
   }

   /**
    * Each check box starts selected and is named "Tiger configured-" plus the client name; for
    * clients A and B the summary becomes "Tiger configured: A B".
    */
   private final void addMailClientPanel(final GridBagControl gc) {
      final Iterator iterator = configClientNames.iterator();

      final String clientLabel = Localize.strings().getString("MailClientsConfigured");
      final String clientTip = Localize.strings().getString("AutoConfigTip");
      final String typeDetails = "Tiger configured";

      final JLabel label = new JLabel(clientLabel);
      label.setToolTipText(clientTip);
      gc.add(GridBagControl.getLabelForTextConstraints(), label);

      mailClientDetails = typeDetails + ':';
      String name;

      JCheckBox mailbox;

      if (iterator != null) {
         final Box box = Box.createHorizontalBox();

         for (; iterator.hasNext();) {
            mailClientDetails += ' ';
            name = (String)iterator.next();
            mailClientDetails += name;

            mailbox = new JCheckBox(name);
            mailbox.setName(typeDetails + '-' + name);
            mailbox.setSelected(true);
            box.add(mailbox);

            checkBoxAnswers.add(mailbox);
            // A gap goes between boxes but not after the last one.
            if (iterator.hasNext()) {
               box.add(Box.createHorizontalStrut(Margin));
            }
         }
         gc.add(GridBagControl.getTextConstraints(), box);
      }
      gc.endRow();
   }

   /**
    * Same pattern as addEasyPanel, but with Yes, No and NoAttempt answers.
    */
   private final void addPassesTestsOkPanel(final GridBagControl gc) {
      final JLabel label = new JLabel(Localize.strings().getString("PassesTestsOk"));
      label.setToolTipText(Localize.strings().getString("PassesTestsOkTip"));
      gc.add(GridBagControl.getLabelForTextConstraints(), label);

      final ButtonGroup group = new ButtonGroup();
      final Box box = Box.createHorizontalBox();

      final JRadioButton yes = new JRadioButton(Localize.strings().getString("FeedbackYes"));
      yes.setName("PassesAllTests Yes");
      group.add(yes);
      box.add(yes);
      buttonAnswers.add(yes);

      box.add(Box.createHorizontalStrut(Margin));

      final JRadioButton no = new JRadioButton(Localize.strings().getString("FeedbackNo"));
      no.setName("PassesAllTests No");
      group.add(no);
      box.add(no);
      buttonAnswers.add(no);

      box.add(Box.createHorizontalStrut(Margin));

      final JRadioButton unknown = new JRadioButton(Localize.strings().getString("FeedbackNoAttempt"));
      unknown.setName("PassesAllTests NoAttempt");
      group.add(unknown);
      box.add(unknown);
      buttonAnswers.add(unknown);

      // Hidden group member; selecting it leaves all visible answers unselected
      final JRadioButton deselectedButton = new JRadioButton(" ");
      // Selecting the hidden member first means the group's one selection is invisible, so no
      // visible answer starts chosen.
      deselectedButton.setSelected(true);
      group.add(deselectedButton);
      deselectedButtons.add(deselectedButton);

      gc.add(GridBagControl.getTextConstraints(), box);
      gc.endRow();
   }

   /**
    * This overload includes the "didn't work" answer.
    */
   private final void addEasyPanel(final String question,
                                   final String tip,
                                   final String namePrefix,
                                   final GridBagControl gc) {
      final boolean IncludeDidntWork = true;
      addEasyPanel(question, tip, namePrefix, gc, IncludeDidntWork);
   }

   /**
    * Button names are the prefix, one space, then the answer word, e.g. "Configuration Ok";
    * SaveFeedback inserts a colon at that first space, giving "Configuration: Ok".
    */
   private final void addEasyPanel(final String question,
                                   final String tip,
                                   final String namePrefix,
                                   final GridBagControl gc,
                                   final boolean includeDidntWork) {

      final JLabel label = new JLabel(question);
      label.setToolTipText(tip);
      gc.add(GridBagControl.getLabelForTextConstraints(), label);

      final ButtonGroup group = new ButtonGroup();
      final Box box = Box.createHorizontalBox();

      final JRadioButton easyAnswer = new JRadioButton(Localize.strings().getString("FeedbackEasy"));
      easyAnswer.setName(namePrefix + " Easy");
      group.add(easyAnswer);
      box.add(easyAnswer);
      buttonAnswers.add(easyAnswer);

      box.add(Box.createHorizontalStrut(Margin));

      final JRadioButton okAnswer = new JRadioButton(Localize.strings().getString("FeedbackOk"));
      okAnswer.setName(namePrefix + " Ok");
      group.add(okAnswer);
      box.add(okAnswer);
      buttonAnswers.add(okAnswer);

      box.add(Box.createHorizontalStrut(Margin));

      final JRadioButton confusingAnswer = new JRadioButton(Localize.strings().getString("FeedbackConfusing"));
      confusingAnswer.setName(namePrefix + " Confusing");
      group.add(confusingAnswer);
      box.add(confusingAnswer);
      buttonAnswers.add(confusingAnswer);

      box.add(Box.createHorizontalStrut(Margin));

      // Each added answer joins the same group, so picking one clears the others.
      if (includeDidntWork) {
         final JRadioButton errorsAnswer = new JRadioButton(Localize.strings().getString("FeedbackDidntWork"));
         errorsAnswer.setName(namePrefix + " DidntWork");
         group.add(errorsAnswer);
         box.add(errorsAnswer);
         buttonAnswers.add(errorsAnswer);
      }

      // Hidden group member; selecting it leaves all visible answers unselected
      final JRadioButton deselectedButton = new JRadioButton(" ");
      deselectedButton.setSelected(true);
      group.add(deselectedButton);
      deselectedButtons.add(deselectedButton);

      gc.add(GridBagControl.getTextConstraints(), box);
      gc.endRow();
   }

   /**
    * With a JExpress directory, the label names the detected OS (or stays generic if none
    * matches); without it, the source installer label is used.
    */
   private final void setInstallerLabelName() {
      final File jexpressDir = new File(installDirname, "JExpress");
      if (jexpressDir.exists()) {

         String os = null;

         if (OS.isWindows()) {
            os = Localize.strings().getString("WindowsOS");
         }
         else if (OS.isMacOsX()) {
            os = Localize.strings().getString("MacOS");
         }
         else if (OS.isLinux()) {
            os = Localize.strings().getString("LinuxOS");
         }

         if (os == null) {
            installerLabel = Localize.strings().getString("InstallerOk");
            installerNamePrefix = "Installer";
         }
         else {
            // On Windows the prefix becomes the localized Windows name followed by " Installer".
            installerLabel = Localize.strings().getString("TypeInstallerOk", os);
            installerNamePrefix = os + " Installer";
         }
      }
      else {
         installerLabel = Localize.strings().getString("SrcInstallerOk");
         installerNamePrefix = "Source Installer";
      }

      // Turns every space into an underscore so the only space in a button name is the one before
      // the answer word, e.g. "Source Installer" becomes "Source_Installer" and its button
      // "Source_Installer Easy".
      installerNamePrefix = installerNamePrefix.replace(' ', '_');
   }

   /**
    * Never returns null: a missing or empty client list, or any exception, yields a list holding
    * only "None".
    */
   private final List getFoundClientNames() {
      List names = null;

      try {
         final EmailClients emailClients = ControlOptions.get().getEmailClients();

         if (emailClients != null && emailClients.getClientList() != null &&
             !emailClients.getClientList().isEmpty()) {

            names = emailClients.getClientList();
            log.println("clients found: " + names);
         }
      }
      catch (final Exception e) {
         log.print(e);
      }

      if (names == null) {
         names = new Vector();
         names.add("None");
      }

      return names;
   }

   /**
    * A found client counts as configured only if it has at least one client address. The "None"
    * entry short-circuits the lookup. On an exception, the clients collected so far are returned,
    * and null comes back when there are none.
    */
   private final List getConfiguredClientNames() {
      List configuredClients = null;

      try {
         if (foundClientNames == null || foundClientNames.contains("None")) {
            log.println("no clients found");
         }
         else {
            final EmailClients emailClients = ControlOptions.get().getEmailClients();
            String clientName;
            EmailClient client;
            List clientAddresses;

            for (Iterator iterator=foundClientNames.iterator(); iterator.hasNext();) {
               clientName = (String)iterator.next();
               client = emailClients.get(clientName);
               if (client == null) {
                  log.println("unable to get client: " + clientName);
               }
               else {
                  log.println("got client: " + clientName);
                  clientAddresses = client.getClientAddresses();
                  if (clientAddresses == null || clientAddresses.isEmpty()) {
                     log.println("unable to find client addresses");
                  }
                  else {
                     if (configuredClients == null) {
                        configuredClients = new Vector();
                     }
                     configuredClients.add(clientName);
                     log.println("auto-configured client");
                  }
               }
            }
         }
      }
      catch (final Exception e) {
         log.print(e);
      }

      return configuredClients;
   }

   /**
    * Called only from the constructor; installDirname is final and is assigned afterwards instead.
    */
   private final void resetFields() {

      sendButton = null;
      clearButton = null;

      nameField = null;
      comments = null;
      buttonAnswers = null;
      checkBoxAnswers = null;
      deselectedButtons = null;

      mailClientDetails = null;

      foundClientNames = null;
      configClientNames = null;
      installerLabel = null;
      installerNamePrefix = null;
   }

   public QuickFeedbackTabGui() {
      resetFields();
      installDirname = ControlOptions.get().getGeneralInfo().getInstallationDirname();
   }
}
