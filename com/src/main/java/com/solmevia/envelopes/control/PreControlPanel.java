package com.solmevia.envelopes.control;

import com.valbeza.runtime.Exec;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.UnixCommands;
import com.solmevia.envelopes.client.MailClientsInstance;
import com.solmevia.envelopes.io.PreconfigOptions;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.io.File;
import java.util.List;
import java.util.Vector;

/**
    PreControlPanel initializes the configuration before the control GUI
    is shown. PostControlPanel finishes.
  */
final class PreControlPanel {

    // logging
    final private static Log log = new LogFile();

    // cmd line parameters
    // path to the options.xml file
    final private String optionsPathname;

    /// windows and gui elements
    /** Logo displayed while the app starts up */
    private ShowLogoWindow showLogoWindow;

    /** Status window used to notify user of long operations */
    private ShowStatusWindow showStatusWindow;


    /**
      Initialize this computer. Check the environment where Tiger programs run.
     */
    public final boolean initConfiguration( boolean optionsPreexist ) {
        boolean ok = true;
        log.println( "initializing current configuration" );

        try {
            DirFilesUtil.getInstance().removeRunningSemaphore();

            // give the mail clients the current options
            // before creating the mail clients instance
            MailClientsInstance.setOptions( ControlOptions.get() );

            InitConfig init = new InitConfig( optionsPreexist );
            // The checks run in this order and short-circuit, so a failed check skips the later
            // ones. Any failure goes to reportError and returns false.
            if (init.envelopesInstalled()
                    && init.preconfigureOptions()
                    && init.prereqsOk()) {
                // Created only after setOptions and after every check has passed, so the instance
                // gets the current options.
                MailClientsInstance.get();   // create instance for later use
                // The overwrite warning appears only when initialization succeeded.
                if (PreconfigOptions.getInstance().overwroteOptions()) {
                    warnOverwroteOptions( PreconfigOptions.getInstance().getOldOptionsFilename() );
                }
            } else { // problem found while initializing the configuration
                init.reportError();
                ok = false;
                log.println( "unable to initialize configuration" );
            }

        } catch ( Exception e ) {
            // Any exception, including one from the semaphore removal, is logged and turned into a
            // false result rather than rethrown.
            ok = false;
            log.print( e );
        }
        return ok;
    }


    /**
      Check to see if the installer is available in the current directory.
     */
    public final boolean installerAvailable() {
        boolean available = false;
        try {
            File script = installScript();
            File jar = installJar();
            // Both files are needed. The paths are relative, so they resolve against the working
            // directory: with user.dir /opt/app the script is /opt/app/JExpress/install.
            available = script.exists() && jar.exists();
            log.println( "installer available: " + available );

            if (!available) {
                // Logged on failure because the relative installer paths depend on this directory.
                File dir = new File( System.getProperty( "user.dir" ) );
                log.println( "install directory: " + dir.getPath() );
                log.println( script.getPath() + " exists: " + script.exists() );
                log.println( jar.getPath() + " exists: " + jar.exists() );
            }
        } catch (Exception e) {
            log.print( e );
        }
        return available;
    }

    /**
      Launch the installer script without waiting for it to finish, then
      pause while the installer starts.
     */
    public final boolean launchInstaller() {
        boolean ok = true;

        log.println( "launching installer" );
        try {
            String scriptPathname = installScript().getPath();
            // A separate try, so a failed chmod or a chmod error is only logged and the launch is
            // still attempted.
            try {
                // set the correct permissions on the script
                if (OS.isUnix()) {
                    if (!UnixCommands.chmod( "0755",
                                             scriptPathname)) {
                        log.println( "unable to set permissions on " + scriptPathname );
                    }
                }
            } catch ( Exception e ) {
                log.print( e );
            }

            // launch the script in its own process, letting it run
            // independently of Envelopes' runtime
            Exec.startAppWithoutWaiting( scriptPathname );

            // hack: don't continue until the installer starts up
            log.println( "waiting for installer to start" );
            // A fixed pause of 10 seconds that blocks the calling thread. Nothing confirms that
            // the installer actually started. An interruption lands in the outer catch and returns
            // false.
            Thread.sleep( 10000 );
            log.println( "finished waiting" );
        } catch ( Exception e ) {
            ok = false;
            log.print( e );
        }
        return ok;
    }


    /**
      Display the user's current configuration.
     */
    public final void displayStatus() {
        try {
            showStatusWindow = new ShowStatusWindow();
            if (showStatusWindow != null) {
                showStatusWindow.createPanel();
                // If the status is not ready, the window stays created but hidden. removeStatus
                // still calls exit on it.
                if (showStatusWindow.statusReady()) {
                    log.println( "showing status window" );
                    showStatusWindow.setVisible( true );
                }
            }
        } catch ( Exception e ) {
            log.print( e );
        }
    }

    /**
      Remove the display of the user's current configuration.
     */
    public final void removeStatus() {
        // Null until displayStatus assigns the window, so this does nothing when the status was
        // never displayed.
        if (showStatusWindow != null) {
            log.println( "removing status window" );
            try {
                showStatusWindow.exit();
            } catch ( Exception e ) {
                log.print( e );
            }
        }
    }


    /**
      Display Tiger's logo while Envelopes initializes the configuration.
     */
    public final void displayLogo() {
        try {
            if (showLogo()) {
                log.println( "showing logo" );
                showLogoWindow = new ShowLogoWindow();
                if (showLogoWindow != null) {
                    showLogoWindow.createPanel();
                    if (showLogoWindow.logoReady()) {
                        showLogoWindow.setVisible( true );
                    }
                }
            }
        } catch ( Exception e ) {
            log.print( e );
        }
    }

    /**
      Remove the Tiger logo while Envelopes initializes the configuration.
     */
    public final void removeLogo() {
        // Stays null when the nologo semaphore exists, so nothing is removed in that case.
        if (showLogoWindow != null) {
            log.println( "removing logo" );
            try {
                showLogoWindow.exit();
            } catch ( Exception e ) {
                log.print( e );
            }
        }
    }


    /**
      Check to see if the Logo needs to be shown.
      Show the logo unless the nologo semaphore file exists.
     */
    final private boolean showLogo() {
        // The logo is shown by default. Only the semaphore file turns it off.
        boolean show = true;

        // determine whether to show the logo
        if (DirFilesUtil.getInstance().nologoSemaphoreExists()) {
            show = false;
        }
        return show;
    }


    /**
      warn the user that existing options get overwritten by this
      configuration.
     */
    final private void warnOverwroteOptions( String oldOptionsFilename ) {
        String header = Localize.strings().getString( "OverwroteOptions" );

        // A single note line that names the old options file.
        List notes = new Vector();
        notes.add( Localize.strings().getString( "OverwroteOptionsNotes", oldOptionsFilename ) );

        ControlUtil.getInstance().note( header, notes );
    }


    /**
      <p>Determine where the envelopes installer script resides.
     */
    private final File installScript() {
        // Relative to the working directory, the same as installJar. installerAvailable needs
        // both.
        return new File( "JExpress", "install" );
    }

    /**
      <p>Determine where the envelopes installer Jar resides.
     */
    private final File installJar() {
        return new File( "JExpress", "install.jar" );
    }


    /**
      Initialize this <code>PreControlPanel</code>'s object fields.
      Initialize gui window state.
     */
    private void initFields() {

        // windows / gui Configurables
        showLogoWindow = null;
        showStatusWindow = null;
    }


    /**
      Prepare to show Envelopes configuration during control init.
      PreControlPanel initializes Envelopes for first use and provides
      the logo before the user gets the configuration window.
     */
    public PreControlPanel( String pathname ) {
        // Clears the window fields before the options path is set. ControlOptions receives the
        // same path, so later saves go there.
        initFields();

        // set cmd line args, so control window can display them later
        optionsPathname = pathname;

        // tell ControlOptions where to save the options file if user saves it
        ControlOptions.setPathname( optionsPathname );
    }

}
