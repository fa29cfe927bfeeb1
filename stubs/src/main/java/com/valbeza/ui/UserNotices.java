/*
 * Stand-in for com.valbeza.ui.UserNotices (outside code, not served): modal JOptionPane
 * dialogs that ask a yes/no question or show a note or an error. The message is the
 * question or header followed by the lines of the list, one under the other; the buttons
 * carry the given labels. Without a screen (a headless JVM) the notice is printed to
 * System.err instead, and a question gets its default answer (no, unless the default given
 * is the yes label).
 */
package com.valbeza.ui;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class UserNotices {

    public static boolean ask(String title, String question, String yes, String no) {
        return ask(title, question, null, yes, no, no);
    }

    public static boolean ask(String title, String question, List explanation, String yes, String no) {
        return ask(title, question, explanation, yes, no, no);
    }

    /**
     * Asks the question; true when the user answers yes. The default answer is a button
     * label: when it equals yes, Yes is the preselected button, else No.
     */
    public static boolean ask(String title, String question, List explanation,
                              String yes, String no, String defaultAnswer) {
        boolean defaultYes = defaultAnswer != null && defaultAnswer.equals(yes);
        Object[] message = getMessage(question, explanation);
        if (GraphicsEnvironment.isHeadless()) {
            print(title, message);
            System.err.println("(no screen, answered " + (defaultYes ? "yes" : "no") + ")");
            return defaultYes;
        }
        Object[] options = null;
        Object initial = null;
        if (yes != null && no != null) {
            options = new Object[] {yes, no};
            initial = defaultYes ? yes : no;
        }
        int answer = show(title, message, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
            options, initial);
        return answer == JOptionPane.YES_OPTION;
    }

    public static void note(String note, String ok) {
        note(null, note, null, ok);
    }

    public static void note(List notes, String ok) {
        note(null, null, notes, ok);
    }

    public static void note(String header, List notes, String ok) {
        note(null, header, notes, ok);
    }

    /** Shows the header and the notes under it, with an ok button. */
    public static void note(String title, String header, List notes, String ok) {
        inform(title, header, notes, ok, JOptionPane.INFORMATION_MESSAGE);
    }

    /** Shows the header and the error message lines under it, with a close button. */
    public static void noteError(String title, String header, List errorMessage, String close) {
        inform(title, header, errorMessage, close, JOptionPane.ERROR_MESSAGE);
    }

    private static void inform(String title, String header, List lines, String button, int type) {
        Object[] message = getMessage(header, lines);
        if (GraphicsEnvironment.isHeadless()) {
            print(title, message);
            return;
        }
        Object[] options = button == null ? null : new Object[] {button};
        show(title, message, JOptionPane.DEFAULT_OPTION, type, options, button);
    }

    private static int show(final String title, final Object[] message, final int optionType,
                            final int messageType, final Object[] options, final Object initial) {
        final String dialogTitle = title != null ? title : UIManager.getString("OptionPane.messageDialogTitle");
        final int[] answer = {JOptionPane.CLOSED_OPTION};
        Runnable dialog = new Runnable() {
            public void run() {
                answer[0] = JOptionPane.showOptionDialog(null, message, dialogTitle,
                    optionType, messageType, null, options, initial);
            }
        };
        UiLayoutUtilities.onEventThreadAndWait(dialog);
        return answer[0];
    }

    /** The first line and the list lines that follow it, leaving out nulls. */
    private static Object[] getMessage(String first, List lines) {
        List message = new ArrayList();
        if (first != null) {
            message.add(first);
        }
        if (lines != null) {
            for (Iterator iterator = lines.iterator(); iterator.hasNext();) {
                Object line = iterator.next();
                if (line != null) {
                    message.add(line.toString());
                }
            }
        }
        return message.toArray();
    }

    private static void print(String title, Object[] message) {
        if (title != null) {
            System.err.println(title);
        }
        for (int i = 0; i < message.length; i++) {
            System.err.println(message[i]);
        }
    }
}
