package com.solmevia.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solmevia.envelopes.control.ControlOptions;
import com.solmevia.envelopes.control.CryptoKeys;
import com.solmevia.envelopes.control.EnvelopesServer;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 1: a fresh install, "just do it", for a Thunderbird account; and job 5:
 * the uninstaller steps that install records.
 */
public class JustDoItTest {

    private static File home;
    private static File prefs;
    private static File appDir;
    private static String readme;

    @BeforeClass
    public static void installJustDoIt() throws Exception {
        home = Wizard.home("justdoit");
        prefs = Wizard.thunderbird(home, "alice@example.com", "Alice Example");
        appDir = new File(home, "TigerEnvelopes");
        Wizard.install("defaultApplicationDirectory=" + appDir);

        Wizard.shows(Wizard.panel("AskJustDoIt"), "Tiger Envelopes found Thunderbird on this computer.");
        Wizard.next();
        // pgp (pgpgpg) is installed without a key: a warning, and the install goes on
        Wizard.shows(Wizard.panel("WarnPgpUserError"), "You don't have a PGP key for this email address.");
        Wizard.next();

        readme = Wizard.shows(Wizard.panel("ShowFinalReadme"), "Thunderbird is ready to use Tiger Envelopes.");
        Wizard.next();
        assertTrue(Wizard.finished());
    }

    @Test
    public void justDoIt() throws Exception {
        // the account's key, with a generated passphrase
        assertTrue(ControlOptions.get().getEmailAccounts().get("alice@example.com").getPassphrase("BC").length() > 0);
        assertEquals("[Alice Example <alice@example.com>]",
                     String.valueOf(CryptoKeys.getUserIdsList(ControlOptions.get().getCryptoServices(), "BC")));

        // Thunderbird gets and sends its mail through Envelopes
        String configured = Wizard.read(prefs);
        assertTrue(configured, configured.contains("user_pref(\"mail.server.server1.port\", 9110);")
                   && configured.contains("user_pref(\"mail.server.server1.userName\", \"alice@@alice@example.com\");"));

        // the options, the README shown at the end, and the server running
        String options = Wizard.read(new File(home, ".envelopes/options.xml"));
        assertTrue(options, options.contains("<DIRECTORY NAME=\"INSTALLATION\" VALUE=\"" + appDir + "\"/>")
                   && options.contains("com.solmevia.envelopes.server.Main"));
        assertEquals(readme.trim(), Wizard.read(new File(appDir, "README")).trim());
        assertTrue(EnvelopesServer.isUp());
    }

    @Test
    public void uninstallStepsRecorded() throws Exception {
        String steps = Wizard.read(new File(appDir, "JExpress/uninstaller/uninstall.txt"));
        assertTrue(steps, steps.startsWith("customClasses\tcom.solmevia.uninstaller.Feedback\n"));
        assertTrue(steps, steps.contains(":JExpress/uninstaller\tcom.solmevia.uninstaller.UninstallTiger\n"));
        assertTrue(steps, steps.contains("deleteFile\t" + new File(appDir, "README") + "\n")
                   && steps.contains("deleteFile\t" + new File(home, ".envelopes/options.test.xml") + "\n")
                   && steps.contains("deleteFile\t" + new File(appDir, "JExpress/install.jar") + "\n")
                   && steps.contains("deleteDirIfEmpty\t" + appDir + "\n"));
    }

    @AfterClass
    public static void stopServer() {
        if (home != null) {
            EnvelopesServer.stop();
        }
    }
}
