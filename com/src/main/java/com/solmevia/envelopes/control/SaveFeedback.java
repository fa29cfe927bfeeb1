/*
 * Writes one feedback report as plain text and copies each line to the log. The order is the date,
 * the name if given, every selected radio button, every selected check box, the mail client
 * summary and the comments. Answer lines take the component names as their text, with a colon
 * inserted after the first word. save returns false when an IOException is caught.
 */
package com.solmevia.envelopes.control;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.util.Timestamp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JRadioButton;

final class SaveFeedback {

   private final static String BlankSpace = " ";
   private final static Log log = new LogFile();

   private final String name;
   private final String comments;
   private final String clientDetails;
   private final List buttons;
   private final List checkBoxes;

   /**
    * Overwrites the file. A FileNotFoundException from opening it is an IOException, so it makes
    * the result false.
    */
   public final boolean save(final File feedbackReport) {
      boolean ok = true;
      FileOutputStream fOut = null;
      PrintWriter pWriter = null;

      try {
         fOut = new FileOutputStream(feedbackReport);
         pWriter = new PrintWriter(fOut);

         writeLine(pWriter, "Date: " + Timestamp.getTimestamp());
         writeLine(pWriter, "");

         if (name != null && name.length() > 0) {
            writeLine(pWriter, "Name: " + name);
         }
         // The blank line is written whether or not a name was given.
         writeLine(pWriter, "");

         if (buttons != null && !buttons.isEmpty()) {
            writeButtonAnswers(pWriter, buttons);
         }

         if (checkBoxes != null && !checkBoxes.isEmpty()) {
            writeCheckBoxAnswers(pWriter, checkBoxes);
         }

         if (clientDetails != null && clientDetails.length() > 0) {
            writeLine(pWriter, clientDetails);
            writeLine(pWriter, "");
         }

         if (comments != null && comments.length() > 0) {
            writeLine(pWriter, "Comments: " + comments);
         }
      }
      catch (final IOException e) {
         ok = false;
         log.print(e);
      }
      finally {
         // Closing the PrintWriter also closes the underlying stream, so the later close on fOut
         // acts on an already closed stream.
         try {
            if (pWriter != null) {
               pWriter.close();
            }
            if (fOut != null) {
               fOut.close();
            }
         }
         catch (final IOException e2) {
            log.print(e2);
         }
      }

      return ok;
   }

   private final void writeLine(final PrintWriter pWriter, final String line) {
      log.println(line);
      pWriter.println(line);
   }

   /**
    * Only selected buttons are written. Hidden group members are never in the list, so an
    * unanswered row writes nothing. For "Configuration Ok", i is 13, giving "Configuration" + ':'
    * + " Ok" = "Configuration: Ok".
    */
   private final void writeButtonAnswers(final PrintWriter pWriter, final List buttons) {
      JRadioButton button;

      for (Iterator iterator=buttons.iterator(); iterator.hasNext();) {
         button = (JRadioButton)iterator.next();
         if (button.isSelected()) {
            String line = button.getName();
            int i = line.indexOf(BlankSpace);
            if (i >= 0) {
               line = line.substring(0, i) + ':' + line.substring(i);
            }

            log.println(line);
            pWriter.println(line);
            pWriter.println();  // space for readability
         }
      }
   }

   private final void writeCheckBoxAnswers(final PrintWriter pWriter, final List checkBoxes) {
      JCheckBox button;

      for (Iterator iterator=checkBoxes.iterator(); iterator.hasNext();) {
         button = (JCheckBox)iterator.next();
         if (button.isSelected()) {
            String line = button.getName();

            // A name such as "Tiger configured-A" has a space at index 5 and becomes "Tiger:
            // configured-A". The dash branch is only reached for names without a space, e.g. "X-Y"
            // becomes "X: -Y".
            int i = line.indexOf(BlankSpace);
            if (i >= 0) {
               line = line.substring(0, i) + ':' + line.substring(i);
            }
            else {
               i = line.lastIndexOf('-');
               if (i >= 0) {
                  line = line.substring(0, i) + ": " + line.substring(i);
               }
            }

            log.println(line);
            pWriter.println(line);
            pWriter.println();  // space for readability
         }
      }
   }

   public SaveFeedback(final String userName,
                       final String commentText,
                       final String details,
                       final List buttonAnswers,
                       final List checkBoxAnswers) {
      name = userName;
      comments = commentText;
      clientDetails = details;
      buttons = buttonAnswers;
      checkBoxes = checkBoxAnswers;
   }
}
