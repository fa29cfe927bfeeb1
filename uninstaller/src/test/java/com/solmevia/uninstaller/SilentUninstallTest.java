package com.solmevia.uninstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solmevia.envelopes.control.EnvelopesServer;
import com.solmevia.installer.Wizard;

import java.awt.Window;
import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/**
 * A silent uninstall shows no panel and cleans up the same way.
 */
public class SilentUninstallTest {

    @Test
    public void silentUninstall() throws Exception {
        File home = Wizard.home("silent");
        File appDir = Wizard.installJustDoIt(home);
        assertTrue(EnvelopesServer.isUp());

        Wizard.uninstall(appDir.getPath(), "silentUninstall=true");
        assertTrue(Wizard.finished());

        Window[] windows = Window.getWindows();
        for (int i = 0; i < windows.length; i++) {
            assertFalse(windows[i].isShowing());
        }
        assertFalse(EnvelopesServer.isUp());
        String[] data = new File(home, ".envelopes").list();
        Arrays.sort(data);
        assertEquals("[BC, PublicKeys, options.xml]", String.valueOf(Arrays.asList(data)));
        assertFalse(appDir.exists());
    }

    @After
    public void stopServer() {
        EnvelopesServer.stop();
    }
}
