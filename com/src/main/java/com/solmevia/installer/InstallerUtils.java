/*
 * Shared installer helpers, reached through a lazy singleton. They read menu arguments from
 * installer properties, detect a KDE menu directory, find the JExpressProfessional directory,
 * format account addresses and record mail client names. saveAutoConfigData is the main path. It
 * merges the mail clients' unused email accounts, with their incoming and outgoing servers, into
 * the options from InstallerOptions.get(). It does this at most once per process, then reloads
 * AccountsPanel's account copy.
 */
package com.solmevia.installer;

import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.UnixMenus;
import com.valbeza.util.PropertyList;
import com.valbeza.util.StringConversions;
import com.solmevia.envelopes.client.MailClientsInstance;
import com.solmevia.envelopes.control.ControlConstants;
import com.solmevia.envelopes.control.EmailUtil;
import com.solmevia.envelopes.io.EmailAccount;
import com.solmevia.envelopes.io.EmailAccounts;
import com.solmevia.envelopes.io.MailServer;
import com.solmevia.envelopes.io.RemoteIncomingServers;
import com.solmevia.envelopes.io.RemoteOutgoingServers;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import javax.swing.border.EmptyBorder;

final class InstallerUtils
    implements InstallPropertyNames, ControlConstants
{
    private static final String ApplicationsDirectory = "Applications";
    private static final String EmptyString = "";
    private static final Log log = new LogFile();
    /**
     * Static, so the account merge happens once per process no matter how many panels call
     * saveAutoConfigData.
     */
    private static boolean     savedClientInfo = false;
    private static InstallerUtils instance = null;

    public static final synchronized InstallerUtils getInstance()
    {
        if (instance == null)
            instance = new InstallerUtils();
        return instance;
    }

    /**
     * Reads the property named menuName + "MenuArguments" (for "Main", that is
     * "MainMenuArguments") and converts it to a list. It drops one "&" entry if present;
     * List.remove(Object) removes only the first occurrence.
     */
    public final List getMenuArguments(PropertyList properties, String menuName)
    {
        String Amerpsand = "&";
        String menuArgsTitle = menuName+"MenuArguments";
        String args = properties.getProperty(menuArgsTitle);
        List arguments = StringConversions.toList(args);

        if (arguments != null && arguments.contains(Amerpsand))
        {
            // filter out the ampersand
            arguments.remove(Amerpsand);
        }

        log.println(menuArgsTitle+": "+arguments);

        return arguments;
    }

    /**
     * True only when UnixMenus reports a non-null, non-empty KDE menu directory.
     */
    public final boolean isKDE()
    {
        boolean kde = false;
        String dir;

        UnixMenus um = new UnixMenus();
        dir = um.getKdeMenuDir();

        if (dir == null || dir.length() <= 0)
            kde = false;
        else
            kde = true;

        return kde;
    }

    /**
     * Return the pathname to the directory that contains JExpress Pro.
     * If no such directory is found, a pathname in the user's home
     * directory is returned, which may not exist.
     */
    public final String getJExpressDir()
    {
        String    dir;
        File      file;

        dir = null;
        // On macOS the system Applications folder is tried first, then the one under user.home. On
        // Windows a Program files folder at the filesystem root is tried.
        if (OS.isMacOsX())
        {
            file = new File(File.separator + ApplicationsDirectory, "JExpressProfessional");
            if (file == null || !file.exists())
            {
                // try the user's own Applications directory
                file = new File(System.getProperty("user.home", EmptyString), ApplicationsDirectory);
                if (file != null && file.exists())
                {
                    file = new File(file, "JExpressProfessional");
                    if (file != null && file.exists())
                        dir = file.getPath();
                }
            }
            else
                dir = file.getPath();
        }
        else
        if (OS.isWindows())
        {
            file = new File(File.separator + "Program files", "JExpressProfessional");
            if (file != null && file.exists())
                dir = file.getPath();
        }
        // The fallback is always a path under user.home, so the result is never null but may not
        // exist.
        if (dir == null)
        {
            file = new File(System.getProperty("user.home", EmptyString), "JExpressProfessional");
            dir = file.getPath();
        }
        return dir;
    }

    public final EmptyBorder getEmptyBorder(final int margin)
    {
        return new EmptyBorder(margin, margin, margin, margin);
    }

    /**
     * The accounts' email addresses, blank separated, as the installer's
     * properties keep them.
     */
    public final String getAddresses(List accounts)
    {
        // Example: two accounts whose addresses are a@x and b@y give "a@x b@y". trim removes the
        // trailing blank, and an empty list gives "".
        StringBuffer addresses = new StringBuffer();
        for (Iterator iterator = accounts.iterator(); iterator.hasNext(); )
        {
            addresses.append(EmailUtil.getInstance().getAddress((String)iterator.next())).append(' ');
        }
        return addresses.toString().trim();
    }

    /**
     * Save the names of the mail clients we are already configured for.
     */
    public final void saveClientNames(PropertyList properties)
    {
        if (MailClientsInstance.get() != null)
        {
            String clientNames = MailClientsInstance.get().getClientNames();
            if (clientNames != null)
            {
                properties.setProperty("ClientNames", clientNames);
                log.println("mail client names: "+clientNames);
            }
        }
    }

    /**
     * Save the mail clients' email account information to the Envelopes options
     * once, then reload the accounts panel.
     */
    public final void saveAutoConfigData()
    {
        // The flag is set even if saveClientAccounts logged an exception, so a failed merge is not
        // retried.
        if (!savedClientInfo)
        {
            saveClientAccounts();
            savedClientInfo = true;
        }

        // reload AccountsPanel's copy of the accounts, because we just
        // added some if they weren't in Envelopes
        AccountsPanel.get().initAccounts();
    }

    /**
     * Save the mail clients' email accounts that Envelopes doesn't use yet
     * to the Envelopes options.
     */
    private final void saveClientAccounts()
    {
        // Any exception while merging is logged and swallowed, so the panel calling this keeps
        // running.
        try
        {
            log.println("saving email accounts");

            EmailAccounts envelopesAccounts = InstallerOptions.get().getEmailAccounts();
            EmailAccounts clientAccounts  = MailClientsInstance.get().getUnusedEmailAccounts(envelopesAccounts);

            // Only accounts not already used by the options are offered, and nothing is done
            // unless there is at least one such address and the options hold an accounts
            // collection.
            if (clientAccounts != null && clientAccounts.getAddressList() != null && !clientAccounts.getAddressList().isEmpty())
            {
                // we have accounts we could reuse
                if (envelopesAccounts != null)
                {
                    saveClientAccounts(clientAccounts, envelopesAccounts);
                }
            }
        }
        catch (Exception ex)
        {
            log.print(ex);
        }
    }

    private final void saveClientAccounts(EmailAccounts clientAccounts, EmailAccounts envelopesAccounts)
    {
        String emailAddress;
        EmailAccount emailAccount;

        // Each account is stored by its address, and then its named incoming and outgoing servers
        // are added if the options lack them.
        for (Iterator iterator=clientAccounts.getAddressList().iterator(); iterator.hasNext(); )
        {
            emailAddress = (String)iterator.next();
            emailAccount = clientAccounts.get(emailAddress);
            if (emailAccount != null)
            {
                envelopesAccounts.set(emailAccount);
                saveIncomingServer(emailAccount.getInServerName());
                saveOutgoingServer(emailAccount.getOutServerName());
            }
        }
    }

    private final void saveIncomingServer(String incomingServerName)
    {
        RemoteIncomingServers envelopesAccounts =   InstallerOptions.get().getRemoteIncomingServers();
        // Looks up the server in the clients' unused servers, which are computed against the
        // options' current servers.
        RemoteIncomingServers clientAccounts    = MailClientsInstance.get().getUnusedIncomingServers(envelopesAccounts);

        // Adds the server only when the options have no server by this name; an existing one is
        // kept unchanged.
        if (envelopesAccounts == null || envelopesAccounts.get(incomingServerName) == null)
        {
            // we need to add this server

            MailServer mailServer = clientAccounts.get(incomingServerName);
            if (mailServer == null)
                log.println("unable to find matching server for "+incomingServerName);
            else
            {
                RemoteIncomingServers incoming = InstallerOptions.get().getRemoteIncomingServers();
                incoming.set(mailServer);
                log.println("added incoming server for "+incomingServerName);
            }
        }
    }

    private final void saveOutgoingServer(String outgoingServerName)
    {
        RemoteOutgoingServers envelopesAccounts =   InstallerOptions.get().getRemoteOutgoingServers();
        // Mirrors saveIncomingServer for outgoing servers, with the same rule: add only when the
        // name is not yet in the options.
        RemoteOutgoingServers clientAccounts    = MailClientsInstance.get().getUnusedOutgoingServers(envelopesAccounts);

        if (envelopesAccounts == null || envelopesAccounts.get(outgoingServerName) == null)
        {
            // we need to add this server
            MailServer mailServer = clientAccounts.get(outgoingServerName);
            if (mailServer == null)
                log.println("unable to find matching server for "+outgoingServerName);
            else
            {
                RemoteOutgoingServers outgoing = InstallerOptions.get().getRemoteOutgoingServers();
                outgoing.set(mailServer);
                log.println("added outgoin server for "+outgoingServerName);
            }
        }
    }

    private InstallerUtils() { }
}
