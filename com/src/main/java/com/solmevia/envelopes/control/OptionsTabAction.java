package com.solmevia.envelopes.control;

import com.solmevia.envelopes.io.GeneralInfo;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.util.List;
import java.util.Vector;

/**
 * Action asssociated with the Options tab gui.
 */
final class OptionsTabAction implements ControlConstants {
    
    // Log file
    private final static Log log = new LogFile();

    /**
     * Returns true if it is OK to change automatic key exchange.
     * <p>
     * Enabling is always OK.
     * <p>
     * Disabling asks the user to confirm.
     */
    public final boolean okToChangeAutoKeys(boolean exchangeKeys) {
        // Enabling returns true without asking. Disabling returns the user's answer.
        boolean ok = true;

        boolean autoExchangeKeys = exchangeKeys;
        if (!autoExchangeKeys) {
            ok = askIfOk();
            if (!ok) {
                // This only affects the log line below. Nothing is stored here, so the caller must
                // call setAutoExchangeKeys.
                autoExchangeKeys = true;
            }
        }
        log.println(new StringBuffer("autoExchangeKeys ").append(autoExchangeKeys).toString());

        return ok;
    }

    /**
     * Sets automatic exchange of keys between keyrings to true or false.
     * @param exchangeKeys Automatic exchange of keys if true.
     */
    public final void setAutoExchangeKeys(boolean exchangeKeys) {
        GeneralInfo generalInfo = ControlOptions.get().getGeneralInfo();
        generalInfo.setAutoExchangeKeys(exchangeKeys);
    }

    /**
       Returns true if envelopes should automatically exchange public keys with
       keyrings.
     */
    public final boolean autoExchangeKeys() {
        // Defaults to true when no general info is available.
        boolean exchangeKeys = true;
        GeneralInfo generalInfo = ControlOptions.get().getGeneralInfo();
        if (generalInfo != null) {
            exchangeKeys = generalInfo.autoExchangeKeys();
        }
        return exchangeKeys;
    }


    
    /**
     * Asks the user to confirm disabling automatic key exchange.
     * @return true if the user accepted.
     */
    private final boolean askIfOk() {
        String title = Localize.strings().getString("WarnNoAutoExchangeTitle");
        String question = Localize.strings().getString("WarnNoAutoExchangeQuestion");
        // The "No" label is passed as the default answer to the confirmation.
        String defaultNo = Localize.strings().getString("NoButton");

        List explanation = new Vector();
        explanation.add(Localize.strings().getString("WarnNoAutoExchange1"));
        explanation.add(Localize.strings().getString("WarnNoAutoExchange2"));

        boolean ok = ControlUtil.getInstance().ask(title, question, explanation, defaultNo);
        log.println(new StringBuffer("user accepted disabling auto exchange: ").append(ok).toString());

        return ok;
    }
}
