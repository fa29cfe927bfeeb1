/*
 * Builds the whole installer by constructing its panels one after another, each given the same
 * PropertyList for passing state and the same error Log. The panels communicate through that list:
 * FindEnvelopes and FindAutoConfigData store applicationDirectory, which ConfigUninstaller later
 * reads, and several panels disable other panels by name. After the panels, it calls
 * StartMarquees.getInstance and creates the two crypto plugins.
 */
package com.solmevia.installer;

import com.valbeza.io.Log;
import com.valbeza.util.PropertyList;
import com.solmevia.crypto.GPGPlugin;
import com.solmevia.crypto.PGPPlugin;

/**
    A modified JExpress-based installer for Tiger Envelopes.
 */
final class CustomEnvelopesInstaller {

    public CustomEnvelopesInstaller() {

        //
        // Run Installer panels
        //

        // Use a PropertyList for storing important info as the installer runs.
        PropertyList properties = new PropertyList();

        // Create an error Log file for all the panels to use.
        Log errorLog = new Log("errors");

        // No references are kept; the shown panels set up their layout in their constructors and
        // do their work on a separate thread when activated.
        new FindEnvelopes      (properties, errorLog);
        new AskReconfigure     (properties, errorLog);
        new FindAutoConfigData (properties, errorLog);
        new AskJustDoIt        (properties, errorLog);
        new GetClients         (properties, errorLog);
        new GetAccounts        (properties, errorLog);
        new GetInstallDir      (properties, errorLog);
        new AdjustMenus        (properties, errorLog);
        new FindPrereqs        (properties, errorLog);
        new WarnJvmError       (properties, errorLog);
        new WarnBadDataDirs    (properties, errorLog);
        new WarnCryptoError    (properties, errorLog);
        new WarnPgpUserError   (properties, errorLog);
        new ConfigAutoStart    (properties, errorLog);
        new ConfigCrypto       (properties, errorLog);
        new UpdateMailAccounts (properties, errorLog);
        new ConfigOptions      (properties, errorLog);
        new ConfigMenus        (properties, errorLog);
        new ConfigDixie        (properties, errorLog);
        new ConfigReadme       (properties, errorLog);
        new TestTigerServers   (properties, errorLog);
        new StartEnvelopes     (properties, errorLog);
        new ConfigUninstaller  (properties, errorLog);
        new ConfigBuild        (properties, errorLog);
        new ConfigInstaller    (properties, errorLog);
        new TestTestServers    (properties, errorLog);
        new ShowFinalReadme    (properties, errorLog);
        
        // The returned instance is discarded, so this line runs only for the effect of getInstance
        // itself.
        StartMarquees.getInstance();

        // Create the crypto plugins.
        new GPGPlugin();
        // Created after all the panels, and like them not kept in a variable.
        new PGPPlugin();
    }
}
