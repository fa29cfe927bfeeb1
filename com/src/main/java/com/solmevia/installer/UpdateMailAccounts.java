package com.solmevia.installer;

import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.Installer.StatusPanel;
import com.valbeza.io.Log;
import com.valbeza.util.PropertyList;
import com.valbeza.util.StringConversions;
import com.solmevia.envelopes.client.MailClients;
import com.solmevia.envelopes.client.MailClientsInstance;
import com.solmevia.envelopes.io.EmailAccounts;
import com.solmevia.io.LogFile;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Configures the chosen mail clients' accounts to use Tiger Envelopes, for the
 * accounts chosen on GetAccounts and the ones ConfigCrypto made keys for.
 * ConfigReadme reports the result: the clients are ready when they were changed.
 */
public final class UpdateMailAccounts extends StatusPanel
    implements Runnable, InstallPropertyNames, TigerPanelNames, TigerInstallerAttributes
{
    private static final LogFile log = new LogFile();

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
            updateMailAccounts();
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
        return "UpdateMailAccounts";
    }

    private final void init()
    {
        String configuringMessage = Localize.strings().getString("Configuring");
        String statusMessage = Localize.strings().getString("UpdatingMailAccounts");
        String barMessage = Localize.strings().getString("ConfiguringMailClients");
        initPanel(configuringMessage, statusMessage, barMessage);
    }

    /**
     * Configure the mail clients for the new addresses, as the control panel
     * does when it exits.
     */
    private final void updateMailAccounts()
    {
        MailClients clients = MailClientsInstance.get();
        List newAddresses = clients == null ? new Vector() : getNewAddresses(clients.getEmailAccounts());
        log.println("new addresses: " + newAddresses);

        if (clients == null) {
            log.println("no known mail clients");
        } else if (newAddresses.isEmpty()) {
            log.println("no new email accounts");
        } else {
            boolean ok = clients.configure(newAddresses);
            getPropertyList().setBooleanProperty("ClientReady", ok);
            InstallerUtils.getInstance().saveClientNames(getPropertyList());
            if (!ok) {
                // ConfigReadme lists the addresses the mail clients weren't configured for
                getPropertyList().setProperty("AutoConfigErrors", InstallerUtils.getInstance().getAddresses(newAddresses));
            }
            log.println("mail clients configured: " + ok);
        }
    }

    /**
     * The addresses chosen on GetAccounts and the ones ConfigCrypto set up,
     * that the chosen mail clients have.
     */
    private final List getNewAddresses(EmailAccounts clientAccounts)
    {
        List addresses = new Vector();

        List configured = StringConversions.toList(getPropertyList().getProperty("NewEmailAddresses"));
        if (configured != null && clientAccounts != null) {
            for (Iterator iterator = configured.iterator(); iterator.hasNext(); ) {
                String address = (String)iterator.next();
                if (!addresses.contains(address) && clientAccounts.exists(address)) {
                    addresses.add(address);
                }
            }
        }

        return addresses;
    }

    public UpdateMailAccounts(PropertyList properties, Log errorLog)
    {
        super(properties, errorLog);
        init();
    }
}
