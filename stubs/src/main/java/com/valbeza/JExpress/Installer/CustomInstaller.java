/*
 * Stand-in for com.valbeza.JExpress.Installer.CustomInstaller (the JExpress installer framework,
 * a host program that is not to be had): the services the framework offers its panels.
 * - The installer's payload (the files packed into the installer) is a plain folder named by
 *   the system property jexpress.payload (default: the folder "payload" in the current
 *   directory). extractFile copies a file of it into the temporary directory, which is
 *   com.valbeza.io.TempFiles' default directory; getResourceAsStream reads a file of the
 *   payload, else a resource on the class path.
 * - The framework's own strings (button labels, directory questions) are the string table
 *   resources/english.jexpress.res (com.valbeza.ui.LocaleTranslator); a missing key is
 *   returned as it is.
 * - Errors go to the framework's error log, the Log "errors".
 * - The marquee is shown beside the panels of the host runner's window.
 * This product installs one component into one directory.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.Host;
import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;
import com.valbeza.ui.LocaleTranslator;
import com.valbeza.ui.Marquee;

import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class CustomInstaller {
    private static LocaleTranslator strings = null;
    private static Log errorLog = null;
    private static Marquee marquee = null;

    /** The payload folder: the system property jexpress.payload, else ./payload. */
    public static File getPayloadDirectory() {
        return new File(System.getProperty("jexpress.payload", "payload"));
    }

    /** Copies the named file of the payload into the temporary directory. */
    public static void extractFile(String filename) {
        File from = new File(getPayloadDirectory(), filename);
        File to = new File(getTempDirectory(), filename);
        try {
            to.getParentFile().mkdirs();
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            logException("unable to extract " + from.getPath(), e);
        }
    }

    public static String getTempDirectory() {
        return TempFiles.getDefaultDirectory().getPath();
    }

    public static synchronized String getLocalizedString(String key) {
        String value = getStrings().getString(key);
        return value == null ? key : value;
    }

    /** The string with %VARIABLE% replaced by the value. */
    public static synchronized String getLocalizedString(String key, String variable) {
        String value = getStrings().getString(key, variable);
        return value == null ? key : value;
    }

    /** The language of the framework's strings, e.g. "english". */
    public static synchronized String getLanguage() {
        return getStrings().getActiveLanguage();
    }

    public static Font getBoldFont(Font font) {
        return font.deriveFont(Font.BOLD);
    }

    /** The named file of the payload, else the resource on the class path, else null. */
    public static InputStream getResourceAsStream(String name) {
        File file = new File(getPayloadDirectory(), name);
        if (file.isFile()) {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                logException("unable to read " + file.getPath(), e);
            }
        }
        return CustomInstaller.class.getClassLoader().getResourceAsStream(name);
    }

    public static synchronized void logError(String message) {
        if (errorLog == null) {
            errorLog = new Log("errors");
        }
        errorLog.write(message);
    }

    public static void logException(String message, Throwable e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace, true));
        logError(message + System.lineSeparator() + trace);
    }

    public static boolean multipleDirInstall() {
        return false;
    }

    public static boolean multipleComponents() {
        return false;
    }

    /** The installer's marquee; updateMarquee shows it. */
    public static synchronized Marquee getMarquee() {
        if (marquee == null) {
            marquee = new Marquee();
        }
        return marquee;
    }

    public static void updateMarquee(Marquee window) {
        Host.showMarquee(window);
    }

    private static LocaleTranslator getStrings() {
        if (strings == null) {
            strings = new LocaleTranslator(".jexpress.res");
        }
        return strings;
    }
}
