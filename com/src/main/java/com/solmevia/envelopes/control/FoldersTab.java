package com.solmevia.envelopes.control;

import com.valbeza.ui.GridBagControl;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.envelopes.io.GeneralInfo;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.awt.Color;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Shows the folders Envelopes uses: where it is installed, where it keeps
 * its options, the public keys it saves and its logs.
 * <p>
 * The folder names can be selected and copied, but not changed.
 */
final class FoldersTab implements ControlConstants {

    private static final int MinColumns = 35;

    private static final Log log = new LogFile();

    private Color backgroundColor;

    public final JPanel createTab() {
        JPanel panel = new JPanel();
        GridBagControl gc = new GridBagControl( panel );
        backgroundColor = panel.getBackground();

        JLabel title = new JLabel(
                Localize.strings().getString( "FoldersTitle" ), SwingConstants.CENTER );
        title.setFont( ControlUtil.getInstance().getBoldFont( title.getFont() ) );
        gc.addCentered( title );
        gc.addBlankRow();

        String dataDirname = EnvelopesOptions.getEnvelopesDataDir().getPath();
        addFolder( gc, Localize.strings().getString( "InstallFolderLabel" ),
                   Localize.strings().getString( "InstallFolderTip" ), getInstallDirname() );
        addFolder( gc, Localize.strings().getString( "DataFolderLabel" ),
                   Localize.strings().getString( "DataFolderTip" ), dataDirname );
        addFolder( gc, Localize.strings().getString( "PublicKeysFolderLabel" ),
                   Localize.strings().getString( "PublicKeysFolderTip" ),
                   DirFilesUtil.getInstance().getDefaultPublicKeyDir( dataDirname ) );
        addFolder( gc, Localize.strings().getString( "LogsFolderLabel" ),
                   Localize.strings().getString( "LogsFolderTip" ),
                   DirFilesUtil.getInstance().getControlLogDirname() );

        gc.endRow( Box.createHorizontalStrut( 30 ) );

        log.println( "folders tab ready" );
        return panel;
    }

    private final void addFolder( GridBagControl gc, String label, String tip, String dirname ) {
        JLabel folderLabel = new JLabel( label );
        folderLabel.setToolTipText( tip );
        gc.add( GridBagControl.getLabelForTextConstraints(), folderLabel );

        JTextField field = new JTextField( MinColumns );
        if ( dirname != null ) {
            field.setText( dirname );
        }
        field.setEditable( false );
        field.setBackground( backgroundColor );
        field.setToolTipText( tip );
        gc.endRow( GridBagControl.getTextConstraints(), field );

        log.println( label + ' ' + dirname );
    }

    private final String getInstallDirname() {
        String dirname = null;
        if ( ControlOptions.get() != null ) {
            GeneralInfo generalInfo = ControlOptions.get().getGeneralInfo();
            if ( generalInfo != null ) {
                dirname = generalInfo.getInstallationDirname();
            }
        }
        return dirname;
    }

    public FoldersTab() {
        backgroundColor = Color.lightGray;
    }
}
