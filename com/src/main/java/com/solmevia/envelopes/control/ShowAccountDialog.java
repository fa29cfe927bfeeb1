package com.solmevia.envelopes.control;

import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.UiLayoutUtilities;
import com.solmevia.envelopes.io.AbstractMailServers;
import com.solmevia.envelopes.io.CryptoPersonas;
import com.solmevia.envelopes.io.EmailAccount;
import com.solmevia.envelopes.io.MailServer;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows an email account's settings, without letting the user change them.
 */
final class ShowAccountDialog extends JDialog implements ControlConstants {

    private static final Log log = new LogFile();

    private final String emailAddress;

    private JButton okButton;

    public final void createPanel() {
        JPanel panel = new JPanel();
        panel.setLayout( new BorderLayout() );
        panel.setBorder( UiLayoutUtilities.getMarginBorder() );
        GridBagControl gc = new GridBagControl( panel );

        EmailAccount account = null;
        if ( ControlOptions.get() != null && ControlOptions.get().getEmailAccounts() != null ) {
            account = ControlOptions.get().getEmailAccounts().get( emailAddress );
        }
        if ( account == null ) {
            log.println( "no account for " + emailAddress );
            gc.endRow( new JLabel( Localize.strings().getString( "NoSuchAccount", emailAddress ) ) );
        } else {
            addRow( gc, "EmailAddressLabel", account.getEmailAddress() );
            addRow( gc, "UserNameLabel", account.getUserName() );
            addRow( gc, "IncomingServerLabel",
                    getServer( ControlOptions.get().getRemoteIncomingServers(), account.getInServerName() ) );
            addRow( gc, "OutgoingServerLabel",
                    getServer( ControlOptions.get().getRemoteOutgoingServers(), account.getOutServerName() ) );
            addRow( gc, "CryptoProgramsLabel", getCryptoNames( account.getCryptoPersonas() ) );
        }
        gc.endRow( Box.createHorizontalStrut( 300 ) );
        gc.addCentered( createButtons() );

        getContentPane().setLayout( new BorderLayout() );
        getContentPane().add( panel, BorderLayout.CENTER );
        setTitle( Localize.strings().getString( "ShowEmailAccountTitle" ) );
        pack();
        UiLayoutUtilities.centerOnScreen( this );
        log.println( "created dialog box for " + emailAddress );
    }

    private final void addRow( GridBagControl gc, String labelKey, String value ) {
        JLabel label = new JLabel( Localize.strings().getString( labelKey ) );
        label.setFont( ControlUtil.getInstance().getBoldFont( label.getFont() ) );
        gc.add( GridBagControl.getLabelForTextConstraints(), label );
        gc.endRow( GridBagControl.getTextConstraints(), new JLabel( value ) );
    }

    /**
     * Describe the server, e.g. "pop.example.com (POP3 port 110, TLS)".
     */
    private final String getServer( AbstractMailServers servers, String name ) {
        String description = EmailUtil.getInstance().getNoServerName();
        if ( name != null && name.length() > 0 ) {
            description = name;
            MailServer server = null;
            if ( servers != null ) {
                server = servers.get( name );
            }
            if ( server != null ) {
                String[] variables = { server.getHost(), server.getProtocol(),
                                       String.valueOf( server.getPort() ), server.getLinkSecurity() };
                description = Localize.strings().getString( "ServerDescription", variables );
            }
        }
        return description;
    }

    private final String getCryptoNames( CryptoPersonas personas ) {
        List names = null;
        if ( personas != null ) {
            names = personas.getServicesList();
        }
        return ControlUtil.getInstance().getReadableNames( names );
    }

    private final JPanel createButtons() {
        OkCancelPanel buttonPanel = new OkCancelPanel();
        JPanel panel = buttonPanel.getOkPanel( Localize.strings().getString( "CloseAccountTip" ) );
        okButton = buttonPanel.getOkButton();
        okButton.setName( "ShowAccountOkButton" );
        okButton.addActionListener( new ButtonAction() );
        getRootPane().setDefaultButton( okButton );
        return panel;
    }

    private class ButtonAction implements ActionListener {
        public void actionPerformed( ActionEvent event ) {
            if ( event.getSource() == okButton ) {
                setVisible( false );
                dispose();
                log.println( "closed account" );
            }
        }
    }

    public ShowAccountDialog( JFrame parent, String email ) {
        super( parent, true );
        setDefaultCloseOperation( DISPOSE_ON_CLOSE );
        emailAddress = email;
        okButton = null;
    }
}
