/*
 * Builds the optional feedback page of the uninstall wizard and writes what the user entered to
 * report files under the user's data directory. The constructor reads the silent flag and program
 * name from the property list and creates the juninstall.log log. It then builds the page, which
 * fills nameField, commentsField, includeLogs and the shared buttonAnswers list. setActive(true)
 * either moves straight on in a silent run, or deletes earlier reports and enables the buttons.
 * isOk then saves a feedback report if anything was entered, and a log report if the checkbox is
 * ticked, each through SaveReport.
 */
package com.solmevia.uninstaller;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.JExpress.Uninstaller.UninstallConstants;
import com.valbeza.io.Log;
import com.valbeza.runtime.OS;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The UI for the uninstaller which asks the user for feedback.
 */
public final class Feedback extends WizardPanel implements UninstallConstants, JExpressConstants {

  public final String getName() {
    return "ReadyPanel"; // NON-NLS
  }

  public final boolean isCancelButtonEnabled() {
    // Cancel and Next stay disabled until setActive(true) in a non-silent run sets buttonsEnabled;
    // initFields starts it as false.
    return buttonsEnabled;
  }

  public final boolean isPreviousButtonEnabled() {
    return false;
  }

  public final boolean isNextButtonEnabled() {
    return buttonsEnabled;
  }

  public final String getNextButtonIconName() {
    return getDefaultFinishedButtonIconName();
  }

  public final String getNextButtonLabel() {
    return Localize.strings().getString("UninstallButton"); // UNTRANSLATABLE STRING
  }

  /**
   * Saves the feedback and, if selected, the anonymized logs report.
   */
  public final boolean isOk() {
    // ok is never changed, so this always reports success; the outcome of each save only goes to
    // the log.
    boolean ok = true;
    // In a silent run nothing is saved and includeLogs is not read.
    if (!silent) {
      // A feedback report is written if any one of three inputs has content: a non-empty name,
      // non-empty comments, or a selected reason button; with all three empty nothing is written.
      if (nameOk() || commentsOk() || anyButtonSelected()) {
        saveFeedback();
      } else {
        log("no feedback to send"); // UNTRANSLATABLE STRING
      }

      // The log report is decided separately from the feedback report, and because the checkbox
      // starts ticked it is written by default even when no feedback was given.
      if (includeLogs.isSelected()) {
        saveBugReport();
      } else {
        log("don't send the anonymized logs"); // UNTRANSLATABLE STRING
      }
    }
    return ok;
  }

  public final void setActive(boolean b) {
    if (b) {
      log("Silent uninstall: " + silent); // UNTRANSLATABLE STRING
      log("Program name: " + programName); // UNTRANSLATABLE STRING
      // A silent uninstall moves on without waiting for any input on this page.
      if (silent) {
        log("skipping getting feedback"); // UNTRANSLATABLE STRING
        showNextPanel();
      } else {
        // The same two file names are written later by isOk, so removing them here means any
        // report left afterwards came from this run; File.delete just returns false when a file is
        // absent.
        File dataDir = getEnvelopesDataDir();

        // delete any earlier saves
        File feedbackReport = new File(dataDir, FeedbackReport);
        feedbackReport.delete();

        File uninstallerReport = new File(dataDir, UninstallerReport);
        uninstallerReport.delete();

        buttonsEnabled = true;
        getCancelButton().setEnabled(buttonsEnabled);
        getNextButton().setEnabled(buttonsEnabled);
        getNextButton().requestFocus();
      }
    }
  }

  private final void saveFeedback() {
    log("saving feedback"); // UNTRANSLATABLE STRING

    File dataDir = getEnvelopesDataDir();
    File feedbackReport = new File(dataDir, FeedbackReport);
    // The live buttonAnswers list is passed, so SaveReport reads each button's selected state at
    // write time and records the button's fixed name rather than its translated label.
    SaveReport feedback = new SaveReport(getNameAddress(), getComments(), buttonAnswers);
    feedback.setLog(uninstallLog);
    boolean ok = feedback.save(feedbackReport);
    log("saved feedback report " + ok); // UNTRANSLATABLE STRING
  }

  /**
   * Saves the name and comments as the report that goes with the anonymized logs.
   */
  private final void saveBugReport() {
    String comments = getComments();
    // Empty comments are replaced by a fixed note, because SaveReport leaves out the Comments line
    // when the comments are empty.
    if (comments == null || comments.length() <= 0) {
      comments = "Sending logs before uninstalling"; // UNTRANSLATABLE STRING
    }

    File dataDir = getEnvelopesDataDir();
    File report = new File(dataDir, UninstallerReport);
    // The two-argument constructor is used, so no reason buttons go into this report.
    SaveReport logReport = new SaveReport(getNameAddress(), comments);
    logReport.setLog(uninstallLog);
    boolean ok = logReport.save(report);
    log("saved log report " + ok); // UNTRANSLATABLE STRING
  }

  private final String getNameAddress() {
    String name = nameField.getText();
    if (name == null) {
      name = ""; // UNTRANSLATABLE STRING
    }
    // The name is capped at 100 characters; for example, a 130-character entry keeps only its
    // first 100.
    return trim(name, 100);
  }

  private final String getComments() {
    String comments = commentsField.getText();
    if (comments == null) {
      comments = ""; // UNTRANSLATABLE STRING
    }
    // Comments are capped at 10000 characters in the same way.
    return trim(comments, 10000);
  }

  private final boolean nameOk() {
    String name = getNameAddress();
    // getNameAddress turns null into an empty string, so only the length decides here, and a name
    // made only of spaces still counts as given because nothing strips whitespace.
    return (name == null || name.length() <= 0) ? false : true;
  }

  private final boolean commentsOk() {
    String comments = getComments();
    return (comments == null || comments.length() <= 0) ? false : true;
  }

  private final boolean anyButtonSelected() {
    boolean selected = false;
    if (buttonAnswers != null && !buttonAnswers.isEmpty()) {
      Iterator iterator = buttonAnswers.iterator();
      // The loop stops at the first selected button; all the buttons share one ButtonGroup, so at
      // most one can be selected anyway.
      while (iterator.hasNext() && !selected) {
        JRadioButton button = (JRadioButton)iterator.next();
        selected = button.isSelected();
      }
    }

    return selected;
  }

  /**
   * Returns the input unchanged when it is null or no longer than maxLength; otherwise it keeps
   * the first maxLength characters.
   */
  private final String trim(String oldString, int maxLength) {
    String newString = oldString;
    if (newString != null && newString.length() > maxLength) {
      newString = newString.substring(0, maxLength);
    }
    return newString;
  }

  private final boolean setupPanel() {
    // Adds, in order, the bold title, the bold optional note, the logs checkbox, the reason
    // buttons, and the comments and name fields; it always returns true.
    boolean ok = true;

    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    setBorder(UiLayoutUtilities.getMarginBorder());

    JPanel panel = new JPanel();
    GridBagControl gc = new GridBagControl(panel);

    JLabel title = new JLabel(Localize.strings().getString("FeedbackTitle"));
    title.setFont(getBoldFont());
    gc.addCentered(title);
    gc.endRow();

    JLabel optional = new JLabel(Localize.strings().getString("FeedbackOptional"));
    optional.setFont(getBoldFont());
    gc.addCentered(optional);
    gc.endRow(GridBagControl.getTextConstraints(), getLogsPanel());
    gc.endRow(GridBagControl.getTextConstraints(), getWhyPanel());
    gc.endRow(GridBagControl.getTextConstraints(), getNameCommentsPanel());

    add(panel, BorderLayout.CENTER);

    return ok;
  }

  /**
   * Radio buttons asking why the customer uninstalled.
   * @return JPanel the feedback question
   */
  private final JPanel getWhyPanel() {
    JPanel panel = new JPanel();
    GridBagControl gc = new GridBagControl(panel);

    JLabel label = new JLabel(Localize.strings().getString("WhyUninstall"));
    label.setFont(getBoldFont());

    gc.endRow(GridBagControl.getTextConstraints(), label);

    // only the buttons in one group (one radio button at a time can be selected)
    ButtonGroup group = new ButtonGroup();

    Box box = Box.createVerticalBox();
    // the button names are written to the feedback report
    JRadioButton newVersion = new JRadioButton(Localize.strings().getString("Reinstalling"));
    newVersion.setName("Re-installing"); // UNTRANSLATABLE STRING
    group.add(newVersion);
    box.add(newVersion);
    // Each button goes to three places: the group for exclusive selection, the box for display,
    // and buttonAnswers, which anyButtonSelected and SaveReport read.
    buttonAnswers.add(newVersion);

    JRadioButton unclearAnswer = new JRadioButton(Localize.strings().getString("UnclearAfterInstall"));
    unclearAnswer.setName("Unclear what to do after installation"); // UNTRANSLATABLE STRING
    group.add(unclearAnswer);
    box.add(unclearAnswer);
    buttonAnswers.add(unclearAnswer);

    JRadioButton confusingAnswer = new JRadioButton(Localize.strings().getString("Confusing"));
    confusingAnswer.setName("Confusing"); // UNTRANSLATABLE STRING
    group.add(confusingAnswer);
    box.add(confusingAnswer);
    buttonAnswers.add(confusingAnswer);

    JRadioButton noAutoAnswer = new JRadioButton(Localize.strings().getString("NoAutoConfig"));
    noAutoAnswer.setName("Didn't auto configure"); // UNTRANSLATABLE STRING
    group.add(noAutoAnswer);
    box.add(noAutoAnswer);
    buttonAnswers.add(noAutoAnswer);

    JRadioButton badDocsAnswer = new JRadioButton(Localize.strings().getString("BadDocs"));
    badDocsAnswer.setName("Docs unclear about manual configuration"); // UNTRANSLATABLE STRING
    group.add(badDocsAnswer);
    box.add(badDocsAnswer);
    buttonAnswers.add(badDocsAnswer);

    JRadioButton noInboundAnswer = new JRadioButton(Localize.strings().getString("UnableToGetMail"));
    noInboundAnswer.setName("Unable to get mail"); // UNTRANSLATABLE STRING
    group.add(noInboundAnswer);
    box.add(noInboundAnswer);
    buttonAnswers.add(noInboundAnswer);

    JRadioButton noOutboundAnswer = new JRadioButton(Localize.strings().getString("UnableToSendMail"));
    noOutboundAnswer.setName("Unable to send mail"); // UNTRANSLATABLE STRING
    group.add(noOutboundAnswer);
    box.add(noOutboundAnswer);
    buttonAnswers.add(noOutboundAnswer);

    JRadioButton noEncryptionAnswer = new JRadioButton(Localize.strings().getString("UnableToEncrypt"));
    noEncryptionAnswer.setName("Unable to encrypt/decrypt"); // UNTRANSLATABLE STRING
    group.add(noEncryptionAnswer);
    box.add(noEncryptionAnswer);
    buttonAnswers.add(noEncryptionAnswer);

    JRadioButton otherAnswer = new JRadioButton(Localize.strings().getString("OtherReason"));
    otherAnswer.setName("Other"); // UNTRANSLATABLE STRING
    group.add(otherAnswer);
    box.add(otherAnswer);
    // That makes nine buttons in all, and none starts selected, so anyButtonSelected stays false
    // until the user picks one.
    buttonAnswers.add(otherAnswer);

    // a blank label indents the box of buttons
    JLabel dummy = new JLabel("     "); // UNTRANSLATABLE STRING
    gc.add(dummy);
    gc.add(GridBagControl.getTextConstraints(), box);
    gc.endRow();

    return panel;
  }

  private final JPanel getLogsPanel() {
    JPanel panel = new JPanel();
    GridBagControl gc = new GridBagControl(panel);

    includeLogs = new JCheckBox(Localize.strings().getString("SendLogs"));
    includeLogs.setToolTipText(Localize.strings().getString("SendLogsTip"));
    // Ticked by default, so isOk writes the log report unless the user clears this box.
    includeLogs.setSelected(true);

    gc.add(GridBagControl.getTextConstraints(), includeLogs);
    gc.endRow();

    return panel;
  }

  private final JPanel getNameCommentsPanel() {
    final int Height = 75;
    final int Width = 300;

    final int MinRows = 15;
    final int MinColumns = 150;

    JPanel panel = new JPanel();
    GridBagControl gc = new GridBagControl(panel);

    String commentsTip = Localize.strings().getString("FeedbackCommentsTip");

    JLabel commentsLabel = new JLabel(Localize.strings().getString("FeedbackComments"));
    commentsLabel.setFont(getBoldFont());
    commentsLabel.setToolTipText(commentsTip);

    // Word-boundary line wrapping keeps long comments within the width of the scroll pane, whose
    // preferred 300x75 size is set just below.
    commentsField = new JTextArea(MinRows, MinColumns);
    commentsField.setLineWrap(true);
    commentsField.setWrapStyleWord(true);
    commentsField.setToolTipText(commentsTip);

    JScrollPane commentsScrollPane = new JScrollPane();
    commentsScrollPane.setPreferredSize(new Dimension(Width, Height));
    commentsScrollPane.getViewport().add(commentsField);

    gc.add(GridBagControl.getLabelConstraints(), commentsLabel);
    gc.add(GridBagControl.getTextConstraints(), commentsScrollPane);
    // The vertical strut uses the same 75-pixel Height as the scroll pane beside it.
    gc.add(Box.createVerticalStrut(Height));
    gc.endRow();
    gc.endRow();

    String nameTip = Localize.strings().getString("OptionalNameTip");
    JLabel nameLabel = new JLabel(Localize.strings().getString("FeedbackName"));
    nameLabel.setFont(getBoldFont());
    nameLabel.setToolTipText(nameTip);

    nameField = new JTextField();
    nameField.setToolTipText(nameTip);

    gc.add(GridBagControl.getLabelForTextConstraints(), nameLabel);
    gc.add(GridBagControl.getTextConstraints(), nameField);
    gc.endRow();

    return panel;
  }

  private final Font getBoldFont() {
    // Derives a bold font from a fresh JLabel's default font, keeping its name and size; if the
    // Font constructor throws, the plain default font is returned instead.
    JLabel label = new JLabel();
    Font font = label.getFont();
    try {
      font = new Font(font.getName(), Font.BOLD, font.getSize());
    } catch (Exception ex) {
      // ignore it, and just use whatever default font they have
    }
    return font;
  }

  private final File getEnvelopesDataDir() {
    String homeDir = System.getProperty("user.home"); // UNTRANSLATABLE STRING
    // Falls back to the working directory when user.home is unset or empty.
    if (homeDir == null || homeDir.length() <= 0) {
      homeDir = System.getProperty("user.dir"); // UNTRANSLATABLE STRING
    }
    log("home dir: " + homeDir); // UNTRANSLATABLE STRING

    final String WindowsDataDir = "Envelopes"; // UNTRANSLATABLE STRING
    final String UnixDataDir = ".envelopes"; // UNTRANSLATABLE STRING

    String subDir = UnixDataDir;
    // Mac OS X and Windows use the Envelopes folder, and every other system uses .envelopes; for
    // example, a home of /home/u on Linux gives /home/u/.envelopes.
    if (OS.isMacOsX() || OS.isWindows()) {
      subDir = WindowsDataDir;
    }
    log("data dir: " + subDir); // UNTRANSLATABLE STRING

    return new File(homeDir, subDir);
  }

  private final void log(String s) {
    uninstallLog.write(s);
  }

  /**
   * These fixed file names inside the data directory are deleted by setActive and recreated by
   * saveBugReport and saveFeedback.
   */
  private static final String UninstallerReport = "uninstaller.report.txt"; // UNTRANSLATABLE STRING
  private static final String FeedbackReport = "tiger-feedback.txt"; // UNTRANSLATABLE STRING
  private final Log errorLog;
  private final Log uninstallLog;
  private final boolean silent;
  private final String programName;

  /**
   * Holds the reason radio buttons in display order; getWhyPanel fills it, and it is shared with
   * the SaveReport created in saveFeedback.
   */
  private final List buttonAnswers;

  private JTextArea commentsField;
  private JTextField nameField;

  private JCheckBox includeLogs;
  private boolean buttonsEnabled;

  private static final boolean debug = false;

  private final void initFields() {
    // make sure all these fields are always initialized
    commentsField = null;
    nameField = null;
    includeLogs = null;
    buttonsEnabled = false;
  }

  /**
   * Create a new feedback panel for the wizard.
   *
   * @param   properties    the uninstaller properties
   * @param   errorLogFile  the error log where we can report problems
   */
  public Feedback(PropertyList properties, Log errorLogFile) {
    super(properties, errorLogFile);
    initFields();

    errorLog = errorLogFile;

    // Every log call in this class, and in the SaveReport objects it creates, writes to this log.
    uninstallLog = new Log("juninstall.log"); // UNTRANSLATABLE STRING

    // silentUninstall defaults to false, so the page is shown unless the property is set to true.
    silent = getPropertyList().getBooleanProperty("silentUninstall", false); // UNTRANSLATABLE STRING
    programName = getPropertyList().getProperty("programName", "");

    // This list must exist before setupPanel runs, because getWhyPanel adds the buttons to it.
    buttonAnswers = new Vector();
    setupPanel();
  }
}
