/*
 * Runs the resource checker on the directory given as the first argument. Control keys come from
 * the control Localize and server keys from the util Localize, while the installer lookup always
 * returns null. Logs are set up before any checking, under the data directory's logs/test folder,
 * with errors also written to a separate file.
 */
package com.solmevia.envelopes.control.test;

import com.solmevia.envelopes.control.Localize;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.io.File;

final class TestControlResources extends AbstractVerifyResources
{
    /**
     * Null until setupLogs runs, so both getters return null before main has called it.
     */
    private static Log log;
    private static Log errorLog;


    public static final void main( String[] args )
    {
        setupLogs();
        if (args.length >= 1)
        {
            AbstractVerifyResources verify = new TestControlResources();
            verify.examineResources(args[0]);
        }
        else
        {
            System.out.println("usage: TestControlResources <dirname>");
        }
    }


    protected final Log getLog()
    {
        return log;
    }


    protected final Log getErrorLog()
    {
        return errorLog;
    }


    protected final String getControlResource(String key)
    {
        return Localize.strings().getString(key);
    }


    protected final String getInstallerResource(String key)
    {
        // Always null, so every key checked against the installer set is reported missing.
        return null;
    }


    protected final String getServerResource(String key)
    {
        return com.solmevia.util.Localize.strings().getString(key);
    }


    private static final void setupLogs()
    {
        File logDir = new File(EnvelopesOptions.getEnvelopesDataDir(), "logs");
        File testLogDir = new File(logDir, "test");
        // The directory is set before the two LogFile instances are created in the lines below.
        LogFile.setLogsDirectory(testLogDir.getPath());
        log = new LogFile();
        errorLog = new LogFile("control.res.errors");
    }

}
