package com.solmevia.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solmevia.envelopes.TestHome;
import com.solmevia.envelopes.control.ControlOptions;
import com.solmevia.envelopes.control.CryptoKeys;
import com.solmevia.envelopes.control.EnvelopesServer;
import com.solmevia.envelopes.control.Gui;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A fresh install, "just do it", for a Thunderbird account; the
 * installed copy runs on its own.
 */
public class JustDoItTest {

    private static File home;
    private static File appDir;

    @BeforeClass
    public static void installJustDoIt() throws Exception {
        home = Wizard.home("justdoit");
        appDir = Wizard.installJustDoIt(home);
    }

    @Test
    public void justDoIt() throws Exception {
        // the account's key, with a generated passphrase
        assertTrue(ControlOptions.get().getEmailAccounts().get("alice@example.com").getPassphrase("BC").length() > 0);
        assertEquals("[Alice Example <alice@example.com>]",
                     String.valueOf(CryptoKeys.getUserIdsList(ControlOptions.get().getCryptoServices(), "BC")));

        // Thunderbird gets and sends its mail through Envelopes
        String configured = TestHome.read(new File(home, ".thunderbird/p.default/prefs.js"));
        assertTrue(configured, configured.contains("user_pref(\"mail.server.server1.port\", 9110);")
                   && configured.contains("user_pref(\"mail.server.server1.userName\", \"alice@@alice@example.com\");"));

        // the options, the README shown at the end, and the server running
        String options = TestHome.read(new File(home, ".envelopes/options.xml"));
        assertTrue(options, options.contains("<DIRECTORY NAME=\"INSTALLATION\" VALUE=\"" + appDir + "\"/>")
                   && options.contains("com.solmevia.envelopes.server.Main"));
        assertTrue(TestHome.read(new File(appDir, "README")).contains("Thunderbird is ready to use Tiger Envelopes."));
        assertTrue(EnvelopesServer.isUp());
    }

    /**
     * The installed copy's menu entries start the control panel and the
     * server with the build tree's com/target renamed away.
     */
    @Test
    public void installedCopyRunsOnItsOwn() throws Exception {
        EnvelopesServer.stop();
        final File log = new File(home, ".envelopes/logs/control/com.solmevia.envelopes.control.ControlPanel.log");
        File build = new File("../com/target").getAbsoluteFile();
        File away = new File(build.getPath() + ".away");
        assertTrue(build.renameTo(away));
        Process control = null;
        try {
            control = run(new File(home, ".kde/share/applnk/Tiger Envelopes/Tiger Envelopes.desktop"));
            run(new File(home, ".kde/Autostart/Envelopes Autostart.desktop"));
            Gui.waitFor("the control panel's window", new Callable() {
                public Object call() throws Exception {
                    return Boolean.valueOf(log.exists() && TestHome.read(log).contains("made frame visible"));
                }
            });
            Gui.waitFor("the server", new Callable() {
                public Object call() {
                    return Boolean.valueOf(EnvelopesServer.isUp());
                }
            });
        } finally {
            away.renameTo(build);
            if (control != null) {
                control.destroy();
            }
        }
    }

    /** Runs the desktop entry's command in its folder, as the desktop does. */
    private static Process run(File entry) throws Exception {
        String text = TestHome.read(entry);
        String[] command = text.replaceAll("(?s).*\nExec=([^\n]*)\n.*", "$1").replace("\"", "").split(" ");
        File dir = new File(text.replaceAll("(?s).*\nPath=([^\n]*)\n.*", "$1"));
        return new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
            .redirectOutput(new File(home, entry.getName() + ".out")).start();
    }

    @AfterClass
    public static void stopServer() {
        if (home != null) {
            EnvelopesServer.stop();
        }
    }
}
