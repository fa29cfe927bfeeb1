package com.solmevia.installer;

import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.Installer.StatusPanel;
import com.valbeza.io.Log;
import com.valbeza.util.PropertyList;
import com.solmevia.envelopes.control.CryptoServiceManager;
import com.solmevia.envelopes.control.Passphrase;
import com.solmevia.envelopes.io.CryptoPersonas;
import com.solmevia.envelopes.io.EmailAccount;
import com.solmevia.envelopes.io.EmailAccounts;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.io.LogFile;

import java.util.Iterator;
import java.util.List;

/**
 * Creates a key, with a generated passphrase, for each email account that
 * was configured automatically from the mail clients and has no crypto
 * persona yet. The addresses are handed on to UpdateMailAccounts.
 */
public final class ConfigCrypto extends StatusPanel
    implements Runnable, InstallPropertyNames, TigerPanelNames, TigerInstallerAttributes
{
    private static final LogFile log = new LogFile();
    private final Log errorLog;

    public final void setActive(boolean active)
    {
        if (active) {
            new Thread(this).start();
        }
    }

    public final void run()
    {
        try {
            startProgressBar();
            configCrypto();
        } catch (Exception e) {
            log.print(e);
        }
        pauseProgressBar();
        showNextPanel();
    }

    public final boolean isCancelButtonEnabled()
    {
        return false;
    }

    public final String getName()
    {
        return "ConfigCrypto";
    }

    private final void init()
    {
        String configuringMessage = Localize.strings().getString("Configuring");
        String statusMessage = Localize.strings().getString("ConfiguringCrypto");
        String barMessage = Localize.strings().getString("CreatingKeys");
        initPanel(configuringMessage, statusMessage, barMessage);
    }

    private final void configCrypto()
    {
        String cryptoName = CryptoServiceManager.getInstance().getDefaultCryptoService();
        EmailAccounts emailAccounts = InstallerOptions.get().getEmailAccounts();
        List addresses = emailAccounts.getAddressList();
        StringBuffer newAddresses = new StringBuffer(getPropertyList().getProperty("NewEmailAddresses", ""));

        if (cryptoName == null || addresses == null) {
            logError("no crypto service or email accounts to configure");
        } else {
            for (Iterator iterator = addresses.iterator(); iterator.hasNext(); ) {
                EmailAccount account = emailAccounts.get((String)iterator.next());
                if (account != null && !account.personasOk() && addKey(account, cryptoName)) {
                    emailAccounts.set(account);
                    newAddresses.append(' ').append(account.getEmailAddress());
                }
            }
        }

        getPropertyList().setProperty("NewEmailAddresses", newAddresses.toString().trim());
    }

    /**
     * Add a key for the account with a generated passphrase, as the account
     * dialog does, and give the account the key's persona.
     */
    private final boolean addKey(EmailAccount account, String cryptoName)
    {
        String userId = account.getInternetAddress();
        updateProgressBarLabel(Localize.strings().getString("CreatingKey", userId));

        Passphrase passphrase = new Passphrase(cryptoName);
        passphrase.setRetypedPassphrase(passphrase.generatePassphrase());
        boolean ok = passphrase.passphraseOk(userId) && passphrase.addCryptoKey(userId);
        if (ok) {
            passphrase.savePublicKey(account.getEmailAddress(), EnvelopesOptions.getEnvelopesDataDir().getPath());
            CryptoPersonas personas = new CryptoPersonas();
            personas.set(passphrase.getPersona());
            account.setCryptoPersonas(personas);
        } else {
            logError("unable to add a " + cryptoName + " key for " + userId);
        }
        log.println(cryptoName + " key for " + userId + ": " + ok);
        return ok;
    }

    private final void logError(String message)
    {
        log.println(message);
        if (errorLog != null) {
            errorLog.write(message);
        }
    }

    public ConfigCrypto(PropertyList properties, Log errorLogFile)
    {
        super(properties, errorLogFile);
        errorLog = errorLogFile;
        init();
    }
}
