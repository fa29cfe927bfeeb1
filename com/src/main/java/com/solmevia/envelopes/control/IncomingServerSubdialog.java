package com.solmevia.envelopes.control;

import com.solmevia.envelopes.client.MailClientsInstance;
import com.solmevia.envelopes.io.RemoteIncomingServers;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

/**
 * Dialog box to enter information for a new incoming server.
 *
 *<br/>
 *
 */
final class IncomingServerSubdialog extends AbstractServerSubdialog {

    /**
     * Static and shared by every instance of this class.
     */
    private static final Log log = new LogFile();

    // The local client's current list of remote incoming servers.
    private static RemoteIncomingServers remoteServers;

    /**
     * Servers known to the mail clients but not yet in remoteServers; filled at most once per
     * dialog.
     */
    private RemoteIncomingServers mailClientServers;

    /**
     * Update the server's options in the list of incoming servers.
     */
    public final void updateServer() {
        getLog().println("updating server");
        // Writes into the shared static list, which the last constructed dialog set.
        updateServerOptions(remoteServers);
    }

    /**
     * Check whether the entered server name is already used in
     * the list of incoming servers.
     *
     * @return If true, then this is going to overwrite an existing
     * server name if the user saves this server. Otherwise this
     * is a new server with a unique server name.
     */
    public final boolean serverExists() {
        // Starts true, so a null or empty name counts as existing and the save is treated as an
        // overwrite.
        boolean exists = true;
        String name = getName();
        if (name == null || name.length() <= 0) {
            // The caller should validate this,
            // but make a reasonable response to be safe.
        }
        else {
            exists = !isServerNameUnique(name);
        }
        // Concatenation prints a null name as "null" instead of throwing.
        getLog().println(""+name+" exists: " + exists);
        return exists;
    }

    /**
     * Check whether this is a new server address.
     *
     * @param name Name of the new server.
     *
     * @return true if this is the first server or if the server is not already in
     * the list of servers.
     */
    protected final boolean isServerNameUnique(String name) {
        // With no server list set, every name counts as unique.
        boolean unique = true;
        if (remoteServers != null) {
            unique = !remoteServers.exists(name);
        }
        return unique;
    }

    /**
     * Get a remote incoming server based on the specified select server name.
     * @param name The name of the incoming server.
     * @return Returns true if a server was selected, and its information loaded.
     */
    protected final boolean getServer(String name) {
        boolean serverKnown = false;
        // Looks the name up in both the client's servers and the mail clients' unused ones.
        serverKnown = getServer(name, remoteServers, mailClientServers);
        return serverKnown;
    }

    /**
     * Init labels for the incoming server.
     */
    @Override
    protected final void initLabels() {
        serverNamePrefix = "Incoming";
        // Needs gui already assigned; the same prefix goes to the display.
        gui.initLabels(serverNamePrefix);
        serverNameRequiredTitle = Localize.strings().getString("IncomingServerNameRequiredTitle");
        serverNameQuestion = Localize.strings().getString("IncomingServerQuestion");
        serverNameNeeded = Localize.strings().getString("IncomingServerNeeded");
        portWarning1 = Localize.strings().getString("IncomingPortNumberRequired1");
        portWarning2 = Localize.strings().getString("IncomingPortNumberRequired2");
    }

    /**
     * Init lists for the incoming server.
     */
    @Override
    protected final void initLists() {
        // The display lists come first, then the server names.
        gui.initLists();
        initServerNamesList();
    }

    /**
     * Get the log for this class.
     */
    @Override
    protected final Log getLog() {
        return log;
    }

    /**
     * Accept the remote servers list to use in this dialog box.
     *
     * @param newRemoteServers the local client's current list of
     * server addresses and options for the networked mail server.
     */
    protected final static void setRemoteServers(
        RemoteIncomingServers newRemoteServers) {

        remoteServers = newRemoteServers;
    }

    /**
     * Init the list of incoming server addresses.
     */
    private final void initServerNamesList() {

        // Computed only once; stays null when no MailClientsInstance exists.
        if (mailClientServers == null &&
            MailClientsInstance.get() != null) {
            
            // Depends on remoteServers, so setRemoteServers must have run before this.
            mailClientServers = MailClientsInstance.get().getUnusedIncomingServers(remoteServers);
        }

        initServerList(remoteServers, mailClientServers);
    }

    /**
     * Reset all the fields.
     */
    private final void clearFields() {
        mailClientServers = null;
    }

    /**
     * Create a dialog box to enter information for a new incoming
     * server.
     *
     * @param newRemoteServers The remote incoming servers for this client.
     */
    public IncomingServerSubdialog(
        RemoteIncomingServers newRemoteServers) {

        super();
        clearFields();
        // Replaces the static list for every instance, not just this one.
        setRemoteServers(newRemoteServers);
        // newServerHint comes from the superclass, so gui can only be built after super().
        gui = new IncomingServerGui(newServerHint);
    }
}
