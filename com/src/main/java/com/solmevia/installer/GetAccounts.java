package com.solmevia.installer;

import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.io.Log;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;
import com.solmevia.envelopes.control.AccountsTab;
import com.solmevia.envelopes.control.ControlUtil;
import com.solmevia.io.LogFile;

import java.awt.BorderLayout;

/**
 * Gets the email accounts Tiger Envelopes uses, with the control panel's
 * accounts panel. UpdateMailAccounts configures the mail clients for the
 * accounts chosen here.
 */
public final class GetAccounts
    extends WizardPanel
    implements Runnable, InstallPropertyNames, TigerPanelNames, TigerInstallerAttributes
{
    private static final LogFile log = new LogFile();

    public final void setActive(boolean active)
    {
        if (active)
        {
            new Thread(this).start();
        }
    }

    public final void run()
    {
        boolean silentInstall = getPropertyList().getBooleanProperty("silentInstall", false);
        if (silentInstall)
        {
            log.println("silent install; moving to next panel");
            showNextPanel();
        }
        else
        {
            // show the accounts the options hold now, e.g. the ones found in the mail clients
            AccountsPanel.get().initAccounts();
            AccountsPanel.get().setTabActive(true);
        }
    }

    /**
     * The accounts must be complete before the installer goes on.
     */
    public final boolean isOk()
    {
        boolean ok = true;

        boolean silentInstall = getPropertyList().getBooleanProperty("silentInstall", false);
        if (!silentInstall)
        {
            AccountsTab accounts = AccountsPanel.get();
            ok = accounts.accountsOk();
            if (ok)
            {
                log.println("new email accounts: "+accounts.getNewEmailAddresses());
                getPropertyList().setProperty("NewEmailAddresses", InstallerUtils.getInstance().getAddresses(accounts.getAddressList()));
            }
            else
            {
                log.println("accounts not ok");
                ControlUtil.getInstance().noteError(accounts.getErrorTitle(),
                                                    accounts.getErrorMessage(),
                                                    accounts.getErrors());
            }
        }

        return ok;
    }

    public final String getName()
    {
        return "GetAccounts";
    }

    // --------------------------------------------------------------

    private final boolean init()
    {
        boolean ok = true;

        setLayout(new BorderLayout());
        setBorder(UiLayoutUtilities.getMarginBorder());
        add(AccountsPanel.get().getPanel(), BorderLayout.CENTER);

        return ok;
    }

    public GetAccounts(PropertyList propertyList, Log errorLog)
    {
        super(propertyList, errorLog);
        init();
    }
}
