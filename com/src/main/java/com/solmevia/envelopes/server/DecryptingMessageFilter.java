/*
 * Decrypts incoming encrypted email for local accounts and tags each message with the outcome
 * before adding it to a filtered list. cryptFrom first imports any public keys carried in the
 * message headers. It then sends a PGP-looking message either to cryptFromTo for a matched local
 * recipient or to the parent filter, and puts a warning tag on a message that is not encrypted.
 * Decryption keeps trying the recipient's configured crypto services, last to first, until a pass
 * removes no further layer. The plaintext then replaces the body or the whole message, and
 * writeFilteredMessage builds the final tag and adds the message to the list.
 */
package com.solmevia.envelopes.server;

import com.solmevia.crypto.CryptoException;
import com.solmevia.crypto.CryptoService;
import com.solmevia.crypto.CryptoServiceFactory;
import com.solmevia.crypto.OpenPGP;
import com.solmevia.crypto.OpenPGPAnalyzer;
import com.solmevia.crypto.key.KeyService;
import com.solmevia.crypto.key.KeyServiceFactory;
import com.solmevia.envelopes.io.CryptoServices;
import com.solmevia.envelopes.io.EmailAccount;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.envelopes.io.GeneralInfo;
import com.solmevia.io.ExceptionLog;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.io.Streamer;
import com.solmevia.net.BasicMessage;
import com.solmevia.net.EmailMessage;
import com.solmevia.util.Localize;
import com.solmevia.util.Timestamp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.openpgp.PGPPublicKey;

/**
 * Subclass of CryptoMessageFilter that overrides its cryptFrom, filterUncryptedMessage and
 * addMessageToList hooks; everything else here is private helpers reached from cryptFrom.
 */
public class DecryptingMessageFilter extends CryptoMessageFilter {
    
    /**
     * Header whose presence on the encrypted message makes extractEmbeddedMessage parse the
     * plaintext as a complete MIME message rather than as body text.
     */
    public final static String OpenPGPEncryptedContentTypeHeader = "X-OpenPGP-EncryptedContentType";
    /**
     * Taglines are built once, at class load, from localized strings; writeFilteredMessage joins
     * this one with StillEncryptedMessageTagline when a layer came off but PGP content remains.
     */
    public final static String DecryptedMessageTagline = Localize.strings().getString("DecryptedMessageTagline");
    public final static String StillEncryptedMessageTagline = Localize.strings().getString("StillEncryptedMessageTagline");
    /**
     * Warning prefix followed by the localized text; it goes in front of the tag of any message
     * that did not look like PGP.
     */
    public final static String IncomingUnencryptedMessageTagline = new StringBuffer().
        append(WarningPrefix).
        append(Localize.strings().getString("IncomingNoEnvelope")).toString();
    public final static String UnableToDecryptTagline = Localize.strings().getString("UnableToDecryptTagline");
    public final static String NewKeyTagline = Localize.strings().getString("NewKeyTagline");
    /**
     * Starts with a newline and ends each of the four localized lines with one, so
     * getReplacementKeyTag can append it directly after its first line, which names the user ID.
     */
    public final static String ReplacementKeyTagSuffix = new StringBuffer("\n").
        append(Localize.strings().getString("ReplacementKeyTaglinePrefix2")).append('\n').
        append(Localize.strings().getString("ReplacementKeyTaglinePrefix3")).append('\n').
        append(Localize.strings().getString("ReplacementKeyTaglinePrefix4")).append('\n').
        append(Localize.strings().getString("ReplacementKeyTaglinePrefix5")).append('\n').toString();
    public final static String CryptoProgramLabel = Localize.strings().getString("CryptoProgramLabel");
    public final static String KeyIdLabel = Localize.strings().getString("KeyIdLabel");
    /**
     * The trailing space separates the prefix from the exception text or localized message
     * appended after it.
     */
    public final static String SeriousErrorPrefix = new StringBuffer().append(Localize.strings().getString("SeriousErrorPrefix")).append(' ').toString();
    
    /**
     * Static, so every filter instance writes to one shared log.
     */
    protected final static LogFile log = new LogFile();
    public static Log getLog() {return log;}
    
    /**
     * Text pieces used in key-import log lines and in the new-key tag.
     */
    private final static String KeyFor = " key for ";
    private final static String Indent = "    ";
    
    // True if filtered.
    protected boolean cryptFrom(CryptoMessage cryptedMessage, String from, 
            List filteredList, List badMessages)
        throws IOException, MessagingException, CryptoException {
        
        boolean filtered = false;
        
        log.println(new StringBuffer("decrypting message from ").append(from).toString());
        
        // if there is a key in this message from someone with an email account, 
        //then import the public key
        if (isAutoExchangeKeysActive()) {
            // The correspondent object is only used when multiple encryption is active, to record
            // which crypto services the sender accepts.
            Correspondent correspondent = new Correspondent(getEnvelopesOptions(), from);
            
            if (isMultipleEncryptionActive()) {
                // record the crypto services the correspondent accepts
                correspondent.importAcceptedCryptoServices(cryptedMessage);
            }
            
            // Key import runs before the PGP check, so keys are taken even from unencrypted
            // messages; importPublicKeys logs its own failures and never stops decryption.
            importPublicKeys(cryptedMessage);
        }
        
        if (cryptedMessage.getMessage().isProbablyPGP()) {
            
            //try to find any envelopes account that is the target of this message
            String to = null;
            // With more than one recipient, the first one that has a local email account becomes
            // the decryption identity; with one recipient, or a null array, the parent filter
            // handles the message.
            Address toAddresses[] = cryptedMessage.getMessage().getAllRecipients();
            if (toAddresses != null && toAddresses.length > 1) {
                try {
                    to = getCryptoRecipient(cryptedMessage.getMessage());
                } catch (AddressException ae) {
                    // A malformed address marks the message bad, but to stays null, so the message
                    // is still tagged with the no-account text and written to the filtered list
                    // below.
                    addBadMessage(cryptedMessage.getMessage(), badMessages, ae);
                    ExceptionLog.getLog().print(ae);
                }
                
                if(to == null) {
                    cryptedMessage.addTag
                        (Localize.strings().getString("NoMatchingEmailAccount", "recipient"));
                    writeFilteredMessage(cryptedMessage, filteredList);
                    
                } else {
                    // with our envelopes identity, decrypt the message
                    cryptFromTo(cryptedMessage, from, to, 
                            filteredList, badMessages);
                }
                
                // The result is the message's filtered flag, which writeFilteredMessage sets
                // whenever the message carries any tag.
                filtered = cryptedMessage.isFiltered();
                
            } else {
                filtered  = super.cryptFrom(cryptedMessage, from, filteredList, badMessages);
            }
            
        } else {
            // if not encrypted, just pass along tagged with warning message. 
            cryptedMessage.prefixTag(IncomingUnencryptedMessageTagline);
            // A non-PGP message always has a tag at this point, so writeFilteredMessage marks it
            // filtered and adds it to the list.
            writeFilteredMessage(cryptedMessage, filteredList);
            filtered = cryptedMessage.isFiltered();
        }
        
        return filtered;
    }
    
    /**
     * Any exception from service lookup or decryption becomes a serious-error tag instead of
     * propagating. The message is written to the filtered list afterwards in every case, so a
     * failure yields a tagged message rather than a lost one.
     */
    protected boolean cryptFromTo(CryptoMessage cryptedMessage, String from, String to, 
            List filteredList, List badMessages){
        
        try {
            log.println(new StringBuffer("decrypting message from ").
                    append(from).append(" to ").append(to).toString());
            List cryptoServices = getCryptoServices(getEnvelopesOptions(), to);
            log.println(new StringBuffer("crypto services: ").append(cryptoServices).toString());
            // A null list means no services are configured for the recipient; the message is then
            // written without decryption and without a failure tag.
            if (cryptoServices == null) {
                log.println(new StringBuffer("no crypto services for ").append(to).toString());
            } else {
                decryptMessage(cryptoServices, cryptedMessage, to);
            }
        } catch (Exception e) {
            cryptedMessage.addTag(new StringBuffer().
                    append(SeriousErrorPrefix).append(e).toString());
            logCryptoException(new CryptoException(e));            
        }
        
        writeFilteredMessage(cryptedMessage, filteredList);
        
        return cryptedMessage.isFiltered();
    }

    /**
     * Unencrypted messages reaching this hook are passed on tagged with UnexpectedEvent.
     */
    protected void filterUncryptedMessage(EmailMessage emailMessage, List filteredList) 
        throws MessagingException, IOException {
        
        addMessageToList(emailMessage, UnexpectedEvent, filteredList);
    }

    /**
     * Overridden only to log the tag before delegating to the parent.
     */
    protected void addMessageToList(EmailMessage emailMessage, String tag, List filteredList) 
        throws MessagingException, IOException {
        
        log.println(new StringBuffer("tag:\n").append(tag).toString());
        super.addMessageToList(emailMessage, tag, filteredList);
    }
    
    /**
     * The loop ends on the first pass that decrypts nothing. A pass that removes one layer earns
     * another pass, which matters when the plaintext is itself encrypted.
     */
    private final void decryptMessage(List cryptoServices, CryptoMessage cryptedMessage, 
            String to) 
        throws CryptoException, MessagingException, IOException {
        
        // Keep passing over all crypto services as long as a pass decrypts another layer. 
        boolean keepTrying = true;
        while (keepTrying) {
            keepTrying = decryptTryAllServices(cryptoServices, cryptedMessage, to);
        }
        
        // If the message still looks like PGP after all passes, no service could remove the
        // remaining layer. The failure text names the single service, or the whole list when there
        // are several, and is added with addTagOnce.
        if (cryptedMessage.getMessage().isProbablyPGP()) {
            String services;
            if (cryptoServices.size() > 1) {
                services = cryptoServices.toString();
            } else {
                services = (String) cryptoServices.get(0);
            }
            String logMsg = new StringBuffer("failed to decrypt with ").append(services).toString();
            log.println(logMsg);
            ExceptionLog.getLog().println(logMsg);
            String tag = new StringBuffer().
                append(Localize.strings().getString("UnableToDecryptMessage")).append(' ').
                append(logMsg).toString();
            cryptedMessage.addTagOnce(tag);
        }
    }
    
    /**
     * The first loop only moves the iterator past the last element, so the second loop can walk
     * the list from end to start. Example: services [A, B, C] are tried in the order C, B, A.
     */
    private final boolean  decryptTryAllServices(List cryptoServices, CryptoMessage cryptedMessage, 
            String to) 
        throws CryptoException, MessagingException, IOException {
        // return true if decrypted, false if not
        // services are tried in reverse order
        
        boolean decrypted = false;
        ListIterator cryptoServiceNames = cryptoServices.listIterator();
        while (cryptoServiceNames.hasNext()) {
            cryptoServiceNames.next();
        }
        while (cryptoServiceNames.hasPrevious()) {
            
            String cryptoServiceName = (String) cryptoServiceNames.previous();
            
            // Once a service has turned the message into non-PGP content, the remaining services
            // in this pass are skipped with a log line. If the result is still PGP, the next
            // service is tried on the new layer.
            if (cryptedMessage.getMessage().isProbablyPGP()){
                try {
                    if (decryptMessageWithService(cryptoServiceName, cryptedMessage, to)) {
                        decrypted = true;
                    }
                } catch (Exception ec) {
                    String msg = new StringBuffer().
                        append("Could not decrypt with ").append(cryptoServiceName).
                        append(
                            ". Since we are trying all available services, this is usually normal. See ").
                        append(cryptoServiceName).append(" plugin log or master.log for details").toString();
                        // do not throw exception
                        log.println(msg);
                } 
            } else {
                log.println(new StringBuffer().
                    append("message already decrypted, so did not try ").
                    append(cryptoServiceName).toString());
            }
        }
        return decrypted;
    }
    
    /**
     * Returns true only when one of the two format-specific decryptors succeeds. A missing
     * account, an empty passphrase or an unavailable engine each add a tag and return false, so
     * the caller moves on to the next service.
     */
    private final boolean decryptMessageWithService(String cryptoServiceName, CryptoMessage cryptedMessage, 
            String to) 
        throws CryptoException, MessagingException, IOException {
        
        boolean decrypted = false;
        
        log.println(new StringBuffer("crypto service: ").append(cryptoServiceName).toString());
        String passphrase = null;
        
        
        // TODO -- implement first unlock, then try matching key (in case a matching key is in the message)        
        // match the crypto service name with the account for the decryption
        EmailAccount account = getEmailAccount(getEnvelopesOptions(), to);
        if (account == null) {
            cryptedMessage.addTagOnce(Localize.strings().getString("NoMatchingEmailAccount", to));
        } else {
            // Each account keeps a separate passphrase for each crypto service name.
            passphrase = account.getPassphrase(cryptoServiceName);
            if (passphrase == null || passphrase.length()<=0) {
                // should have a real passphrase, not just an empty string
                cryptedMessage.addTagOnce(Localize.strings().getString("NoPersonaPassphrase", to));
            } else {

                // find key service for this persona if one exists
                CryptoService crypto = null;

                // look up the configured crypto service to get its class name
                CryptoServices cryptoServices = getEnvelopesOptions().getCryptoServices();
                // The configured service entry supplies the class name given to
                // CryptoServiceFactory; a null class name leaves crypto null and leads to the
                // engine-unavailable tag.
                com.solmevia.envelopes.io.CryptoService service = 
                    cryptoServices.get(cryptoServiceName);
                String cryptoClassname = service.getKeyClassname();
                if (cryptoClassname != null) {
                    crypto = CryptoServiceFactory.getService(cryptoClassname);
                }

                if (crypto == null) {
                    String warning = Localize.strings().getString("CrypoEngineNotAvailable", to);
                    cryptedMessage.addTagOnce(warning);
                } else {
                    log.println(new StringBuffer("subject: ").
                                append(cryptedMessage.getMessage().getSubject()).toString());

                    // decrypt message
                    if (new EmailMessage(cryptedMessage.getMessage()).isOpenPGPMime()) {
                        decrypted = decryptOpenPGPMime(cryptedMessage, crypto, passphrase);
                    } else {
                        decrypted = decryptOriginalPGP(cryptedMessage, crypto, passphrase);
                    }
                }
            }
        }
        
        return decrypted;
    }
    
    
    /**
     * In the OpenPGP/MIME layout, the multipart/encrypted body holds a version part at index 0 and
     * the ciphertext at index 1, so only part 1 is read. Its raw stream is copied into memory and
     * decrypted, and applyPlainText then puts the plaintext into the message.
     */
    private final boolean decryptOpenPGPMime(CryptoMessage cryptedMessage, CryptoService crypto, String passphrase) 
        throws IOException, MessagingException, CryptoException {
        
        boolean decrypted = false;
        
        final int EncryptedBodyPartIndex = 1;
        log.println("message is in OpenPGP MIME format");
        
        Part message = cryptedMessage.getMessage();
        MimeMultipart parts = (MimeMultipart)message.getContent();
        Part part = parts.getBodyPart(EncryptedBodyPartIndex);
        InputStream inStream = part.getInputStream();
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        Streamer.copy(inStream, outStream);
        inStream.close();
        String plaintext = decrypt(outStream.toByteArray(), crypto, passphrase);
        outStream.reset();
        outStream.close();
        
        decrypted = applyPlainText(cryptedMessage, plaintext);
        
        return decrypted;
    }
    
    /**
     * Inline PGP keeps the armored ciphertext as the body text, so the content is cast to String
     * and converted to bytes with the platform default charset before decryption.
     */
    private final boolean decryptOriginalPGP(CryptoMessage cryptedMessage, CryptoService crypto, String passphrase) 
        throws IOException, MessagingException, CryptoException {
        
        boolean decrypted = false;
        
        log.println("message is in original PGP format");
        EmailMessage message = cryptedMessage.getMessage();
        
        log.println(new StringBuffer("message content type is ").
            append(message.getContentType()).toString());
        log.println(new StringBuffer("message:\n").append(message.toString()).toString());
        
        String ciphertext = (String) message.getContent();        
        String plaintext = decrypt(ciphertext.getBytes(), crypto, passphrase);
        
        decrypted = applyPlainText(cryptedMessage, plaintext);
        
        return decrypted;
    }
    
    /**
     * Checks with the analyzer that the bytes really hold encrypted data, decrypts with the
     * passphrase, and rejects a null or empty result. Each failure is logged and thrown as
     * CryptoException, which decryptTryAllServices catches per service. The plaintext string uses
     * the platform default charset.
     */
    private final String decrypt(byte data[], CryptoService crypto, String passphrase) throws CryptoException {
        OpenPGP openpgp = new OpenPGP(crypto);
        OpenPGPAnalyzer openpgpAnalyzer = new OpenPGPAnalyzer(openpgp);
        
        log.println("a 'No passphrase' message below (in master.log) is normal and expected");
        if (!openpgpAnalyzer.isEncrypted(data) ) {
            CryptoException e = new CryptoException("data appears to be encrypted, but isn't");
            logCryptoException(e);
            throw e;
        }
        
        log.println(new StringBuffer("ciphertext:\n").append(new String(data).trim()).append('\n').toString());
        byte decryptedData[] = crypto.decrypt(data, passphrase);
        
        if (decryptedData == null) {
            CryptoException e = new CryptoException("after decryption data is null");
            logCryptoException(e);
            throw e;
        }
        if (decryptedData.length <= 0) {
            CryptoException e = new CryptoException("after decryption data is length zero");
            logCryptoException(e);
            throw e;
        }
        
        String plaintext = new String(decryptedData);
        log.println(new StringBuffer("plaintext length: ").append(decryptedData.length).toString());
        
        return plaintext;
    }
    
    // Returns the first recipient that has an envelopes email account, or null.
    private final String getCryptoRecipient(EmailMessage message)
        throws AddressException, IOException, MessagingException, CryptoException {

        String validID = null;
        Address toAddresses[] = message.getAllRecipients();

        // A null array is only logged; null is returned, and cryptFrom then tags the message as
        // having no matching account.
        if (toAddresses == null) {
            logCryptoException(new StringBuffer("No recipient addresses: ").
                               append(message.toString()).toString());
        } else {
            log.println(new StringBuffer("toAddresses.length=").append(toAddresses.length).toString());
            // The loop stops at the first match. Example: for recipients x@a, y@b and z@c, where
            // only y@b and z@c have accounts, the result is y@b.
            for (int i=0; validID==null && i<toAddresses.length; i++) {
                Address toAddr = toAddresses[i];

                // Address types other than InternetAddress are logged and skipped.
                if (toAddr instanceof InternetAddress) {
                    String toUser = ((InternetAddress)toAddr).getAddress();
                    EmailAccount account = getEmailAccount(getEnvelopesOptions(), toUser);
                    if (account != null) validID = toUser;
                } else {
                    log(new StringBuffer("Not an internet address: ").
                        append(toAddr.toString()).toString());
                }
            }
        }
        return validID;
    }

    
    /**
     * The crypted flag is set by applyPlainText after any successful layer, so a decrypted message
     * gets the decrypted tagline, plus the still-encrypted tagline if PGP content remains. Any tag
     * at all forces the filtered flag, and only filtered messages are added, with TigerPrefix and
     * an optional validation line around the tag. List errors are logged and not rethrown.
     */
    private final void writeFilteredMessage(CryptoMessage cryptedMessage, List filteredList) {
        
        if (cryptedMessage.isCrypted()) {
            if (cryptedMessage.getMessage().isProbablyPGP()) {
                cryptedMessage.prefixTag(new StringBuffer().append(DecryptedMessageTagline).
                        append(", ").append(StillEncryptedMessageTagline).toString());
            } else {
                cryptedMessage.prefixTag(DecryptedMessageTagline);                
            }
        }
        if (cryptedMessage.getTag() != null && !cryptedMessage.isFiltered()) {cryptedMessage.setFiltered(true);}
        log.println(new StringBuffer("filtered: ").append(cryptedMessage.isFiltered()).toString());
        log.println(new StringBuffer("tag:\n").append(cryptedMessage.getTag()).toString());
        log.println("message: (content omitted)");
        
        if (cryptedMessage.isFiltered()) {
            String tagline = addValidationTag(new StringBuffer().
                append(TigerPrefix).append(cryptedMessage.getTag()).toString());
            try {
                addMessageToList(cryptedMessage.getMessage(), tagline, filteredList);
                log.println(new StringBuffer("message type is ").
                                 append(cryptedMessage.getMessage().getContentType()).toString());
            } catch (MessagingException me) {
                log.println(new StringBuffer("unable to add message to list: ").append(me).toString());
                log.print(me);
                ExceptionLog.getLog().print(me);
            } catch (IOException ioe) {
                log.println(new StringBuffer("unable to add message to list: ").append(ioe).toString());
                log.print(ioe);
                ExceptionLog.getLog().print(ioe);
            }
        }        
    }
    
    /**
     * Without an accepted-services list, only the default service's key is looked for, under the
     * fixed X-OpenPGP-PublicKey header. Otherwise each listed service's key is read from the
     * header name derived for it. Exceptions are logged and swallowed, so key problems never block
     * decryption.
     */
    private final void importPublicKeys(CryptoMessage cryptedMessage) {
        try {
        List acceptedCryptoServices = cryptedMessage.getAcceptedCryptoServices();
        
        if (acceptedCryptoServices == null || acceptedCryptoServices.isEmpty()) {
            // no modern list of accepted crypto services in message. 
            //import only the default crypto service key: 
            // in OpenPGP mime or original PGP header (same place in header either way)
            log.println("importing only default key");
            String headerName = "X-OpenPGP-PublicKey";
            importPublicKey(cryptedMessage, 
                    CryptoServiceFactory.getDefaultCryptoServiceName(), 
                    headerName);
        } else {
            // import keys for all crypto services in accepted crypto services. 
            log.println(new StringBuffer("checking for keys for: ").
                    append(acceptedCryptoServices).toString());
            Iterator services = acceptedCryptoServices.iterator();
            while(services.hasNext()) {
                String cryptoServiceName = (String) services.next();
            
                // look for public key for this service header in message header
                String headerName = getPublicKeyHeaderName(acceptedCryptoServices, cryptoServiceName);
                importPublicKey(cryptedMessage, cryptoServiceName, headerName);
            }
        }
        } catch (Exception e) {
            log.print(e);
            ExceptionLog.getLog().print(e);
        }
    }
    
    /**
     * All entries of the header are read as one key block. Every user ID of every public key in
     * the block is handled separately and receives the whole block; a block whose keys have three
     * user IDs in total leads to three calls.
     */
    private final void importPublicKey(CryptoMessage cryptedMessage, String cryptoServiceName, 
            String headerName) {
        // look for the public key in the given header.
        try {
            BasicMessage basicMessage = new BasicMessage(cryptedMessage.getMessage());
            
            String messageKey = basicMessage.getMultientryHeader(headerName);
            if (messageKey == null || messageKey.trim().length() <= 0) {
                // has no key for this crypto service 
                log.println(new StringBuffer("no ").append(cryptoServiceName).append(" key in header").toString());
                
            } else {
                log.println(new StringBuffer().append(cryptoServiceName).append(" key from message:\n").
                        append(messageKey).toString());
                
                KeyService keyService = KeyServiceFactory.getService(cryptoServiceName);
                
                // For OpenPGP, there may be multiple pgp public keys with multiple user ids 
                // -- some primary, some secondary
                // TODO -- generalize this to other crypto services
                CryptoService crypto = (CryptoService) keyService;
                OpenPGP openpgp = new OpenPGP(crypto);
                try {
                    Iterator keys = openpgp.getPublicKeys(messageKey.getBytes());
                    while (keys.hasNext()) {
                        PGPPublicKey key = (PGPPublicKey) keys.next();
                        Iterator userIDs = key.getUserIDs();
                        while (userIDs.hasNext()) {
                            String userID = (String) userIDs.next();
                            importPublicKeyToKeyService(cryptoServiceName, keyService, openpgp, 
                                    cryptedMessage, messageKey, key, userID);
                        }
                    }
                } catch (IOException ioe) {
                    log.print(ioe);
                    ExceptionLog.getLog().print(ioe);
                }
            }
        } catch (Exception e) {
            log.print(e);
            ExceptionLog.getLog().print(e);
        }
    }

    /**
     * A user ID already valid in the key service is not imported again; at most it gets the
     * replacement tag. An unknown or invalid user ID goes to importNewKey. Errors are logged per
     * user ID, so one bad ID does not stop the others.
     */
    private final void importPublicKeyToKeyService(String cryptoServiceName, 
            KeyService keyService, OpenPGP openpgp, CryptoMessage cryptedMessage, 
            String messageKey, org.bouncycastle.openpgp.PGPPublicKey key,
            String userID){
        
        try {
            String messageKeyFingerprint = openpgp.getFingerprint(key);

            if (keyService.isValid(userID)) {
                // may have updated keys, so do this test regardless of message header used. 
                // may not automatically import replacement key. 
                rejectKeyImport(cryptoServiceName, userID, keyService, messageKeyFingerprint, 
                        cryptedMessage);
                // This branch and rejectKeyImport both use addTagOnce with the same replacement
                // text for this user ID.
                if (openpgp.getSecretEncryptionKey(userID) != null) {
                    // has a secret decryption key
                    String tag = getReplacementKeyTag(userID);
                    cryptedMessage.addTagOnce(tag);
                }
            } else {
                // not in key service as valid. May be new or improperly signed. 
                importNewKey(cryptoServiceName, userID, keyService, messageKey, 
                        messageKeyFingerprint, cryptedMessage);
            }
        } catch (Exception e) {
            log.print(e);
            ExceptionLog.getLog().print(e);
        }
    }
    
    /**
     * Imports nothing; it only tags the message when the offered key's fingerprint differs from
     * the stored one, and the stored key stays in place.
     */
    private final void rejectKeyImport(String cryptoServiceName, String userID, 
            KeyService keyService, String messageKeyFingerprint, CryptoMessage cryptedMessage) 
        throws CryptoException {
        if (isKeyNew(keyService, messageKeyFingerprint, userID)) {
            log.println(
                            new StringBuffer("got replacement ").
                            append(cryptoServiceName).append(KeyFor).append(userID).toString());

            String tag = getReplacementKeyTag(userID);
            cryptedMessage.addTagOnce(tag);
        }
    }

    /**
     * Imports the whole header key block, then reads back the fingerprint the key service now
     * holds for the user ID. A mismatch with the fingerprint taken from the message means the
     * service holds some other key for that ID. Both fingerprints are then logged in printable
     * form, and a serious-error tag is added next to the new-key tag.
     */
    private final void importNewKey(String cryptoServiceName, String userID,  
            KeyService keyService, String messageKey, String messageKeyFingerprint,
            CryptoMessage cryptedMessage) 
        throws CryptoException {
        
        log.println(new StringBuffer("got a ").append(cryptoServiceName).
            append(KeyFor).append(userID).toString());

        keyService.importPublic(messageKey.getBytes());
        String importedKeyFingerprint = keyService.getFingerprint(userID);
        cryptedMessage.addTagOnce(getNewKeyTag(userID));

        if (!importedKeyFingerprint.equals(messageKeyFingerprint)) {
            log.println(
                new StringBuffer("WARNING: Fingerprints of imported key from message and ").
                    append("from key service do not match for ").
                    append(userID).toString());
            String formattedMessagePrint = OpenPGP.getPrintableFingerprint(messageKeyFingerprint);
            log.println(new StringBuffer("message key fingerprint: ").
                append(formattedMessagePrint).toString());
            String formattedImportedPrint = OpenPGP.getPrintableFingerprint(importedKeyFingerprint);
            log.println(new StringBuffer("imported key fingerprint: ").
                append(formattedImportedPrint).toString());
            String tag = new StringBuffer().
              append(SeriousErrorPrefix).
              append(Localize.strings().getString("CouldNotImportKey", userID)).
              append('\n').toString();
            cryptedMessage.addTag(tag);
        }
    }

    /**
     * A failed lookup of the stored fingerprint counts as new, so the caller adds the replacement
     * tag rather than staying silent.
     */
    private final boolean isKeyNew(KeyService keyService, String messageKeyFingerprint, String userID) {
        boolean isNew;

        try {
            String oldFingerprint = keyService.getFingerprint(userID);
            isNew = (!oldFingerprint.equals(messageKeyFingerprint));
        } catch (CryptoException ce) {
            log.print(ce);
            ExceptionLog.getLog().print(ce);
            isNew = true;
        }

        return isNew;
    }

    /**
     * Null plaintext throws. Otherwise the message is either swapped for the embedded MIME message
     * or has its body replaced with the text, and is then marked crypted. Returns true on every
     * path that does not throw, which keeps decryptMessage looping.
     */
    private final boolean applyPlainText(CryptoMessage cryptedMessage, String plaintext) 
        throws CryptoException, MessagingException {
        
        boolean applied = false;
        
        log.println(new StringBuffer("plaintext length: ").
            append(plaintext == null ? "null" : String.valueOf(plaintext.length())).toString());
        
        if (plaintext == null) {
            throw new CryptoException("Could not decrypt. Plaintext was null.");
        }

        // if the plaintext is not an embedded message, it replaces the message text
        if (!extractEmbeddedMessage(cryptedMessage, plaintext)) {
            EmailMessage message = cryptedMessage.getMessage();
            
            // setText replaces the whole content, including any multipart structure, with a single
            // text body; saveChanges then updates the headers to match.
            message.setText(plaintext);
            message.saveChanges();
        }
        
        applied = true;
        cryptedMessage.setCrypted(true);
        
        return applied;
    }

    /**
     * The header is read from the message that still carries the ciphertext. When it is present,
     * the plaintext bytes are parsed as a full MIME message in this filter's session and replace
     * the message held by cryptedMessage. Parse or I/O errors are logged and return false, so
     * applyPlainText falls back to setting the text.
     */
    private final boolean extractEmbeddedMessage(CryptoMessage cryptedMessage, String plaintext) 
        throws CryptoException {
        
        boolean extractedEmbeddedMessage = false;
        
        try {
            BasicMessage basicMessage = new BasicMessage(cryptedMessage.getMessage());
            String encryptedType = basicMessage.getFirstHeader(OpenPGPEncryptedContentTypeHeader);
            if (encryptedType != null) {
                log.println(new StringBuffer("openpgp mime type: ").
                    append(encryptedType).toString());
                InputStream os = new ByteArrayInputStream(plaintext.getBytes());
                EmailMessage embeddedMessage = new EmailMessage(getSession(), os);
                os.close();
                cryptedMessage.setMessage(embeddedMessage);
                cryptedMessage.getMessage().saveChanges();
                log.println(new StringBuffer("embedded message type is ").
                    append(embeddedMessage.getContentType()).toString());
                extractedEmbeddedMessage = true;
            }
        } catch (IOException iox) {
            log.println(iox.toString());
            ExceptionLog.getLog().print(iox);
        } catch (MessagingException me) {
            log.println(me.toString());
            ExceptionLog.getLog().print(me);
        }
        
        return extractedEmbeddedMessage;
    }
    
    /**
     * Appends nothing unless a non-blank validation code is configured. Example: tag "X" with code
     * "K" gives "X\nValidation: K at " followed by the local timestamp; a tag that already ends in
     * a newline gets no second one.
     */
    private final String addValidationTag(String tag) {
        boolean UseUTC = false;
        
        StringBuffer validatedTag = new StringBuffer();
        validatedTag.append(tag);
        
        GeneralInfo generalInfo = Options.getGeneralInfo();
        if (generalInfo == null) {
            log.println("unable to get envelopes general info");
        } else {
            String validationCode = generalInfo.getValidationCode();
            if (validationCode != null && validationCode.trim().length()>0) {
                if (!validatedTag.toString().endsWith("\n")) validatedTag.append('\n');
                validatedTag.append(new StringBuffer("Validation: ").
                    append(validationCode).append(" at ").toString());
                validatedTag.append(Timestamp.getLocalTimestamp());
            }
        }
        String tagStr = validatedTag.toString();
        return tagStr;
    }

    private final String getNewKeyTag(String userID) {
        return new StringBuffer("\n").
                append(NewKeyTagline).append('\n').
                append(Indent).append(userID).toString();                 
    }


    /**
     * The first line is the localized prefix with the user ID inserted, followed by the fixed
     * four-line suffix.
     */
    private final String getReplacementKeyTag(String userID) throws CryptoException {
        String tag = new StringBuffer().
            append("\n").
            append(Localize.strings().getString("ReplacementKeyTaglinePrefix1", userID)).
            append(ReplacementKeyTagSuffix).toString();
        return tag;
    }

    
    /**
     * The options stored here are read by every account, passphrase and service lookup, so they
     * must be set before filtering starts.
     */
    public DecryptingMessageFilter(EnvelopesOptions envelopesOptions) {
        setEnvelopesOptions(envelopesOptions);
    }    
}
