package com.solmevia.installer;

import com.valbeza.JExpress.Installer.CustomInstaller;
import com.valbeza.JExpress.Installer.CustomUninstaller;
import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.Installer.StatusPanel;
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.io.Log;
import com.valbeza.runtime.JRE;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.UnixCommands;
import com.valbeza.util.PropertyList;
import com.solmevia.io.LogFile;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

/**
    Install a copy of the installer, so the control panel can run it again
    (PreControlPanel looks for JExpress/install and JExpress/install.jar in
    the installation directory). The install script runs the installer's
    archive with the JVM and options of the Tiger Envelopes menu.
 */
public final class ConfigInstaller extends StatusPanel
                                   implements
                                      Runnable,
                                      InstallPropertyNames,
                                      JExpressConstants,
                                      TigerInstallerAttributes,
                                      TigerPanelNames
{
    private static final String InstallerArchive = "install.jar";
    private static final String InstallerScript = "install";

    private static final LogFile log = new LogFile();

    private final Log errorLog;

    private final boolean init() {

        boolean ok = true;

        String configuringMessage = Localize.strings().getString("Configuring");
        String statusMessage = Localize.strings().getString("ConfigInstaller");
        String barMessage = Localize.strings().getString("UpdatingFile", statusMessage);

        initPanel(configuringMessage, statusMessage, barMessage);

        return ok;
    }

    public final void setActive(boolean active) {
        if (active) {
            Thread thread = new Thread(this);
            thread.start();
        }
    }

    public final void run() {

        try {
            startProgressBar();
            configInstaller();
        }
        catch (Exception e) {
            log.print(e);
        }

        pauseProgressBar();

        showNextPanel();
    }

    public final String getName() {
        return "ConfigInstaller";
    }

    private final boolean configInstaller() {

        boolean ok = false;

        String applicationDirectory = getPropertyList().getProperty("applicationDirectory");

        if (applicationDirectory == null) {
            logError("The installation directory is not defined.");
        }
        else {
            File jexpressDir = new File(applicationDirectory, "JExpress");
            jexpressDir.mkdirs();

            File archive = new File(jexpressDir, InstallerArchive);
            File script = new File(jexpressDir, InstallerScript);

            ok = copyArchive(archive) && writeScript(script, archive);

            if (ok) {
                customizeUninstaller(applicationDirectory, archive, script);
            }
        }

        return ok;
    }

    /**
        Copy the installer's archive out of the installer.
     */
    private final boolean copyArchive(File archive) {

        boolean ok = false;

        CustomInstaller.extractFile(InstallerArchive);
        File extracted = new File(CustomInstaller.getTempDirectory(), InstallerArchive);

        if (extracted.exists()) {
            try {
                archive.delete();
                FileSystem.copyFile(extracted, archive);
                ok = true;
                log.println("copied " + extracted.getPath() + " to " + archive.getPath());
            }
            catch (Exception e) {
                log.print(e);
            }
        }
        else {
            logError("no installer archive to copy: " + extracted.getPath());
        }

        return ok;
    }

    /**
        The install script runs the archive with the Tiger Envelopes menu's
        program and JVM options.
     */
    private final boolean writeScript(File script, File archive) {

        boolean ok = false;

        List controlArgs = InstallerUtils.getInstance().getMenuArguments(getPropertyList(), "Tiger Envelopes");

        if (controlArgs == null || controlArgs.isEmpty()) {
            log.println("unable to get Tiger Envelopes's properties");
        }
        else {
            StringBuffer command = new StringBuffer();
            Iterator iterator = controlArgs.iterator();
            command.append((String)iterator.next());
            while (iterator.hasNext()) {
                String arg = (String)iterator.next();
                if (arg.equals(JRE.getClasspathSwitch())) {
                    // the archive brings its own class path
                    if (iterator.hasNext()) {
                        iterator.next();
                    }
                }
                else if (arg.equals("com.solmevia.envelopes.control.Main")) {
                    command.append(" -jar \"").append(archive.getPath()).append('"');
                }
                else {
                    command.append(' ').append(arg);
                }
            }

            try {
                PrintWriter writer = new PrintWriter(new FileWriter(script));
                if (OS.isUnix()) {
                    writer.println("#!/bin/sh");
                }
                writer.println(command);
                writer.close();

                if (OS.isUnix()) {
                    UnixCommands.chmod("0755", script.getPath());
                }
                ok = true;
                log.println("wrote " + script.getPath() + ": " + command);
            }
            catch (Exception e) {
                log.print(e);
            }
        }

        return ok;
    }

    /**
        The uninstaller removes the installed installer.
     */
    private final void customizeUninstaller(String appDir, File archive, File script) {

        CustomUninstaller customUninstaller = new CustomUninstaller();
        customUninstaller.deleteFile(script.getPath());
        customUninstaller.deleteFile(archive.getPath());
        customUninstaller.deleteDirIfEmpty(script.getParent());
        customUninstaller.append(appDir);
        log.println("set up to delete the installer during uninstall");
    }

    private final void logError(String error) {
        log.println(error);
        if (errorLog != null) {
            errorLog.write(error);
        }
    }

    public ConfigInstaller(PropertyList properties, Log errorLog) {

        super(properties, errorLog);

        this.errorLog = errorLog;

        init();
    }
}
