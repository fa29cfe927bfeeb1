package com.solmevia.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solmevia.envelopes.control.ControlOptions;
import com.solmevia.envelopes.control.EnvelopesServer;

import java.io.File;

import org.junit.After;
import org.junit.Test;

/**
 * A reinstall over an existing configuration, which AskReconfigure
 * offers to keep.
 */
public class ReinstallTest {

    @Test
    public void keepTheConfiguration() throws Exception {
        File home = Wizard.home("reinstall");
        File appDir = new File(home, "TigerEnvelopes");
        Wizard.configured(home, appDir);
        Wizard.install();

        String offer = Wizard.shows(Wizard.panel("AskReconfigure"), appDir.getPath());
        assertTrue(offer, offer.contains("Keep the current configuration?") && offer.contains("alice@example.com"));
        Wizard.next();

        Wizard.shows(Wizard.panel("ShowFinalReadme"), "Tiger Envelopes is installed again, with your current configuration.");
        Wizard.next();
        assertTrue(Wizard.finished());

        assertEquals("[Alice <alice@example.com>]", String.valueOf(ControlOptions.get().getEmailAccounts().getAddressList()));
        assertEquals("alice's passphrase", ControlOptions.get().getEmailAccounts().get("alice@example.com").getPassphrase("BC"));
        assertTrue(new File(appDir, "templates/options.xml").exists());
    }

    @After
    public void stopServer() {
        EnvelopesServer.stop();
    }
}
