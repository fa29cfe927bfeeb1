package com.solmevia.envelopes.client;

import com.solmevia.envelopes.io.EmailAccounts;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.util.List;

/**
 * KMail adapter. Settings are read through KMailRead and written through KMailWrite, and each call
 * builds its own reader or writer.
 */
final class KMailClient extends AbstractMailClient implements KMailConstants {

    /* instance variables */
    private static final Log log   = new LogFile();

    /* **************************************************
     * get/set
     * **************************************************
     */

    public final String getClientName() {
        return KMailClientName;
    }

    /** Returns the name of the file to store restore settings.
     */
    public final String getRestoreFilename() {
        // Fixed name, so every save and restore for KMail uses the same settings file.
        return "KMail.xml";
    }

    /** Returns true if this client is installed, false if it is not installed. */
    protected final boolean isInstalled() {
        String filename = KMailUtil.getInstance().getServerFilename();
        // Installed means only that the server settings file exists as a data file. No other check
        // is made.
        boolean installed = MailUtil.getInstance().dataFileExists(filename);
        getLog().println("installed: " + installed);
        return installed;
    }

    /** Loads the user's email account and server information from the client. */
    protected final AbstractMailRead loadClientSettings() {
        KMailRead mailRead = new KMailRead(envelopesOptions);
        if (null != mailRead) {
             mailRead.load();
        }
        return mailRead;
    }

    /** Changes the configuration of the email client to Tiger. */
    protected final boolean configureClientAccounts(List clientAccounts) {
        // A new writer on each call, so configure and restore share no writer state.
        AbstractMailWrite mailWrite = new KMailWrite(envelopesOptions, emailClient);
        return mailWrite.configure(clientAccounts);
    }

    /** Restores the user's email client to the settings it had prior to using Tiger. */
  protected final boolean restoreAcctsAndServers(EmailAccounts removedAccounts) {
      AbstractMailWrite mailWrite = new KMailWrite(envelopesOptions, emailClient);
        return mailWrite.restore(removedAccounts);
    }

    /* **************************************************
     * Protected and private methods
     * **************************************************
     */

  protected final Log getLog() {
        // The log is static, so all instances write to one log.
        return log;
    }

    /* **************************************************
     * Startup, shutdown, and other maintenance
     * **************************************************
     */

    public KMailClient(EnvelopesOptions options) {
        super(options);
    }

}
