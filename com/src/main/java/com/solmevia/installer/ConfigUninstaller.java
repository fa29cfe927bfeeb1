/*
 * Prepares the uninstaller as one installer panel. When the panel becomes active it runs on its
 * own thread and reads the install directory that earlier panels stored in the shared property
 * list. It then sets up a CustomUninstaller with a follow-up class, an optional program to run,
 * and commands prepended to the uninstaller in that directory. The program and its arguments come
 * from the installer's menu arguments for the control program: the first entry is the program, and
 * the rest are rewritten to launch an uninstall class with an extended classpath. The panel moves
 * on to the next one whether or not this succeeds.
 */
package com.solmevia.installer;

import com.valbeza.JExpress.Installer.CustomUninstaller;
import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.Installer.StatusPanel;
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.runtime.JRE;
import com.valbeza.util.PropertyList;
import com.valbeza.util.StringArray;
import com.solmevia.envelopes.control.ControlConstants;
import com.solmevia.envelopes.io.Options;
import com.solmevia.envelopes.server.Constants;
import com.solmevia.io.LogFile;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
    Customize the uninstaller.
 */
public final class ConfigUninstaller extends StatusPanel
                                     implements
                                        Runnable,
                                        InstallPropertyNames,
                                        JExpressConstants,
                                        TigerInstallerAttributes,
                                        TigerPanelNames,
                                        ControlConstants,
                                        Constants,
                                        Options
{
    /**
     * Static, so every instance writes progress and argument details to the same log; logError
     * also copies its messages to errorLog.
     */
    private static final LogFile log = new LogFile();
    
    /**
     * Kept here so logError can write to it; it may be null, which logError checks.
     */
    private final Log errorLog;

    /**
     * Always returns true; it only gives the status panel its localized title, status line and
     * progress bar text, and it is called once from the constructor.
     */
    private final boolean init() {
    
        boolean ok = true;

        String configuringMessage = Localize.strings().getString("Configuring");
        String statusMessage = Localize.strings().getString("ConfigUninstaller");
        // The bar text is the UpdatingFile string with the status message passed in as its
        // argument.
        String barMessage = Localize.strings().getString("UpdatingFile", statusMessage);
        
        initPanel(configuringMessage, statusMessage, barMessage);

        return ok;
    }
    
    public final void setActive(boolean active) {
        // Each activation with true starts a new thread, so the setup runs off the caller's
        // thread; activating again starts another run.
        if (active) {
            Thread thread = new Thread(this);
            thread.start();
        }
    }

    public final void run() {
    
        // An exception from the setup is only logged, so the progress bar is still paused and the
        // next panel still shown afterwards.
        try {
            startProgressBar();
            configUninstaller();
        }
        catch (Exception e) {
            log.print(e);
        }

        pauseProgressBar();
        
        showNextPanel();
    }
    
    public final String getName() {
        return "ConfigUninstaller";
    }
    
    /**
     * Returns false when applicationDirectory is unset, but run ignores the result. FindEnvelopes
     * and FindAutoConfigData are the panels that store this property.
     */
    private final boolean configUninstaller() {
    
        boolean ok = true;

        String applicationDirectory = getPropertyList().getProperty("applicationDirectory");
        
        if (applicationDirectory == null) {
            ok = false;
            logError("The installation directory is not defined.");
        }
        else {
            customizeUninstaller(applicationDirectory);
        }

        return ok;
    }

    private final void customizeUninstaller(String appDir) {

        String programName = null;
        StringArray stringArray = null;
        
        // The first element of this list is the program to launch, and the remaining elements are
        // its arguments.
        List controlArgs = InstallerUtils.getInstance().getMenuArguments(getPropertyList(), "Tiger Envelopes");
        
        if (controlArgs == null) {
            log.println("unable to get Tiger Envelopes's properties");
        }
        else {
            Iterator iterator = controlArgs.iterator();
            
            if (iterator == null) {
                log.println("unable to get the arguments");
            }
            else {
                // Both helpers read from one iterator, so getProgramName must run first to consume
                // the program name and leave only the arguments for getArgs.
                programName = getProgramName(iterator);
                stringArray = getArgs(iterator);
            }
        }
        
        // Runs even when the arguments could not be read; a null or empty program name skips only
        // the third-party run step, and the custom class and prepend steps still happen.
        customizeUninstaller(appDir, programName, stringArray);
    }
    
    private final void customizeUninstaller(String appDir, String programName, StringArray stringArray) {
    
        final String CustomUninstallerClasses = "com.solmevia.uninstaller.Feedback";
    
        CustomUninstaller customUninstaller = new CustomUninstaller();
        
        // add custom program to execute after the main uninstaller runs
        customUninstaller.setCustomClasses(CustomUninstallerClasses);
        log.println("set customClasses: " + CustomUninstallerClasses);

        // add command to run the tigercontrol program with the right arguments
        if (programName != null && programName.length() > 0 && stringArray != null) {
            String[] args = stringArray.getStrings();
            customUninstaller.runThirdPartyApp(programName, args);
            log.println("run " + programName + ' ' + args);
        }
        
        // prepend the tigercontrol command into the installed uninstaller
        customUninstaller.prepend(appDir);
        log.println("prepend commands to uninstaller in " + appDir);
    }

    /**
     * Returns the next element, or an empty string when the iterator is already exhausted;
     * advancing the shared iterator is part of what it does.
     */
    private final String getProgramName(Iterator argsIterator) {

        String programName = "";
        
        // name of the program
        if (argsIterator.hasNext()) {
            programName = (String)argsIterator.next();
            log.println("programName: " + programName);
        }

        return programName;
    }
    
    /**
     * Copies each remaining argument in order with two rewrites: the control program's main class
     * is swapped for the uninstall class, and the one argument right after the classpath switch
     * gets the uninstaller directory appended. For example, with switch -cp and separators ':' and
     * '/', the list [-cp, lib/app.jar, com.solmevia.envelopes.control.Main, x] becomes [-cp,
     * lib/app.jar:JExpress/uninstaller, com.solmevia.uninstaller.UninstallTiger, x].
     */
    private final StringArray getArgs(Iterator controlArgsIterator) {

        final String ClasspathSwitch = JRE.getClasspathSwitch(); // -classpath or -cp

        // Set when the switch is seen and cleared after one use, so only the argument immediately
        // after the switch is changed.
        boolean nextLineClasspath = false;
    
        StringArray stringArray = new StringArray();

        // arguments used by the program
        while (controlArgsIterator.hasNext()) {
            String arg = (String)controlArgsIterator.next();
            if (arg.equals("com.solmevia.envelopes.control.Main")) {
                stringArray.addItem("com.solmevia.uninstaller.UninstallTiger");
                log.println("arg: " + "com.solmevia.uninstaller.UninstallTiger");
            }
            // Adjust the classpath if this is where it is.
            else if (arg.equals(ClasspathSwitch)) {
                nextLineClasspath = true;
                stringArray.addItem(arg);
                log.println("arg: " + arg);
            }
            // best guess that this is the classpath
            // that follows after the classpath switch
            else if (nextLineClasspath) {
                String restoreClasspath = File.pathSeparator + "JExpress" + File.separator + "uninstaller";
                StringBuffer newArg = new StringBuffer(arg);
                newArg.append(restoreClasspath);
                arg = newArg.toString();
                nextLineClasspath = false;
                stringArray.addItem(arg);
                log.println("arg: " + arg);
            }
            else {
                stringArray.addItem(arg);
                log.println("arg: " + arg);
            }
        }
    
        return stringArray;
    }

    private final void logError(String error) {
        // do not assume that either the log or errorLog files exist
        // because something might have gone wrong
        log.println(error);
        if (errorLog != null) {
            errorLog.write(error);
        }
    }

    /**
     * The properties passed in are the list shared by all panels, from which configUninstaller
     * later reads applicationDirectory.
     */
    public ConfigUninstaller(PropertyList properties, Log errorLog) {

        super(properties, errorLog);

        this.errorLog = errorLog;

        init();
    }
}
