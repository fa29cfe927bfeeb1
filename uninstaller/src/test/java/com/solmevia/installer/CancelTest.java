package com.solmevia.installer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solmevia.envelopes.control.EnvelopesServer;
import com.solmevia.envelopes.control.Gui;

import java.io.File;

import org.junit.After;
import org.junit.Test;

/**
 * Cancel on a step. The panels' userCanceled runs: the server the
 * installer stopped is started again, and the options stay.
 */
public class CancelTest {

    private Process server;

    @Test
    public void cancelRestartsTheServer() throws Exception {
        File home = Wizard.home("cancel");
        Wizard.configured(home, new File(home, "TigerEnvelopes"));
        server = Gui.startServer();
        Wizard.install();

        // the installer stops the server so it can replace the files
        Wizard.panel("AskReconfigure");
        Gui.waitFor("server down", new java.util.concurrent.Callable() {
            public Object call() {
                return Boolean.valueOf(EnvelopesServer.isDown());
            }
        });
        Wizard.cancel();
        assertFalse(Wizard.finished());

        assertTrue(EnvelopesServer.waitForStart());
        assertTrue(new File(home, ".envelopes/options.xml").exists());
    }

    @After
    public void stopServer() throws Exception {
        EnvelopesServer.stop();
        if (server != null) {
            server.destroy();
        }
    }
}
