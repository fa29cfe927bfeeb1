/*
 * Drives the envelopes control center window from startup to exit. run() first records whether
 * options.xml already exists, may start an installer and quit, then shows a splash logo, loads the
 * configuration, builds six tabs and shows the frame. The tab positions recorded while the tab
 * list is built are later used to grey out or restore all tabs together. The about box, closing,
 * tests, stopping the server and keyring updates each run on their own Thread subclass. These
 * threads share the interfaceActive and testing flags with the listeners. Closing goes through
 * exitApp, which either ends the process with System.exit or restores the tabs when the user
 * cancels.
 */
package com.solmevia.envelopes.control;

import com.valbeza.runtime.OS;
import com.valbeza.ui.UiLayoutUtilities;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.envelopes.io.GeneralInfo;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Control envelopes
 */
final class ControlPanel extends JFrame implements Runnable {

    /**
     * Static, so the inner listener and thread classes log to the same file as the frame.
     */
    private static final Log log = new LogFile();
    /**
     * Handed to PreControlPanel in run(); fixed once the constructor sets it.
     */
    private final String optionsPathname;
    /**
     * Captured once, before the configuration is initialized, so optionsFilePreexists and the tabs
     * built later see the state at startup rather than after initialization.
     */
    private boolean optionsPreexist;
    private JPanel mainPanel;
    private JTabbedPane mainTabPane;
    private JButton testButton, stopButton;
    private AccountsTab accountsTab;
    private KeyringTab keyringTab;
    private TestTab testTab;
    private StatusTab statusTab;
    private AdvancedTab advancedTab;
    private FeedbackTab feedbackTab;
    /**
     * Assigned in layoutFrame in the order the tabs are added: status 0, keyring 1, accounts 2,
     * advanced 3, test 4, feedback 5. They remain 0 until then, and setForeground skips only
     * negative values.
     */
    private int accountsTabIndex, keyringsTabIndex,
                testTabIndex, statusTabIndex, advancedTabIndex, feedbackTabIndex;
    /**
     * interfaceActive gates TabAction and is false before the frame is shown and while exiting.
     * testing is set by StartTests and cleared by EndTests.
     */
    private boolean interfaceActive, testing;

    /**
     * The order of steps matters: the splash logo goes up before initConfiguration, the frame is
     * built after it, and the running semaphore is created only once the frame is displayed. If
     * initialization fails, the process exits with -1 and no frame is shown.
     */
    public final void run() {
        log.println( "preparing control panel" );
        PreControlPanel preControlPanel = new PreControlPanel( optionsPathname );
        // Dispose the window on close until the control panel is displayed.
        setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );
        // Do not make the window visible right away.
        setVisible(false);
        // Check before the configuration is initialized.
        optionsPreexist = getOptionsPreexist();
        // If there's no installation, first thing do is install.
        if ( ! optionsPreexist && preControlPanel.installerAvailable() ) {
            log.println( "no options, but installer available" );
            preControlPanel.displayStatus();
            // A true result means the installer was started, so this process ends with code 0. A
            // false result falls through to normal startup without an options file.
            if ( preControlPanel.launchInstaller() ) {
                log.println( "started installer" );
                preControlPanel.removeStatus();
                log.println( "exiting control panel" );
                exit( 0 );
            } else {
                preControlPanel.removeStatus();
                log.println( "unable to start installer" );
            }
        }
        // Put up a splash screen while we initialize the control center.
        log.println( "displaying logo" );
        preControlPanel.displayLogo();
        log.println( "initializing configuration" );
        // Receives the startup flag captured above. A false result skips every later step and ends
        // the process with -1.
        if ( preControlPanel.initConfiguration( optionsPreexist ) ) {
            log.println( "finished initialization" );
            // Options file is now loaded, so we know current version.
            String version = ControlOptions.get().getGeneralInfo().getVersion();
            log.println( "version installed: " + version );
            // Display the envelopes control center.
            log.println( "displaying control panel" );
            // This also creates accountsTab and keyringTab, which the steps below depend on.
            displayControlPanel();
            // Remove splash screen, and the control panel can take the focus.
            log.println( "removing logo" );
            preControlPanel.removeLogo();
            // Keep track of whether or not we're running or not.
            log.println( "creating semaphore" );
            // Removed again in exit().
            DirFilesUtil.getInstance().createRunningSemaphore();
            // Find who we are and what we're running on.
            recordEnvironment();
            // Start the envelopes account for the first time,
            // or initialize current key selection.
            if ( accountsTab.accountsExist() ) {
                log.println( "setting current key selection" );
                String currentAccount = accountsTab.getCurrentSelection();
                keyringTab.setCurrentSelection( currentAccount );
            } else {
                log.println( "getting user started with first account" );
                mainTabPane.setSelectedIndex( accountsTabIndex );
                accountsTab.addFirstAccount();
            }
        } else {
            log.println( "unable to initialize" );
            // Shutdown the control panel, we didn't get started.
            exit( -1 );
        }
    }

    /**
     * Display the about dialog
     */
    public final void showAboutBox() {
        // Make into thread to prevent menu handler from locking display.
        ShowAboutBox showAboutBox = new ShowAboutBox();
        // The dialog is built and shown on the new thread, not on the caller's thread.
        showAboutBox.start();
    }

    /**
     * Deactivate the interface and exit in a separate thread.
     */
    public final void exitControlPanel() {
        // Cleared before the tabs are greyed, so TabAction ignores tab changes while the exit is
        // in progress. abortExit restores both.
        interfaceActive = false;
        setTabsActive( false );
        // Make into thread to prevent menu handler from locking display.
        CloseWindow close = new CloseWindow();
        close.start();
    }

    /**
     * Runs on a CloseWindow thread. After status is suspended and the validation code updated,
     * PostControlPanel decides the outcome. With accounts, the process always exits with the code
     * prepExitWithAccounts returns. Without accounts, the code is -1 and the exit happens only if
     * prepExitWithoutAccounts returns true; otherwise abortExit reactivates the interface.
     */
    private final void exitApp() {
        boolean okToExit = true;
        int exitCode = 0;
        statusTab.suspendStatus();
        advancedTab.updateValidationCode();
        List newAddresses = accountsTab.getNewEmailAddresses();
        // Uses the flag captured at startup, so options written during this session still count as
        // new.
        boolean newOptions = ! optionsFilePreexists();
        PostControlPanel postControl = new PostControlPanel( this, newAddresses, newOptions );
        if ( accountsTab.accountsExist() ) {
            exitCode = postControl.prepExitWithAccounts();
        } else {
            exitCode = -1;
            okToExit = postControl.prepExitWithoutAccounts( accountsTab.getErrorTitle() );
        }
        if ( okToExit ) {
            exit( exitCode );
        } else {
            abortExit();
        }
    }

    /**
     * Cleanup failures are only logged; System.exit is still reached, so the process always ends
     * with the given code.
     */
    private final void exit( int exitCode ) {
        try {
            if ( log != null ) {
                log.println( "exit with code: " + exitCode );
            }
            // Remove temporary semaphore file.
            DirFilesUtil.getInstance().removeRunningSemaphore();
            // Brief visual feedback that we are trying to exit.
            setVisible( false );
            // Release client resources and GUI resources and exit.
            dispose();
        } catch ( Exception e ) {
            if ( log != null ) {
                log.print( e );
            }
        }
        System.exit( exitCode );
    }

    /**
     * Reverses exitControlPanel and the suspendStatus call made in exitApp.
     */
    private final void abortExit() {
        interfaceActive = true;
        statusTab.reactivateStatus();
        setTabsActive( true );
        log.println( "abort exit" );
    }

    /**
     * initTabUI must run before layoutFrame, because layoutFrame calls createTab on the tab
     * objects. The close operation changes from the DISPOSE_ON_CLOSE set in run to
     * DO_NOTHING_ON_CLOSE. From then on the close box reaches WinListener and exitControlPanel
     * instead of disposing the frame directly.
     */
    private final void displayControlPanel() {
        initTabUI();
        layoutFrame();
        setDefaultCloseOperation( DO_NOTHING_ON_CLOSE );
        pack();
        log.println( "packed frame" );
        adjustBounds();
        log.println( "adjusted bounds" );
        // Adjusting the bounds messes up the layout.
        pack();
        log.println( "repacked frame" );
        UiLayoutUtilities.centerOnScreen( this );
        int boundsWidth = getWidth();
        log.println( "bounds width: " + boundsWidth );
        log.println( "centered frame" );
        setVisible( true );
        // Set only after the frame is visible, so tab-change events fired while it is being built
        // are ignored by TabAction.
        interfaceActive = true;
        log.println( "made frame visible" );
    }

    /**
     * If any step throws, the exception is logged and the remaining steps, including addListeners,
     * are skipped.
     */
    private final void layoutFrame() {
        try {
            String configTitle = SwingTitle.getControlPanelPane();
            setTitle( configTitle );
            log.println( "set title to " + configTitle );
            // Put the menu bar at top of window.
            MenuBar menuBar = new MenuBar( this, getGeneralInfo() );
            setJMenuBar( menuBar.createMenuBar() );
            log.println( "added menu bar" );
            // Create tabs.
            List tabs = new Vector();
            tabs.add( statusTab.createTab() );
            statusTabIndex = tabs.size() - 1;
            tabs.add( keyringTab.createTab() );
            keyringsTabIndex = tabs.size() - 1;
            tabs.add( accountsTab.createTab() );
            accountsTabIndex = tabs.size() - 1;
            tabs.add( advancedTab.createTab() );
            advancedTabIndex = tabs.size() - 1;
            tabs.add( testTab.createTab() );
            testTabIndex = tabs.size() - 1;
            tabs.add( feedbackTab.createTab() );
            feedbackTabIndex = tabs.size() - 1;
            log.println( "created the tabs for the panels" );
            // Pick up handles to interface elements we need to manipulate.
            testButton = testTab.getTestButton();
            stopButton = advancedTab.getStopButton();
            // Create the frame and get needed display panels.
            MainFrame mainFrame = new MainFrame( log );
            mainFrame.createFrame( this, tabs );
            log.println( "created the frame" );
            mainPanel = mainFrame.getMainPanel();
            mainTabPane = mainFrame.getMainTabPane();
            log.println( "got the main panel and tab pane" );
            // Add the necessary listeners.
            addListeners();
        } catch ( Exception e ) {
            log.print( e );
        }
    }

    /**
     * The accounts tab is created and its accounts initialized before the other tabs. The test and
     * status tabs receive the startup options flag.
     */
    private final void initTabUI() {
        try {
            log.println( "starting to initialize tabs" );
            // Create the account panel first.
            accountsTab = new AccountsTab( this );
            accountsTab.initAccounts();
            keyringTab = new KeyringTab( this );
            testTab = new TestTab( optionsFilePreexists() );
            statusTab = new StatusTab( optionsFilePreexists() );
            advancedTab = new AdvancedTab( this );
            feedbackTab = new FeedbackTab( this );
            log.println( "tabs initialized" );
        } catch ( Exception e ) {
            log.print( e );
        }
    }

    /**
     * Called from focusOnWindow whenever the frame gains focus.
     */
    private final void paintNow() {
        try {
            log.println( "painting screen" );
            UiLayoutUtilities.paintNow( mainPanel );
            log.println( "screen painted" );
        } catch ( Exception e ) {
            log.print( e );
        }
    }

    /**
     * Repaint the contents when the window gains focus.
     */
    private final void focusOnWindow() {
        paintNow();
    }

    private final void adjustBounds() {
        try {
            UiLayoutUtilities.adjustBounds( this );
        } catch ( Exception e ) {
            log.print( e );
        }
    }

    /**
     * A single ButtonAction serves both buttons and tells them apart by event source. TabAction
     * also listens to change events on the test button, which is how the end of a test run is
     * detected.
     */
    private final void addListeners() {
        try {
            log.println( "adding listeners" );
            // Window listeners.
            WindowAdapter lWindow = new WinListener();
            addWindowListener( lWindow );
            FocusListener lFocus = new Focus();
            addFocusListener( lFocus );
            // Action listeners.
            ActionListener lAction = new ButtonAction();
            testButton.addActionListener( lAction );
            stopButton.addActionListener( lAction );
            // Change listeners.
            ChangeListener cAction = new TabAction();
            mainTabPane.addChangeListener( cAction );
            testButton.addChangeListener( cAction );
            // Mac-specific listeners.
            if ( OS.isMacOsX() ) {
                addMacListeners();
            }
            log.println( "listeners added" );
        } catch ( Exception e ) {
            log.print( e );
        }
    }

    /**
     * The handler class is looked up by name at run time, only when the Mac check passes. Its
     * constructor must accept this frame's runtime class. Any failure is logged and startup
     * continues.
     */
    private final void addMacListeners() {
        final String MacOsHandler = "com.solmevia.envelopes.control.MacOsHandler";
        try {
            Class handlerClass = Class.forName( MacOsHandler );
            Class[] parameterTypes = { this.getClass() };
            Constructor handlerContructor = handlerClass.getConstructor( parameterTypes );
            Object[] args = { this };
            handlerContructor.newInstance( args );
            log.println( "added mac listeners" );
        } catch ( Exception e ) {
            log.println( e );
        }
    }

    /**
     * Sets each tab label to black when enabling or light gray when disabling. The status tab is
     * then always switched off first and set to the requested state last. With enable true, it
     * goes off and comes back on after the other five tabs.
     */
    private final void setTabsActive( boolean enable ) {
        log.println( "setting tabs active: " + enable );
        try {
            Color foregroundColor = Color.black;
            if ( ! enable ) {
                foregroundColor = Color.lightGray;
            }
            setForeground( accountsTabIndex, foregroundColor );
            setForeground( keyringsTabIndex, foregroundColor );
            setForeground( testTabIndex, foregroundColor );
            setForeground( statusTabIndex, foregroundColor );
            setForeground( advancedTabIndex, foregroundColor );
            setForeground( feedbackTabIndex, foregroundColor );
            setStatusActive( false );
            setAccountsActive( enable );
            setKeyringActive( enable );
            setAdvancedActive( enable );
            setTestActive( enable );
            setFeedbackActive( enable );
            setStatusActive( enable );
        } catch ( Exception e ) {
            log.println( e );
        }
    }

    /**
     * This and the five setters below log instead of calling when their tab is null, for example
     * if initTabUI threw before creating it.
     */
    private final void setStatusActive( boolean enable ) {
        try {
            if ( statusTab == null ) {
                log.println( "status tab is undefined" );
            } else {
                statusTab.setTabActive( enable );
                log.println( "setting status tab active: " + enable );
            }
        } catch ( Exception e ) {
            log.println( e );
        }
    }

    private final void setAccountsActive( boolean enable ) {
        try {
            if ( accountsTab == null ) {
                log.println( "accounts tab is undefined" );
            } else {
                accountsTab.setTabActive( enable );
                log.println( "setting accounts tab active: " + enable );
            }
        } catch ( Exception e ) {
            log.println( e );
        }
    }

    private final void setKeyringActive( boolean enable ) {
        try {
            if ( keyringTab == null ) {
                log.println( "key tab is undefined" );
            } else {
                keyringTab.setTabActive( enable );
                log.println( "setting key tab active: " + enable );
            }
        } catch ( Exception e ) {
            log.println( e );
        }
    }

    private final void setAdvancedActive( boolean enable ) {
        try {
            if ( advancedTab == null ) {
                log.println( "advanced tab is undefined" );
            } else {
                advancedTab.setTabActive( enable );
                log.println( "setting advanced tab active: " + enable );
            }
        } catch ( Exception e ) {
            log.println( e );
        }
    }

    private final void setTestActive( boolean enable ) {
        try {
            if ( testTab == null ) {
                log.println( "test tab is undefined" );
            } else {
                testTab.setTabActive( enable );
                log.println( "setting test tab active: " + enable );
            }
        } catch ( Exception e ) {
            log.println( e );
        }
    }

    private final void setFeedbackActive( boolean enable ) {
        try {
            if ( feedbackTab == null ) {
                log.println( "feedback tab is undefined" );
            } else {
                feedbackTab.setTabActive( enable );
                log.println( "setting feedback tab active: " + enable );
            }
        } catch ( Exception e ) {
            log.println( e );
        }
    }

    /**
     * Negative indexes are ignored.
     */
    private final void setForeground( int tabIndex, Color foregroundColor ) {
        try {
            if ( tabIndex >= 0 ) {
                mainTabPane.setForegroundAt( tabIndex, foregroundColor );
            }
        } catch ( Exception e ) {
            log.println( e );
        }
    }

    /**
     * Returns null when no ControlOptions instance is available. The result is passed to MenuBar.
     */
    private final GeneralInfo getGeneralInfo() {
        GeneralInfo info = null;
        if ( ControlOptions.get() != null ) {
            info = ControlOptions.get().getGeneralInfo();
        }
        return info;
    }

    /**
     * True if options file did exist at startup of control center.
     * False if it did not exist and this is user's first startup.
     */
    public final boolean optionsFilePreexists() {
        return optionsPreexist;
    }

    /**
     * Looks for options.xml in the envelopes data directory, not at optionsPathname.
     */
    private final boolean getOptionsPreexist() {
        File optionsFile = new File( EnvelopesOptions.getEnvelopesDataDir(), "options.xml" );
        boolean exists = optionsFile.exists();
        log.println( "options file pre-exists: " + exists );
        return exists;
    }

    /**
     * Writes the listed system properties to the log, then reads packageVersion from
     * JExpress/version.txt relative to the working directory. A missing property yields an empty
     * version. Any failure, such as a missing file, is logged as "installed from source".
     */
    private final void recordEnvironment() {
        // System properties.
        recordSystemProperty( "os.name" );
        recordSystemProperty( "os.version" );
        recordSystemProperty( "os.arch" );
        recordSystemProperty( "user.home" );
        recordSystemProperty( "user.dir" );
        recordSystemProperty( "java.version" );
        recordSystemProperty( "java.vendor" );
        recordSystemProperty( "java.class.path" );
        // Application version.
        try {
            File f = new File( "JExpress", "version.txt" );
            Properties versionInfo = new Properties();
            FileInputStream in = new FileInputStream( f );
            versionInfo.load( in );
            in.close();
            final String VERSION_ID = "packageVersion";
            String version = versionInfo.getProperty( VERSION_ID, "" );
            log.println( "installed version: " + version );
        } catch ( Exception e ) {
            log.println( "installed from source" );
        }
    }

    /**
     * Put the value of the given system property into log file if defined, else empty string.
     */
    private final void recordSystemProperty( String property ) {
        try {
            // An undefined property is logged with an empty value.
            String value = System.getProperty( property, "" );
            log.println(  property + ": " + value );
        } catch ( Exception e ) {
            log.println( "unable to get value of " + property );
            log.print( e );
        }
    }

    /**
     * Tab objects stay null here until initTabUI creates them.
     */
    private final void initFields() {
        optionsPreexist = false;
        mainPanel = null;
        mainTabPane = null;
        testButton = null;
        stopButton = null;
        interfaceActive = false;
        testing = false;
    }

    /**
     * Create a control panel for controlling envelopes server.
     * @param optionsPath absolute path name of options xml file.
     */
    public ControlPanel( String optionsPath ) {
        super();
        initFields();
        optionsPathname = optionsPath;
    }

    /**
     * Display information about the application.
     */
    private class ShowAboutBox extends Thread {
        final ControlPanel owner = ControlPanel.this;
        /**
         * Reads the installation directory from the current options and centers the about dialog
         * on the frame.
         */
        public synchronized void run() {
            GeneralInfo generalInfo = ControlOptions.get().getGeneralInfo();
            AboutDialog aboutBox = new AboutDialog( owner, generalInfo.getInstallationDirname() );
            aboutBox.layoutDialog();
            aboutBox.setLocationRelativeTo( owner );
            aboutBox.setVisible( true );
        }
    }

    /**
     * Exit the program unless the user cancels.
     */
    private class CloseWindow extends Thread {
        final ControlPanel owner = ControlPanel.this;
        /**
         * The second log line is reached only if exitApp returns, which happens when the exit was
         * aborted, because exit() calls System.exit.
         */
        public synchronized void run() {
            log.println( "user clicked close window box" );
            owner.exitApp();
            log.println( "user canceled closing window" );
        }
    }

    /**
     * Detect window activity.
     */
    private class WinListener extends WindowAdapter {
        final ControlPanel owner = ControlPanel.this;
        public void windowClosing( WindowEvent event ) {
            Object object = event.getSource();
            // Reacts only to closing events whose source is this frame.
            if ( object.equals( owner ) ) {
                owner.exitControlPanel();
            }
        }
    }

    /**
     * Detect when our frame gains input focus.
     */
    private class Focus implements FocusListener {
        final ControlPanel owner = ControlPanel.this;
        public void focusGained( FocusEvent event ) {
            Object object = event.getSource();
            if ( object.equals( owner ) ) {
                owner.focusOnWindow();
            }
        }
        public void focusLost( FocusEvent event ) {/* Not used. */}
    }

    /**
     * Detect when user presses buttons.
     */
    private class ButtonAction implements ActionListener {
        final ControlPanel owner = ControlPanel.this;
        public void actionPerformed( ActionEvent event ) {
            Object object = event.getSource();
            // A test click greys all tabs before StartTests runs. A stop click disables the stop
            // button before StopEnvelopes asks the user.
            if ( object.equals( owner.testButton ) ) {
                log.println( "test button clicked" );
                owner.setTabsActive( false );
                StartTests test = new StartTests();
                test.start();
            } else if ( object.equals( owner.stopButton ) ) {
                log.println( "stop button clicked" );
                owner.advancedTab.stopButtonEnabled( false );
                StopEnvelopes se = new StopEnvelopes();
                se.start();
            }
        }
    }

    /**
     * Detect when user switches displayed tabs.
     */
    private class TabAction implements ChangeListener {
        final ControlPanel owner = ControlPanel.this;
        public void stateChanged( ChangeEvent event ) {
            Object object = event.getSource();
            // While interfaceActive is false, every change event is only logged.
            if ( owner.interfaceActive ) {
                changeState( object );
            } else {
                log.println( "user interface inactive" );
            }
        }
        private final void changeState( Object object ) {
            if ( object.equals( owner.mainTabPane ) ) {
                changedMainTab();
            } else if ( owner.testButton != null && object.equals( owner.testButton ) ) {
                changedTestButtonState();
            }
        }
        private final void changedMainTab() {
            int currentTab =  owner.mainTabPane.getSelectedIndex();
            // Selecting the keyring tab starts an update only if the advanced or accounts tab
            // reports that keys need updating. Selecting the advanced tab enables the stop button
            // exactly when the status tab reports that it is running.
            if ( currentTab == owner.keyringsTabIndex ) {
                if ( owner.advancedTab.getKeysNeedUpdate() || owner.accountsTab.getKeysNeedUpdate() ) {
                    UpdateKeys updateKeys = new UpdateKeys();
                    updateKeys.start();
                }
            } else if ( currentTab == owner.advancedTabIndex ) {
                owner.advancedTab.stopButtonEnabled( owner.statusTab.statusRunning() );
            }
        }
        private final void changedTestButtonState() {
            boolean enabled = false;
            if ( owner.testButton != null && owner.testButton.isEnabled() ) {
                enabled = true;
            }
            boolean buttonActive = enabled;
            log.println( "test button active: " + buttonActive );
            // A change event that finds the test button enabled while testing is true is taken as
            // the end of the tests. It restores the tabs and starts EndTests, which clears testing
            // so later events do nothing.
            if ( owner.testing && buttonActive ) {
                owner.setTabsActive( true );
                EndTests test = new EndTests();
                test.start();
            }
        }
    }

    /**
     * Update the keyring in the background.
     */
    private class UpdateKeys extends Thread {
        final ControlPanel owner = ControlPanel.this;
        /**
         * Both flags are cleared before updateKeyring, so changedMainTab starts no further update
         * unless a tab sets them again.
         */
        public synchronized void run() {
            owner.advancedTab.setKeysNeedUpdate( false );
            owner.accountsTab.setKeysNeedUpdate( false );
            owner.keyringTab.updateKeyring();
            log.println( "updating keyring" );
        }
    }

    /**
     * Stop the envelopes server on this computer.
     */
    private class StopEnvelopes extends Thread {
        final ControlPanel owner = ControlPanel.this;
        public synchronized void run() {
            log.println( "stopping envelopes" );
            String title = Localize.strings().getString( "OkToStopTitle" );
            String question = Localize.strings().getString( "OkToStop" );
            List explanation = new Vector();
            explanation.add( Localize.strings().getString( "StopWarning" ) );
            // Check with user first.
            if ( ControlUtil.getInstance().ask( title, question, explanation ) ) {
                stopEnvelopes();
            } else {
                log.println( "decided not to stop envelopes" );
                owner.setTabsActive( true );
            }
        }
        /**
         * Disables the stop button, asks the status tab to stop the server, and re-enables the
         * button only if the server still reports that it is up.
         */
        private final synchronized void stopEnvelopes() {
            log.println( "stopping envelopes" );
            owner.advancedTab.stopButtonEnabled( false );
            owner.statusTab.stopEnvelopes();
            if ( EnvelopesServer.isUp() ) {
                owner.advancedTab.stopButtonEnabled( true );
            }
        }
    }

    /**
     * Wrap up the tests.
     */
    private class EndTests extends Thread {
        final ControlPanel owner = ControlPanel.this;
        public synchronized void run() {
            owner.testing = false;
            log.println( "reactivating status" );
            owner.statusTab.reactivateAfertTest();
            log.println( "tests ended" );
        }
    }

    /**
     * Start the test steps.
     */
    private class StartTests extends Thread {
        final ControlPanel owner = ControlPanel.this;
        public synchronized void run() {
            log.println( "starting tests" );
            startTests();
        }
        /**
         * testing is set before runTests, so a test-button change during the run is recognized by
         * TabAction. suspendForTest is told whether the server was up when the tests started.
         */
        private final synchronized void startTests() {
            log.println( "starting tests" );
            owner.testTab.initTests();
            log.println( "suspending status" );
            owner.statusTab.suspendForTest( EnvelopesServer.isUp() );
            owner.testing = true;
            log.println( "tests started" );
            owner.testTab.runTests();
        }
    }

}
