package com.solmevia.envelopes.control;

import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.UiLayoutUtilities;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.awt.Color;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Shows whether the Envelopes server is running, checking it every few
 * seconds while the status is active.
 * <p>
 * The checks are suspended while the control panel exits and while the
 * tests run; the status shown then is the one before.
 */
final class StatusTab implements ControlConstants {

    /** Time between two checks, in milliseconds. */
    private static final long CheckInterval = 3000;

    private static final Log log = new LogFile();

    private final boolean optionsPreexist;

    private JLabel statusLabel;
    private JLabel detailsLabel;
    private JLabel checkedLabel;

    private volatile boolean running;
    private volatile boolean active;
    private volatile boolean suspended;

    private Thread checker;

    public final JPanel createTab() {
        JPanel panel = new JPanel();
        GridBagControl gc = new GridBagControl( panel );

        JLabel title = new JLabel( Localize.strings().getString( "StatusTitle" ), SwingConstants.CENTER );
        title.setFont( ControlUtil.getInstance().getBoldFont( title.getFont() ) );
        gc.addCentered( title );
        gc.endRow();
        gc.addBlankRow();

        statusLabel = new JLabel( Localize.strings().getString( "CheckingStatus" ), SwingConstants.CENTER );
        statusLabel.setFont( ControlUtil.getInstance().getBoldFont( statusLabel.getFont() ) );
        statusLabel.setName( "ServerStatus" );
        gc.addCentered( statusLabel );
        gc.endRow();

        detailsLabel = new JLabel( " ", SwingConstants.CENTER );
        gc.addCentered( detailsLabel );
        gc.endRow();
        gc.addBlankRow();

        checkedLabel = new JLabel( " ", SwingConstants.CENTER );
        gc.addCentered( checkedLabel );
        gc.endRow();

        gc.addCentered( Box.createHorizontalStrut( 400 ) );

        checkStatus();
        startChecker();

        log.println( "created status tab" );
        return ControlUtil.getInstance().getBeveledPanel( ControlUtil.getInstance().addMargin( panel ),
                                                         SwingTitle.getStatusTab() );
    }

    /**
     * An inactive status is not checked and is shown grayed.
     */
    public final void setTabActive( boolean enable ) {
        active = enable;
        if ( statusLabel != null ) {
            statusLabel.setEnabled( enable );
            detailsLabel.setEnabled( enable );
            checkedLabel.setEnabled( enable );
        }
        log.println( "status active: " + enable );
    }

    /**
     * Stop checking the status, e.g. while the control panel exits.
     */
    public final void suspendStatus() {
        suspended = true;
        log.println( "suspended status" );
    }

    /**
     * Check the status again.
     */
    public final void reactivateStatus() {
        suspended = false;
        checkStatus();
        log.println( "reactivated status" );
    }

    /**
     * Stop the Envelopes server and show its status.
     */
    public final void stopEnvelopes() {
        showStatus( Localize.strings().getString( "StoppingEnvelopes" ), " ", Color.black );
        EnvelopesServer.stop();
        checkStatus();
    }

    /**
     * @return true if the server was running at the last check.
     */
    public final boolean statusRunning() {
        return running;
    }

    /**
     * Stop checking the status while the tests run, keeping the status
     * from before the tests.
     */
    public final void suspendForTest( boolean serverUp ) {
        suspended = true;
        running = serverUp;
        UiLayoutUtilities.update( checkedLabel, Localize.strings().getString( "TestsRunning" ) );
        log.println( "suspended status for tests; server up: " + serverUp );
    }

    /**
     * Check the status again after the tests.
     */
    public final void reactivateAfertTest() {
        suspended = false;
        checkStatus();
        log.println( "reactivated status after tests" );
    }

    private final synchronized void checkStatus() {
        running = EnvelopesServer.isUp();
        if ( running ) {
            showStatus( Localize.strings().getString( "EnvelopesRunning" ),
                        Localize.strings().getString( "EnvelopesRunningDetails" ), new Color( 0, 128, 0 ) );
        } else if ( optionsPreexist ) {
            showStatus( Localize.strings().getString( "EnvelopesNotRunning" ),
                        Localize.strings().getString( "EnvelopesNotRunningDetails" ), Color.red );
        } else {
            showStatus( Localize.strings().getString( "EnvelopesNotRunning" ),
                        Localize.strings().getString( "EnvelopesNotStartedDetails" ), Color.red );
        }
        UiLayoutUtilities.update( checkedLabel, Localize.strings().getString( "LastChecked",
                                  ControlUtil.getInstance().getCurrentTime() ) );
    }

    private final void showStatus( String status, String details, Color color ) {
        if ( statusLabel != null ) {
            statusLabel.setForeground( color );
            UiLayoutUtilities.update( statusLabel, status );
            UiLayoutUtilities.update( detailsLabel, details );
        }
    }

    private final void startChecker() {
        if ( checker == null ) {
            checker = new Thread( new Checker(), "Envelopes status" );
            checker.setDaemon( true );
            checker.start();
        }
    }

    /**
     * Checks the status every few seconds while it is active and not suspended.
     */
    private class Checker implements Runnable {
        public void run() {
            while ( true ) {
                try {
                    Thread.sleep( CheckInterval );
                    if ( active && !suspended ) {
                        checkStatus();
                    }
                } catch ( InterruptedException e ) {
                    return;
                } catch ( Exception e ) {
                    log.print( e );
                }
            }
        }
    }

    public StatusTab( boolean optionsPreexist ) {
        this.optionsPreexist = optionsPreexist;
        running = false;
        active = true;
        suspended = false;
        checker = null;
    }
}
