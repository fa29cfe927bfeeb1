package com.solmevia.envelopes.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.solmevia.envelopes.TestHome;
import com.solmevia.envelopes.io.EnvelopesOptions;

import java.awt.Window;
import java.io.File;
import java.security.Permission;
import java.util.concurrent.Callable;

import javax.swing.JCheckBox;
import javax.swing.JMenuBar;
import javax.swing.JFrame;

import org.junit.After;
import org.junit.Test;

/**
 * Help > About shows the about dialog, Help > Splash turns the splash
 * screen off, and File > Exit saves the options, configures the chosen mail
 * client for the new account and starts the server through the restarter.
 */
public class ExitTest {

    private GreenMail mailServer;
    private final int[] exitCode = {Integer.MIN_VALUE};

    @Test
    public void aboutSplashAndExit() throws Exception {
        Gui.needScreen();
        File installDir = Gui.install("exit");
        File home = new File(System.getProperty("user.home"));
        mailServer = Gui.mailServer();
        int pop3 = mailServer.getPop3().getPort();
        int smtp = mailServer.getSmtp().getPort();
        TestHome.write(home, ".thunderbird/profiles.ini",
            "[General]\nStartWithLastProfile=1\n\n[Profile0]\nName=default\nIsRelative=1\nPath=x1y2.default\n");
        File prefs = TestHome.write(home, ".thunderbird/x1y2.default/prefs.js",
            "user_pref(\"mail.account.account1.identities\", \"id1\");\n"
            + "user_pref(\"mail.account.account1.server\", \"server1\");\n"
            + "user_pref(\"mail.accountmanager.accounts\", \"account1\");\n"
            + "user_pref(\"mail.identity.id1.fullName\", \"Alice Example\");\n"
            + "user_pref(\"mail.identity.id1.smtpServer\", \"smtp1\");\n"
            + "user_pref(\"mail.identity.id1.useremail\", \"alice@example.com\");\n"
            + "user_pref(\"mail.server.server1.hostname\", \"127.0.0.1\");\n"
            + "user_pref(\"mail.server.server1.name\", \"alice@example.com\");\n"
            + "user_pref(\"mail.server.server1.port\", " + pop3 + ");\n"
            + "user_pref(\"mail.server.server1.type\", \"pop3\");\n"
            + "user_pref(\"mail.server.server1.userName\", \"alice\");\n"
            + "user_pref(\"mail.smtp.defaultserver\", \"smtp1\");\n"
            + "user_pref(\"mail.smtpservers\", \"smtp1\");\n"
            + "user_pref(\"mail.smtpserver.smtp1.hostname\", \"127.0.0.1\");\n"
            + "user_pref(\"mail.smtpserver.smtp1.port\", " + smtp + ");\n"
            + "user_pref(\"mail.smtpserver.smtp1.username\", \"alice\");\n");
        // the options of an earlier session, without accounts
        EnvelopesOptions earlier = TestHome.installedOptions();
        ConfigGeneralInfo.configure(earlier.getGeneralInfo(), installDir.getPath(), null);
        assertTrue(earlier.setOptions());

        final JFrame frame = (JFrame) Gui.start();
        Window dialog = Gui.window("Add Email Account");
        Gui.type(Gui.named(dialog, "EmailAddress"), "alice@example.com");
        Gui.type(Gui.named(dialog, "UserName"), "Alice Example");
        Gui.type(Gui.named(dialog, "IncomingServerNameCombo"), "Mail POP3");
        Gui.type(Gui.named(dialog, "IncomingServerHost"), "127.0.0.1");
        Gui.type(Gui.named(dialog, "IncomingServerPort"), String.valueOf(pop3));
        Gui.type(Gui.named(dialog, "OutgoingServerNameCombo"), "Mail SMTP");
        Gui.type(Gui.named(dialog, "OutgoingServerHost"), "127.0.0.1");
        Gui.type(Gui.named(dialog, "OutgoingServerPort"), String.valueOf(smtp));
        Gui.click(Gui.button(dialog, "OK"));
        Gui.closed(dialog);
        assertTrue(((JCheckBox) Gui.button(frame, "Thunderbird")).isSelected());

        // Help > About
        JMenuBar menus = frame.getJMenuBar();
        Gui.click(Gui.button(menus, "About Tiger Envelopes"));
        dialog = Gui.window("About Tiger Envelopes");
        Gui.click(Gui.button(dialog, "Close"));
        Gui.closed(dialog);

        // Help > Splash
        Gui.click(Gui.button(menus, "Hide Splash Screen"));
        Gui.waitFor("splash screen off", new Callable() {
            public Object call() {
                return Boolean.valueOf(!ControlOptions.get().getGeneralInfo().showSplashScreen());
            }
        });
        Gui.button(menus, "Show Splash Screen");

        // File > Exit
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission permission) {
            }
            public void checkExit(int status) {
                exitCode[0] = status;
                throw new SecurityException("exit " + status);
            }
        });
        Gui.click(Gui.button(menus, "Exit"));
        Gui.answer("Tiger Envelopes Is Not Running", "Yes");
        Gui.waitFor("exit", new Callable() {
            public Object call() {
                return Boolean.valueOf(exitCode[0] != Integer.MIN_VALUE);
            }
        });
        assertEquals(0, exitCode[0]);
        assertFalse(frame.isShowing());
        assertTrue(EnvelopesServer.isUp());
        File dataDir = EnvelopesOptions.getEnvelopesDataDir();
        String options = TestHome.read(new File(dataDir, "options.xml"));
        assertTrue(options, options.contains("alice@example.com") && options.contains("NAME=\"SHOWSPLASHSCREEN\" VALUE=\"false\""));
        assertTrue(new File(dataDir, ".no-logo.sem").exists());
        String configured = TestHome.read(prefs);
        assertTrue(configured, configured.contains("user_pref(\"mail.server.server1.port\", 9110);"));
    }

    @After
    public void stopServers() throws Exception {
        System.setSecurityManager(null);
        if (EnvelopesServer.isUp()) {
            EnvelopesServer.stop();
        }
        if (mailServer != null) {
            mailServer.stop();
        }
    }
}
