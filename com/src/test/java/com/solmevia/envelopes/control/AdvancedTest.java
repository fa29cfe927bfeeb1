package com.solmevia.envelopes.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solmevia.envelopes.io.CryptoServices;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.envelopes.io.GeneralInfo;

import java.awt.Window;
import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTabbedPane;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Test;

/**
 * The Advanced tab's options (automatic key exchange, self-signed
 * certificates, a new validation code, Stop), encryption programs (GPG,
 * activated by the first start from the options template: its program
 * chosen, made inactive and active again) and folders.
 */
public class AdvancedTest {

    private Process server;

    @Test
    public void optionsEncryptionAndFolders() throws Exception {
        Gui.needScreen();
        File installDir = Gui.install("advanced");
        File dataDir = EnvelopesOptions.getEnvelopesDataDir();
        final Window frame = Gui.start();
        Gui.click(Gui.button(Gui.window("Add Email Account"), "Cancel"));
        server = Gui.startServer();
        Gui.waitFor("status running", new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(Gui.text(Gui.named(frame, "ServerStatus")).contains("is running"));
            }
        });
        JTabbedPane tabs = (JTabbedPane) Gui.named(frame, "MainTab");
        Gui.select(tabs, "Advanced");
        final GeneralInfo general = ControlOptions.get().getGeneralInfo();

        // options
        Gui.click((AbstractButton) Gui.named(frame, "AutoExchangeBox"));
        Gui.answer("Automatic Key Exchange", "Yes");
        Gui.waitFor("no automatic key exchange", new Callable() {
            public Object call() {
                return Boolean.valueOf(!general.autoExchangeKeys());
            }
        });
        Gui.click((AbstractButton) Gui.named(frame, "SelfSignedCertBox"));
        Gui.waitFor("self-signed certificates accepted", new Callable() {
            public Object call() {
                return Boolean.valueOf(general.selfSignedCertsOk());
            }
        });
        final JTextComponent code = (JTextComponent) Gui.named(frame, "ValidationField");
        Gui.click((AbstractButton) Gui.named(frame, "AddValidationBox"));
        Gui.waitFor("a validation code", new Callable() {
            public Object call() {
                return Boolean.valueOf(code.getText().length() > 0);
            }
        });
        final String firstCode = code.getText();
        Gui.click((AbstractButton) Gui.named(frame, "NewCodeButton"));
        Gui.waitFor("a new validation code", new Callable() {
            public Object call() {
                return Boolean.valueOf(code.getText().length() > 0 && !code.getText().equals(firstCode));
            }
        });
        Gui.click((AbstractButton) Gui.named(frame, "StopButton"));
        Gui.answer("Stop Tiger Envelopes", "Yes");
        Gui.waitFor("server stopped", new Callable() {
            public Object call() {
                return Boolean.valueOf(EnvelopesServer.isDown());
            }
        });

        // encryption: GPG active (PGP, without keys, not); choose GPG's program,
        // then make GPG inactive and active again
        final CryptoServices services = ControlOptions.get().getCryptoServices();
        assertEquals("[BC, GPG]", String.valueOf(services.getActiveNames()));
        JTabbedPane advanced = (JTabbedPane) Gui.named(frame, "AdvancedTab", JTabbedPane.class);
        Gui.select(advanced, "Encryption");
        Gui.click((AbstractButton) Gui.named(frame, "GPG", JButton.class));
        Window dialog = Gui.window("Encryption Program");
        final String gpg = findGpg();
        Gui.type(Gui.named(dialog, "CryptoPathnameField"), gpg);
        Gui.click(Gui.button(dialog, "OK"));
        Gui.closed(dialog);
        assertEquals(gpg, services.get("GPG").getExecutable());
        final JTextComponent gpgField = (JTextComponent) Gui.named(frame, "GPGCryptoExecutable");
        Gui.waitFor("GPG's program shown", new Callable() {
            public Object call() {
                return Boolean.valueOf(gpg.equals(gpgField.getText()));
            }
        });
        final AbstractButton gpgBox = (AbstractButton) Gui.named(frame, "GPG", JCheckBox.class);
        assertTrue(gpgBox.isSelected());
        Gui.click(gpgBox);
        Gui.waitFor("GPG inactive", new Callable() {
            public Object call() {
                return Boolean.valueOf(!services.get("GPG").isActive() && gpgBox.isEnabled());
            }
        });
        Gui.click(gpgBox);
        Gui.waitFor("GPG active", new Callable() {
            public Object call() {
                return Boolean.valueOf(services.get("GPG").isActive() && gpgBox.isEnabled());
            }
        });
        assertTrue(gpgBox.isSelected());

        // folders
        Gui.select(advanced, "Folders");
        String folders = Gui.text(advanced.getSelectedComponent());
        assertTrue(folders, folders.contains(installDir.getPath()) && folders.contains(dataDir.getPath())
                   && folders.contains(new File(dataDir, "PublicKeys").getPath()));
        assertFalse(EnvelopesServer.isUp());
    }

    private static String findGpg() {
        String[] path = System.getenv("PATH").split(File.pathSeparator);
        for (int i = 0; i < path.length; i++) {
            File gpg = new File(path[i], "gpg");
            if (gpg.canExecute()) {
                return gpg.getPath();
            }
        }
        return "gpg";
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            Gui.stopServer(server);
        }
    }
}
