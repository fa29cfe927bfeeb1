package com.solmevia.installer;

import static org.junit.Assert.fail;

import com.valbeza.JExpress.Host;
import com.valbeza.ui.WizardPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Assume;

/**
 * Runs the installer or the uninstaller through the JExpress host runner in a
 * test (the build's payload, target/payload) and drives its windows as a user
 * would. The tests need a screen (Xvfb) and are skipped without one.
 */
public final class Wizard {

    public static final String Installer = "com.solmevia.installer.CustomEnvelopesInstaller";

    private static final long Timeout = 120000;

    private static Thread run;
    private static boolean finished;

    /** A new home folder (user.home) with its temporary folder; skips the test without a screen. */
    public static File home(String name) throws IOException {
        System.setProperty("java.awt.headless", "false");
        Assume.assumeTrue("no screen", System.getenv("DISPLAY") != null && !GraphicsEnvironment.isHeadless());
        File home = new File("target/home", name).getAbsoluteFile();
        if (home.exists()) {
            try (Stream<java.nio.file.Path> paths = Files.walk(home.toPath())) {
                paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
        File tmp = new File(home, "tmp");
        tmp.mkdirs();
        System.setProperty("user.home", home.getPath());
        System.setProperty("java.io.tmpdir", tmp.getPath());
        System.setProperty("jexpress.payload", new File("target/payload").getAbsolutePath());
        return home;
    }

    /** A Thunderbird profile with one POP3 account. */
    public static File thunderbird(File home, String address, String name) throws IOException {
        write(new File(home, ".thunderbird/profiles.ini"),
            "[General]\nStartWithLastProfile=1\n\n[Profile0]\nName=default\nIsRelative=1\nPath=p.default\n");
        String login = address.substring(0, address.indexOf('@'));
        return write(new File(home, ".thunderbird/p.default/prefs.js"),
            "# Mozilla User Preferences\n"
            + "user_pref(\"mail.account.account1.identities\", \"id1\");\n"
            + "user_pref(\"mail.account.account1.server\", \"server1\");\n"
            + "user_pref(\"mail.accountmanager.accounts\", \"account1\");\n"
            + "user_pref(\"mail.identity.id1.fullName\", \"" + name + "\");\n"
            + "user_pref(\"mail.identity.id1.smtpServer\", \"smtp1\");\n"
            + "user_pref(\"mail.identity.id1.useremail\", \"" + address + "\");\n"
            + "user_pref(\"mail.server.server1.hostname\", \"127.0.0.1\");\n"
            + "user_pref(\"mail.server.server1.port\", 3110);\n"
            + "user_pref(\"mail.server.server1.type\", \"pop3\");\n"
            + "user_pref(\"mail.server.server1.userName\", \"" + login + "\");\n"
            + "user_pref(\"mail.smtpservers\", \"smtp1\");\n"
            + "user_pref(\"mail.smtpserver.smtp1.hostname\", \"127.0.0.1\");\n"
            + "user_pref(\"mail.smtpserver.smtp1.port\", 3025);\n");
    }

    /**
     * Envelopes installed in appDir and configured for an account, as the
     * installer leaves it: the options name the install directory and the
     * command that starts the server.
     */
    public static void configured(File home, File appDir) throws IOException {
        appDir.mkdirs();
        String java = new File(new File(System.getProperty("java.home"), "bin"), "java").getPath();
        write(new File(home, ".envelopes/options.xml"),
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<OPTIONS VERSION=\"0.8\" COMMENTS=\"Tiger Envelopes options\">\n"
            + "  <GENERAL>\n"
            + "    <DIRECTORIES><DIRECTORY NAME=\"INSTALLATION\" VALUE=\"" + appDir + "\"/></DIRECTORIES>\n"
            + "    <COMMANDLINE><ARG VALUE=\"" + java + "\"/><ARG VALUE=\"-Duser.home=" + home + "\"/>"
            + "<ARG VALUE=\"-cp\"/><ARG VALUE=\"" + System.getProperty("java.class.path") + "\"/>"
            + "<ARG VALUE=\"com.solmevia.envelopes.server.Main\"/></COMMANDLINE>\n"
            + "  </GENERAL>\n"
            + "  <CRYPTOSERVICES><CRYPTOSERVICE NAME=\"BC\" ACTIVE=\"true\" CLASS=\"com.solmevia.crypto.BCPlugin\"/></CRYPTOSERVICES>\n"
            + "  <EMAILACCOUNTS>\n"
            + "    <EMAILACCOUNT EMAILADDRESS=\"alice@example.com\" USERNAME=\"Alice\" INCOMINGSERVER=\"Mail POP3\" OUTGOINGSERVER=\"Mail SMTP\">\n"
            + "      <CRYPTOPERSONAS><CRYPTOPERSONA CRYPTOSERVICE=\"BC\" PASSPHRASE=\"alice's passphrase\" AUTOGENERATED=\"false\"/></CRYPTOPERSONAS>\n"
            + "    </EMAILACCOUNT>\n"
            + "  </EMAILACCOUNTS>\n"
            + "  <REMOTESERVERS>\n"
            + "    <INCOMINGSERVERS><INCOMINGSERVER NAME=\"Mail POP3\" HOST=\"127.0.0.1\" PROTOCOL=\"POP3\" PORT=\"3110\" LINKSECURITY=\"none\"/></INCOMINGSERVERS>\n"
            + "    <OUTGOINGSERVERS><OUTGOINGSERVER NAME=\"Mail SMTP\" HOST=\"127.0.0.1\" PROTOCOL=\"SMTP\" PORT=\"3025\" LINKSECURITY=\"none\"/></OUTGOINGSERVERS>\n"
            + "  </REMOTESERVERS>\n"
            + "  <TIGERSERVERS>\n"
            + "    <INCOMINGSERVERS>\n"
            + "      <INCOMINGSERVER NAME=\"Tiger POP3\" HOST=\"127.0.0.1\" PROTOCOL=\"POP3\" PORT=\"9110\" LINKSECURITY=\"none\"/>\n"
            + "      <INCOMINGSERVER NAME=\"Tiger IMAP\" HOST=\"127.0.0.1\" PROTOCOL=\"IMAP\" PORT=\"9143\" LINKSECURITY=\"none\"/>\n"
            + "    </INCOMINGSERVERS>\n"
            + "    <OUTGOINGSERVERS><OUTGOINGSERVER NAME=\"Tiger SMTP\" HOST=\"127.0.0.1\" PROTOCOL=\"SMTP\" PORT=\"9025\" LINKSECURITY=\"none\"/></OUTGOINGSERVERS>\n"
            + "  </TIGERSERVERS>\n"
            + "</OPTIONS>\n");
    }

    /** Starts the installer; finished() tells how it ended. */
    public static void install(final String... settings) {
        start(new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(Host.install(Installer, settings));
            }
        });
    }

    /** Starts the uninstaller of the install directory. */
    public static void uninstall(final String appDir, final String... settings) {
        start(new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(Host.uninstall(appDir, settings));
            }
        });
    }

    /** Waits for the run to end: true if it was finished, false if cancelled. */
    public static boolean finished() throws Exception {
        run.join(Timeout);
        if (run.isAlive()) {
            fail("still running; windows: " + showing());
        }
        return finished;
    }

    /** Waits until the named panel shows. */
    public static WizardPanel panel(final String name) throws Exception {
        final WizardPanel[] found = new WizardPanel[1];
        waitFor("panel " + name, new Callable() {
            public Object call() throws Exception {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        Window[] windows = Window.getWindows();
                        for (int i = 0; i < windows.length; i++) {
                            WizardPanel panel = shownPanel(windows[i]);
                            if (panel != null && name.equals(panel.getName())) {
                                found[0] = panel;
                            }
                        }
                    }
                });
                return Boolean.valueOf(found[0] != null);
            }
        });
        return found[0];
    }

    /** Waits until the panel shows the text. */
    public static String shows(final Component panel, final String shown) throws Exception {
        waitFor(shown + " in " + panel.getName(), new Callable() {
            public Object call() {
                return Boolean.valueOf(text(panel).contains(shown));
            }
        });
        return text(panel);
    }

    public static void next() throws Exception {
        click(Host.getNextButton());
    }

    public static void cancel() throws Exception {
        click(Host.getCancelButton());
    }

    public static Window window(final String title) throws Exception {
        final Window[] found = new Window[1];
        waitFor("window " + title, new Callable() {
            public Object call() {
                Window[] windows = Window.getWindows();
                for (int i = windows.length - 1; i >= 0 && found[0] == null; i--) {
                    if (windows[i].isShowing() && windows[i] instanceof Dialog
                        && title.equals(((Dialog) windows[i]).getTitle())) {
                        found[0] = windows[i];
                    }
                }
                return Boolean.valueOf(found[0] != null);
            }
        });
        return found[0];
    }

    /** Answers a question or closes a note by its button; returns what it said. */
    public static String answer(String title, String button) throws Exception {
        final Window window = window(title);
        String text = text(window);
        click(button(window, button));
        waitFor("closed " + title, new Callable() {
            public Object call() {
                return Boolean.valueOf(!window.isShowing());
            }
        });
        return text;
    }

    public static Component named(Container root, String name) {
        Component component = find(root, name, null);
        if (component == null) {
            fail("no component " + name + " in " + text(root));
        }
        return component;
    }

    public static AbstractButton button(Container root, String text) {
        AbstractButton button = (AbstractButton) find(root, null, text);
        if (button == null) {
            fail("no button " + text + " in " + text(root));
        }
        return button;
    }

    public static void click(final AbstractButton button) throws Exception {
        waitFor("enabled " + button.getText(), new Callable() {
            public Object call() {
                return Boolean.valueOf(button.isEnabled() && button.isShowing());
            }
        });
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                button.doClick();
            }
        });
    }

    public static void type(final Component field, final String text) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                if (field instanceof JComboBox) {
                    // typed, then committed as Enter or leaving the field does
                    ((JTextComponent) ((JComboBox) field).getEditor().getEditorComponent()).setText(text);
                    ((JComboBox) field).setSelectedItem(text);
                } else {
                    ((JTextComponent) field).setText(text);
                }
            }
        });
    }

    /** All the text a window or panel shows, one piece a line. */
    public static String text(Component component) {
        StringBuffer text = new StringBuffer();
        if (component instanceof JLabel) {
            text.append(((JLabel) component).getText()).append('\n');
        } else if (component instanceof AbstractButton) {
            text.append(((AbstractButton) component).getText()).append('\n');
        } else if (component instanceof JTextComponent) {
            text.append(((JTextComponent) component).getText()).append('\n');
        } else if (component instanceof JList) {
            ListModel items = ((JList) component).getModel();
            for (int i = 0; i < items.getSize(); i++) {
                text.append(items.getElementAt(i)).append('\n');
            }
        }
        if (component instanceof Container) {
            Component[] children = ((Container) component).getComponents();
            for (int i = 0; i < children.length; i++) {
                text.append(text(children[i]));
            }
        }
        return text.toString();
    }

    public static void waitFor(String what, Callable condition) throws Exception {
        long end = System.currentTimeMillis() + Timeout;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; windows: " + showing());
            }
            Thread.sleep(100);
        }
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static void start(final Callable wizard) {
        finished = false;
        run = new Thread(new Runnable() {
            public void run() {
                try {
                    finished = Boolean.TRUE.equals(wizard.call());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        run.start();
    }

    private static WizardPanel shownPanel(Component component) {
        WizardPanel shown = null;
        if (component instanceof WizardPanel && component.isShowing()) {
            shown = (WizardPanel) component;
        } else if (component instanceof Container) {
            Component[] children = ((Container) component).getComponents();
            for (int i = 0; i < children.length && shown == null; i++) {
                shown = shownPanel(children[i]);
            }
        }
        return shown;
    }

    private static Component find(Component component, String name, String text) {
        Component found = null;
        if (name != null && name.equals(component.getName())) {
            found = component;
        } else if (text != null && component instanceof AbstractButton
                   && text.equals(((AbstractButton) component).getText())) {
            found = component;
        } else if (component instanceof Container) {
            Component[] children = ((Container) component).getComponents();
            for (int i = 0; i < children.length && found == null; i++) {
                found = find(children[i], name, text);
            }
        }
        return found;
    }

    private static String showing() {
        StringBuffer shown = new StringBuffer();
        Window[] windows = Window.getWindows();
        for (int i = 0; i < windows.length; i++) {
            if (windows[i].isShowing()) {
                shown.append('[').append(text(windows[i])).append(']');
            }
        }
        return shown.toString();
    }

    private Wizard() {
    }
}
