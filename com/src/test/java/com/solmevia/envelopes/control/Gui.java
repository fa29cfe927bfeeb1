package com.solmevia.envelopes.control;

import static org.junit.Assert.fail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.solmevia.envelopes.TestHome;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Assume;

/**
 * Drives the control panel's windows in the tests as a user would: finds
 * windows by title and components by name or text, types and clicks.
 * The tests that need a screen run under Xvfb and are skipped without one.
 */
public final class Gui {

    private static final long Timeout = 120000;

    /** Uses the screen, or skips the test when there is none. */
    public static void needScreen() {
        System.setProperty("java.awt.headless", "false");
        Assume.assumeTrue("no screen", System.getenv("DISPLAY") != null && !GraphicsEnvironment.isHeadless());
    }

    /**
     * A new home folder and an install folder with the options templates and
     * the version; the control panel runs from the install folder.
     */
    static File install(String name) throws Exception {
        TestHome.create(name);
        File installDir = new File("target/test-install/" + name).getAbsoluteFile();
        File templates = new File(installDir, "templates");
        templates.mkdirs();
        String[] names = {"options.xml", "options.test.xml"};
        for (int i = 0; i < names.length; i++) {
            Files.copy(new File(TestHome.Templates, names[i]).toPath(), new File(templates, names[i]).toPath(),
                       java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        TestHome.write(installDir, "JExpress/version.txt", "packageVersion=1.2.3\n");
        writeLib(new File(installDir, "lib"));
        waitForFreeProxyPorts();
        System.setProperty("user.dir", installDir.getPath());
        return installDir;
    }

    /**
     * The install folder's lib: a jar whose manifest names the test's
     * class path, so the server runs with the classes under test.
     */
    private static void writeLib(File lib) throws IOException {
        lib.mkdirs();
        StringBuffer classPath = new StringBuffer();
        String[] entries = programClassPath().split(File.pathSeparator);
        for (int i = 0; i < entries.length; i++) {
            classPath.append(new File(entries[i]).getAbsoluteFile().toURI().toString()).append(' ');
        }
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath.toString().trim());
        new JarOutputStream(new FileOutputStream(new File(lib, "classpath.jar")), manifest).close();
    }

    /**
     * The class path of the program under test: the test's, without GreenMail
     * and its jakarta mail, whose mail providers javax.mail would also find.
     */
    public static String programClassPath() {
        StringBuffer classPath = new StringBuffer();
        String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
        for (int i = 0; i < entries.length; i++) {
            if (!entries[i].matches(".*(greenmail|jakarta|angus|slf4j).*")) {
                classPath.append(classPath.length() > 0 ? File.pathSeparator : "").append(entries[i]);
            }
        }
        return classPath.toString();
    }

    /** Waits until no other Envelopes server holds the proxy ports. */
    private static void waitForFreeProxyPorts() throws Exception {
        waitFor("ports 9025, 9110 and 9143 free of another Envelopes server", new Callable() {
            public Object call() {
                return Boolean.valueOf(!TestServers.openSocket("127.0.0.1", 9025)
                    && !TestServers.openSocket("127.0.0.1", 9110) && !TestServers.openSocket("127.0.0.1", 9143));
            }
        });
    }

    /**
     * A mail server on this machine, on free ports the options accept
     * (up to 16384): SMTP, POP3 and IMAP.
     */
    static GreenMail mailServer() {
        ServerSetup[] setups = {
            new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
            new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_POP3),
            new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_IMAP)};
        GreenMail mailServer = new GreenMail(setups);
        mailServer.start();
        return mailServer;
    }

    public static int freePort() {
        int port = 0;
        while (port == 0) {
            int candidate = 10000 + (int) (Math.random() * 6000);
            try {
                new ServerSocket(candidate, 1, InetAddress.getByName("127.0.0.1")).close();
                port = candidate;
            } catch (IOException e) {
                // in use; try another
            }
        }
        return port;
    }

    /**
     * Starts the Envelopes server with the data directory's options, as
     * its own program, and waits until it answers.
     */
    public static Process startServer() throws Exception {
        String java = new File(new File(System.getProperty("java.home"), "bin"), "java").getPath();
        ProcessBuilder builder = new ProcessBuilder(java, "-Duser.home=" + System.getProperty("user.home"),
            "-cp", programClassPath(), "com.solmevia.envelopes.server.Main");
        builder.redirectErrorStream(true);
        builder.redirectOutput(new File(System.getProperty("user.home"), "server.out"));
        Process server = builder.start();
        waitFor("server up", new Callable() {
            public Object call() {
                return Boolean.valueOf(EnvelopesServer.isUp());
            }
        });
        return server;
    }

    /** Stops the server through the restarter, or ends its process. */
    static void stopServer(Process server) throws Exception {
        EnvelopesServer.stop();
        if (server != null && !server.waitFor(30, java.util.concurrent.TimeUnit.SECONDS)) {
            server.destroy();
        }
    }

    /**
     * Ends the gpg-agents that GnuPG started for the home's keys (GPG's, and
     * PGP's for the pgp stand-in), so that they do not outlive the test.
     */
    public static void stopGpgAgent() throws Exception {
        String[] homes = {".gnupg", ".pgp"};
        for (int i = 0; i < homes.length; i++) {
            File gnupgHome = new File(System.getProperty("user.home"), homes[i]);
            if (gnupgHome.isDirectory()) {
                new ProcessBuilder("gpgconf", "--homedir", gnupgHome.getPath(), "--kill", "gpg-agent")
                    .redirectErrorStream(true).start().waitFor();
            }
        }
    }

    /** Starts the control panel from Main, and returns its window once it shows. */
    static Window start() throws Exception {
        Main.main(new String[0]);
        return window(SwingTitle.getControlPanelPane());
    }

    public static Window window(final String title) throws Exception {
        final Window[] found = new Window[1];
        waitFor("window " + title, new Callable() {
            public Object call() {
                Window[] windows = Window.getWindows();
                for (int i = windows.length - 1; i >= 0 && found[0] == null; i--) {
                    if (windows[i].isShowing() && title.equals(titleOf(windows[i]))) {
                        found[0] = windows[i];
                    }
                }
                return Boolean.valueOf(found[0] != null);
            }
        });
        return found[0];
    }

    static void closed(final Window window) throws Exception {
        waitFor("closed " + titleOf(window), new Callable() {
            public Object call() {
                return Boolean.valueOf(!window.isShowing());
            }
        });
    }

    /** Answers a question or closes a note by clicking its button. */
    public static String answer(String title, String button) throws Exception {
        Window window = window(title);
        String text = text(window);
        click(button(window, button));
        closed(window);
        return text;
    }

    public static Component named(Container root, String name) throws Exception {
        return named(root, name, Component.class);
    }

    /** The first component of the type with the name. */
    static Component named(Container root, String name, Class type) throws Exception {
        Component component = find(root, name, null, type);
        if (component == null) {
            fail("no component " + name + " in " + text(root));
        }
        return component;
    }

    public static AbstractButton button(Container root, String text) throws Exception {
        AbstractButton button = (AbstractButton) find(root, null, text, AbstractButton.class);
        if (button == null) {
            fail("no button " + text + " in " + text(root));
        }
        return button;
    }

    public static void click(final AbstractButton button) throws Exception {
        waitFor("enabled " + button.getText() + button.getName(), new Callable() {
            public Object call() {
                return Boolean.valueOf(button.isEnabled() && (button.isShowing() || button instanceof JMenuItem));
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

    static void choose(final Component comboBox, final Object item) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                ((JComboBox) comboBox).setSelectedItem(item);
            }
        });
    }

    static void select(final JTabbedPane tabs, final String title) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                tabs.setSelectedIndex(tabs.indexOfTab(title));
            }
        });
    }

    /** All the text a window or panel shows, one piece a line. */
    public static String text(Component component) {
        StringBuffer text = new StringBuffer();
        addText(component, text);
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

    private static String showing() {
        StringBuffer titles = new StringBuffer();
        Window[] windows = Window.getWindows();
        for (int i = 0; i < windows.length; i++) {
            if (windows[i].isShowing()) {
                titles.append('[').append(titleOf(windows[i])).append(": ").append(text(windows[i])).append(']');
            }
        }
        return titles.toString();
    }

    private static String titleOf(Window window) {
        String title = null;
        if (window instanceof Dialog) {
            title = ((Dialog) window).getTitle();
        } else if (window instanceof Frame) {
            title = ((Frame) window).getTitle();
        }
        return title;
    }

    private static Component find(Component component, String name, String text, Class type) {
        Component found = null;
        if (type.isInstance(component) && name != null && name.equals(component.getName())) {
            found = component;
        } else if (type.isInstance(component) && text != null
                   && text.equals(((AbstractButton) component).getText())) {
            found = component;
        } else if (component instanceof Container) {
            Component[] children = component instanceof JMenu
                ? ((JMenu) component).getMenuComponents() : ((Container) component).getComponents();
            for (int i = 0; i < children.length && found == null; i++) {
                found = find(children[i], name, text, type);
            }
        }
        return found;
    }

    private static void addText(Component component, StringBuffer text) {
        String piece = null;
        if (component instanceof JLabel) {
            piece = ((JLabel) component).getText();
        } else if (component instanceof JTextComponent) {
            piece = ((JTextComponent) component).getText();
        } else if (component instanceof AbstractButton) {
            piece = ((AbstractButton) component).getText();
        } else if (component instanceof JList) {
            for (int i = 0; i < ((JList) component).getModel().getSize(); i++) {
                text.append(((JList) component).getModel().getElementAt(i)).append('\n');
            }
        } else if (component instanceof JOptionPane) {
            Object message = ((JOptionPane) component).getMessage();
            if (message instanceof Object[]) {
                Object[] lines = (Object[]) message;
                for (int i = 0; i < lines.length; i++) {
                    text.append(lines[i]).append('\n');
                }
            }
        }
        if (piece != null && piece.length() > 0) {
            text.append(piece).append('\n');
        }
        if (component instanceof Container && !(component instanceof JOptionPane)) {
            Component[] children = ((Container) component).getComponents();
            for (int i = 0; i < children.length; i++) {
                addText(children[i], text);
            }
        }
    }

    private Gui() {
    }
}
