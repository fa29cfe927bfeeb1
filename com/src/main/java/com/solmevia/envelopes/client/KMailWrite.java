/*
 * Rewrites KMail's configuration files in place so that incoming and outgoing server settings and
 * logins match the client accounts being configured. configure checks that the data files exist,
 * then configClient runs configureFile on the server file and, if that succeeds and the identity
 * file exists, on the identity file. configureFile copies the file line by line into a .tmp file.
 * updateLines buffers each bracketed section in the section list and records server values as
 * their lines arrive. saveSection rewrites and writes that buffer when the next header or the end
 * of file is reached. Per-section state lives in the current* fields, and prepForNextSection
 * resets it after each write.
 */
package com.solmevia.envelopes.client;

import com.solmevia.envelopes.io.EmailAccount;
import com.solmevia.envelopes.io.EmailAccounts;
import com.solmevia.envelopes.io.EmailClient;
import com.solmevia.envelopes.io.EmailClientAccount;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.envelopes.io.MailServer;
import com.solmevia.io.LineInputStream;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

// write account settings to the kmail config files

final class KMailWrite extends AbstractMailWrite implements KMailConstants {

    /**
     * Used by updateServerLine to join the use-ssl and use-tls attributes to their new values.
     */
    private static final String EqualsSign = "=";
    
    private static final Log log = new LogFile();

    /**
     * A fixed English/US locale, so lower-casing headers and attribute names gives the same result
     * whatever the default locale is.
     */
    private static final Locale locale = 
        new Locale (Locale.ENGLISH.getLanguage(), Locale.US.getCountry());

    /**
     * Reader side of the file being rewritten; openInputFile sets these and closeInputFile clears
     * them.
     */
    private FileInputStream inputFile;
    private LineInputStream inData;

    /**
     * Writer side for the .tmp file: outputData wraps outputStream, and password lines skip
     * outputData to write raw bytes straight into outputStream.
     */
    private FileOutputStream outputStream;
    private PrintWriter outputData;

    /**
     * Raw bytes of the latest password line read in the current section, which savePasswordLine
     * writes back unchanged; reset to null for each section.
     */
    private byte[] currentPasswordBytes;
    // the incoming ID is read from the "Id" attribute of an incoming section
    private String currentIncomingID;
    /**
     * Lines of the section being read, in file order and including its header line; they are
     * rewritten in place before output.
     */
    private List section;

    // this is the main method called by the client controller

    protected final boolean configure (List clientAccounts) {
        boolean ok = false;

        // this method checks if the kmail data files exist

        if (KMailUtil.getInstance().dataFilesExists()) {
            // configure passes true here, so login, host, port and transport values come from the
            // Tiger server lookups.
            boolean forTiger = true;
            ok = configClient (clientAccounts, forTiger);
        }
        else {
            getLog().println ("data file(s) don't exist");
        }
        return ok;
    }
    
    protected final boolean restore (EmailAccounts removedAccounts) {
        boolean ok = true;
        return ok;
    }

    protected final Log getLog() {
        return log;
    }
     
    // update the server file, then the identity file if it exists
    
    private final boolean configClient (List clientAccounts, boolean forTiger) {
        String serverFilename = 
            KMailUtil.getInstance().getServerFilename();
        boolean ok = configureFile (clientAccounts, forTiger, serverFilename);
        // The identity file is only touched after the server file was rewritten and renamed
        // successfully.
        if (ok) {
            String idFilename = 
                KMailUtil.getInstance().getIdFilename();
            // A missing identity file is not an error; ok keeps the server file's result.
            if (MailUtil.getInstance().dataFileExists (idFilename)) {
                ok = configureFile (clientAccounts, forTiger, idFilename);
            }
        }
        return ok;
    }
    
    private final boolean configureFile (List accounts, boolean forTiger,
                                            String configFilename) {
        // Stays false if either file fails to open or updateLines throws, so a failed pass never
        // reaches the rename and the existing config file is left as it was.
        boolean ok = false;
        // write the converted lines to a .tmp file
        if (openInputFile (configFilename) &&
                    openOutputFile (configFilename)) {
            try {
                ok = updateLines (accounts, forTiger);
            }
            catch (Exception e) {
                getLog().print (e);
            }
        }
        // Both close calls run even when opening failed, since they skip null streams; closing the
        // PrintWriter here also flushes the .tmp file before it is renamed.
        closeOutputFile();
        closeInputFile();
        if (ok) {
            // swap the .tmp file in for the current config
            ok = KMailUtil.getInstance()
                .renameFile (configFilename,
                             ".tmp", ".bak", ".pre.envelopes");
        }
        return ok;
    }
    
    // method assumes output file is open and ready
    // all text lines are output but selected attributes are updated
    
    private final boolean updateLines (List accounts, boolean forTiger) {
        boolean ok = true;
        // A fresh buffer for each file; prepForNextSection then resets the per-section fields
        // before the first line is read.
        section = new Vector();
        // Starts as unknown, so lines before the first header are buffered and copied through
        // unchanged when the first header triggers saveSection.
        String activity = "unknown";
        prepForNextSection();
        // getInputLine returns null at end of file and also after a logged read error, and either
        // one ends the loop.
        String line = getInputLine();
        while (line != null) {
            String attribute = KMailUtil.getInstance().getAttribute (line);
            String value = KMailUtil.getInstance().getValue (line);
            // Headers are matched on the lower-cased line, so [Identity 1] and [identity 1] both
            // count; attribute and value come from the line as read.
            String testLine = line.toLowerCase (locale);

            // Each header first flushes the previous section through saveSection, which clears the
            // buffer, and only then is added, so it starts the new section instead of ending the
            // old one.
            if (testLine.startsWith ("[identity")) {
                saveSection (activity, accounts, forTiger);
                activity = "identity";
                getLog().println ("reading new identity section");
                addSectionLine (line);
            }
            else if (testLine.startsWith ("[account ")) {
                saveSection (activity, accounts, forTiger);
                activity = "incoming";
                getLog().println ("reading new incoming section");
                addSectionLine (line);
            }
            else if (testLine.startsWith ("[")) {
                saveSection (activity, accounts, forTiger);
                activity = "unknown";
                getLog().println ("reading unknown section");
                addSectionLine (line);
            }
            else {
                if (activity.equalsIgnoreCase ("identity")) {
                    if (attribute.equalsIgnoreCase ("Email Address")) {
                        // updateIdentitySection later does nothing unless currentClientAccount is
                        // non-null when the section ends.
                        setupCurrentClient (accounts, value);
                    }
                    addSectionLine (line);
                }
                else if (activity.equalsIgnoreCase ("incoming")) {
                    // availability/inclusion of certain attributes is
                    // dependent on type, so set server attributes as
                    // we go and delay updating until done
                    setIncomingServerValue (attribute, value);
                    addSectionLine (line);
                }
                else {
                    addSectionLine (line);
                }
            }
            line = getInputLine();
        }
        // Writes the final section, which no later header would flush.
        saveSection (activity, accounts, forTiger);
        return ok;
    }

    // at start-of-section time, save the last section

    private final void saveSection (String activity, List accounts, boolean forTiger) {
        if (activity.equalsIgnoreCase ("identity")) {
            updateIdentitySection (forTiger);
        }
        else if (activity.equalsIgnoreCase ("incoming")) {
            updateIncomingSection (accounts, forTiger);
        }
        // Every section is written, changed or not, so the output keeps all lines in their order.
        outputSection();
        // Resetting after output keeps one section's server values, ID and password bytes from
        // reaching the next section.
        prepForNextSection();
    }

    private final void prepForNextSection() {
        section.clear();
        currentClientAccount = null;
        // start each section with empty server info
        currentIncomingServer = new MailServer();
        currentOutgoingServer = new MailServer();
        currentPasswordBytes = null;
        currentIncomingID = "";
    }
        
    private final void outputSection() {
        Iterator iterator = section.iterator();
        while (iterator.hasNext()) {
            String line = (String) iterator.next();
            // Null entries are skipped rather than written.
            if (line != null) {
                saveOutputLine (line);
            }
        }
    }

    // the identity section only has to be updated for changes to the
    // outgoing transport server and the dictionary
    
    private final void updateIdentitySection (boolean forTiger) {
        // Without a current client account the identity lines are written unchanged.
        if (currentClientAccount != null) {
            int index = 0;
            Iterator iterator = section.iterator();
            while (iterator.hasNext()) {
                String line = (String) iterator.next();
                line = manageIdentityLine (line, forTiger);
                // set replaces an element without changing the list's size, so the open iterator
                // stays valid.
                section.set (index, line);
                index++;
            }
        }
    }

    /**
     * Returns the line unchanged unless it is a Transport line with a known Tiger outgoing server,
     * or a Dictionary line on the Tiger path, which becomes the attribute followed by =<default>.
     */
    private final String manageIdentityLine (String line, boolean forTiger) {
        String newLine = line;
        String attribute = KMailUtil.getInstance().getAttribute (line);
        if (attribute.equalsIgnoreCase ("Transport")) {
            // first check that server fields are known to avoid nulls later
            // in updateServerLine
            MailServer server = null;
            if (forTiger) {
                // getTigerOutgoingServer is inherited; a null result leaves the Transport line as
                // it is.
                server = getTigerOutgoingServer();
            }
            if (server == null) {
                getLog().println ("unable to update the " +
                            "outgoing transport because there's no matching " +
                            "server info");
            }
            else {
                newLine = updateServerLine (line, attribute, server);
            }
        }
        else if (attribute.equalsIgnoreCase 
                        ("Dictionary") && forTiger) {
            // reset to the default dictionary
            newLine = attribute + "=<default>";
        }
        return newLine;
    }
    
    // server lines are only updated when the section's incoming
    // server matches one of the client accounts

    private final void updateIncomingSection (List accounts, boolean forTiger) {
        // When no account matches, the incoming section is written unchanged and no ID is stored.
        if (incomingServerMatches (accounts)) {
            int index = 0;
            Iterator iterator = section.iterator();
            while (iterator.hasNext()) {
                String line = (String) iterator.next();
                line = manageIncomingLine (line, forTiger);
                section.set (index, line);
                index++;
            }
            // Runs after the lines are rewritten; incomingServerMatches set currentEmailAccount
            // when it found the match.
            updateIncomingID();
        }
    }
    
    // check that a client account with the current incoming ID
    // also uses the current incoming server
    
    private final boolean incomingServerMatches (List clientAccounts) {
        boolean found = false;
        Iterator iterator = clientAccounts.iterator();
        // The loop stops at the first account whose ID and server both match; accounts with the
        // same ID but another server get their ID cleared along the way.
        while (iterator.hasNext() && !found) {
            EmailClientAccount emailClientAccount = 
                (EmailClientAccount) iterator.next();
            String emailAddress = emailClientAccount.getEmailAddress();
            String incomingID = emailClientAccount.getIncomingID();
            // currentIncomingID is the section's Id value, or the empty string when the section
            // has none, in which case the accounts compared are those with an empty incoming ID.
            if (incomingID.equals (currentIncomingID)) {
                if (accountServerMatches (emailAddress)) {
                    // this is the email address for the matching account
                    found = true;
                    currentEmailAccount = 
                        clientEmailAccounts.get (emailAddress);
                }
                else {
                    // this means the client id points to a different server
                    emailClientAccount.setIncomingID ("");
                    // Clearing the ID and saving the account through emailClient unlinks that
                    // account from this KMail section.
                    emailClient.set (emailClientAccount);
                    getLog().println ("removed the incoming ID from the " +
                            "email client account");
                }
            }
        }
        return found;
    }

    // compare the account's remote incoming server with the current one
    
    private final boolean accountServerMatches (String emailAddress) {
        boolean found = false;
        EmailAccount account =
            clientEmailAccounts.get (emailAddress);
        if (account == null) {
            log.println ("no client email account found for "
                            + emailAddress);
        }
        else {
            String serverName = account.getInServerName();
            // No server name, or the placeholder from getNoServerName, leaves nothing to compare,
            // so found stays false.
            if (serverName != null &&
                !serverName.equals
                    (MailUtil.getInstance().getNoServerName())) {
                MailServer accountServer =
                    envelopesOptions.getRemoteIncomingServers().
                        get (serverName);
                String linkSecurity = accountServer.getLinkSecurity();
                    if (linkSecurity == null || linkSecurity.length() <= 0) {
                        accountServer.setLinkSecurity
                            ("auto");
                    }
                // Compares the configured remote server with the one built from this section's
                // Type, host, port, use-ssl/use-tls and Name lines.
                found = MailUtil.getInstance().attributesMatch
                    (accountServer, currentIncomingServer);
                log.println (serverName + " matches " + 
                                "current incoming server " + found);
            }
            else {
                log.println ("no incoming server defined for "
                                + emailAddress);
            }
        }
        return found;
    }

    // set hostname, port, security and login
    
    private final String manageIncomingLine (String line, boolean forTiger) {
        String newLine = line;
        String attribute = KMailUtil.getInstance().getAttribute (line);
        // Only these four attributes take server values; login is handled separately and every
        // other line passes through unchanged.
        if (attribute.equalsIgnoreCase ("host")            ||
            attribute.equalsIgnoreCase ("port")            ||
            attribute.equalsIgnoreCase ("use-ssl")         ||
            attribute.equalsIgnoreCase ("use-tls")            ) {
            MailServer server = null;
            if (forTiger) {
                // getTigerIncomingServer is inherited; a null result leaves the line unchanged.
                server = getTigerIncomingServer();
            }
            if (server == null) {
                getLog().println ("unable to update incoming line " +
                    "because there's no server info");
            }
            else {
                newLine = updateServerLine (line, attribute, server);
            }
        }
        else if (attribute.equalsIgnoreCase ("login")) {
            newLine = updateLoginLine (line, attribute, forTiger);
        }
        return newLine;
    }
    
    /**
     * On the Tiger path the login value is replaced by getProxyUser's result, built from the old
     * value, the matched account's address and the host read from the section; that host is the
     * original one because updateServerLine never changes currentIncomingServer.
     */
    private final String updateLoginLine (String line, String attribute, 
                                                boolean forTiger) {
        String newLine = line;
        String value = KMailUtil.getInstance().getValue (line);
        if (forTiger) {
            // replace the login with the proxy user
            String emailAddress = null;
            if (currentEmailAccount != null) {
                emailAddress = currentEmailAccount.getEmailAddress();
            }
            String host = null;
            if (currentIncomingServer != null) {
                host = currentIncomingServer.getHost();
            }
            String loginValue = 
                getProxyUser (value, emailAddress, host);
            newLine = attribute + '=' + loginValue;
        }
        else { 
            // strip everything from the last "@@" (or else the last '@')
            String login = null;
            int index = value.lastIndexOf ("@@");
            if (index < 0) {
                index = value.lastIndexOf ('@');
            }
            if (index >= 0) {
                login = value.substring (0, index);
                newLine = attribute + '=' + login;
            }
        }
        getLog().println ("original line: " + line);
        getLog().println ("updated line:  " + newLine);
        return newLine;
    }

    /**
     * The new values come from server, not from the line; use-ssl and use-tls are both set to
     * false, and any other attribute keeps the line as it was.
     */
    private final String updateServerLine (String line, String attribute, MailServer server) {
        String newLine = line;
        if (attribute.equalsIgnoreCase ("host")) {
            newLine = attribute + '=' + server.getHost();
        }
        else if (attribute.equalsIgnoreCase ("port")) {
            newLine = attribute + '=' + server.getPort();
        }
        else if (attribute.equalsIgnoreCase ("Transport")) {
            newLine = attribute + '=' + server.getProtocol().toLowerCase (locale) +
                    "://" +
                    server.getHost() + ':' + server.getPort();
        }
        else if (attribute.equalsIgnoreCase ("use-ssl")) {
            newLine = attribute + EqualsSign + "false";
        }
        else if (attribute.equalsIgnoreCase ("use-tls")) {
            newLine = attribute + EqualsSign + "false";
        }
        getLog().println ("original line: " + line);
        getLog().println ("updated line:  " + newLine);
        return newLine;
    }
    
    // save the incoming ID in the client account of the current email account
    
    private final void updateIncomingID() {
        // Nothing is stored when the section had no Id line, since currentIncomingID is then
        // empty.
        if (currentIncomingID != null && currentIncomingID.length() > 0 &&
                emailClient != null) {
            String emailAddress = currentEmailAccount.getEmailAddress();
            // The client account is looked up by the matched address and saved back through
            // emailClient with the section's ID.
            EmailClientAccount account = emailClient.get (emailAddress);
            if (account != null) {
                account.setIncomingID (currentIncomingID);
                emailClient.set (account);
            }
        }
    }
    
    /**
     * Any line whose lower-cased form starts with pass, which covers passwd, also has its raw
     * bytes captured in the same pass that read it, so savePasswordLine can write it back as read
     * instead of through the String; only the latest such line's bytes are kept per section.
     */
    private final void addSectionLine (String line) {
        String lowerLine = line.toLowerCase (locale);
        if (lowerLine.startsWith ("passwd") ||
            lowerLine.startsWith ("pass")    ) {
            currentPasswordBytes = getInputBytes();
        }
        section.add (line);
    }
    
    /**
     * Password lines go out as the captured bytes and all other lines as text; a write error is
     * logged and turns the result false.
     */
    private final boolean saveOutputLine (String line) {
        boolean ok = true;
        try {
            String lowerLine = line.toLowerCase (locale);
            if (lowerLine.startsWith ("passwd") ||
                lowerLine.startsWith ("pass")    ) {
                savePasswordLine();
            }
            else {
                outputData.println (line);
            }
        }
        catch (Exception e) {
            ok = false;
            getLog().print (e);
        }
        return ok;
    }
    
    private final boolean savePasswordLine() {
        boolean ok = true;
        try {
            // flush the buffered text so the raw bytes are written in order
            outputData.flush();
            outputStream.write (currentPasswordBytes);
            // Ends the line after the raw bytes.
            outputData.println();
        }
        catch (Exception e) {
            ok = false;
            getLog().print (e);
        }
        return ok;
    }
    
    private final boolean openInputFile (String configFilename) {
        boolean ok = true;
        File iniFile = new File (configFilename);
        try {
            inputFile = new FileInputStream (iniFile);
            inData = new LineInputStream (inputFile);
            log.println ("opened: " + configFilename);
        } catch (Exception e) {
            ok = false;
            log.print (e);
        }
    	return ok;
    }

    /**
     * Closes the reader and then the stream, nulling each so that a repeated call does nothing; it
     * tries both even if one fails and returns false if either close threw.
     */
    public final boolean closeInputFile() {
        boolean ok = true;
        if (inData != null) {
            try {
                inData.close();
            }
            catch (Exception e) {
                getLog().print (e);
                ok = false;
            }
            inData = null;
        }
        if (inputFile != null) {
            try {
                inputFile.close();
            }
            catch (Exception e) {
                getLog().print (e);
                ok = false;
            }
            inputFile = null;
        }
        return ok;
    }

    private final String getInputLine() {
        String line = null;
        try {
            line = inData.readLine();
        }
        catch (Exception e) {
            log.print (e);
        }
        return line;
    }

    // used to read the raw bytes of password lines
    
    private final byte[] getInputBytes() {
        // Stays null if reading the bytes throws; the error is logged.
        byte[] bytes = null;
        try {
            bytes = inData.getLineBytes();
        }
        catch (Exception e) {
            log.print (e);
        }
        return bytes;
    }

    // creates a tmp version which must be renamed
    
    private final boolean openOutputFile (String configFilename) {
        boolean ok = true;
        // The config name plus .tmp; configureFile later passes the same suffix to renameFile.
        File outputFile = new File (configFilename + ".tmp");
        try {
            // With append set to false, any .tmp left from an earlier run is truncated.
            outputStream = new FileOutputStream (outputFile.getPath(), false);
            outputData = new PrintWriter (outputStream);
        }
        catch (Exception e) {
            ok = false;
            log.print (e);
        }
        return ok;
    }

    private final void closeOutputFile() {
        if (outputData != null) {
            // Closing the PrintWriter also closes outputStream under it, so the second close has
            // nothing left to do, and both fields are still nulled.
            try { outputData.close(); } catch (Exception e) { log.print (e); }
            outputData = null;
        }
        if (outputStream != null) {
            try { outputStream.close(); } catch (Exception e) { log.print (e); }
            outputStream = null;
        }
    }
    
    private final void setIncomingServerValue (String attribute, String value) {
        // Type pop becomes POP3 and imap becomes IMAP; any other value is stored as read.
        if (attribute.equalsIgnoreCase ("Type")) {
            String protocol = value;
            if (protocol.equalsIgnoreCase ("pop")) {
                protocol = "POP3";
            }
            else if (protocol.equalsIgnoreCase ("imap")) {
                protocol = "IMAP";
            }
            currentIncomingServer.setProtocol (protocol);
            getLog().println ("set protocol: " + protocol);
        }
        else if (attribute.equalsIgnoreCase ("host")) {
            currentIncomingServer.setHost (value);
            getLog().println ("set host: " + value);
        }
        else if (attribute.equalsIgnoreCase ("port")) {
            currentIncomingServer.setPort (value);
            getLog().println ("set port: " + value);
        }
        else if (attribute.equalsIgnoreCase ("use-ssl")) {
            // use-ssl and use-tls both go through getIncomingSecurity, which is also given the
            // server, and whichever of the two lines comes later sets the final link security.
            String linkSecurity = 
                KMailUtil.getInstance().getIncomingSecurity
                    (attribute, value, currentIncomingServer);
            currentIncomingServer.setLinkSecurity (linkSecurity);
            getLog().println ("set link security: " + linkSecurity);
        }
        else if (attribute.equalsIgnoreCase ("use-tls")) {
            String linkSecurity = 
                KMailUtil.getInstance().getIncomingSecurity
                    (attribute, value, currentIncomingServer);
            currentIncomingServer.setLinkSecurity (linkSecurity);
            getLog().println ("set link security: " + linkSecurity);
        }
        else if (attribute.equalsIgnoreCase ("Name")) {
            currentIncomingServer.setName (value);
            getLog().println ("set server name: " + value);
        }
        else if (attribute.equalsIgnoreCase ("Id")) {
            // The Id links the section to a client account's incoming ID in incomingServerMatches.
            currentIncomingID = value;
            getLog().println ("set incoming id: " + value);
        }
    }

    // null all cached data
    
    private final void resetFields() {
        // Called from the constructor; prepForNextSection replaces the null incoming ID with an
        // empty string before any line is read.
        inputFile = null;
        inData = null;
        outputStream = null;
        outputData = null;
        currentPasswordBytes = null;
        currentIncomingID = null;
    }

    // constructor
    
    public KMailWrite (EnvelopesOptions options, EmailClient client) {
        super (options, client);
        resetFields();
    }

}
