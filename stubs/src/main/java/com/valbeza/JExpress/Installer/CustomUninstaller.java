/*
 * Stand-in for com.valbeza.JExpress.Installer.CustomUninstaller (the JExpress installer
 * framework, a host program that is not to be had): records what the installed uninstaller
 * is to do. The calls collect steps; prepend(appDir) / append(appDir) then write them before /
 * after the steps already recorded in <appDir>/JExpress/uninstaller/uninstall.txt, one step a
 * line, its fields separated by tabs:
 *   deleteFile <path>               deleteDirIfEmpty <path>
 *   runThirdPartyApp <program> <arg>...   customClasses <class names>
 * The host runner (com.valbeza.JExpress.Host) starts a new file for each install, when it installs
 * the files; its uninstall mode replays the file.
 */
package com.valbeza.JExpress.Installer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class CustomUninstaller {
    public static final String DeleteFile = "deleteFile";
    public static final String DeleteDirIfEmpty = "deleteDirIfEmpty";
    public static final String RunThirdPartyApp = "runThirdPartyApp";
    public static final String CustomClasses = "customClasses";
    public static final String Separator = "\t";

    private final List steps = new ArrayList();

    public CustomUninstaller() {
    }

    /** The file the uninstall steps of the application directory are recorded in. */
    public static File getRecordFile(String applicationDirectory) {
        File dir = new File(new File(applicationDirectory, "JExpress"), "uninstaller");
        return new File(dir, "uninstall.txt");
    }

    public void deleteFile(String path) {
        steps.add(DeleteFile + Separator + path);
    }

    public void deleteDirIfEmpty(String path) {
        steps.add(DeleteDirIfEmpty + Separator + path);
    }

    /** Runs the program with the arguments, in the application directory. */
    public void runThirdPartyApp(String program, String[] args) {
        StringBuilder step = new StringBuilder(RunThirdPartyApp).append(Separator).append(program);
        for (int i = 0; args != null && i < args.length; i++) {
            step.append(Separator).append(args[i]);
        }
        steps.add(step.toString());
    }

    /** The panel classes (WizardPanels) the uninstaller shows, separated by blanks or commas. */
    public void setCustomClasses(String classNames) {
        steps.add(CustomClasses + Separator + classNames);
    }

    public void prepend(String applicationDirectory) {
        write(applicationDirectory, true);
    }

    public void append(String applicationDirectory) {
        write(applicationDirectory, false);
    }

    private void write(String applicationDirectory, boolean first) {
        File file = getRecordFile(applicationDirectory);
        try {
            List lines = new ArrayList();
            if (file.exists()) {
                lines.addAll(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
            }
            lines.addAll(first ? 0 : lines.size(), steps);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
            steps.clear();
        } catch (IOException e) {
            CustomInstaller.logException("unable to record the uninstall steps in " + file.getPath(), e);
        }
    }
}
