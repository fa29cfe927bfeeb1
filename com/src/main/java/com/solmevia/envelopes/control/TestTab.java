package com.solmevia.envelopes.control;

import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.UiLayoutUtilities;
import com.solmevia.crypto.AbstractPlugin;
import com.solmevia.envelopes.io.CryptoServices;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.envelopes.io.GeneralInfo;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Tests Envelopes with the test options: the test options load, their
 * crypto programs are available and their servers answer.
 * <p>
 * The test button is disabled while the tests run and enabled again at
 * the end, which tells the control panel the tests are over.
 */
final class TestTab implements ControlConstants {

    private static final Log log = new LogFile();

    private final boolean optionsPreexist;

    private JButton testButton;
    private JTextArea resultsArea;
    private StringBuffer results;

    private volatile boolean testing;

    public final JPanel createTab() {
        JPanel panel = new JPanel();
        GridBagControl gc = new GridBagControl( panel );

        JLabel title = new JLabel( Localize.strings().getString( "TestTitle" ), SwingConstants.CENTER );
        title.setFont( ControlUtil.getInstance().getBoldFont( title.getFont() ) );
        gc.addCentered( title );
        gc.endRow();

        String instructions = "TestInstructions";
        if ( !optionsPreexist ) {
            instructions = "TestNewOptionsInstructions";
        }
        gc.addCentered( new JLabel( Localize.strings().getString( instructions ), SwingConstants.CENTER ) );
        gc.endRow();

        resultsArea = new JTextArea( 10, 50 );
        resultsArea.setEditable( false );
        resultsArea.setName( "TestResults" );
        gc.endRow( GridBagControl.getListConstraints(), new JScrollPane( resultsArea ) );

        testButton = ControlUtil.getInstance().getIconTextButton(
            Localize.strings().getString( "TestButton" ),
            Localize.strings().getString( "TestButtonTip" ), "test-tiger.png" );
        testButton.setName( "TestButton" );
        testButton.setEnabled( true );
        gc.addCentered( testButton );

        log.println( "created test tab" );
        return ControlUtil.getInstance().getBeveledPanel( ControlUtil.getInstance().addMargin( panel ),
                                                         SwingTitle.getTestTab() );
    }

    public final JButton getTestButton() {
        return testButton;
    }

    /**
     * The test button is enabled with the tab, but not while the tests run.
     */
    public final void setTabActive( boolean active ) {
        if ( testButton != null ) {
            testButton.setEnabled( active && !testing );
        }
    }

    /**
     * Get ready to run the tests: disable the button and clear the results.
     */
    public final void initTests() {
        testing = true;
        testButton.setEnabled( false );
        results = new StringBuffer();
        UiLayoutUtilities.update( resultsArea, "" );
        log.println( "initialized tests" );
    }

    /**
     * Run the tests, showing each result, then enable the test button.
     */
    public final void runTests() {
        boolean ok = false;
        try {
            EnvelopesOptions testOptions = getTestOptions();
            ok = reportStep( "TestOptionsStep", testOptions != null );
            if ( testOptions != null ) {
                ok = testCryptoPrograms( testOptions.getCryptoServices() ) && ok;
                ok = reportStep( "TestServersStep", TestServers.testTestServers( testOptions ) ) && ok;
            }
        } catch ( Exception e ) {
            ok = false;
            log.print( e );
        }
        if ( ok ) {
            addResult( Localize.strings().getString( "TestsPassed" ) );
        } else {
            addResult( Localize.strings().getString( "TestsFailed" ) );
        }
        log.println( "tests passed: " + ok );

        // after the results are shown, in the Swing event thread
        SwingUtilities.invokeLater( new Runnable() {
            public void run() {
                testing = false;
                testButton.setEnabled( true );
            }
        } );
    }

    /**
     * Load the test options from the data directory, putting them in place
     * from the install directory's template first if they aren't there.
     */
    private final EnvelopesOptions getTestOptions() {
        EnvelopesOptions testOptions = null;
        String filename = ConfigTestOptions.getFilename();
        File testFile = new File( EnvelopesOptions.getEnvelopesDataDir(), filename );
        if ( !testFile.exists() ) {
            String appDir = getInstallDirname();
            ConfigTestOptions configTestOptions = new ConfigTestOptions();
            if ( configTestOptions.copyTemplate( appDir ) ) {
                configTestOptions.configure( appDir, getCommandLine() );
            }
        }
        if ( testFile.exists() ) {
            try {
                testOptions = new EnvelopesOptions( filename );
            } catch ( Exception e ) {
                log.print( e );
            }
        }
        return testOptions;
    }

    private final boolean testCryptoPrograms( CryptoServices cryptoServices ) {
        boolean ok = true;
        List names = null;
        if ( cryptoServices != null ) {
            names = cryptoServices.getActiveNames();
        }
        if ( names == null || names.isEmpty() ) {
            ok = reportStep( "TestCryptoStep", false );
        } else {
            for ( Iterator iterator = names.iterator(); iterator.hasNext(); ) {
                String cryptoName = (String) iterator.next();
                boolean available = false;
                try {
                    AbstractPlugin plugin =
                        CryptoServiceManager.getInstance().getInterface( cryptoServices, cryptoName );
                    available = plugin != null && plugin.isAvailable();
                } catch ( Exception e ) {
                    log.print( e );
                }
                ok = reportStep( "TestCryptoProgramStep", cryptoName, available ) && ok;
            }
        }
        return ok;
    }

    private final boolean reportStep( String stepKey, boolean ok ) {
        return report( Localize.strings().getString( stepKey ), ok );
    }

    private final boolean reportStep( String stepKey, String variable, boolean ok ) {
        return report( Localize.strings().getString( stepKey, variable ), ok );
    }

    private final boolean report( String step, boolean ok ) {
        String result = "TestFailed";
        if ( ok ) {
            result = "TestOk";
        }
        addResult( step + ' ' + Localize.strings().getString( result ) );
        return ok;
    }

    private final void addResult( String line ) {
        results.append( line ).append( '\n' );
        UiLayoutUtilities.update( resultsArea, results.toString() );
        log.println( line );
    }

    private final String getInstallDirname() {
        String dirname = null;
        GeneralInfo generalInfo = getGeneralInfo();
        if ( generalInfo != null ) {
            dirname = generalInfo.getInstallationDirname();
        }
        return dirname;
    }

    private final List getCommandLine() {
        List commandLine = null;
        GeneralInfo generalInfo = getGeneralInfo();
        if ( generalInfo != null ) {
            commandLine = generalInfo.getCommandLine();
        }
        return commandLine;
    }

    private final GeneralInfo getGeneralInfo() {
        GeneralInfo generalInfo = null;
        if ( ControlOptions.get() != null ) {
            generalInfo = ControlOptions.get().getGeneralInfo();
        }
        return generalInfo;
    }

    public TestTab( boolean optionsPreexist ) {
        this.optionsPreexist = optionsPreexist;
        testButton = null;
        resultsArea = null;
        results = new StringBuffer();
        testing = false;
    }
}
