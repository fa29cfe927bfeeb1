/*
 * Stand-in for com.valbeza.JExpress.Installer.InstallerPopups (the JExpress installer framework,
 * a host program that is not to be had): a yes/no question and an error note, as modal dialogs
 * (com.valbeza.ui.UserNotices; without a screen the question is answered no).
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.ui.UserNotices;

public class InstallerPopups {

    /** True when the user answers yes. */
    public static boolean ask(String question) {
        return UserNotices.ask(CustomInstaller.getLocalizedString("QuestionTitle"), question,
            CustomInstaller.getLocalizedString("Yes"), CustomInstaller.getLocalizedString("No"));
    }

    public static void noteError(String error) {
        UserNotices.noteError(CustomInstaller.getLocalizedString("ErrorTitle"), error, null,
            CustomInstaller.getLocalizedString("CloseButton"));
    }
}
