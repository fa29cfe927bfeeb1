package com.solmevia.envelopes.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solmevia.envelopes.TestHome;
import com.solmevia.envelopes.io.EnvelopesOptions;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JTabbedPane;

import org.junit.Test;

/**
 * The first start, without options.
 */
public class StartTest {

    @Test
    public void firstStartMakesTheOptionsAndAsksForTheFirstAccount() throws Exception {
        Gui.needScreen();
        Gui.install("start");
        final boolean[] splash = {false};
        Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
            public void eventDispatched(AWTEvent event) {
                if (event.getID() == WindowEvent.WINDOW_OPENED && event.getSource() instanceof ShowLogoWindow) {
                    splash[0] = true;
                }
            }
        }, AWTEvent.WINDOW_EVENT_MASK);
        File options = new File(EnvelopesOptions.getEnvelopesDataDir(), "options.xml");
        assertFalse(options.exists());

        Window frame = Gui.start();

        Window dialog = Gui.window("Add Email Account");
        assertTrue(splash[0]);
        JTabbedPane tabs = (JTabbedPane) Gui.named(frame, "MainTab");
        assertEquals("Accounts", tabs.getTitleAt(tabs.getSelectedIndex()));
        assertEquals("[Status, Keyring, Accounts, Advanced, Test, Feedback]", titles(tabs));
        String text = TestHome.read(options);
        assertTrue(text, text.contains("NAME=\"Tiger POP3\""));
        assertTrue(Gui.text(dialog), Gui.text(dialog).contains("Enter your email account's settings."));
    }

    private static String titles(JTabbedPane tabs) {
        StringBuffer titles = new StringBuffer("[");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.append(i > 0 ? ", " : "").append(tabs.getTitleAt(i));
        }
        return titles.append(']').toString();
    }
}
