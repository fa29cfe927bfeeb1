/*
 * Writes one plain-text report per save call: a GMT timestamp, then the name, the selected reason
 * buttons and the comments, each only when present. Feedback creates an instance with a name,
 * comments and optionally the list of radio buttons. It then sets the log with setLog and calls
 * save with a target file. Each line written also goes to that log when one is set.
 */
package com.solmevia.uninstaller;

import com.valbeza.io.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import javax.swing.JRadioButton;

/**
 * Write a human-readable report of the feedback.
 */
final class SaveReport {

  /**
   * Save the report into a local file.
   *
   * @param   report the file to save to
   * @return  <b>true</b> if the report was saved locally,
   *            or <b>false</b> if the save failed.
   */
  public final boolean save(File report) {
    boolean ok = true;
    FileOutputStream fOut = null;
    PrintWriter pWriter = null;
    try {
      fOut = new FileOutputStream(report);
      pWriter = new PrintWriter(fOut);

      writeLine(pWriter, "Date: " + getTimestamp()); // UNTRANSLATABLE STRING

      writeLine(pWriter, "");
      // An empty or null name leaves only the two blank lines after the date.
      if (name != null && name.length() > 0) {
        writeLine(pWriter, "Name: " + name); // UNTRANSLATABLE STRING
      }
      writeLine(pWriter, "");

      if (buttons != null && !buttons.isEmpty()) {
        writeButtonAnswers(pWriter, buttons);
      }

      if (comments != null && comments.length() > 0) {
        writeLine(pWriter, "Comments: " + comments); // UNTRANSLATABLE STRING
      }
    } catch (IOException e) {
      // An IOException here can come from opening the file; PrintWriter does not throw on write
      // errors, so those do not change ok.
      ok = false;
    } finally {
      try {
        // Closing the PrintWriter also closes fOut, so the second close on the stream has no
        // further effect.
        if (pWriter != null) {
          pWriter.close();
        }

        if (fOut != null) {
          fOut.close();
        }
      } catch (IOException ioe) {
        ok = false;
      }
    }

    return ok;
  }

  private final void writeLine(PrintWriter pWriter, String line) {
    log(line);
    pWriter.println(line);
  }

  private final void writeButtonAnswers(PrintWriter pWriter, List buttons) {
    log("writing answers from buttons"); // UNTRANSLATABLE STRING

    Iterator iterator = buttons.iterator();
    while (iterator != null && iterator.hasNext()) {
      JRadioButton button = (JRadioButton)iterator.next();
      // Only a selected button is written, using the name given by setName, followed by an extra
      // blank line.
      if (button.isSelected()) {
        writeLine(pWriter, button.getName());
        pWriter.println();
      }
    }
  }

  private final String getTimestamp() {
    final String DateFormatSpec = "yyyy-MM-dd HH:mm:ss.SSS"; // NON-NLS

    Date date = new Date();
    SimpleDateFormat df = new SimpleDateFormat(DateFormatSpec);
    // Times are formatted in GMT with milliseconds, so the report time does not depend on the
    // machine's time zone.
    df.setTimeZone(TimeZone.getTimeZone("GMT")); // UNTRANSLATABLE STRING
    return df.format(date);
  }

  private final void log(String message) {
    // Logging is skipped until setLog has supplied a log, and null messages are ignored.
    if (uninstallLog != null && message != null) {
      uninstallLog.write(message);
    }
  }

  private static final String BlankSpace = " ";

  private final String name;
  private final String comments;
  private List buttons;
  private Log uninstallLog;

  public final void setLog(Log ul) {
    uninstallLog = ul;
  }

  private final void initFields() {
    buttons = null;
    uninstallLog = null;
  }

  /**
   * Creates a report without button answers.
   */
  public SaveReport(String n, String c) {
    initFields();
    name = n;
    comments = c;
  }

  public SaveReport(String n, String c, List b) {
    initFields();
    name = n;
    comments = c;
    buttons = b;
  }
}
