/*
 * Reconciles KMail's incoming and outgoing mail server names with the email accounts read from its
 * configuration. It renames servers to chosen unique names and rewrites each account's server
 * references to match. setDefaultNames has to run first, because updateDefaultServer and the final
 * account pass both read defaultTransportName and defaultServerName. updateServerNames stores the
 * collections it is given and runs three passes in order: it matches accounts to incoming servers,
 * renames servers while recording each old-to-new name in oldMailboxes, and then translates every
 * account's names through that record. Accounts that isEmailAccountOk then rejects are deleted
 * from both account collections.
 */
package com.solmevia.envelopes.client;

import com.solmevia.envelopes.control.EmailUtil;
import com.solmevia.envelopes.io.AbstractMailServers;
import com.solmevia.envelopes.io.EmailAccount;
import com.solmevia.envelopes.io.EmailAccounts;
import com.solmevia.envelopes.io.EmailClient;
import com.solmevia.envelopes.io.EmailClientAccount;
import com.solmevia.envelopes.io.MailServer;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.util.Iterator;
import java.util.List;

/**
 * Manage the KMail servers.
 */

final class KMailServers implements KMailConstants {

    /**
     * Indent placed before the detail lines that are logged under an account heading.
     */
    private static final String LeadingSpaces = "    ";
    private static final Log log = new LogFile();

    /**
     * Set by updateServerNames and read by every pass it runs; updated entries are written back
     * into these collections with set.
     */
    private EmailAccounts clientEmailAccounts;
    private EmailClient emailClient;
    /**
     * knownIncomingServers is handed to setBestName when a server is renamed.
     * clientIncomingServers holds the client's own servers looked up by name, and it is changed in
     * place when servers are deleted or re-added under new names.
     */
    private AbstractMailServers knownIncomingServers;
    private AbstractMailServers clientIncomingServers;

    private Mailboxes kmailInboxes;
    /**
     * Built by consolidateIncomingServers. Each Mailbox key is a server name before renaming, and
     * its name is the name after renaming, left unset when no new name was found.
     */
    private Mailboxes oldMailboxes;

    /**
     * defaultTransportName is the name the default outgoing server was stored under.
     * defaultServerName starts as the requested default and is replaced by updateDefaultServer
     * with the resolved name.
     */
    private String defaultTransportName;
    private String defaultServerName;

    public final void setDefaultNames(
                        String newTransportName,
                        String newServerName)
    {
        defaultTransportName = newTransportName;
        defaultServerName = newServerName;
    }

    /**
     * Resolves the default outgoing server. A server found under defaultServerName wins; if there
     * is none, the server stored under defaultTransportName is given a best name. If the winning
     * name equals the transport name, it is also replaced, because updateAccountServers maps
     * accounts that name the transport onto defaultServerName.
     */
    public final void updateDefaultServer(
                        AbstractMailServers knownOutgoingServers,
                        AbstractMailServers clientOutgoingServers)
    {
        String newServerName = null;
        MailServer newDefaultServer = null;
        MailServer oldDefaultServer =
            clientOutgoingServers.get(defaultTransportName);
        if (defaultServerName != null) {
            newDefaultServer = clientOutgoingServers.get(defaultServerName);
        }

        // Neither lookup found a server, so no default can be named.
        if (newDefaultServer == null) {
            if (oldDefaultServer == null) {
                newServerName = MailUtil.getInstance().getNoServerName();
                log.println("default server unknown");
            }
            else {
                newServerName =
                    getDefaultName(knownOutgoingServers,
                                   clientOutgoingServers,
                                   oldDefaultServer);
            }
        }
        else {
            newServerName = newDefaultServer.getName();
            if (newServerName.equals(defaultTransportName)) {
                newServerName = getDefaultName(knownOutgoingServers,
                                               clientOutgoingServers,
                                               newDefaultServer);
            }
            // Both lookups found servers and they are different objects, so the server under the
            // transport name is removed and a single default remains.
            if (oldDefaultServer != null && oldDefaultServer != newDefaultServer) {
                clientOutgoingServers.delete(oldDefaultServer);
                log.println("deleting the old default server");
            }
        }

        // Ensures updateAccountServers never copies a null default onto accounts.
        if (newServerName == null) {
            newServerName = MailUtil.getInstance().getNoServerName();
            log.println("default server undefined");
        }

        defaultServerName = newServerName;
        log.println("default outgoing server name: " + defaultServerName);
    }

    /**
     * The order of these passes matters. Assignment records each server's pre-rename name on the
     * account, consolidation then renames servers and records the mapping, and the last pass needs
     * that mapping to translate the names.
     */
    public final void updateServerNames(
                        EmailAccounts emailAccounts,
                        EmailClient client,
                        AbstractMailServers knownServers,
                        AbstractMailServers clientServers,
                        Mailboxes inboxes)
    {
        clientEmailAccounts = emailAccounts;
        emailClient = client;
        knownIncomingServers = knownServers;
        clientIncomingServers = clientServers;
        kmailInboxes = inboxes;

        assignIncomingServers();
        consolidateIncomingServers();
        updateAccountServers();
    }

    private final void assignIncomingServers() {
        // Each entry is reduced with EmailUtil.getAddress before it is used as a key in both
        // account collections.
        List accounts = clientEmailAccounts.getAddressList();
        if (accounts == null || accounts.isEmpty()) {
            return;
        }

        String emailAddress;
        Iterator iterator = accounts.iterator();
        while (iterator.hasNext()) {
            emailAddress = (String)iterator.next();
            emailAddress = EmailUtil.getInstance().getAddress(emailAddress);
            assignIncomingServer(emailAddress);
        }
    }

    /**
     * A missing client account is created here but is stored only when a matching EmailAccount
     * exists; otherwise nothing is written back for this address.
     */
    private final void assignIncomingServer(String emailAddress) {
        EmailAccount emailAccount = clientEmailAccounts.get(emailAddress);
        EmailClientAccount clientAccount = emailClient.get(emailAddress);
        if (clientAccount == null) {
            clientAccount = new EmailClientAccount();
            clientAccount.setEmailAddress(emailAddress);
            log.println("email client account didn't exist for " + emailAddress);
        }

        if (emailAccount != null) {
            String incomingName = assignIncomingServer(emailAddress, clientAccount);
            // The incoming name is still the server's pre-rename name or the no-server name;
            // updateAccountServers translates it later.
            emailAccount.setInServerName(incomingName);
            clientEmailAccounts.set(emailAccount);
            emailClient.set(clientAccount);
        }
    }

    // associate an incoming server with the email address and return its name
    private final String assignIncomingServer(
                            String emailAddress,
                            EmailClientAccount clientAccount)
    {
        // Associates an incoming server with the address and returns its name. A server stored
        // under the email address itself counts as that account's inbox, and only the inbox of the
        // same name supplies the incoming ID. Otherwise servers are searched by login and host,
        // and a match sets the ID.
        String serverName = null;
        MailServer server = clientIncomingServers.get(emailAddress);
        if (server == null) {
            server = findMatchingInServer(emailAddress, clientAccount);
        }
        else { // server is already an inbox
            Mailbox inbox =
                MailUtil.getInstance().getMailbox(server.getName(),
                                                  kmailInboxes);
            if (inbox != null) {
                clientAccount.setIncomingID(inbox.getKey());
            }
        }

        if (server != null) {
            serverName = server.getName();
        }

        // An empty name is treated like a missing server and becomes the no-server name, which
        // getIncomingName later answers by matching the address's domain.
        if (serverName == null || serverName.length() <= 0) {
            serverName = MailUtil.getInstance().getNoServerName();
            log.println("unable to find a matching inbox for " + emailAddress);
        }
        else {
            log.println("initial incoming server: " + server.getName());
            log.println("client email ID: " + clientAccount.getEmailID());
            log.println("client incoming ID: " + clientAccount.getIncomingID());
        }

        return serverName;
    }

    /**
     * Return the first incoming mail server whose inbox matches the
     * email address.
     */
    private final MailServer findMatchingInServer
                (String emailAddress, EmailClientAccount clientAccount)
    {
        // Returns the first server for which the per-name check succeeds. When several servers fit
        // the address, the order of getServerNames decides which one is chosen.
        MailServer mailServer = null;
        List serverNames = clientIncomingServers.getServerNames();
        if (serverNames != null) {
            String serverName;
            MailServer server;
            Iterator iterator = serverNames.iterator();
            while (iterator.hasNext() && mailServer == null) {
                serverName = (String)iterator.next();
                server = findMatchingInServer
                    (emailAddress, clientAccount, serverName);
                if (server != null) {
                    mailServer = server;
                }
            }
        }

        return mailServer;
    }

    /**
     * Return the named incoming mail server if the login of its inbox and
     * its host name form the requested email address.
     */
    private final MailServer findMatchingInServer
                (String emailAddress,
                 EmailClientAccount clientAccount,
                 String serverName)
    {
        // Checks one named server. The server, its host, an inbox of the same name and that
        // inbox's login must all be present; if any is missing, the server never matches.
        MailServer mailServer = null;

        MailServer server = clientIncomingServers.get(serverName);
        Mailbox inbox = MailUtil.getInstance().getMailbox(serverName,
                                                          kmailInboxes);

        if (server != null &&
            server.getHost() != null &&
            inbox != null &&
            inbox.getLogin() != null)
        {
            String address = inbox.getLogin() + '@' + server.getHost();
            if (address.equalsIgnoreCase(emailAddress)) {
                mailServer = server;
                // Side effect: the client account records which inbox matched.
                clientAccount.setIncomingID(inbox.getKey());
                log.println(server.getName() + " matches " + emailAddress);
            }
        }

        return mailServer;
    }

    // Save the mapping between the old server names (keys) and the new
    // server names (names) so the correct server can be found later.
    private final void consolidateIncomingServers() {
        // Passes every client server through setBestName, which may delete it and re-add it under
        // a new name. The recorded mapping lets accounts that still hold the old name find the
        // server afterwards.
        List servers = clientIncomingServers.getServerNames();
        if (servers == null || servers.isEmpty()) {
            return;
        }

        // Besides clear, this is the only assignment to oldMailboxes, so it stays null when the
        // client has no incoming servers.
        oldMailboxes = new Mailboxes();

        String newServerName;
        Mailbox mailbox;
        Iterator iterator = servers.iterator();
        while (iterator.hasNext()) {
            String oldServerName = (String)iterator.next();
            newServerName = getNewServerName(oldServerName);

            // save the mapping between servers
            mailbox = new Mailbox();
            mailbox.setKey(oldServerName);
            // A null new name leaves the mailbox name unset, and getIncomingName treats that as
            // the end of the chain.
            if (newServerName != null) {
                mailbox.setName(newServerName);
            }
            oldMailboxes.set(mailbox);
        }
    }

    /**
     * Returns null when no server is stored under the name. Otherwise it returns setBestName's
     * result, which can also be null.
     */
    private final String getNewServerName(String serverName) {
        String newServerName = null;
        MailServer server = clientIncomingServers.get(serverName);
        if (server == null) {
            log.println("unable to get a new name for " + serverName);
        }

        // change the server name if necessary
        else {
            newServerName =
                KMailUtil.getInstance().setBestName
                (server, knownIncomingServers, clientIncomingServers);
            if (newServerName != null && !newServerName.equals(serverName)) {
                log.println("changed " + serverName + " incoming server to " +
                            newServerName);
            }
        }

        return newServerName;
    }

    private final void updateAccountServers() {
        List accounts = clientEmailAccounts.getAddressList();
        if (accounts == null || accounts.isEmpty()) {
            return;
        }

        String emailAddress;
        Iterator iterator = accounts.iterator();
        while (iterator.hasNext()) {
            emailAddress = (String)iterator.next();
            emailAddress = EmailUtil.getInstance().getAddress(emailAddress);
            updateAccountServers(emailAddress);
        }
    }

    /**
     * The account is rewritten first and validated afterwards, so the check sees the final server
     * names. A failing account is removed from both the account and the client collections.
     */
    private final void updateAccountServers(String emailAddress)
    {
        EmailAccount emailAccount = clientEmailAccounts.get(emailAddress);
        if (emailAccount != null) {
            updateAccountServers(emailAccount);
        }

        // delete the account because it's missing critical data
        if (emailAccount != null &&
            !MailUtil.getInstance().isEmailAccountOk(emailAccount))
        {
            clientEmailAccounts.delete(emailAccount);
            EmailClientAccount clientAccount = emailClient.get(emailAddress);
            if (clientAccount != null) {
                emailClient.delete(clientAccount);
            }
            log.println("deleted " + emailAddress + " because " +
                        "data missing:");
            // Each field is logged on its own line so that the missing value shows up.
            log.println(LeadingSpaces + emailAccount.getEmailAddress());
            log.println(LeadingSpaces + emailAccount.getUserName());
            log.println(LeadingSpaces + emailAccount.getInServerName());
            log.println(LeadingSpaces + emailAccount.getOutServerName());
        }
    }

    private final void updateAccountServers(EmailAccount emailAccount)
    {
        // make sure the incoming and outgoing servers are correct
        String outgoingName = emailAccount.getOutServerName();
        // A blank outgoing name, or one naming the transport, is replaced by the default resolved
        // in updateDefaultServer.
        if (outgoingName == null ||
            outgoingName.length() <= 0 ||
            outgoingName.equals(defaultTransportName))
        {
            outgoingName = defaultServerName;
        }

        emailAccount.setOutServerName(outgoingName);

        String incomingName = getIncomingName(emailAccount);
        emailAccount.setInServerName(incomingName);

        log.println("final server names for " + emailAccount.getEmailAddress());
        log.println(LeadingSpaces + "incoming server " + incomingName);
        log.println(LeadingSpaces + "outgoing server " + outgoingName);
        clientEmailAccounts.set(emailAccount);
    }

    // get the correct incoming server name for the account
    private final String getIncomingName(EmailAccount emailAccount) {
        // Accounts with the no-server name get a server matched by their address's domain. Other
        // accounts have their pre-rename name translated through oldMailboxes, and the result
        // stays null when that name has no record.
        String newIncomingName = null;
        String oldIncomingName = emailAccount.getInServerName();
        if (oldIncomingName.equals(MailUtil.getInstance().getNoServerName())) {
            String emailAddress = emailAccount.getEmailAddress();
            newIncomingName = getDomainServer(emailAddress);
        }
        else {
            Mailbox oldMailbox = oldMailboxes.get(oldIncomingName);
            if (oldMailbox == null) {
                log.println("no mailbox found for " + oldIncomingName);
            }
            else {
                newIncomingName = getIncomingName(oldMailbox.getName());
            }
        }

        return newIncomingName;
    }

    // Find a mail server that matches the incoming mail server name,
    // following the mapping between old and new server names.

    private final String getIncomingName(String incomingName) {
        // Follows the rename records until a name leads to a stored server. Example: if user@host
        // was renamed to host, the record user@host→host reaches the server under host and returns
        // its name. If the chain ends at a name without a record, or at a null or unchanged next
        // name, the last name tried is returned.
        String oldIncomingName = incomingName;
        String newIncomingName = null;
        // A server still stored under this name was not renamed, so no record is followed.
        MailServer server = clientIncomingServers.get(oldIncomingName);
        if (server != null) {
            newIncomingName = server.getName();
        }

        while (newIncomingName == null) {
            Mailbox mailbox = oldMailboxes.get(oldIncomingName);
            if (mailbox == null) {
                newIncomingName = oldIncomingName; // previous name was used
                log.println("unable to find matching server name");
            }
            else {
                String nextIncomingName = mailbox.getName();
                MailServer newServer =
                    clientIncomingServers.get(nextIncomingName);
                if (newServer != null) {
                    newIncomingName = newServer.getName();
                }
                else if (nextIncomingName == null ||
                         nextIncomingName.equals(oldIncomingName)) {
                    newIncomingName = oldIncomingName; // previous name was used
                    log.println("unable to find matching server name");
                }
                // Advancing after a hit does no harm, because newIncomingName is already set and
                // the loop ends.
                oldIncomingName = nextIncomingName;
            }
        }

        return newIncomingName;
    }

    /**
     * Example: an address at example.com asks findMatchingHost for a client server whose host fits
     * that domain. No domain or no match yields the no-server name.
     */
    private final String getDomainServer(String emailAddress) {
        String incomingName = null;
        String domain = EmailUtil.getInstance().getDomain(emailAddress);
        if (clientIncomingServers != null &&
            domain != null &&
            domain.length() > 0)
        {
            incomingName =
                MailUtil.getInstance().findMatchingHost
                (clientIncomingServers, domain);
        }
        if (incomingName == null || incomingName.length() <= 0) {
            incomingName = MailUtil.getInstance().getNoServerName();
        }

        return incomingName;
    }

    // get the default server name
    private final String getDefaultName
                            (AbstractMailServers knownServers,
                             AbstractMailServers clientServers,
                             MailServer server)
    {
        // Unlike setBestName, this never returns null, because it falls back to the no-server
        // name.
        String name = KMailUtil.getInstance().setBestName(server,
                                                          knownServers,
                                                          clientServers);
        if (name == null) {
            name = MailUtil.getInstance().getNoServerName();
            log.println("unable to find a unique name for the default server");
        }

        return name;
    }

    /**
     * Called by the constructor so that a new instance starts with every field null.
     */
    private final void clear() {
        clientEmailAccounts = null;
        emailClient = null;
        knownIncomingServers = null;
        clientIncomingServers = null;
        kmailInboxes = null;
        oldMailboxes = null;
        defaultTransportName = null;
        defaultServerName = null;

    }

//----------------------------------------------- constructors and singletons

    KMailServers() {
        clear();
    }

}
// KMailServers
