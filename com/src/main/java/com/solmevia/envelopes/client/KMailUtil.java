/*
 * Provides KMail helpers through one lazily created shared instance. It locates config files under
 * the user's home directory, splits attribute=value lines, maps security settings, chooses server
 * names and swaps a newly written config file into place. setBestName changes the client server
 * collection it is given in place. renameFile keeps the current file as a backup, and also as a
 * previous-extension copy when no non-empty copy of that kind exists yet, before moving the new
 * file over it.
 */
package com.solmevia.envelopes.client;

import com.valbeza.io.FileSystem;
import com.solmevia.envelopes.io.AbstractMailServers;
import com.solmevia.envelopes.io.MailServer;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.io.File;

/**
 * Support methods for KMail.
 */

final class KMailUtil implements KMailConstants {

    private static final Log log = new LogFile();

    /**
     * Cached after the first computation; a null or empty value is computed again.
     */
    private static String configDirName = null;

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static final synchronized KMailUtil getInstance() {
        if (instance == null) {
            instance = new KMailUtil();
        }
        return instance;
    }

    /**
     * Builds .kde/share/config with the platform separator and resolves it against user.home;
     * without a home directory the relative path is kept. Example: with home /home/jo the result
     * is the canonical form of /home/jo/.kde/share/config.
     */
    public final String getConfigDirName() {
        if (configDirName == null || configDirName.length() <= 0) {
            configDirName = ".kde/share/config";
            configDirName = configDirName.replace('/', File.separatorChar);
            String homeDir = System.getProperty("user.home");
            if (homeDir != null && homeDir.length() > 0) {
                configDirName = getFullName(homeDir, configDirName);
            }
        }
        return configDirName;
    }

    public final String getServerFilename() {
        return getConfigDirName() + File.separator + "kmailrc";
    }

    public final String getIdFilename() {
        return getConfigDirName() + File.separator + "emailidentities";
    }

    /**
     * A name containing @ is replaced by the host when a host is known, and the server is first
     * deleted from clientServers because it is stored there by name. The server is set again only
     * when MailUtil returns a non-null name that differs from the old one, or after such a
     * deletion. A null result after a deletion therefore leaves the server out of the collection.
     */
    public final String setBestName
                            (MailServer server,
                             AbstractMailServers knownServers,
                             AbstractMailServers clientServers)
    {
        boolean serverDeleted = false;

        // replace a <username@host> style name with the host name
        String serverName = server.getName();
        if (serverName.indexOf('@') != -1 && server.getHost() != null) {
            serverDeleted = true;
            clientServers.delete(server);
            server.setName(server.getHost());
            log.println("renamed " + serverName + " to " + server.getName());
        }

        // default the link security to "auto" if there isn't one
        String linkSecurity = server.getLinkSecurity();
        // A blank link security defaults to auto before the name is chosen.
        if (linkSecurity == null ||
            linkSecurity.length() <= 0)
        {
            server.setLinkSecurity("auto");
        }

        String newServerName = MailUtil.getInstance().setBestServerName
            (server, knownServers, clientServers);
        if (newServerName != null &&
            (!newServerName.equals(serverName) || serverDeleted))
        {
            clientServers.set(server);
        }

        return newServerName;
    }

    public final String getIncomingSecurity
                            (String attribute, String value, MailServer server)
    {
        // get the incoming security
        String linkSecurity = server.getLinkSecurity();
        // A true value for use-ssl or use-tls sets SSL or TLS. A false value keeps any earlier
        // setting and only fills a blank one with none, so a later false line never undoes an
        // earlier true one. A true value for any other attribute returns the existing setting,
        // which may be null.
        boolean enabled = value.equalsIgnoreCase("true");
        if (enabled) {
            if (attribute.equals("use-ssl")) {
                linkSecurity = "SSL";
            }
            else if (attribute.equals("use-tls")) {
                linkSecurity = "TLS";
            }
        }
        else if (linkSecurity == null ||
                 linkSecurity.length() <= 0)
        {
            linkSecurity = "none";
        }
        return linkSecurity;
    }

    /**
     * Matched ignoring case; any value other than ssl or tls, including an empty one, gives none.
     */
    public final String getOutgoingSecurity(String value) {
        String linkSecurity = "none";
        if (value.equalsIgnoreCase("ssl")) {
            linkSecurity = "SSL";
        }
        else if (value.equalsIgnoreCase("tls")) {
            linkSecurity = "TLS";
        }
        return linkSecurity;
    }

    /**
     * Splits at the first =, so key=a=b gives key, and a line without = gives an empty string. The
     * result is not trimmed.
     */
    public final String getAttribute(String line) {
        String attribute = "";
        int i = line.indexOf("=");
        if (i >= 0) {
            attribute = line.substring(0, i);
        }
        return attribute;
    }

    /**
     * Example: key=a=b gives a=b; key= and lines without = give an empty string.
     */
    public final String getValue(String line) {
        String value = "";
        int i = line.indexOf("=");
        if (i >= 0 && line.length() > i + 1) {
            value = line.substring(i + 1);
        }
        return value;
    }

    /**
     * The canonical path resolves .. segments and links; if that throws, the absolute path is used
     * instead.
     */
    private final String getFullName(String dirname, String filename) {
        String fullname = filename;
        File file = new File(dirname, filename);
        if (file != null) {
            try {
                fullname = file.getCanonicalPath();
            }
            catch (Exception e) {
                fullname = file.getAbsolutePath();
            }
        }
        return fullname;
    }

    /**
     * Only kmailrc is checked, not the identities file from getIdFilename.
     */
    public final boolean dataFilesExists() {
        boolean ok;

        String serverConfigName = getInstance().getServerFilename();
        ok = MailUtil.getInstance().dataFileExists(serverConfigName);

        return ok;
    }

    /**
     * Example with extensions .tmp, .bak and .pre on kmailrc: when kmailrc.pre is missing or
     * empty, kmailrc becomes kmailrc.pre and is copied to kmailrc.bak. Otherwise kmailrc becomes
     * kmailrc.bak, so an existing .pre copy is never overwritten. In both cases kmailrc.tmp then
     * becomes kmailrc.
     */
    public final boolean renameFile(
            String configFilename,
            String tempExtension,
            String backupExtension,
            String previousExtension)
    {
        boolean ok = false;

        final String To = " to ";

        File oldFile = new File(configFilename);
        File newFile = new File(configFilename + tempExtension);

        try {
            // Both files must exist and be non-empty, so a missing or empty new file never
            // replaces the config.
            if (okToRename(oldFile, newFile)) {

                File backupFile = new File(configFilename + backupExtension);
                // Any earlier backup is discarded before this run makes its own.
                backupFile.delete();

                File preEnvelopesFile =
                    new File(configFilename + previousExtension);

                if (preEnvelopesFile.exists() &&
                    preEnvelopesFile.length() > 0)
                {
                    // rename the current config file to the backup
                    oldFile.renameTo(backupFile);
                    log.println("Renamed " + oldFile.getPath() +
                                To + backupFile.getPath());
                }
                else {

                    // keep the current config file as the previous file
                    preEnvelopesFile.delete();
                    // An empty previous file is removed first so that the current config can take
                    // its name.
                    oldFile.renameTo(preEnvelopesFile);
                    log.println("Renamed " + oldFile.getPath() +
                                To + preEnvelopesFile.getPath());

                    // copy the previous file to the backup
                    FileSystem.copyFile(preEnvelopesFile, backupFile);
                    log.println("Backed up " + oldFile.getPath() +
                                To + backupFile.getPath());
                }

                // rename the new config file to the old config file
                newFile.renameTo(oldFile);
                log.println("Renamed " + newFile.getPath() +
                            To + oldFile.getPath());

                // true means the steps ran without throwing; the results of renameTo and delete do
                // not affect it.
                ok = true;
            }
            else {
                ok = false;
                log.println("Unable to rename " + oldFile.getPath() +
                            To + newFile.getPath());

            }
        }
        catch (Exception t) {
            ok = false;
            log.print(t);
        }

        return ok;
    }

    /**
     * True only when both files exist and have a non-zero length.
     */
    public final boolean okToRename(File oldFile, File newFile) {
        boolean result;
        if (oldFile.exists() && oldFile.length() > 0 &&
            newFile.exists() && newFile.length() > 0)
        {
            result = true;
        }
        else {
            result = false;
        }

        boolean ok = result;
        return ok;
    }

//------------------------------------------------------ constructors/fields

    private static KMailUtil instance = null;

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private KMailUtil() {
        // prevent instantiation outside this class
    }

}
// KMailUtil
