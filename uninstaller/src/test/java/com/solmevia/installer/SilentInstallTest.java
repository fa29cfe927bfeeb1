package com.solmevia.installer;

import static org.junit.Assert.assertTrue;

import com.solmevia.envelopes.TestHome;
import com.solmevia.envelopes.control.EnvelopesServer;

import java.io.File;

import org.junit.After;
import org.junit.Test;

/**
 * A silent install goes through every panel by itself and finishes
 * on the last one, with nobody to click.
 */
public class SilentInstallTest {

    @Test
    public void silentInstall() throws Exception {
        File home = Wizard.home("silentinstall");
        Wizard.thunderbird(home, "alice@example.com", "Alice Example");
        File appDir = new File(home, "TigerEnvelopes");
        Wizard.install("defaultApplicationDirectory=" + appDir, "silentInstall=true");
        assertTrue(Wizard.finished());

        assertTrue(new File(appDir, "lib/envelopes.jar").exists());
        String options = TestHome.read(new File(home, ".envelopes/options.xml"));
        assertTrue(options, options.contains("<DIRECTORY NAME=\"INSTALLATION\" VALUE=\"" + appDir + "\"/>"));
        assertTrue(EnvelopesServer.isUp());
    }

    @After
    public void stopServer() {
        EnvelopesServer.stop();
    }
}
