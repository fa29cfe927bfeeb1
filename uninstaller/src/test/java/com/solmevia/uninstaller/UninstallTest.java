package com.solmevia.uninstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solmevia.envelopes.TestHome;
import com.solmevia.envelopes.control.EnvelopesServer;
import com.solmevia.envelopes.control.Gui;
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
 * After a fresh install (as in JustDoItTest) and a reinstall over it that
 * keeps the configuration (as in ReinstallTest): uninstall with feedback, given
 * once; and UninstallTiger's clean-up, which the uninstaller runs.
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
        appDir = Wizard.installJustDoIt(home);
        Wizard.install();
        Wizard.panel("AskReconfigure");
        Wizard.next();
        Wizard.panel("WarnPgpUserError");
        Wizard.next();
        Wizard.panel("ShowFinalReadme");
        Wizard.next();
        assertTrue(Wizard.finished());
        assertTrue(EnvelopesServer.isUp());

        Wizard.uninstall(appDir.getPath());
        final Container panel = Wizard.panel("ReadyPanel");
        feedbackPanel = Gui.text(panel);
        final JRadioButton confusing = (JRadioButton) Gui.named(panel, "Confusing");
        javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                confusing.setSelected(true);
                ((JTextArea) Wizard.find(panel, JTextArea.class)).setText("Too many steps");
                ((JTextField) Wizard.find(panel, JTextField.class)).setText("Alice <alice@example.com>");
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
        String feedback = TestHome.read(new File(uploads, "tiger-feedback.txt"));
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
        // the menu entries, and the autostart entry made of one
        assertEquals("[] []", Arrays.asList(new File(home, ".kde/share/applnk").list()) + " "
                     + Arrays.asList(new File(home, ".kde/Autostart").list()));
    }

    private static String[] sorted(String[] names) {
        Arrays.sort(names);
        return names;
    }

    @AfterClass
    public static void stop() {
        if (receiver != null) {
            receiver.stop();
            EnvelopesServer.stop();
        }
    }
}
