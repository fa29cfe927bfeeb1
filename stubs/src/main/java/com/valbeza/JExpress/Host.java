/*
 * Stand-in for the JExpress installer and uninstaller programs themselves (a host program that
 * is not to be had): a short runner that does the framework's part and no more.
 *
 *   Host install <installer class> [name=value]...
 *     Makes the installer class (by reflection; it may be package-private). Each WizardPanel it
 *     makes registers itself; the first time the host meets a panel's PropertyList it seeds it
 *     with the host properties. The panels are then shown in the order they were made, in a
 *     window with Back / Next / Cancel; disabled panels (setEnabledNamedPanel) are skipped.
 *     Once the wizard goes on past the directory panel (a DirectoryPanel, shown or skipped),
 *     the application's files, the payload's folder "files", are installed into the
 *     applicationDirectory with JExpress/version.txt (packageVersion=...), each menu is written
 *     as a KDE menu entry, <UnixMenus.getKdeMenuDir()>/<programName>/<longName>.desktop, that
 *     runs the menu's command in the applicationDirectory (none without KDE's menu folder), and
 *     all of them are recorded for the uninstaller (CustomUninstaller) in a new record.
 *   Host (no arguments, started as an installer archive: java -jar install.jar)
 *     Installs with the installer class the archive's manifest names as JExpress-Installer,
 *     from the payload the archive carries (unpacked into a temporary folder) unless
 *     jexpress.payload names one.
 *   Host uninstall <application directory> [name=value]...
 *     Replays what CustomUninstaller recorded in that directory: shows the custom classes'
 *     panels (unless silentUninstall is set), then runs the third-party apps in the
 *     application directory, deletes the files, then the directories that are empty.
 *
 * Host properties, each of which a run may set with -Djexpress.<name>=<value> or with
 * <name>=<value> on the command line (which wins): packageName ("Tiger Envelopes"),
 * packageVersion ("1.0"), safePackageName (packageName without blanks),
 * defaultApplicationDirectory (safePackageName; an absolute path is used as it is),
 * silentInstall, silentUninstall (false), programName (packageName), startDirectory,
 * uninstallerArgs (empty), menus (entries "Tiger Envelopes" and "Envelopes Autostart" with
 * longName, shortName "tigercontrol" / "envelopes", commandLineArguments empty) and
 * "<menu>MenuArguments": this JVM's java with -Duser.home, the envelopes.* system properties
 * and -classpath (JRE's switch) lib/*, the installed jars relative to the applicationDirectory
 * the menus run in, then the menu's main class
 * (com.solmevia.envelopes.control.Main / com.solmevia.envelopes.server.Main). Any other name
 * given is set as well.
 * With silentInstall the wizard finishes by itself once its last panel is shown.
 * Exit status 0 when the wizard was finished, 1 when it was cancelled or could not run.
 */
package com.valbeza.JExpress;

import com.valbeza.JExpress.Installer.CustomInstaller;
import com.valbeza.JExpress.Installer.CustomUninstaller;
import com.valbeza.JExpress.Installer.DirectoryPanel;
import com.valbeza.io.Log;
import com.valbeza.runtime.JRE;
import com.valbeza.runtime.UnixMenus;
import com.valbeza.ui.ButtonsIcons;
import com.valbeza.ui.Marquee;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public final class Host {
    private static final String PropertyPrefix = "jexpress.";
    private static final String ControlMenu = "Tiger Envelopes";
    private static final String AutostartMenu = "Envelopes Autostart";

    private static final JButton previousButton = new JButton();
    private static final JButton nextButton = new JButton();
    private static final JButton cancelButton = new JButton();

    private static final List panels = new ArrayList();
    private static final Map enabled = new HashMap();
    private static final Map seeded = new IdentityHashMap();
    private static final Log log = new Log("jexpress.log");

    private static PropertyList hostProperties = new PropertyList();
    private static JFrame frame = null;
    private static JPanel panelHolder = null;
    private static JPanel marqueePanel = null;
    private static int current = -1;
    private static boolean completed = false;
    private static boolean filesInstalled = false;
    private static CountDownLatch done = null;

    static {
        previousButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                previous();
            }
        });
        nextButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                next();
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                cancel();
            }
        });
    }

    public static void main(String[] args) {
        if (args.length == 0) {
            args = getArchiveArguments();
        }
        if (args.length < 2 || !(args[0].equals("install") || args[0].equals("uninstall"))) {
            System.err.println("usage: Host install <installer class> [name=value]...");
            System.err.println("       Host uninstall <application directory> [name=value]...");
            System.exit(2);
        }
        String[] settings = Arrays.copyOfRange(args, 2, args.length);
        boolean ok = false;
        try {
            ok = args[0].equals("install") ? install(args[1], settings) : uninstall(args[1], settings);
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.exit(ok ? 0 : 1);
    }

    /**
     * Started as the installer's archive (java -jar install.jar): installs with the installer
     * class its manifest names (JExpress-Installer), from the payload it carries.
     */
    private static String[] getArchiveArguments() {
        try (JarFile archive = new JarFile(System.getProperty("java.class.path"))) {
            String installerClass = archive.getManifest().getMainAttributes().getValue("JExpress-Installer");
            if (System.getProperty("jexpress.payload") == null) {
                System.setProperty("jexpress.payload", unpack(archive).getPath());
            }
            return installerClass == null ? new String[0] : new String[] {"install", installerClass};
        } catch (IOException e) {
            return new String[0];
        }
    }

    /**
     * Unpacks the archive's files, all but META-INF, into a new temporary folder, with the
     * archive itself, the payload's installer archive.
     */
    private static File unpack(JarFile archive) throws IOException {
        File payload = Files.createTempDirectory("payload").toFile();
        File self = new File(archive.getName());
        Files.copy(self.toPath(), new File(payload, self.getName()).toPath());
        for (Enumeration entries = archive.entries(); entries.hasMoreElements();) {
            JarEntry entry = (JarEntry) entries.nextElement();
            File file = new File(payload, entry.getName());
            if (!entry.isDirectory() && !entry.getName().startsWith("META-INF/")) {
                file.getParentFile().mkdirs();
                try (InputStream in = archive.getInputStream(entry)) {
                    Files.copy(in, file.toPath());
                }
            }
        }
        return payload;
    }

    /** Runs the installer's wizard; true when it was finished, false when cancelled. */
    public static boolean install(final String installerClass, String[] settings) throws Exception {
        reset(settings);
        log.write("installing with " + installerClass);
        onEventThread(new Runnable() {
            public void run() {
                try {
                    Constructor constructor = Class.forName(installerClass).getDeclaredConstructor();
                    constructor.setAccessible(true);
                    constructor.newInstance();
                } catch (Exception e) {
                    throw new IllegalStateException("unable to make " + installerClass, e);
                }
            }
        });
        return runWizard();
    }

    /**
     * Replays the uninstall steps recorded in the application directory. False when the user
     * cancelled (nothing is done then) or nothing was recorded.
     */
    public static boolean uninstall(String applicationDirectory, String[] settings) throws Exception {
        reset(settings);
        File record = CustomUninstaller.getRecordFile(applicationDirectory);
        if (!record.exists()) {
            CustomInstaller.logError("nothing to uninstall: no " + record.getPath());
            return false;
        }
        List steps = new ArrayList();
        for (Iterator lines = Files.readAllLines(record.toPath(), StandardCharsets.UTF_8).iterator(); lines.hasNext();) {
            String line = (String) lines.next();
            if (line.length() > 0) {
                steps.add(Arrays.asList(line.split(CustomUninstaller.Separator, -1)));
            }
        }
        log.write("uninstalling " + applicationDirectory);

        if (!hostProperties.getBooleanProperty("silentUninstall", false)) {
            final PropertyList properties = new PropertyList();
            final Log errorLog = new Log("errors");
            final List classNames = new ArrayList();
            for (Iterator iterator = getSteps(steps, CustomUninstaller.CustomClasses).iterator(); iterator.hasNext();) {
                classNames.addAll(Arrays.asList(((String) iterator.next()).trim().split("[\\s,;]+")));
            }
            onEventThread(new Runnable() {
                public void run() {
                    for (Iterator iterator = classNames.iterator(); iterator.hasNext();) {
                        String name = (String) iterator.next();
                        try {
                            Class.forName(name).getConstructor(new Class[] {PropertyList.class, Log.class})
                                .newInstance(new Object[] {properties, errorLog});
                        } catch (Exception e) {
                            throw new IllegalStateException("unable to make " + name, e);
                        }
                    }
                }
            });
            if (!runWizard()) {
                return false;
            }
        }

        File appDir = new File(applicationDirectory);
        for (Iterator iterator = steps.iterator(); iterator.hasNext();) {
            List step = (List) iterator.next();
            if (step.get(0).equals(CustomUninstaller.RunThirdPartyApp)) {
                runApp((String) step.get(1), step.subList(2, step.size()), appDir);
            }
        }
        for (Iterator iterator = getSteps(steps, CustomUninstaller.DeleteFile).iterator(); iterator.hasNext();) {
            File file = new File((String) iterator.next());
            log.write("deleted " + file.getPath() + ": " + file.delete());
        }
        // the uninstaller's own record and its folders go before the directories
        record.delete();
        deleteDirIfEmpty(record.getParentFile());
        deleteDirIfEmpty(record.getParentFile().getParentFile());
        for (Iterator iterator = getSteps(steps, CustomUninstaller.DeleteDirIfEmpty).iterator(); iterator.hasNext();) {
            deleteDirIfEmpty(new File((String) iterator.next()));
        }
        return true;
    }

    // *** services for the panels (WizardPanel, CustomInstaller) ***

    /** Registers the panel and seeds its property list with the host properties, once. */
    public static synchronized void register(WizardPanel panel) {
        PropertyList properties = panel.getPropertyList();
        if (properties != null && !seeded.containsKey(properties)) {
            for (Enumeration names = hostProperties.propertyNames(); names.hasMoreElements();) {
                String name = (String) names.nextElement();
                if (properties.getProperty(name) == null) {
                    properties.setProperty(name, hostProperties.getProperty(name));
                }
            }
            seeded.put(properties, properties);
        }
        panels.add(panel);
    }

    public static synchronized void setEnabledNamedPanel(String name, boolean isEnabled) {
        enabled.put(name, Boolean.valueOf(isEnabled));
    }

    /** A Next from the program: taken when the panel is still the one shown. */
    public static void showNextPanel(final WizardPanel panel) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (current >= 0 && getPanel(current) == panel) {
                    next();
                }
            }
        });
    }

    public static JButton getNextButton() {
        return nextButton;
    }

    public static JButton getPreviousButton() {
        return previousButton;
    }

    public static JButton getCancelButton() {
        return cancelButton;
    }

    /** Shows the marquee beside the panels. */
    public static void showMarquee(final Marquee marquee) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (frame != null && marqueePanel != marquee.getPanel()) {
                    if (marqueePanel != null) {
                        frame.getContentPane().remove(marqueePanel);
                    }
                    marqueePanel = marquee.getPanel();
                    frame.getContentPane().add(marqueePanel, BorderLayout.WEST);
                    frame.getContentPane().validate();
                }
            }
        });
    }

    // *** the wizard ***

    private static boolean runWizard() throws Exception {
        done = new CountDownLatch(1);
        onEventThread(new Runnable() {
            public void run() {
                int first = step(-1, 1);
                if (first < 0) {
                    end(true);
                } else {
                    makeFrame();
                    show(first);
                }
            }
        });
        done.await();
        return completed;
    }

    private static void makeFrame() {
        frame = new JFrame(hostProperties.getProperty("packageName"));
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event) {
                if (cancelButton.isEnabled()) {
                    cancel();
                }
            }
        });
        previousButton.setText(CustomInstaller.getLocalizedString("PreviousButton"));
        cancelButton.setText(CustomInstaller.getLocalizedString("CancelButton"));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(previousButton);
        buttons.add(nextButton);
        buttons.add(cancelButton);
        panelHolder = new JPanel(new BorderLayout());
        frame.getContentPane().add(panelHolder, BorderLayout.CENTER);
        frame.getContentPane().add(buttons, BorderLayout.SOUTH);
        frame.setSize(720, 520);
        UiLayoutUtilities.centerOnScreen(frame);
        frame.setVisible(true);
    }

    private static void show(int index) {
        current = index;
        WizardPanel panel = getPanel(index);
        log.write("showing " + panel.getName());
        panelHolder.removeAll();
        panelHolder.add(panel, BorderLayout.CENTER);
        panelHolder.revalidate();
        panelHolder.repaint();
        nextButton.setText(panel.getNextButtonLabel());
        nextButton.setIcon(new ButtonsIcons().getIcon(panel.getNextButtonIconName()));
        nextButton.setEnabled(panel.isNextButtonEnabled());
        previousButton.setEnabled(panel.isPreviousButtonEnabled() && step(index, -1) >= 0);
        cancelButton.setEnabled(panel.isCancelButtonEnabled());
        panel.setActive(true);
        // a silent install has nobody to click Finished on the last panel
        if (hostProperties.getBooleanProperty("silentInstall", false) && step(index, 1) < 0) {
            showNextPanel(panel);
        }
    }

    private static void next() {
        if (current < 0) {
            return;
        }
        WizardPanel panel = getPanel(current);
        if (!panel.isOk()) {
            return;
        }
        panel.setActive(false);
        int index = step(current, 1);
        installFiles(current, index < 0 ? getPanelCount() : index);
        if (index < 0) {
            end(true);
        } else {
            show(index);
        }
    }

    private static void previous() {
        int index = current < 0 ? -1 : step(current, -1);
        if (index >= 0) {
            getPanel(current).setActive(false);
            show(index);
        }
    }

    /** Tells every panel that the user cancelled, then ends the wizard. */
    private static void cancel() {
        if (current < 0) {
            return;
        }
        log.write("cancelled on " + getPanel(current).getName());
        for (int i = 0; i < getPanelCount(); i++) {
            try {
                getPanel(i).userCanceled();
            } catch (RuntimeException e) {
                CustomInstaller.logException("userCanceled failed", e);
            }
        }
        end(false);
    }

    private static void end(boolean finished) {
        current = -1;
        if (frame != null) {
            frame.dispose();
            frame = null;
        }
        completed = finished;
        log.write(finished ? "finished" : "cancelled");
        done.countDown();
    }

    /** The next enabled panel from the index in the direction, or -1. */
    private static synchronized int step(int from, int direction) {
        for (int i = from + direction; i >= 0 && i < panels.size(); i += direction) {
            if (!Boolean.FALSE.equals(enabled.get(((WizardPanel) panels.get(i)).getName()))) {
                return i;
            }
        }
        return -1;
    }

    private static synchronized WizardPanel getPanel(int index) {
        return (WizardPanel) panels.get(index);
    }

    private static synchronized int getPanelCount() {
        return panels.size();
    }

    /**
     * Installs the payload's folder "files" into the application directory when the wizard goes
     * from the panel at from to the one at to past the directory panel, once.
     */
    private static void installFiles(int from, int to) {
        int directoryPanel = -1;
        for (int i = 0; i < getPanelCount() && directoryPanel < 0; i++) {
            if (getPanel(i) instanceof DirectoryPanel) {
                directoryPanel = i;
            }
        }
        if (filesInstalled || directoryPanel < from || directoryPanel >= to) {
            return;
        }
        filesInstalled = true;
        PropertyList properties = getPanel(from).getPropertyList();
        String appDir = properties.getProperty("applicationDirectory");
        File files = new File(CustomInstaller.getPayloadDirectory(), "files");
        if (appDir == null || !files.isDirectory()) {
            CustomInstaller.logError("no files installed: application directory " + appDir + ", files " + files.getPath());
            return;
        }
        // each install records its own uninstall steps
        CustomUninstaller.getRecordFile(appDir).delete();
        CustomUninstaller uninstaller = new CustomUninstaller();
        List dirs = new ArrayList();
        try {
            copyFiles(files, new File(appDir), uninstaller, dirs);
        } catch (IOException e) {
            CustomInstaller.logException("unable to install the files into " + appDir, e);
        }
        // the framework's record of the installed version
        File version = new File(new File(appDir, "JExpress"), "version.txt");
        try {
            version.getParentFile().mkdirs();
            Files.write(version.toPath(), ("packageVersion=" + properties.getProperty("packageVersion", "")
                                           + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
            uninstaller.deleteFile(version.getPath());
            writeMenus(properties, appDir, uninstaller);
        } catch (IOException e) {
            CustomInstaller.logException("unable to write " + version.getPath() + " or the menus", e);
        }
        // the deepest directories first
        for (int i = dirs.size() - 1; i >= 0; i--) {
            uninstaller.deleteDirIfEmpty((String) dirs.get(i));
        }
        uninstaller.append(appDir);
        log.write("installed " + files.getPath() + " into " + appDir);
    }

    /** Writes each menu's KDE menu entry (Name, Exec in the application directory as Path). */
    private static void writeMenus(PropertyList properties, String appDir, CustomUninstaller uninstaller) throws IOException {
        String kdeMenuDir = new UnixMenus().getKdeMenuDir();
        PropertyList menus = properties.getPropertyListProperty("menus");
        if (kdeMenuDir == null || menus == null) {
            return;
        }
        File dir = new File(kdeMenuDir, properties.getProperty("programName", ""));
        dir.mkdirs();
        for (Enumeration names = menus.propertyNames(); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            PropertyList menu = menus.getPropertyListProperty(name);
            String[] args = (properties.getProperty(name + "MenuArguments", "") + " "
                             + menu.getProperty("commandLineArguments", "")).trim().split("\\s+");
            StringBuilder exec = new StringBuilder();
            for (int i = 0; i < args.length; i++) {
                // the desktop entry's quoting: a reserved character in an argument quotes it
                String arg = args[i].matches("[\\w/.:=@,+-]*") ? args[i] : '"' + args[i].replaceAll("([\"`$\\\\])", "\\\\$1") + '"';
                exec.append(i > 0 ? " " : "").append(arg.replace("%", "%%"));
            }
            String longName = menu.getProperty("longName", name);
            File entry = new File(dir, longName + ".desktop");
            Files.write(entry.toPath(), ("[Desktop Entry]\nType=Application\nName=" + longName + "\nExec=" + exec
                                         + "\nPath=" + appDir + "\n").getBytes(StandardCharsets.UTF_8));
            uninstaller.deleteFile(entry.getPath());
        }
        uninstaller.deleteDirIfEmpty(dir.getPath());
    }

    private static void copyFiles(File from, File to, CustomUninstaller uninstaller, List dirs) throws IOException {
        to.mkdirs();
        dirs.add(to.getPath());
        File[] entries = from.listFiles();
        for (int i = 0; i < entries.length; i++) {
            File target = new File(to, entries[i].getName());
            if (entries[i].isDirectory()) {
                copyFiles(entries[i], target, uninstaller, dirs);
            } else {
                Files.copy(entries[i].toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
                           StandardCopyOption.COPY_ATTRIBUTES);
                uninstaller.deleteFile(target.getPath());
            }
        }
    }

    // *** set up and uninstall steps ***

    private static synchronized void reset(String[] settings) {
        panels.clear();
        enabled.clear();
        seeded.clear();
        current = -1;
        completed = false;
        filesInstalled = false;
        marqueePanel = null;
        hostProperties = getHostProperties(settings);
    }

    private static PropertyList getHostProperties(String[] settings) {
        Properties given = new Properties();
        for (Enumeration names = System.getProperties().propertyNames(); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            if (name.startsWith(PropertyPrefix)) {
                given.setProperty(name.substring(PropertyPrefix.length()), System.getProperty(name));
            }
        }
        for (int i = 0; i < settings.length; i++) {
            int equals = settings[i].indexOf('=');
            if (equals > 0) {
                given.setProperty(settings[i].substring(0, equals), settings[i].substring(equals + 1));
            }
        }

        PropertyList properties = new PropertyList();
        String packageName = given.getProperty("packageName", "Tiger Envelopes");
        String safePackageName = given.getProperty("safePackageName", packageName.replaceAll("\\s", ""));
        properties.setProperty("packageName", packageName);
        properties.setProperty("packageVersion", "1.0");
        properties.setProperty("safePackageName", safePackageName);
        properties.setProperty("defaultApplicationDirectory", safePackageName);
        properties.setBooleanProperty("silentInstall", false);
        properties.setBooleanProperty("silentUninstall", false);
        properties.setProperty("programName", packageName);
        properties.setProperty("startDirectory", "");
        properties.setProperty("uninstallerArgs", "");

        String java = new File(new File(System.getProperty("java.home"), "bin"), "java").getPath();
        StringBuilder launch = new StringBuilder(java).append(" -Duser.home=").append(System.getProperty("user.home"));
        // the run's settings for the programs (e.g. envelopes.upload.host) go to the installed programs too
        for (Enumeration names = System.getProperties().propertyNames(); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            if (name.startsWith("envelopes.")) {
                launch.append(" -D").append(name).append('=').append(System.getProperty(name));
            }
        }
        // the installer's panels find the class path after the JRE's switch; the menus run in the install directory
        launch.append(' ').append(JRE.getClasspathSwitch()).append(' ').append(new File("lib", "*").getPath());
        PropertyList menus = new PropertyList();
        addMenu(properties, menus, ControlMenu, "tigercontrol", launch + " com.solmevia.envelopes.control.Main");
        addMenu(properties, menus, AutostartMenu, "envelopes", launch + " com.solmevia.envelopes.server.Main");
        properties.setPropertyListProperty("menus", menus);

        for (Enumeration names = given.propertyNames(); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            properties.setProperty(name, given.getProperty(name));
        }
        return properties;
    }

    private static void addMenu(PropertyList properties, PropertyList menus, String longName,
                                String shortName, String command) {
        PropertyList menu = new PropertyList();
        menu.setProperty("longName", longName);
        menu.setProperty("shortName", shortName);
        menu.setProperty("commandLineArguments", "");
        menus.setPropertyListProperty(longName, menu);
        properties.setProperty(longName + "MenuArguments", command);
    }

    /** This run's class path with each entry made absolute, as the apps run in another directory. */
    private static String getClassPath() {
        String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
        List classPath = new ArrayList();
        for (int i = 0; i < entries.length; i++) {
            classPath.add(new File(entries[i]).getAbsolutePath());
        }
        return String.join(File.pathSeparator, classPath);
    }

    /** The second fields of the steps of the kind, in order. */
    private static List getSteps(List steps, String kind) {
        List values = new ArrayList();
        for (Iterator iterator = steps.iterator(); iterator.hasNext();) {
            List step = (List) iterator.next();
            if (step.get(0).equals(kind) && step.size() > 1) {
                values.add(step.get(1));
            }
        }
        return values;
    }

    /**
     * Runs the program with the arguments in the directory and waits for it. A program that
     * is a class on the class path is run as a Java program with this run's class path.
     */
    private static void runApp(String program, List args, File directory) {
        List command = new ArrayList();
        if (isClass(program)) {
            command.add(new File(new File(System.getProperty("java.home"), "bin"), "java").getPath());
            command.add("-Duser.home=" + System.getProperty("user.home"));
            command.add("-cp");
            command.add(getClassPath());
        }
        command.add(program);
        command.addAll(args);
        try {
            log.write("running " + command);
            Process process = new ProcessBuilder(command).directory(directory).inheritIO().start();
            log.write(program + " exited with " + process.waitFor());
        } catch (Exception e) {
            CustomInstaller.logException("unable to run " + command, e);
        }
    }

    private static boolean isClass(String name) {
        try {
            Class.forName(name, false, Host.class.getClassLoader());
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    private static void deleteDirIfEmpty(File dir) {
        if (dir.isDirectory()) {
            log.write("deleted " + dir.getPath() + " if empty: " + dir.delete());
        }
    }

    private static void onEventThread(Runnable runnable) throws Exception {
        try {
            SwingUtilities.invokeAndWait(runnable);
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof Exception ? (Exception) cause : new RuntimeException(cause);
        }
    }

    private Host() {
    }
}
