/*
 * Runs an uninstall sequence for the Envelopes server as a standalone program. main points the log
 * at the data directory's logs/uninstaller folder, then restoreConfig asks the server to stop,
 * uploads a feedback report and an anonymized log bundle when their files exist, removes the Mac
 * OS X autostart entry, and deletes log and data files. Whether the server actually stopped
 * decides how much deleteFiles removes, so stopEnvelopes runs first. The static log is shared by
 * every method and must be set by setupLogs before anything logs.
 */
package com.solmevia.uninstaller;

import com.valbeza.io.FileSystem;
import com.valbeza.runtime.OS;
import com.solmevia.envelopes.control.ControlConstants;
import com.solmevia.envelopes.control.EnvelopesServer;
import com.solmevia.envelopes.control.PrepareBugReport;
import com.solmevia.envelopes.control.UploadFile;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.io.File;

public class UninstallTiger implements ControlConstants {

    /**
     * Assigned once in setupLogs; every method writes through it.
     */
    private static Log log;

    public static void main(String[] args) {
        setupLogs();

        UninstallTiger uninstallTiger = new UninstallTiger();
        // -1 signals failure and becomes 0 only when restoreConfig returns true.
        int result = -1;
        if (uninstallTiger.restoreConfig()) {
            result = 0;
        }

        exit(result);
    }

    protected boolean restoreConfig() {
        boolean ok = false;

        log.println("Restoring configuration...");

        try {
            // The stop result is carried to deleteFiles at the end. An exception in any later step
            // skips the remaining steps and leaves ok false.
            boolean stoppedEnvelopes = stopEnvelopes();

            sendFeedback();

            sendAnonymizedLogs();

            // remove Envelopes from OS X settings...
            removeAutoStart();

            // delete Envelopes files...
            deleteFiles(stoppedEnvelopes);
            // Reached only when no step threw; uploads or deletions that merely log false still
            // count as success.
            ok = true;
        }
        catch (Exception e) {
            log.print(e);
        }

        return ok;
    }

    private final void sendFeedback() {
        File dataDir = EnvelopesOptions.getEnvelopesDataDir();
        File feedbackReport = new File(dataDir, "tiger-feedback.txt");

        String feedbackUrl = "http://www.uninstall-reports.example/cgi-bin/feedback-report.pl";
        boolean ok = uploadReport(feedbackReport.getPath(), feedbackUrl);
        log.println("uploaded feedback: "+ok);

        // The report is deleted whether or not the upload worked.
        ok = feedbackReport.delete();
        log.println("deleted report: "+ok);
    }

    private final void sendAnonymizedLogs() {
        File dataDir = EnvelopesOptions.getEnvelopesDataDir();
        File uninstallerReport = new File(dataDir, "uninstaller.report.txt");
        if (uninstallerReport.exists()) {
            log.println("uploading anonymized logs");

            // prepare for uploading the logs...
            PrepareBugReport prep = new PrepareBugReport();

            // A copy is kept beside the report before the logs are prepared; copy errors are
            // swallowed inside copyReport.
            copyReport(uninstallerReport);

            boolean ok = prep.prepareLogs();
            log.println("finished anoymizing logs: "+ok);
            if (ok) {
                // upload the report...

                String zipPathname = prep.getZipPathname();
                File zipFile = new File(zipPathname);

                String reportUrl = "http://www.uninstall-reports.example/cgi-bin/bugreport.pl";
                ok = uploadReport(zipPathname, reportUrl);
                log.println("uploaded anonymized logs: "+ok);

                // The zip is removed even when its upload failed.
                ok = zipFile.delete();
                log.println("deleted anonymized logs: "+ok);
            }

            // The original report is deleted whether or not anonymizing succeeded.
            ok = uninstallerReport.delete();
            log.println("deleted report: "+ok);
        }
    }

    private final void copyReport(File uninstallerReport) {
        // save a copy of the report in an "anonymized-report" directory
        try {
            File reportDir = new File(uninstallerReport.getParent(), "anonymized-report");
            // The mkdirs result is not checked; if the copy then fails, the empty catch below
            // hides it.
            reportDir.mkdirs();
            FileSystem.copyFile(uninstallerReport, reportDir);
        }
        catch (Exception ignore) {
        }
    }

    /**
     * Uploads the report file to the given URL, if the file exists.
     */
    private final boolean uploadReport(String pathname, String toUrl) {
        boolean ok = false;

        File report = new File(pathname);
        // A missing file returns false without any network attempt.
        if (report.exists()) {
            UploadFile upload = new UploadFile();
            ok = upload.send(pathname, toUrl);
            log.println("sent: "+pathname);
        }
        else {
            log.println("report doesn't exist: "+pathname);
        }

        return ok;
    }

    private final void removeAutoStart() {
        // remove Envelopes from OS X settings...
        if (OS.isMacOsX()) {
            RestoreMac restoreMac = new RestoreMac();
            restoreMac.removeAutoStartCommand();
        }
    }

    private final boolean stopEnvelopes() {
        boolean ok = false;

        // isUp is checked before each 30000 ms sleep, so waiting is capped at six sleeps. Example:
        // if the server is down at the third check (counter 2), the loop ends after two sleeps, 60
        // seconds.
        final int MaxCount = 6; // (6 * 30000 = 3 minutes)

        try {
            EnvelopesServer.stop();
            log.println("requested Envelopes stop");

            for (int counter = 0; counter < MaxCount && EnvelopesServer.isUp(); counter++) {
                // sleep for half a minute...
                Thread.sleep(30000);
            }
        }
        catch (Exception t) {
            log.print(t);
        }

        // Status is queried again even after an exception, so a thrown stop or sleep alone does
        // not mean failure.
        ok = EnvelopesServer.isDown();
        log.println("Envelopes stopped "+ok);

        return ok;
    }

    /**
     * Remove the envelopes logs and the restarter file
     */
    private final void deleteFiles(boolean stoppedEnvelopes) {
        File envelopesDir = EnvelopesOptions.getEnvelopesDataDir();
        if (envelopesDir != null && envelopesDir.exists()) {
            File logsDir = new File(envelopesDir, "logs");

            if (!stoppedEnvelopes) {
                // do a manual deletion, since we didn't actually stop
                String[] filenames = logsDir.list();
                for (int i = 0; i < filenames.length; i++) {
                    String filename = filenames[i];
                    // While the server runs, the uninstaller and server subdirectories are kept;
                    // uninstaller holds this run's own log.
                    if (okToDelete(filename, stoppedEnvelopes)) {
                        File f = new File(logsDir, filename);
                        FileSystem.removeDirectory(f);
                    }
                    else {
                        log.println("didn't delete "+filename+" because envelopes is still running");
                    }
                }

                // restarter.xml is left in place because the server is still running.
                log.println("didn't delete restarter.xml and uninstaller logs");
            }
            else {
                // OK, envelopes was stopped, let's go for the whole works...
                FileSystem.removeDirectory(logsDir);

                // delete data file...
                File restarterFile = new File(envelopesDir, "restarter.xml");
                // The delete result is ignored.
                restarterFile.delete();
            }
        }
    }

    /**
     * A file is OK to delete if it's not the uninstaller log, or the
     * server log.
     */
    private final boolean okToDelete(String subdirectoryName, boolean stoppedEnvelopes) {
        boolean ok = true;

        // With the server stopped every name passes; otherwise only the exact names "uninstaller"
        // and "server" are kept.
        if (!stoppedEnvelopes &&
                (subdirectoryName.equals("uninstaller") ||
                 subdirectoryName.equals("server"))) {
            ok = false;
        }

        return ok;
    }

    /**
     * Set up logging.
     */
    private final static void setupLogs() {
        File logDir = new File(EnvelopesOptions.getEnvelopesDataDir(), "logs");
        File uninstallLogDir = new File(logDir, "uninstaller");
        // The directory must be set before the LogFile is built so this run logs into
        // logs/uninstaller, the folder deleteFiles spares while the server runs.
        LogFile.setLogsDirectory(uninstallLogDir.getPath());

        log = new LogFile();
    }

    private final static void exit(int result) {
        // Elsewhere the status is 0 on success and -1 on failure.
        if (OS.isMacOsX()) {
            // always exit with status 0 on Mac OS X
            System.exit(0);
        }
        else {
            System.exit(result);
        }
    }

}
