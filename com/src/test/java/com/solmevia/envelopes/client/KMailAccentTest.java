package com.solmevia.envelopes.client;

import static org.junit.Assert.assertEquals;

import com.solmevia.envelopes.TestHome;

import java.io.File;

import org.junit.Test;

/**
 * KMailTest's settings with an accented name, which KMail keeps in UTF-8.
 */
public class KMailAccentTest {

    @Test
    public void readAnAccentedName() throws Exception {
        File home = TestHome.create("kmail-accent");
        TestHome.write(home, ".kde/share/config/kmailrc", KMailTest.Kmailrc);
        TestHome.write(home, ".kde/share/config/emailidentities",
                       KMailTest.Identities.replace("Alice Example", "Alice Ex\u00e4mple"));

        MailClientsInstance.setOptions(TestHome.installedOptions());
        MailClients clients = MailClientsInstance.get();
        clients.load();
        assertEquals("Alice Ex\u00e4mple", clients.getEmailAccounts().get("alice@example.com").getUserName());
    }
}
