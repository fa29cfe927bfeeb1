package com.solmevia.envelopes.client;

import com.solmevia.envelopes.control.EmailUtil;
import com.solmevia.envelopes.io.AbstractMailServers;
import com.solmevia.envelopes.io.EmailAccount;
import com.solmevia.envelopes.io.MailServer;
import com.solmevia.envelopes.io.ValidateOptions;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.io.File;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

// utility functions for reading or writing
// email account information
final class MailUtil {

    // logging
    private final static Log log = new LogFile();

    // singleton member variable
    private static MailUtil instance = null;

    // get reference to instance
    public final static synchronized MailUtil getInstance() {
        // instance exists?
        if (instance == null) {
            instance = new MailUtil();
        }
        return instance;
    }

    // constructor to prevent instantiation
    private MailUtil() {
        super();
    }

    // get tiger's no server name
    public final String getNoServerName() {
        final EmailUtil emailUtil = EmailUtil.getInstance();
        final String noServerName = emailUtil.getNoServerName();
        return noServerName;
    }

    // get mailbox for the desired server name
    public final Mailbox getMailbox
        (final String serverName,
         final Mailboxes mailboxes) {

        // initialize
        Mailbox mailbox = null;

        // entities exist?
        if (mailboxes != null && serverName != null) {

            // mailboxes defined
            List mailboxList = mailboxes.getMailboxes();
            if (mailboxList != null && !mailboxList.isEmpty()) {

                // get mailbox
                mailbox = getMailbox
                    (serverName,
                     mailboxes,
                     mailboxList);
            }
        }

        // return
        return mailbox;
    }

    // check basic items of an EmailAccount to see if they are there
    public final boolean isEmailAccountOk
        (final EmailAccount emailAccount) {

        // initialize
        boolean isOk = true;

        // get items to check
        final String emailAddress = emailAccount.getEmailAddress();
        String userName = emailAccount.getUserName();

        // name blank and email address defined?
        if (isEmpty(userName) && !isEmpty(emailAddress)) {

            // set equal to email address
            userName = emailAddress;

            // find @ symbol
            final int loc = userName.indexOf('@');

            // no symbol?
            if (loc == -1) {
                log.println("user name blank; set user name to email address");
            } else {
                // put in just id portion
                userName = userName.substring(0, loc);
                log.println("user name blank; set to id of email address");
            }
        }

        // email address or user name blank?
        if (isEmpty(userName) || isEmpty(emailAddress)) {
            isOk = false;
            log.println("email address or user name is blank");
        }


        if (isOk) {

            // get server names
            String inName = emailAccount.getInServerName();
            String outName = emailAccount.getOutServerName();

            // name blank?
            if (isEmpty(inName)) {
                inName = getNoServerName();
                log.println("incomng server name was blank; set to no server");
            }
            if (isEmpty(outName)) {
                outName = getNoServerName();
                log.println("outgoing server name was blank; set to no server");
            }

            // both no server?
            if (isOk && inName.equals(getNoServerName()) &&
                outName.equals(getNoServerName())) {
                isOk = false;
                log.println("incoming and outgoing server are not defined");
            }
        }

        // show
        log.println(emailAddress + " basic info ok: " + isOk);

        // return
        return isOk;
    }

    // check a server to see if it is all set
    public final boolean isServerOk(MailServer mailServer) {

        // initialize
        boolean isOk = true;


        String serverName = mailServer.getName();
        String protocol = mailServer.getProtocol();
        int port = mailServer.getPort();
        
        log.println("checking if server is ok: " + serverName);
        log.println("    protocol: " + protocol);
        log.println("    port: " + port);

        // name blank?
        if (isEmpty(serverName)) {
            isOk = false;
            log.println("no server name");
        }

        else if (serverName.equals(MailUtil.getInstance().getNoServerName())) {
            isOk = true;
            log.println("no server selected");
        }

        // protocol blank?
        else if (isEmpty(protocol)) {
            isOk = false;
            log.println("no protocol selected");
        }

        // port invalid?
        else if (!ValidateOptions.getInstance().isPortValid(port)) {
            isOk = false;
            log.println("port invalid");
        }

        // display
        log.println("server ok: " + isOk);

        // return
        return isOk;
    }

    // search environment for a host name that exactly
    // or almost matches the desired host name
    public final String findMatchingHost
        (final AbstractMailServers mailServers,
         final String host) {

        // initialize
        String serverName = null;

        // get server names
        final List serverNames = mailServers.getServerNames();

        // server names exist?
        if (serverNames != null && !serverNames.isEmpty()) {

            // loop through server names
            // to find a match
            final Iterator iterator = serverNames.iterator();

            // loop until end of the list
            // or until a match is found
            while (iterator.hasNext() && serverName == null) {

                // get server name
                final String key = (String) iterator.next();

                // get server
                final MailServer mailServer =
                    mailServers.get(key);

                // get match
                serverName = findMatchingHost(mailServer, host);
            }
        }

        // return
        return serverName;
    }

    // is a given host our host?
    public final boolean isLocalHost
        (final String host,
         final int port,
         final AbstractMailServers mailServers) {

        // initialize
        boolean isLocalHost = false;

        // check
        try {

            // get server names
            final List serverNames = mailServers.getServerNames();

            // loop through server names
            // to find a match
            final Iterator iterator = serverNames.iterator();

            // loop until end of the list
            // or until a local host is found
            while (iterator.hasNext() && !isLocalHost) {

                // get name
                final String key = (String) iterator.next();

                // get server
                final MailServer mailServer = mailServers.get(key);

                // defined?
                if (mailServer != null) {

                    // is a local host?
                    isLocalHost = isLocalHost(host, port, mailServer);
                }
            }
        }

        // caught an error?
        catch (Exception t) {
            log.print(t);
        }

        // return
        return isLocalHost;
    }

    // is a given host our host?
    public final boolean isLocalHost
        (final String host,
         final int port,
         final MailServer mailServer) {

        // initialize
        boolean isLocalHost = false;

        // check
        try {

            // get values
            final int tigerPort = mailServer.getPort();
            String tigerHost = mailServer.getHost();
            String tigerIp = tigerHost;

            // get tiger's IP address
            final InetAddress inetAddress =
                InetAddress.getByName(mailServer.getHost());

            // defined?
            if (inetAddress != null) {

                // get names
                tigerHost = inetAddress.getHostName();
                tigerIp = inetAddress.getHostAddress();
            }

            // ports and host match?
            if (port == tigerPort &&
                (host.equals(tigerHost) || host.equals(tigerIp))) {

                isLocalHost = true;
                log.println("server is tiger's server: " +
                            host + ":" + port);
            }
        }

        // caught an error?
        catch (Exception t) {
            log.print(t);
        }

        // return
        return isLocalHost;
    }

    // save server to mail servers
    public final void saveServer
        (final MailServer mailServer,
         final AbstractMailServers mailServers) {

        // link security selected?
        final String selected = mailServer.getLinkSecurity();
        if (isEmpty(selected)) {
            mailServer.setLinkSecurity("auto");
        }

        // save
        mailServers.set(mailServer);

        // show
        final String key = mailServer.getHost();
        log.println("host name: " + key);
        final String name = mailServer.getName();
        log.println("saved server: " + name);
    }

    // get best name to use for a pending mail server
    public final String getBestServerName
        (final MailServer pendingMailServer,
         final AbstractMailServers knownMailServers,
         final AbstractMailServers clientMailServers) {

        // initialize
        String bestName = null;


        final String defaultName = pendingMailServer.getName();
        if (defaultName != null) {
            log.println("searching for best server name for " + defaultName);
        }

        // get name of known server that matches 'pendingMailServer'
        log.println("searching known servers");
        bestName = getMatchingName(pendingMailServer, knownMailServers);

        // no match found?
        if (bestName == null) {

            // get name of client server that matches 'pendingMailServer'
            log.println("searching client servers");
            bestName = getMatchingName
                (pendingMailServer, clientMailServers);

            // found?
            if (bestName != null) {
                log.println("best server name found in client servers");
            }
        }

        // found in known servers
        else {
            log.println("best server name found in known servers");
        }

        // no best name found?
        if (bestName == null) {

            // get host
            final String name = pendingMailServer.getName();
            final String host = pendingMailServer.getHost();

            // create one from host name
            log.println("no matching server found");
            bestName = getUniqueServerName
                (name,
                 host,
                 knownMailServers,
                 clientMailServers);
        }

        // show
        if (bestName != null) {
            log.println("best server name: " + bestName);
        }

        // return
        return bestName;
    }

    // sets best name and returns the name
    public final String setBestServerName
        (final MailServer pendingMailServer,
         final AbstractMailServers knownMailServers,
         final AbstractMailServers clientMailServers) {

        // initialize
        String bestName = null;

        // get best name
        bestName = getBestServerName
            (pendingMailServer,
             knownMailServers,
             clientMailServers);

        // best name defined?
        if (bestName != null) {

            // set name in mail server
            pendingMailServer.setName(bestName);
        }

        // return
        return bestName;
    }

    // get unique server name
    public final String getUniqueServerName
        (final String name,
         final String host,
         final AbstractMailServers knownMailServers,
         final AbstractMailServers clientMailServers) {

        // initialize
        String uniqueName = null;

        // new name
        String newName = name;

        // show
        log.println("checkings if " + newName +
                    " exists in known or client servers");

        // name is unique?
        if (knownMailServers.exists(newName) == false &&
            clientMailServers.exists(newName) == false) {
            uniqueName = newName;
            log.println("\"" + newName + "\" is unique");
        }

        // name is not unique?
        // see if host is unique
        if (uniqueName == null && host != null && !host.equals(name)) {

            // set to host
            newName = host;

            // show
            log.println("checkings if " + newName +
                        " exists in known or client servers");
            
            // name is unique?
            if (knownMailServers.exists(newName) == false &&
                clientMailServers.exists(newName) == false) {
                uniqueName = newName;
                log.println("\"" + newName + "\" is unique");
            }
        }

        // name is not unique and host is not unique?
        // create unique name from host
        if (uniqueName == null) {
            log.println("searching for a unique name in known and client servers");
            int i = 1;
            newName = host + ' ' + i;
            while ((knownMailServers.exists(newName) == true ||
                    clientMailServers.exists(newName) == true) &&
                   i < 1000) {
                ++i;
                newName = host + ' ' + i;
            }

            // show
            log.println("checkings if " + newName +
                        " exists in known or client servers");

            // name is unique?
            if (knownMailServers.exists(newName) == false &&
                clientMailServers.exists(newName) == false) {
                uniqueName = newName;
            }
        }

        // show
        log.println("unique server's name: " + uniqueName);

        // return
        return uniqueName;
    }

    // do mail servers have same attributes?
    public final boolean attributesMatch
        (final MailServer mailServer1,
         final MailServer mailServer2) {

        // initialize
        boolean attsMatch = false;

        // entities exist?
        if (mailServer1 == null) {
            log.println("server 1 is null");
        } else if (mailServer2 == null) {
            log.println("server 2 is null");
        }
        else {

            // get attributes
            final String host1 = mailServer1.getHost();
            final String prot1 = mailServer1.getProtocol();
            final int port1 = mailServer1.getPort();
            final String sec1 = mailServer1.getLinkSecurity();
            final String host2 = mailServer2.getHost();
            final String prot2 = mailServer2.getProtocol();
            final int port2 = mailServer2.getPort();
            final String sec2 = mailServer2.getLinkSecurity();

            // basic fields match?
            if (host1.equals(host2) &&
                prot1.equals(prot2) &&
                port1 == port2 &&
                sec1.equals(sec2)) {

                attsMatch = true;
                log.println("servers match");
            }
        }

        // return
        return attsMatch;
    }

    // does data file exist?
    public final boolean dataFileExists
        (final String dataFile) {

        // initialize
        boolean backupsExist = false;

        // file defined?
        if (dataFile != null) {

            // file exist?
            File backupFile = new File(dataFile);
            backupsExist = backupFile.exists();

            // show
            log.println(dataFile + " exists: " + backupsExist);
        }

        // return
        return backupsExist;
    }

    // get matching name for a mail server
    private final String getMatchingName
        (final MailServer mailServer,
         final AbstractMailServers mailServers) {

        // initialize
        String bestName = null;

        // entities defined?
        if (mailServer != null && mailServers != null) {

            // get server names
            final List serverNames = mailServers.getServerNames();

            // server names exist?
            if (serverNames != null && !serverNames.isEmpty()) {

                // find best name
                bestName = getMatchingName
                    (mailServer,
                     mailServers,
                     serverNames);
            }
        }

        // return
        return bestName;
    }

    // get matching name for a mail server
    private final String getMatchingName
        (final MailServer mailServer,
         final AbstractMailServers mailServers,
         final List serverNames) {

        // initialize
        String bestName = null;

        // loop through server names
        // to find a match
        final Iterator iterator = serverNames.iterator();

        // loop until end of the list
        // or until basic fields match
        while (iterator.hasNext() && bestName == null) {

            // get server name
            final String name = (String) iterator.next();

            // get server
            final MailServer svr = mailServers.get(name);

            // server is same as ours?
            if (MailUtil.getInstance().attributesMatch(mailServer, svr)) {

                // set name
                bestName = svr.getName();
            }
        }

        // return
        return bestName;
    }

    // get desired mailbox from the mailbox list
    private final Mailbox getMailbox
        (final String serverName,
         final Mailboxes mailboxes,
         final List mailboxList) {

        // initialize
        Mailbox mailbox = null;

        // look through list until
        // we find desired server
        final Iterator iterator = mailboxList.iterator();
        while (iterator.hasNext() && mailbox == null) {

            // get mailbox
            final Mailbox obj = (Mailbox) iterator.next();

            // get key
            final String key = obj.getKey();

            // get mail box
            final Mailbox boxFound = mailboxes.get(key);

            // does the mailbox name match?
            if (serverName.equals(boxFound.getName())) {
                mailbox = boxFound;
            }
        }

        // return
        return mailbox;
    }

    // check whether a server's host name exactly
    // or almost matches the desired host name
    private final String findMatchingHost
        (final MailServer mailServer,
         final String host) {

        // initialize
        String serverName = null;

        // check
        if (mailServer != null && host != null) {

            // get US language
            final Locale locale = new Locale
                (Locale.ENGLISH.getLanguage(),
                 Locale.US.getCountry());

            // get names
            String serverHost = mailServer.getHost();
            serverHost = serverHost.toLowerCase(locale);
            String wantedHost = host.toLowerCase(locale);

            // look for host being part of serverHost
            final int loc = serverHost.indexOf(wantedHost);

            // found
            if (loc >= 0) {
                serverName = mailServer.getName();
                log.println("found " + serverName +
                            " which is a close/exact match for " + host);
            }
        }

        // return
        return serverName;
    }

    // string null or blank?
    private final boolean isEmpty(final String text) {

        // initialize
        boolean isEmpty = false;

        // empty?
        if (text == null || text.length() <= 0) {
            isEmpty = true;
        }

        // return
        return isEmpty;
    }
}
