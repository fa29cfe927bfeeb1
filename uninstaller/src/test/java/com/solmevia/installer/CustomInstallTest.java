package com.solmevia.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solmevia.envelopes.TestHome;
import com.solmevia.envelopes.control.ControlOptions;
import com.solmevia.envelopes.control.EnvelopesServer;
import com.solmevia.envelopes.control.Gui;

import java.awt.Window;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * A custom install. Choose the mail clients, complete the account
 * found in Thunderbird and enter another on GetAccounts (an empty address is
 * refused, an incomplete account too), and choose the install directory.
 * Thunderbird is set up for the account it has.
 */
public class CustomInstallTest {

    private ServerSocket incoming;
    private ServerSocket outgoing;

    @Test
    public void customInstall() throws Exception {
        File home = Wizard.home("custom");
        File prefs = Wizard.thunderbird(home, "bob@example.com", "Bob");
        File appDir = new File(home, "chosen/Tiger");
        incoming = listen(13110);
        outgoing = listen(13025);
        Wizard.install("defaultApplicationDirectory=" + new File(home, "TigerEnvelopes"));

        java.awt.Container question = Wizard.panel("AskJustDoIt");
        Wizard.shows(question, "Tiger Envelopes found Thunderbird on this computer.");
        Gui.click(Gui.button(question, "Custom install"));
        Wizard.next();

        Wizard.shows(Wizard.panel("GetClients"), "Thunderbird");
        Wizard.next();

        // Bob's account, found in Thunderbird, has no key until it is changed
        java.awt.Container accounts = Wizard.panel("GetAccounts");
        Wizard.shows(accounts, "Bob <bob@example.com>");
        Wizard.next();
        assertTrue(Gui.answer("Incomplete Account", "Close").contains("bob@example.com"));
        final JList list = (JList) Gui.named(accounts, "ActiveAccountList");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                list.setSelectedIndex(0);
            }
        });
        Gui.click((AbstractButton) Gui.named(accounts, "ChangeEmailAccount"));
        Window dialog = Gui.window("Change Email Account");
        Gui.type(Gui.named(dialog, "IncomingServerPort"), "13110");
        Gui.type(Gui.named(dialog, "OutgoingServerPort"), "13025");
        Gui.click(Gui.button(dialog, "OK"));

        Gui.click((AbstractButton) Gui.named(accounts, "AddEmailAccount"));
        dialog = Gui.window("Add Email Account");
        Gui.type(Gui.named(dialog, "EmailAddress"), "");
        Gui.click(Gui.button(dialog, "OK"));
        assertTrue(Gui.answer("Email Address Required", "Close").contains("Please type your email address."));
        Gui.type(Gui.named(dialog, "EmailAddress"), "alice@example.com");
        Gui.type(Gui.named(dialog, "UserName"), "Alice Example");
        Gui.type(Gui.named(dialog, "IncomingServerNameCombo"), "Mail POP3");
        Gui.type(Gui.named(dialog, "IncomingServerHost"), "127.0.0.1");
        Gui.type(Gui.named(dialog, "IncomingServerPort"), "13110");
        Gui.type(Gui.named(dialog, "OutgoingServerNameCombo"), "Mail SMTP");
        Gui.type(Gui.named(dialog, "OutgoingServerHost"), "127.0.0.1");
        Gui.type(Gui.named(dialog, "OutgoingServerPort"), "13025");
        Gui.click(Gui.button(dialog, "OK"));
        Wizard.shows(accounts, "Alice Example <alice@example.com>");
        Wizard.next();

        java.awt.Container directory = Wizard.panel("GetInstallDir");
        Gui.type(Wizard.find(directory, JTextField.class), appDir.getPath());
        Wizard.next();
        Wizard.panel("WarnPgpUserError");
        Wizard.next();

        Wizard.shows(Wizard.panel("ShowFinalReadme"), "Thunderbird is ready to use Tiger Envelopes.");
        Wizard.next();
        assertTrue(Wizard.finished());

        assertEquals("[Bob <bob@example.com>, Alice Example <alice@example.com>]",
                     String.valueOf(ControlOptions.get().getEmailAccounts().getAddressList()));
        assertTrue(ControlOptions.get().getEmailAccounts().get("alice@example.com").getPassphrase("BC").length() > 0);
        assertEquals("[Thunderbird]", String.valueOf(ControlOptions.get().getEmailClients().getActiveClients()));
        assertEquals(appDir.getPath(), ControlOptions.get().getGeneralInfo().getInstallationDirname());
        assertTrue(new File(appDir, "README").exists());
        // Thunderbird gets Bob's mail through Envelopes
        String configured = TestHome.read(prefs);
        assertTrue(configured, configured.contains("user_pref(\"mail.server.server1.port\", 9110);"));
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
