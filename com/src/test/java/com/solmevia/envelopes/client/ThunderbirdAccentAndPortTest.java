package com.solmevia.envelopes.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solmevia.envelopes.TestHome;
import com.solmevia.envelopes.io.EnvelopesOptions;

import java.io.File;
import java.util.Collections;

import org.junit.Test;

/**
 * ThunderbirdTest's profile with an accented name, and a POP server whose mail
 * folder, named after its host, holds "port" in its name.
 */
public class ThunderbirdAccentAndPortTest {

    @Test
    public void readAndConfigureAProfile() throws Exception {
        File home = TestHome.create("thunderbird-accent");
        TestHome.write(home, ".thunderbird/profiles.ini",
            "[General]\nStartWithLastProfile=1\n\n[Profile0]\nName=default\nIsRelative=1\nPath=x1y2.default\n");
        File prefs = TestHome.write(home, ".thunderbird/x1y2.default/prefs.js", ThunderbirdTest.Prefs
            .replace("Alice Example", "Alice Ex\u00e4mple").replace("pop.example.com", "pop.airport.example")
            .replace("user_pref(\"mail.server.server1.name\"",
                     "user_pref(\"mail.server.server1.directory-rel\", \"[ProfD]Mail/pop.airport.example\");\n"
                     + "user_pref(\"mail.server.server1.name\""));

        EnvelopesOptions options = TestHome.installedOptions();
        MailClientsInstance.setOptions(options);
        MailClients clients = MailClientsInstance.get();
        clients.load();
        assertEquals("Alice Ex\u00e4mple", clients.getEmailAccounts().get("alice@example.com").getUserName());

        TestHome.addAccount(options, clients, "alice@example.com");
        assertTrue(clients.configure(Collections.singletonList("alice@example.com")));
        String configured = TestHome.read(prefs);
        assertTrue(configured, configured.contains("user_pref(\"mail.identity.id1.fullName\", \"Alice Ex\u00e4mple\");"));
        assertTrue(configured, configured.contains("user_pref(\"mail.server.server1.port\", 9110);"));
    }
}
