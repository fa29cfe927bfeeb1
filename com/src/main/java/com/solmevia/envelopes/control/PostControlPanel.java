package com.solmevia.envelopes.control;

import com.solmevia.envelopes.client.MailClientsInstance;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.envelopes.io.OptionsException;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.io.File;
import java.util.List;
import java.util.Vector;

import javax.swing.JFrame;

/**
    PostControlPanel cleans up after the control GUI, which changes options,
    verifies servers, stops envelopes and restarts envelopes.
    PreControlPanel initializes
    PostControlPanel finishes.
  */
final class PostControlPanel {

    // logging
    private static final Log log = new LogFile();

    // cmd line parameters
    final private JFrame parentFrame;
    final private List newAddresses;
    private boolean newOptions;

    /// windows and gui elements
    private AutoFeedback autoFeedback;


    /**
      Prepare to exit after the accounts have been configured.
      Save the current configuration to disk, restarting the server
      if it isn't running and the user wishes.
     */
    public final int prepExitWithAccounts() {
        int exitCode = 0;

        log.println( "exiting with accounts" );
        if (EnvelopesServer.isUp()) {
            log.println( "server is up" );
            saveBeforeExit();
        } else {
            exitCode = restartServer();
        }
        return exitCode;
    }

    /**
      Exit without waiting for the whole configuration to complete.
      Warn that nothing can be sent or received. If the user exits with a new
      options file, delete it; otherwise save any unsaved changes.
      @param title main message for display window
      @return true if user wishes to exit
     */
    public final boolean prepExitWithoutAccounts( String title ) {
        log.println( "exiting without accounts" );
        boolean okToExit = exitWithoutAccounts( title );
        if (okToExit) {
            if (newOptions) {
                // delete the new file if the user skips over the configuration window
                File optionsDir = EnvelopesOptions.getEnvelopesDataDir();
                File optionsFile = new File( optionsDir, "options.xml" );
                optionsFile.delete();
                log.println( "deleted temporary options file" );
            } else {
                // save changes to options
                saveBeforeExit();
            }
        }
        return okToExit;
    }


    /**
      Make sure that all of Envelopes' changes have been saved before exiting.
     */
    final private void saveBeforeExit() {
        if (ControlOptions.get() == null) {
            // options can't have been changed if they aren't yet available
            log.println( "no options available" );
        } else {
            // don't resave options and restart servers unless options
            // have really been changed
            if (ControlOptions.get().optionsChanged()) {
                startAutoFeedback( Localize.strings().getString( "SavingConfig" ) );

                // if has at least one account, configure the client to use
                // Envelopes
                if (newAddresses != null && !newAddresses.isEmpty()) {
                    autoFeedback.setMessage(
                        Localize.strings().getString( "ConfiguringClientAccounts" ) );
                    configureMailClient();
                }
                saveConfiguration();
                stopAutoFeedback();
            }
        }
    }

    /**
      Ask the user whether to restart the server, which isn't running. If
      requested by the user, restart envelopes. Return a failure code if it
      isn't restarted or may not have started.
     */
    final private int restartServer() {
        int exitCode = 0;
        if (askRestartServer()) {
            saveBeforeExit(); // just in case options need to be saved

            startAutoFeedback( Localize.strings().getString( "RestartingEnvelopes" ) );
            EnvelopesServer.start();
            EnvelopesServer.waitForStart(); // block while start up

            if (EnvelopesServer.isDown()) {
                exitCode = -1;
                log.println( "tried to restart envelopes, but it may have failed" );
            }
            stopAutoFeedback();
        } else {
            saveBeforeExit(); // just in case options need to be saved
            exitCode = -1;
        }
        return exitCode;
    }

    /**
      Exit without completing the configuration.
     */
    final private boolean exitWithoutAccounts( String title ) {
        String question = Localize.strings().getString( "NotConfiguredQuestion" );

        List explanation = new Vector();
        explanation.add( Localize.strings().getString( "NotConfigured1" ) );
        explanation.add( Localize.strings().getString( "NotConfigured2" ) );

        boolean ok = ControlUtil.getInstance().ask( title, question, explanation );
        log.println( title );
        log.println( "quit anyways: " + ok );
        return ok;
    }


    /**
      Provide an auto feedback window, so that the user knows Envelopes
      is working, instead of wondering if Envelopes has locked up.
      <p>The window runs in a separate thread.
      <p>See stopAutoFeedback().
     */
    final private void startAutoFeedback( String message ) {

        autoFeedback = new AutoFeedback( parentFrame );
        if (autoFeedback != null) {
            autoFeedback.setMessage( message );
            Thread delayThread = new Thread( autoFeedback );
            delayThread.start();
        }
    }

    /**
      Remove the auto feedback window that Envelopes used to indicate it is
      working. Call this method immediately after Envelopes has finished
      the work that the autoFeedback window indicated.
      <p>If the autoFeedback window wasn't started, then do nothing. This
      supports calls only as needed.
      <p>See startAutoFeedback().
     */
    final private void stopAutoFeedback() {

        if (autoFeedback != null) {
            autoFeedback.stop();
        }

    }


    /**
      Configure the user's mail clients' accounts for the new addresses.
     */
    final private void configureMailClient() {
        log.println( "configuring mail clients' accounts" );
        if (MailClientsInstance.get() != null) {
            MailClientsInstance.get().configure( newAddresses );
        }
    }

    /**
      Save the options.
      Stop envelopes if it is running, then restart it after the change.
     */
    final private boolean saveConfiguration() {
        boolean ok = true;

        boolean envelopesWasRunning = false;
        boolean cryptoServicesChanged =
            ControlOptions.get().getCryptoServices().changed();

        log.println( "saving current configuration" );

        // stop envelopes before writing changed options to disk
        if (EnvelopesServer.isUp()) {
            autoFeedback.setMessage( Localize.strings().getString( "SuspendingEnvelopes" ) );
            envelopesWasRunning = true;
            EnvelopesServer.stop();
            log.println( "stopped envelopes" );
        }

        // if the options are new, then test the servers before saving
        if (newOptions) {
            autoFeedback.setMessage( Localize.strings().getString( "VerifyingTigerServers" ) );
            TestServers.testTigerServers( ControlOptions.get() );
        }


        // save the options just now changed by the user
        autoFeedback.setMessage( Localize.strings().getString( "SavingConfig" ) );
        if (ControlOptions.get().setOptions()) {
            ok = true;
            // the nologo semaphore is only configured after a successful save
            DirFilesUtil.getInstance().configNoLogoSemaphore();

            // close options to force an update to disk
            ControlOptions.get().closeOptions();
            log.println( "saved options" );

        } else {
            ok = false;
            log.println( "error while saving options" );
        }


        // start up envelopes again
        if (envelopesWasRunning) {
            autoFeedback.setMessage( Localize.strings().getString( "RestartingEnvelopes" ) );
            EnvelopesServer.start();
            log.println( "restarted envelopes" );
        }

        if (cryptoServicesChanged) {
            // update crypto service active selections in the test options
            configTestCryptoServices();
        }


        log.println( "ok after save: " + ok );
        return ok;
    }

    /**
      <p>Set the crypto services used by the testing environment, so the
      test options match the main options file.
     */
    final private void configTestCryptoServices() {
        try {
            String optionsFilename = ConfigTestOptions.getFilename();
            EnvelopesOptions testOptions = new EnvelopesOptions( optionsFilename );
            if (testOptions != null) {

                // only update services if both sets of options have crypto services
                boolean testHasServices = false;
                if (testOptions.getCryptoServices() != null) {
                    testHasServices = true;
                }

                boolean currentHasServices = false;
                if (ControlOptions.get().getCryptoServices() != null) {
                    currentHasServices = true;
                }

                if (testHasServices & currentHasServices) {
                    // transfer active crypto services
                    List activeServices =
                        ControlOptions.get().getCryptoServices().getActiveNames();
                    testOptions.getCryptoServices().setServicesActive( activeServices );

                    testOptions.setOptions();
                    testOptions.closeOptions();
                    log.println( "updated crypto services in options.test.xml" );
                }
            }
        } catch ( OptionsException oe ) {
            log.println( "test options corrupted" );
        } catch ( RuntimeException e ) {
            log.println( "unable to configure crypto services in test options" );
        }
    }

    /**
      Ask the user whether to restart the server.
     */
    final private boolean askRestartServer() {
        boolean ok = true;

        if (newOptions) {
            ok = false; // not ready to restart if server options aren't in place
            log.println( "new options; not ready to restart" );
        } else {
            // if envelopes is down, warn the user that the mail client won't work
            String title = Localize.strings().getString( "WarnEnvelopesNotRunningTitle" );
            String question = Localize.strings().getString( "WarnNotRunningQuestion" );

            List explanation = new Vector();
            explanation.add( Localize.strings().getString( "WarnNotRunningDetails" ) );

            ok = ControlUtil.getInstance().ask( title, question, explanation );
            log.println( title );
            log.println( "user wants to restart: " + ok );
        }
        return ok;
    }


    /**
      Initialize fields to clearly empty values.
     */
    private void initFields() {

        // cmd line parameters
        newOptions = false;

        // windows / GUI Configurables
        autoFeedback = null;
    }


    /**
      Construct a PostControlPanel object.
      PostControlPanel performs pre-exit clean up like saving the configuration
      and restarting the server.
     */
    public PostControlPanel( JFrame frame, List addresses, boolean newFile ) {
        initFields();

        parentFrame = frame;
        newAddresses = addresses;
        newOptions = newFile;
    }

}
