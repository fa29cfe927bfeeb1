package com.solmevia.envelopes.control;

import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Test;

/**
 * The status shows the server down, then up; the tests run against
 * the test options and the test button is enabled again at the end.
 */
public class StatusTest {

    private Process server;

    @Test
    public void statusFollowsTheServerAndTheTestsRun() throws Exception {
        Gui.needScreen();
        Gui.install("status");
        Window frame = Gui.start();
        Gui.click(Gui.button(Gui.window("Add Email Account"), "Cancel"));
        JLabel status = (JLabel) Gui.named(frame, "ServerStatus");
        showsText(status, "Tiger Envelopes is not running.");

        server = Gui.startServer();
        showsText(status, "Tiger Envelopes is running.");

        JTabbedPane tabs = (JTabbedPane) Gui.named(frame, "MainTab");
        Gui.select(tabs, "Test");
        final AbstractButton test = (AbstractButton) Gui.named(frame, "TestButton");
        Gui.click(test);
        Gui.waitFor("tests started", new Callable() {
            public Object call() {
                return Boolean.valueOf(!test.isEnabled());
            }
        });
        Gui.waitFor("tests ended", new Callable() {
            public Object call() {
                return Boolean.valueOf(test.isEnabled());
            }
        });
        final JTextComponent resultsArea = (JTextComponent) Gui.named(frame, "TestResults");
        Gui.waitFor("test results", new Callable() {
            public Object call() {
                return Boolean.valueOf(resultsArea.getText().contains("tests"));
            }
        });
        String results = resultsArea.getText();
        assertTrue(results, results.contains("Test options: ok\n") && results.contains("BC: ok\n")
                   && results.contains("answer: ok\n") && results.contains("All tests passed."));
        assertTrue(new File(com.solmevia.envelopes.io.EnvelopesOptions.getEnvelopesDataDir(), "options.test.xml").exists());

        Gui.stopServer(server);
        server = null;
        showsText(status, "Tiger Envelopes is not running.");
    }

    private static void showsText(final JLabel label, final String text) throws Exception {
        Gui.waitFor(text, new Callable() {
            public Object call() {
                return Boolean.valueOf(text.equals(label.getText()));
            }
        });
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            Gui.stopServer(server);
        }
    }
}
