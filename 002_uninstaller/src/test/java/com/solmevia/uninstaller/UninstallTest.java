package com.solmevia.uninstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solmevia.envelopes.control.EnvelopesServer;
import com.solmevia.installer.Wizard;

import example.reports.UploadReceiver;

import java.awt.Container;
import java.io.File;
import java.util.Arrays;

import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * After a fresh install (the installer's job 1): job 1, uninstall with
 * feedback; and job 2, UninstallTiger's clean-up, which the uninstaller runs.
 */
public class UninstallTest {

    private static UploadReceiver receiver;
    private static File home;
    private static File appDir;
    private static File uploads;
    private static String feedbackPanel;

    @BeforeClass
    public static void installThenUninstall() throws Exception {
        home = Wizard.home("uninstall");
        uploads = new File(home, "uploads");
        receiver = new UploadReceiver(0, uploads);
        receiver.start();
        System.setProperty("envelopes.upload.host", "127.0.0.1:" + receiver.getPort());
        appDir = UninstallTest.installJustDoIt(home);
        assertTrue(EnvelopesServer.isUp());

        Wizard.uninstall(appDir.getPath());
        final Container panel = Wizard.panel("ReadyPanel");
        feedbackPanel = Wizard.text(panel);
        javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                ((JRadioButton) Wizard.named(panel, "Confusing")).setSelected(true);
                ((JTextArea) find(panel, JTextArea.class)).setText("Too many steps");
                ((JTextField) find(panel, JTextField.class)).setText("Alice <alice@example.com>");
            }
        });
        Wizard.next();
        assertTrue(Wizard.finished());
    }

    @Test
    public void feedback() throws Exception {
        assertTrue(feedbackPanel, feedbackPanel.contains("Why are you uninstalling?")
                   && feedbackPanel.contains("Tiger Envelopes is confusing")
                   && feedbackPanel.contains("Comments:")
                   && feedbackPanel.contains("Send Tiger Envelopes' logs, with your addresses and names removed"));
        String feedback = Wizard.read(new File(uploads, "tiger-feedback.txt"));
        assertTrue(feedback, feedback.contains("Name: Alice <alice@example.com>\n") && feedback.contains("\nConfusing\n")
                   && feedback.contains("Comments: Too many steps"));
    }

    @Test
    public void uninstallTiger() throws Exception {
        assertFalse(EnvelopesServer.isUp());
        assertEquals("[tiger-feedback.txt, tiger.report.zip]", String.valueOf(Arrays.asList(sorted(uploads.list()))));
        File dataDir = new File(home, ".envelopes");
        assertEquals("[BC, PublicKeys, options.xml]", String.valueOf(Arrays.asList(sorted(dataDir.list()))));
        assertFalse(appDir.exists());
    }

    /** The installer's job 1, into home/TigerEnvelopes. */
    static File installJustDoIt(File home) throws Exception {
        Wizard.thunderbird(home, "alice@example.com", "Alice Example");
        File appDir = new File(home, "TigerEnvelopes");
        Wizard.install("defaultApplicationDirectory=" + appDir);
        Wizard.shows(Wizard.panel("AskJustDoIt"), "Tiger Envelopes found Thunderbird on this computer.");
        Wizard.next();
        Wizard.panel("WarnPgpUserError");
        Wizard.next();
        Wizard.panel("ShowFinalReadme");
        Wizard.next();
        assertTrue(Wizard.finished());
        return appDir;
    }

    private static String[] sorted(String[] names) {
        Arrays.sort(names);
        return names;
    }

    private static java.awt.Component find(Container root, Class type) {
        java.awt.Component found = null;
        for (int i = 0; found == null && i < root.getComponentCount(); i++) {
            java.awt.Component child = root.getComponent(i);
            if (type.isInstance(child)) {
                found = child;
            } else if (child instanceof Container) {
                found = find((Container) child, type);
            }
        }
        return found;
    }

    @AfterClass
    public static void stop() {
        if (receiver != null) {
            receiver.stop();
            EnvelopesServer.stop();
        }
    }
}
