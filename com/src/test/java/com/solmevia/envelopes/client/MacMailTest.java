package com.solmevia.envelopes.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solmevia.envelopes.TestHome;
import com.solmevia.envelopes.io.EmailAccount;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.envelopes.io.MailServer;

import java.io.File;
import java.util.Collections;

import org.junit.Test;

/**
 * Mac Mail's accounts read from a text com.apple.mail.plist and configured
 * for Envelopes, as the control panel does it on Mac OS X.
 */
public class MacMailTest {

    private static final String Plist =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
        + "<plist version=\"1.0\">\n<dict>\n"
        + " <key>DeliveryAccounts</key>\n <array>\n  <dict>\n"
        + "   <key>AccountType</key><string>SMTPAccount</string>\n"
        + "   <key>Hostname</key><string>smtp.example.com</string>\n"
        + "   <key>PortNumber</key><string>587</string>\n"
        + "   <key>SSLEnabled</key><string>NO</string>\n"
        + "   <key>Username</key><string>alice</string>\n"
        + "  </dict>\n </array>\n"
        + " <key>MailAccounts</key>\n <array>\n  <dict>\n"
        + "   <key>AccountName</key><string>Example</string>\n"
        + "   <key>AccountType</key><string>POPAccount</string>\n"
        + "   <key>EmailAddresses</key><array><string>alice@example.com</string></array>\n"
        + "   <key>FullUserName</key><string>Alice Example</string>\n"
        + "   <key>Hostname</key><string>pop.example.com</string>\n"
        + "   <key>PortNumber</key><string>110</string>\n"
        + "   <key>SMTPIdentifier</key><string>smtp.example.com:alice</string>\n"
        + "   <key>SSLEnabled</key><string>NO</string>\n"
        + "   <key>Username</key><string>alice</string>\n"
        + "  </dict>\n  <dict>\n"
        + "   <key>AccountName</key><string>On My Mac</string>\n"
        + "   <key>AccountType</key><string>LocalAccount</string>\n"
        + "  </dict>\n </array>\n"
        + "</dict>\n</plist>\n";

    @Test
    public void readAndConfigureMacMail() throws Exception {
        System.setProperty("os.name", "Mac OS X");
        File home = TestHome.create("macmail");
        File plist = TestHome.write(home, "Library/Preferences/com.apple.mail.plist", Plist);

        EnvelopesOptions options = TestHome.installedOptions();
        assertEquals(new File(home, "Envelopes").getPath(), options.getEnvelopesDataDirname());
        MailClientsInstance.setOptions(options);
        MailClients clients = MailClientsInstance.get();
        assertEquals("MacMail", clients.getClientNames());
        clients.load();

        EmailAccount alice = clients.getEmailAccounts().get("alice@example.com");
        assertEquals("Alice Example", alice.getUserName());
        MailServer incoming = clients.getIncomingServers().get(alice.getInServerName());
        assertEquals("pop.example.com POP3 110 none",
            incoming.getHost() + ' ' + incoming.getProtocol() + ' ' + incoming.getPort() + ' ' + incoming.getLinkSecurity());
        MailServer outgoing = clients.getOutgoingServers().get(alice.getOutServerName());
        assertEquals("smtp.example.com SMTP 587 none",
            outgoing.getHost() + ' ' + outgoing.getProtocol() + ' ' + outgoing.getPort() + ' ' + outgoing.getLinkSecurity());

        TestHome.addAccount(options, clients, "alice@example.com");
        assertTrue(clients.configure(Collections.singletonList("alice@example.com")));

        String configured = TestHome.read(plist).replaceAll(">\\s+<", "><");
        assertTrue(configured, configured.contains("<key>AccountType</key><string>SMTPAccount</string>"
            + "<key>Hostname</key><string>127.0.0.1</string><key>PortNumber</key><string>9025</string>"));
        assertTrue(configured, configured.contains("<key>Hostname</key><string>127.0.0.1</string>"
            + "<key>PortNumber</key><string>9110</string><key>SMTPIdentifier</key><string>127.0.0.1</string>"
            + "<key>SSLEnabled</key><string>NO</string><key>Username</key><string>alice@@alice@example.com</string>"));
        assertEquals(Plist, TestHome.read(new File(plist.getPath() + ".pre.envelopes")));
    }
}
