package com.solmevia.envelopes.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solmevia.envelopes.TestHome;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The templates as the control panel and the installer copy them into a new data directory.
 */
public class OptionsTemplatesTest {

    @Test
    public void templatesAreCopiedIntoAnEmptyDataDirectory() throws Exception {
        File home = TestHome.create("templates");
        File templates = new File(home, "install/templates");
        templates.mkdirs();
        Files.copy(new File(TestHome.Templates, "options.xml").toPath(), new File(templates, "options.xml").toPath());
        File dataDir = EnvelopesOptions.getEnvelopesDataDir();
        assertFalse(dataDir.exists());

        assertTrue(PreconfigOptions.getInstance().copyTemplate(templates.getParent(), "options.xml"));

        EnvelopesOptions options = new EnvelopesOptions("options.xml");
        assertEquals(new File(dataDir, "options.xml").getPath(), options.getOptionsPathname());
        assertNull(options.getEmailAccounts().getAddressList());
        assertEquals("[BC]", String.valueOf(options.getCryptoServices().getActiveNames()));
        assertEquals("com.solmevia.crypto.BCPlugin", options.getCryptoServices().get("BC").getClassname());
        assertEquals(9110, options.getTigerIncomingServers().get("Tiger POP3").getPort());
        assertEquals(9143, options.getTigerIncomingServers().get("Tiger IMAP").getPort());
        assertEquals("IMAP", options.getTigerIncomingServers().get("Tiger IMAP").getProtocol());
        assertEquals("127.0.0.1", options.getTigerOutgoingServers().get("Tiger SMTP").getHost());
        assertEquals(9025, options.getTigerOutgoingServers().get("Tiger SMTP").getPort());
    }
}
