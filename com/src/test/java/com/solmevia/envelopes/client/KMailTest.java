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
 * KMail's accounts read from its kmailrc and emailidentities and configured
 * for Envelopes, as the control panel does it.
 */
public class KMailTest {

    static final String Kmailrc =
        "[Account 1]\n"
        + "Id=1804289383\n"
        + "Name=alice@example.com\n"
        + "Type=pop\n"
        + "host=pop.example.com\n"
        + "login=alice\n"
        + "port=110\n"
        + "use-ssl=false\n"
        + "use-tls=false\n"
        + "\n"
        + "[General]\n"
        + "first-start=false\n"
        + "\n"
        + "[Transport 1]\n"
        + "encryption=TLS\n"
        + "host=smtp.example.com\n"
        + "name=Example SMTP\n"
        + "port=587\n"
        + "type=smtp\n";

    static final String Identities =
        "[Identity #0]\n"
        + "Email Address=alice@example.com\n"
        + "Identity=Alice at Example\n"
        + "Name=Alice Example\n"
        + "Transport=Example SMTP\n"
        + "uoid=1190372456\n";

    @Test
    public void readAndConfigureKMail() throws Exception {
        File home = TestHome.create("kmail");
        File kmailrc = TestHome.write(home, ".kde/share/config/kmailrc", Kmailrc);
        File identities = TestHome.write(home, ".kde/share/config/emailidentities", Identities);

        EnvelopesOptions options = TestHome.installedOptions();
        MailClientsInstance.setOptions(options);
        MailClients clients = MailClientsInstance.get();
        assertEquals("KMail", clients.getClientNames());
        clients.load();

        EmailAccount alice = clients.getEmailAccounts().get("alice@example.com");
        assertEquals("Alice Example", alice.getUserName());
        MailServer incoming = clients.getIncomingServers().get(alice.getInServerName());
        assertEquals("pop.example.com POP3 110 none",
            incoming.getHost() + ' ' + incoming.getProtocol() + ' ' + incoming.getPort() + ' ' + incoming.getLinkSecurity());
        MailServer outgoing = clients.getOutgoingServers().get(alice.getOutServerName());
        assertEquals("smtp.example.com SMTP 587 TLS",
            outgoing.getHost() + ' ' + outgoing.getProtocol() + ' ' + outgoing.getPort() + ' ' + outgoing.getLinkSecurity());

        TestHome.addAccount(options, clients, "alice@example.com");
        assertTrue(clients.configure(Collections.singletonList("alice@example.com")));

        String configured = TestHome.read(kmailrc);
        assertTrue(configured, configured.contains("host=127.0.0.1\n"));
        assertTrue(configured, configured.contains("port=9110\n"));
        assertTrue(configured, configured.contains("login=alice@@alice@example.com\n"));
        assertTrue(configured, configured.contains("[Transport 1]\nencryption=TLS\nhost=smtp.example.com\n"));
        assertTrue(TestHome.read(identities).contains("Transport=smtp://127.0.0.1:9025\n"));
        assertEquals(Kmailrc, TestHome.read(new File(kmailrc.getPath() + ".pre.envelopes")));
        assertEquals(Identities, TestHome.read(new File(identities.getPath() + ".pre.envelopes")));
    }
}
