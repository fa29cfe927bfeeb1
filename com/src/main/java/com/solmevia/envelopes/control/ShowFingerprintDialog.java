package com.solmevia.envelopes.control;

import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.UiLayoutUtilities;
import com.solmevia.envelopes.io.CryptoServices;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Shows the fingerprint of a key in each active crypto program, so the
 * user can compare it with the one the key's owner gives.
 */
final class ShowFingerprintDialog extends JDialog implements ControlConstants {

    private static final int MinColumns = 50;

    private static final Log log = new LogFile();

    private final CryptoServices cryptoServices;
    private final String keyId;

    private JButton okButton;

    public final void createPanel() {
        JPanel panel = new JPanel();
        panel.setLayout( new BorderLayout() );
        panel.setBorder( UiLayoutUtilities.getMarginBorder() );
        GridBagControl gc = new GridBagControl( panel );

        JLabel header = new JLabel( Localize.strings().getString( "FingerprintHeader", keyId ) );
        header.setFont( ControlUtil.getInstance().getBoldFont( header.getFont() ) );
        gc.endRow( header );

        boolean found = false;
        List cryptoNames = null;
        if ( cryptoServices != null ) {
            cryptoNames = cryptoServices.getActiveNames();
        }
        if ( cryptoNames != null ) {
            for ( Iterator iterator = cryptoNames.iterator(); iterator.hasNext(); ) {
                String cryptoName = (String) iterator.next();
                String fingerprint = CryptoKeys.getPrintableFingerprint( keyId, cryptoName );
                if ( fingerprint != null && fingerprint.length() > 0 ) {
                    found = true;
                    gc.add( GridBagControl.getLabelForTextConstraints(), new JLabel( cryptoName + ':' ) );
                    JTextField field = new JTextField( fingerprint, MinColumns );
                    field.setEditable( false );
                    field.setName( cryptoName + "Fingerprint" );
                    gc.endRow( GridBagControl.getTextConstraints(), field );
                    log.println( cryptoName + " fingerprint of " + keyId + ": " + fingerprint );
                }
            }
        }
        if ( found ) {
            gc.endRow( new JLabel( Localize.strings().getString( "FingerprintInstructions" ) ) );
        } else {
            gc.endRow( new JLabel( Localize.strings().getString( "NoFingerprint" ) ) );
        }
        gc.endRow( Box.createHorizontalStrut( 300 ) );
        gc.addCentered( createButtons() );

        getContentPane().setLayout( new BorderLayout() );
        getContentPane().add( panel, BorderLayout.CENTER );
        setTitle( Localize.strings().getString( "FingerprintTitle" ) );
        pack();
        UiLayoutUtilities.centerOnScreen( this );
        log.println( "created dialog box" );
    }

    private final JPanel createButtons() {
        OkCancelPanel buttonPanel = new OkCancelPanel();
        JPanel panel = buttonPanel.getOkPanel( Localize.strings().getString( "CloseFingerprintTip" ) );
        okButton = buttonPanel.getOkButton();
        okButton.setName( "FingerprintOkButton" );
        okButton.addActionListener( new ButtonAction() );
        getRootPane().setDefaultButton( okButton );
        return panel;
    }

    private class ButtonAction implements ActionListener {
        public void actionPerformed( ActionEvent event ) {
            if ( event.getSource() == okButton ) {
                setVisible( false );
                dispose();
                log.println( "closed fingerprint" );
            }
        }
    }

    public ShowFingerprintDialog( JFrame parent, CryptoServices services, String id ) {
        super( parent, true );
        setDefaultCloseOperation( DISPOSE_ON_CLOSE );
        cryptoServices = services;
        keyId = id;
        okButton = null;
    }
}
