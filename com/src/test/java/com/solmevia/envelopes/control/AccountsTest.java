package com.solmevia.envelopes.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.solmevia.envelopes.TestHome;
import com.solmevia.envelopes.io.EmailAccount;
import com.solmevia.envelopes.io.EnvelopesOptions;

import java.awt.Window;
import java.io.File;

import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JList;

import org.junit.After;
import org.junit.Test;

/**
 * Add an account, with generated passphrases and a new key in each
 * active crypto program (BC, and GPG, which the first start activates);
 * show, change and remove it. An empty address is reported, not saved.
 */
public class AccountsTest {

    private GreenMail mailServer;

    @Test
    public void addShowChangeAndRemoveAnAccount() throws Exception {
        Gui.needScreen();
        Gui.install("accounts");
        mailServer = Gui.mailServer();
        Window frame = Gui.start();

        // the first account: an empty address is reported and nothing is saved
        Window dialog = Gui.window("Add Email Account");
        Gui.click(Gui.button(dialog, "OK"));
        assertTrue(Gui.answer("Email Address Required", "Close").contains("Please type your email address."));
        assertNull(ControlOptions.get().getEmailAccounts().getAddressList());

        Gui.type(Gui.named(dialog, "EmailAddress"), "alice@example.com");
        Gui.type(Gui.named(dialog, "UserName"), "Alice Example");
        Gui.type(Gui.named(dialog, "IncomingServerNameCombo"), "Mail POP3");
        Gui.type(Gui.named(dialog, "IncomingServerHost"), "127.0.0.1");
        Gui.type(Gui.named(dialog, "IncomingServerPort"), String.valueOf(mailServer.getPop3().getPort()));
        Gui.type(Gui.named(dialog, "OutgoingServerNameCombo"), "Mail SMTP");
        Gui.type(Gui.named(dialog, "OutgoingServerHost"), "127.0.0.1");
        Gui.type(Gui.named(dialog, "OutgoingServerPort"), String.valueOf(mailServer.getSmtp().getPort()));
        Gui.click(Gui.button(dialog, "OK"));
        Gui.closed(dialog);

        EmailAccount account = ControlOptions.get().getEmailAccounts().get("alice@example.com");
        assertEquals("Alice Example", account.getUserName());
        assertEquals("Mail POP3", account.getInServerName());
        assertEquals(mailServer.getPop3().getPort(), ControlOptions.get().getRemoteIncomingServers().get("Mail POP3").getPort());
        String[] programs = {"BC", "GPG"};
        for (int i = 0; i < programs.length; i++) {
            assertTrue(account.getPassphrase(programs[i]).length() > 0);
            assertEquals("[Alice Example <alice@example.com>]",
                         String.valueOf(CryptoKeys.getUserIdsList(ControlOptions.get().getCryptoServices(), programs[i])));
            File publicKey = new File(EnvelopesOptions.getEnvelopesDataDir(),
                                      "PublicKeys/alice@example.com." + programs[i].toLowerCase() + ".pub");
            assertTrue(TestHome.read(publicKey).contains("-----BEGIN PGP PUBLIC KEY BLOCK-----"));
        }
        final JList list = (JList) Gui.named(frame, "ActiveAccountList");
        Gui.waitFor("the account listed", new Callable() {
            public Object call() {
                return Boolean.valueOf(list.getModel().getSize() == 1
                                       && "Alice Example <alice@example.com>".equals(list.getModel().getElementAt(0)));
            }
        });

        // show
        Gui.click((AbstractButton) Gui.named(frame, "ShowEmailAccount"));
        String shown = Gui.answer("Email Account", "OK");
        assertTrue(shown, shown.contains("alice@example.com") && shown.contains("Alice Example")
                   && shown.contains("127.0.0.1 (POP3 port " + mailServer.getPop3().getPort()) && shown.contains("BC and GPG"));

        // change the incoming server
        Gui.click((AbstractButton) Gui.named(frame, "ChangeEmailAccount"));
        dialog = Gui.window("Change Email Account");
        Gui.type(Gui.named(dialog, "IncomingServerNameCombo"), "Mail IMAP");
        Gui.type(Gui.named(dialog, "IncomingServerHost"), "127.0.0.1");
        Gui.choose(Gui.named(dialog, "IncomingServerProtocolsCombo"), "IMAP");
        Gui.type(Gui.named(dialog, "IncomingServerPort"), String.valueOf(mailServer.getImap().getPort()));
        Gui.click(Gui.button(dialog, "OK"));
        Gui.closed(dialog);
        assertEquals("Mail IMAP", ControlOptions.get().getEmailAccounts().get("alice@example.com").getInServerName());
        assertEquals("IMAP", ControlOptions.get().getRemoteIncomingServers().get("Mail IMAP").getProtocol());

        // remove
        Gui.click((AbstractButton) Gui.named(frame, "DeleteEmailAccount"));
        assertTrue(Gui.answer("Remove Email Account", "Yes").contains("Remove Alice Example <alice@example.com>?"));
        Gui.waitFor("account removed", new Callable() {
            public Object call() {
                return Boolean.valueOf(list.getModel().getSize() == 0);
            }
        });
        assertFalse(ControlOptions.get().getEmailAccounts().exists("alice@example.com"));
    }

    @After
    public void stopServers() throws Exception {
        if (mailServer != null) {
            mailServer.stop();
        }
        Gui.stopGpgAgent();
    }
}
