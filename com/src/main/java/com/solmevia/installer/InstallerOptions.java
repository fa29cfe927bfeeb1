/*
 * Lazily loads, once per process, the shared options object used by the installer panels. On first
 * use it makes sure an options file exists, copying a template into the data directory if needed.
 * It then hands the options' crypto services and the options object itself to the crypto service
 * manager and the mail clients. Static flags record which files and directories this run created,
 * so deleteTempFiles removes only those. All state is static; the singleton instance only gives
 * access to the instance methods.
 */
package com.solmevia.installer;

import com.valbeza.JExpress.Installer.CustomInstaller;
import com.valbeza.io.FileSystem;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.UnixCommands;
import com.solmevia.envelopes.client.MailClientsInstance;
import com.solmevia.envelopes.control.ControlOptions;
import com.solmevia.envelopes.control.CryptoServiceManager;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.io.LogFile;
import com.solmevia.io.Pathname;

import java.io.File;

final class InstallerOptions
{
    private static final LogFile log = new LogFile();
    /**
     * Both flags become true only in copyTemplateOptions; they drive deleteTempFiles and
     * createdOptions.
     */
    private static      boolean  createdOptionsFile = false;
    private static      boolean  createdDataDir = false;
    private static EnvelopesOptions envelopesOptions = null;
    private static InstallerOptions instance = null;

    private InstallerOptions() { }

    public static final synchronized InstallerOptions getInstance()
    {
        if (instance == null)
            instance = new InstallerOptions();
        return instance;
    }

    /**
     * The first call does all of the setup; every later call returns the same cached object.
     * prepOptions runs first, so on a fresh system the template file is already copied before
     * ControlOptions.get() is called.
     */
    public static final synchronized EnvelopesOptions get()
    {
        if (envelopesOptions == null)
        {
            prepOptions();
            envelopesOptions = ControlOptions.get();
            CryptoServiceManager.getInstance().setCryptoServices(envelopesOptions.getCryptoServices());
            MailClientsInstance.setOptions(envelopesOptions);
            log.println("initialized Envelopes options");
        }
        return envelopesOptions;
    }

    /**
     * The file is deleted before the directory, because File.delete removes a directory only when
     * it is empty.
     */
    public final void deleteTempFiles()
    {
        if (createdOptionsFile)
        {
            File optionsFile = getOptionsFile();
            if (optionsFile != null)
                optionsFile.delete();
        }

        if (createdDataDir)
        {
            File dataDir = EnvelopesOptions.getEnvelopesDataDir();
            if (dataDir != null)
                dataDir.delete();
        }
    }

    public final boolean createdOptions()
    {
        return createdOptionsFile;
    }

    // -- PRIVATE:

    private static final void prepOptions()
    {
        File optionsFile = getOptionsFile();

        // An existing file is left alone and not marked as created, so deleteTempFiles will keep
        // it.
        if (optionsFile.exists())
        {
            // installing over a previous version
            createdOptionsFile = false;
        }
        else
        {
            // no options file yet
            // copy the template to the data dir

            copyTemplateOptions();
        }
    }

    private static final boolean copyTemplateOptions()
    {
        boolean ok;

        ok = false;

        // The template is extracted into the installer's temp directory, which is where
        // templateFile looks for it.
        CustomInstaller.extractFile("options.xml");
        File       optionsFile  = getOptionsFile();
        File       templateFile = new File(CustomInstaller.getTempDirectory(), "options.xml");
        if (!templateFile.exists())
        {
            ok = false;
            log.println("templateFile "+templateFile.getPath());
            log.println("optionsFile "+optionsFile.getPath());
            log.println("no template file to copy to data directory");
        }
        else
            try
            {
                File dataDir = EnvelopesOptions.getEnvelopesDataDir();
                // The data directory is created only when missing, and then marked so it can be
                // cleaned up later.
                if (!dataDir.exists())
                {
                    EnvelopesOptions.createDataDir();
                    createdDataDir = true;
                }
                FileSystem.copyFile(templateFile, optionsFile);
                log.println("copied "+templateFile.getName()+" to "+Pathname.getPathname(optionsFile.getParent()));
                if (OS.isUnix())
                {
                    // 0600 gives the owner read and write access and nobody else any access.
                    String Permissions = "0600";
                    UnixCommands.chmod(Permissions, optionsFile.getPath());
                    log.println("changed the permissions for "+optionsFile.getPath()+" to "+Permissions);
                }
                ok = true;
                // Set only after the copy and chmod succeed; an exception leaves the flag false.
                createdOptionsFile = true;
            }
            catch (Exception ex)
            {
                ok = false;
                log.println("Unable to create "+Pathname.getPathname(optionsFile));
                log.print(ex);
            }
        return ok;
    }

    private static final File getOptionsFile()
    {
        File optionsFile;

        optionsFile = null;

        // Returns null when no data directory is known; otherwise it returns options.xml inside
        // that directory, whether or not the file exists.
        File dataDir = EnvelopesOptions.getEnvelopesDataDir();
        if (dataDir != null)
            optionsFile = new File(dataDir, "options.xml");

        return optionsFile;
    }
}
