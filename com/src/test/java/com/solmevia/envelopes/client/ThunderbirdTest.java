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
 * Thunderbird's accounts read from a profile and configured for Envelopes,
 * as the control panel does it.
 */
public class ThunderbirdTest {

    // the smtp server's section is the last of the file
    static final String Prefs =
        "# Mozilla User Preferences\n"
        + "user_pref(\"mail.account.account1.identities\", \"id1\");\n"
        + "user_pref(\"mail.account.account1.server\", \"server1\");\n"
        + "user_pref(\"mail.account.account2.server\", \"server2\");\n"
        + "user_pref(\"mail.accountmanager.accounts\", \"account1,account2\");\n"
        + "user_pref(\"mail.identity.id1.fullName\", \"Alice Example\");\n"
        + "user_pref(\"mail.identity.id1.smtpServer\", \"smtp1\");\n"
        + "user_pref(\"mail.identity.id1.useremail\", \"alice@example.com\");\n"
        + "user_pref(\"mail.server.server1.hostname\", \"pop.example.com\");\n"
        + "user_pref(\"mail.server.server1.name\", \"alice@example.com\");\n"
        + "user_pref(\"mail.server.server1.type\", \"pop3\");\n"
        + "user_pref(\"mail.server.server1.userName\", \"alice\");\n"
        + "user_pref(\"mail.server.server2.hostname\", \"Local Folders\");\n"
        + "user_pref(\"mail.server.server2.type\", \"none\");\n"
        + "user_pref(\"mail.smtp.defaultserver\", \"smtp1\");\n"
        + "user_pref(\"mail.smtpservers\", \"smtp1\");\n"
        + "user_pref(\"mail.smtpserver.smtp1.hostname\", \"smtp.example.com\");\n"
        + "user_pref(\"mail.smtpserver.smtp1.port\", 587);\n"
        + "user_pref(\"mail.smtpserver.smtp1.try_ssl\", 2);\n"
        + "user_pref(\"mail.smtpserver.smtp1.username\", \"alice\");\n";

    @Test
    public void readAndConfigureAProfile() throws Exception {
        File home = TestHome.create("thunderbird");
        TestHome.write(home, ".thunderbird/profiles.ini",
            "[General]\nStartWithLastProfile=1\n\n[Profile0]\nName=default\nIsRelative=1\nPath=x1y2.default\n");
        File prefs = TestHome.write(home, ".thunderbird/x1y2.default/prefs.js", Prefs);

        EnvelopesOptions options = TestHome.installedOptions();
        MailClientsInstance.setOptions(options);
        MailClients clients = MailClientsInstance.get();
        assertEquals("Thunderbird", clients.getClientNames());
        clients.load();

        EmailAccount alice = clients.getEmailAccounts().get("alice@example.com");
        assertEquals("Alice Example", alice.getUserName());
        MailServer incoming = clients.getIncomingServers().get(alice.getInServerName());
        assertEquals("pop.example.com POP3 110 auto",
            incoming.getHost() + ' ' + incoming.getProtocol() + ' ' + incoming.getPort() + ' ' + incoming.getLinkSecurity());
        MailServer outgoing = clients.getOutgoingServers().get(alice.getOutServerName());
        assertEquals("smtp.example.com SMTP 587 TLS",
            outgoing.getHost() + ' ' + outgoing.getProtocol() + ' ' + outgoing.getPort() + ' ' + outgoing.getLinkSecurity());

        TestHome.addAccount(options, clients, "alice@example.com");
        assertTrue(clients.configure(Collections.singletonList("alice@example.com")));

        String configured = TestHome.read(prefs);
        assertTrue(configured, configured.contains("user_pref(\"mail.server.server1.hostname\", \"127.0.0.1\");"));
        assertTrue(configured, configured.contains("user_pref(\"mail.server.server1.port\", 9110);"));
        assertTrue(configured, configured.contains("user_pref(\"mail.server.server1.userName\", \"alice@@alice@example.com\");"));
        assertTrue(configured, configured.contains("user_pref(\"mail.identity.id1.smtpServer\", \"smtp2\");"));
        assertTrue(configured, configured.contains("user_pref(\"mail.smtpservers\", \"smtp1,smtp2\");"));
        assertTrue(configured, configured.contains("user_pref(\"mail.smtpserver.smtp2.hostname\", \"127.0.0.1\");"));
        assertTrue(configured, configured.contains("user_pref(\"mail.smtpserver.smtp2.port\", 9025);"));
        assertTrue(configured, configured.contains("user_pref(\"mail.smtpserver.smtp1.hostname\", \"smtp.example.com\");"));
        assertEquals(Prefs, TestHome.read(new File(prefs.getPath() + ".pre.envelopes")));
    }
}
