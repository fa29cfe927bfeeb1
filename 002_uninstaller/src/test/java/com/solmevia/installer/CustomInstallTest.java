package com.solmevia.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solmevia.envelopes.control.ControlOptions;
import com.solmevia.envelopes.control.EnvelopesServer;

import java.awt.Window;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * Job 2: a custom install. Choose the mail clients, enter an account on
 * GetAccounts (an empty address is refused, an incomplete account too), and
 * choose the install directory.
 */
public class CustomInstallTest {

    private ServerSocket incoming;
    private ServerSocket outgoing;

    @Test
    public void customInstall() throws Exception {
        File home = Wizard.home("custom");
        Wizard.thunderbird(home, "bob@example.com", "Bob");
        File appDir = new File(home, "chosen/Tiger");
        incoming = listen(13110);
        outgoing = listen(13025);
        Wizard.install("defaultApplicationDirectory=" + new File(home, "TigerEnvelopes"));

        java.awt.Container question = Wizard.panel("AskJustDoIt");
        Wizard.shows(question, "Tiger Envelopes found Thunderbird on this computer.");
        Wizard.click(Wizard.button(question, "Custom install"));
        Wizard.next();

        Wizard.shows(Wizard.panel("GetClients"), "Thunderbird");
        Wizard.next();

        // Bob's account, found in Thunderbird, has no key yet
        final java.awt.Container accounts = Wizard.panel("GetAccounts");
        Wizard.shows(accounts, "Bob <bob@example.com>");
        Wizard.next();
        assertTrue(Wizard.answer("Incomplete Account", "Close").contains("bob@example.com"));
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                ((JList) Wizard.named(accounts, "ActiveAccountList")).setSelectedIndex(0);
            }
        });
        Wizard.click((javax.swing.AbstractButton) Wizard.named(accounts, "DeleteEmailAccount"));
        Wizard.answer("Remove Email Account", "Yes");

        Wizard.click((javax.swing.AbstractButton) Wizard.named(accounts, "AddEmailAccount"));
        Window dialog = Wizard.window("Add Email Account");
        Wizard.type(Wizard.named(dialog, "EmailAddress"), "");
        Wizard.click(Wizard.button(dialog, "OK"));
        assertTrue(Wizard.answer("Email Address Required", "Close").contains("Please type your email address."));
        Wizard.type(Wizard.named(dialog, "EmailAddress"), "alice@example.com");
        Wizard.type(Wizard.named(dialog, "UserName"), "Alice Example");
        Wizard.type(Wizard.named(dialog, "IncomingServerNameCombo"), "Mail POP3");
        Wizard.type(Wizard.named(dialog, "IncomingServerHost"), "127.0.0.1");
        Wizard.type(Wizard.named(dialog, "IncomingServerPort"), "13110");
        Wizard.type(Wizard.named(dialog, "OutgoingServerNameCombo"), "Mail SMTP");
        Wizard.type(Wizard.named(dialog, "OutgoingServerHost"), "127.0.0.1");
        Wizard.type(Wizard.named(dialog, "OutgoingServerPort"), "13025");
        Wizard.click(Wizard.button(dialog, "OK"));
        Wizard.shows(accounts, "Alice Example <alice@example.com>");
        Wizard.next();

        java.awt.Container directory = Wizard.panel("GetInstallDir");
        Wizard.type(find(directory), appDir.getPath());
        Wizard.next();
        Wizard.panel("WarnPgpUserError");
        Wizard.next();

        Wizard.panel("ShowFinalReadme");
        Wizard.next();
        assertTrue(Wizard.finished());

        assertEquals("[Alice Example <alice@example.com>]",
                     String.valueOf(ControlOptions.get().getEmailAccounts().getAddressList()));
        assertTrue(ControlOptions.get().getEmailAccounts().get("alice@example.com").getPassphrase("BC").length() > 0);
        assertEquals("[Thunderbird]", String.valueOf(ControlOptions.get().getEmailClients().getActiveClients()));
        assertEquals(appDir.getPath(), ControlOptions.get().getGeneralInfo().getInstallationDirname());
        assertTrue(new File(appDir, "README").exists());
    }

    private static JTextField find(java.awt.Container panel) {
        JTextField field = null;
        for (int i = 0; field == null && i < panel.getComponentCount(); i++) {
            if (panel.getComponent(i) instanceof JTextField) {
                field = (JTextField) panel.getComponent(i);
            } else if (panel.getComponent(i) instanceof java.awt.Container) {
                field = find((java.awt.Container) panel.getComponent(i));
            }
        }
        return field;
    }

    private static ServerSocket listen(int port) throws Exception {
        return new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
    }

    @After
    public void stop() throws Exception {
        EnvelopesServer.stop();
        if (incoming != null) {
            incoming.close();
            outgoing.close();
        }
    }
}
