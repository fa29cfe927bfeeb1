package com.solmevia.envelopes.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solmevia.crypto.key.BCPlugin;
import com.solmevia.envelopes.TestHome;

import java.awt.Window;
import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * The keyring lists the keys; verify shows the fingerprint; a public
 * key is exported to a file, removed, imported from the file into BC and
 * from text into GPG (both active after the first start); reload reads the
 * keys again.
 */
public class KeyringTest {

    private static final String Alice = "Alice Example <alice@example.com>";
    private static final String Bob = "Bob Example <bob@example.com>";
    private static final String Carol = "Carol Example <carol@example.com>";

    private Window frame;
    private JList list;

    @Test
    public void verifyExportRemoveImportAndReloadKeys() throws Exception {
        Gui.needScreen();
        Gui.install("keyring");
        BCPlugin keys = new BCPlugin();
        keys.create(Alice, "alice's passphrase");
        keys.create(Bob, "bob's passphrase");
        frame = Gui.start();
        Gui.click(Gui.button(Gui.window("Add Email Account"), "Cancel"));
        JTabbedPane tabs = (JTabbedPane) Gui.named(frame, "MainTab");
        Gui.select(tabs, "Keyring");
        list = (JList) Gui.named(frame, "KeyringList");
        waitForList(Alice + "\n" + Bob + "\n");

        // verify
        select(Alice);
        click("VerifyKey");
        String shown = Gui.answer("Fingerprint", "OK");
        assertTrue(shown, shown.contains(CryptoKeys.getPrintableFingerprint(Alice, "BC")));

        // export to a file
        File exportDir = new File(System.getProperty("user.home"), "exported");
        exportDir.mkdirs();
        select(Bob);
        click("ExportKey");
        Window dialog = Gui.window("Export Public Keys");
        Gui.type(Gui.named(dialog, "ExportDirectory"), exportDir.getPath());
        Gui.click(Gui.button(dialog, "OK"));
        Gui.answer("Keys Exported", "OK");
        File[] exported = exportDir.listFiles();
        assertEquals(1, exported.length);
        String keyText = TestHome.read(exported[0]);
        assertTrue(keyText, keyText.startsWith("-----BEGIN PGP PUBLIC KEY BLOCK-----"));

        remove(Bob);

        // import from the file into BC
        click("ImportKey");
        dialog = Gui.window("Import a Public Key");
        Gui.type(Gui.named(dialog, "ImportFilenameField"), exported[0].getPath());
        Gui.click((AbstractButton) Gui.named(dialog, "BC", JRadioButton.class));
        Gui.click(Gui.button(dialog, "OK"));
        Gui.answer("Key Imported", "OK");
        waitForList(Alice + "\n" + Bob + "\n");
        assertTrue(has("BC", Bob) && !has("GPG", Bob));

        remove(Bob);

        // import from text into GPG
        click("ImportKey");
        dialog = Gui.window("Import a Public Key");
        Gui.type(Gui.named(dialog, "ImportPublicKey"), keyText);
        Gui.click((AbstractButton) Gui.named(dialog, "GPG", JRadioButton.class));
        Gui.click(Gui.button(dialog, "OK"));
        Gui.answer("Key Imported", "OK");
        waitForList(Alice + "\n" + Bob + "\n");
        assertTrue(has("GPG", Bob) && !has("BC", Bob));

        // reload
        keys.create(Carol, "carol's passphrase");
        click("ReloadKeys");
        waitForList(Alice + "\n" + Bob + "\n" + Carol + "\n");
    }

    private static boolean has(String program, String id) {
        List ids = CryptoKeys.getUserIdsList(ControlOptions.get().getCryptoServices(), program);
        return ids != null && ids.contains(id);
    }

    private void remove(String id) throws Exception {
        select(id);
        click("RemoveKey");
        Gui.answer("Remove Keys", "Yes");
        waitForList(Alice + "\n");
    }

    private void click(String name) throws Exception {
        Gui.click((AbstractButton) Gui.named(frame, name));
    }

    private void select(final String id) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                list.setSelectedValue(id, true);
            }
        });
    }

    private void waitForList(final String ids) throws Exception {
        Gui.waitFor("keyring " + ids, new Callable() {
            public Object call() {
                return Boolean.valueOf(ids.equals(listed()));
            }
        });
    }

    private String listed() {
        StringBuffer ids = new StringBuffer();
        for (int i = 0; i < list.getModel().getSize(); i++) {
            ids.append(list.getModel().getElementAt(i)).append('\n');
        }
        return ids.toString();
    }

    @After
    public void stopGpgAgent() throws Exception {
        Gui.stopGpgAgent();
    }
}
