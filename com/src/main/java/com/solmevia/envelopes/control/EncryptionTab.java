/*
 * Builds the Swing tab where the user chooses which crypto services are active, sees the
 * executable path of each active service with a button to change it, and views the system path.
 * The constructor reads the services from ControlOptions and, when any is active, fills
 * cryptoExecs and creates execComponents; createTab then builds the checkboxes, the executable
 * rows and the path list, and attaches listeners last. Ticking or clearing a box starts a
 * ChangeActiveServices thread, which disables the tab, asks EncryptionTabAction for approval,
 * pushes the state of every box to it and sets keysNeedUpdate. A change button starts a ChangeExec
 * thread that asks the action for a new path. The revertingBox flag keeps the checkbox listener
 * quiet while the code itself sets a box back.
 */
package com.solmevia.envelopes.control;

import com.valbeza.ui.GridBagControl;
import com.valbeza.util.Sort;
import com.solmevia.envelopes.io.CryptoService;
import com.solmevia.envelopes.io.CryptoServices;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.util.Subprogram;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

final class EncryptionTab implements ControlConstants {

    /**
     * Used in log lines and handed out through getActiveMsg.
     */
    private static final String ActiveMsg = " active: ";

    private static final String BlankString = " ";

    /**
     * Initial width in columns of each executable text area; MaxColumns is the width limit passed
     * to the grid constraints.
     */
    private static final int MinColumns = 35;
    private static final int MaxColumns = 50;

    private static final Log log = new LogFile();

    /**
     * Read once in the constructor from ControlOptions.
     */
    private final CryptoServices cryptoServices;
    /**
     * Asked to approve service changes, to record each service's active state, to warn the user
     * and to choose executables.
     */
    private final EncryptionTabAction action;

    /**
     * One checkbox per installed service, whose text and component name are both the service name.
     * It stays null until createTab runs, and every loop over it checks for that.
     */
    private List cryptoNameBoxes;

    /**
     * Executables of the active crypto services, keyed by crypto name.
     */
    private Map cryptoExecs;

    /**
     * Map buttons to executable text fields.
     */
    private Map execComponents;

    /**
     * Light gray from init, then replaced by the panel's own background in getCryptoExecPanel so
     * the read-only text areas and their scroll panes blend with the panel.
     */
    private Color backgroundColor;

    /**
     * This is set to true if a crypto program is activated or
     * deactivated. Keys need to be regenerated.
     */
    private boolean keysNeedUpdate;

    /**
     * True while a checkbox is set back by the program, so the
     * listener does not treat it as a user change.
     */
    private volatile boolean revertingBox;

    /**
     * This is set to true if a crypto program is activated or
     * deactivated. Keys need to be regenerated.
     */
    public final void setKeysNeedUpdate( boolean set ) {
        keysNeedUpdate = set;
    }

    /**
     * Becomes true only when a service change is approved in ChangeActiveServices; cleared by init
     * or setKeysNeedUpdate(false).
     */
    public final boolean getKeysNeedUpdate() {
        return keysNeedUpdate;
    }

    /**
     * Must run after the constructor. The services panel creates cryptoNameBoxes, which
     * addListeners needs. The executable row is added only when getCryptoExecPanel returns a
     * panel.
     */
    public final JPanel createTab() {
        JPanel panel = new JPanel();
        GridBagControl gc = new GridBagControl( panel );

        JLabel title = new JLabel(
                Localize.strings().getString( "EncryptionTitle" ), SwingConstants.CENTER );
        title.setFont( ControlUtil.getInstance().getBoldFont( title.getFont() ) );
        gc.addCentered( title );
        gc.addBlankRow();

        gc.endRow( GridBagControl.getListConstraints(), getServicesPanel() );
        gc.addBlankRow();

        JPanel cryptoExecPanel = getCryptoExecPanel();
        if ( cryptoExecPanel != null ) {
            gc.endRow( GridBagControl.getListConstraints(), cryptoExecPanel );
            gc.addBlankRow();
        }

        gc.endRow( GridBagControl.getListConstraints(), getFoldersPanel() );

        gc.endRow( Box.createHorizontalStrut( 30 ) );
        // Listeners are attached only after the boxes exist and have their initial state, so the
        // setSelected calls made while building them do not start change threads.
        addListeners();

        log.println( "encryption tab ready" );

        return panel;
    }

    private final JPanel getServicesPanel() {

        JPanel panel = new JPanel();
        GridBagControl gc = new GridBagControl( panel );

        JLabel label = new JLabel(
                BlankString + Localize.strings().getString( "ActiveCryptoServices" ) );
        label.setFont( ControlUtil.getInstance().getBoldFont( label.getFont() ) );
        label.setToolTipText( Localize.strings().getString( "ActivateCryptoLabelTip" ) );
        gc.add( GridBagControl.getListConstraints(), label );

        if ( addCryptoNameBoxes( gc ) ) {
            log.println( "created checkboxes panel" );
        } else {
            log.println( "unable to add crypto services" );
        }

        return panel;
    }

    /**
     * Builds a new cryptoNameBoxes list on each call. A box starts selected when its name is among
     * the active names. The component name is set to the service name because setTabActive matches
     * boxes by getName while other code uses getText.
     */
    private final boolean addCryptoNameBoxes( GridBagControl gc ) {

        boolean ok = true;

        cryptoNameBoxes = new Vector();

        // get the active and installed services
        List activeNames = cryptoServices.getActiveNames();
        List names = cryptoServices.getCryptoNames();
        Sort.list( names );

        for ( Iterator iterator = names.iterator(); iterator.hasNext(); ) {
            String name = (String) iterator.next();
            JCheckBox box = new JCheckBox( name );
            if ( activeNames.contains( name ) ) {
                box.setSelected( true );
            }
            box.setName( name );
            // The service named "BC" gets its own tooltip; every other service uses the shared
            // tooltip with its name filled in.
            if ( name.equals( "BC" ) ) {
                box.setToolTipText( Localize.strings().getString( "ActivateBcTip" ) );
            } else {
                box.setToolTipText( Localize.strings().getString( "ActivateCryptoTip", name ) );
            }
            cryptoNameBoxes.add( box );
            gc.add( GridBagControl.getListConstraints(), box );
        }

        gc.endRow();

        log.println( "active crypto services: " + activeNames );

        return ok;
    }

    /**
     * Return a panel with the absolute pathname of the executables
     * for the cipher engines.
     */
    private final JPanel getCryptoExecPanel() {

        JPanel panel = null;
        // Returns null when no active service has an executable, and createTab then leaves the row
        // out.
        if ( cryptoExecs != null && !cryptoExecs.isEmpty() ) {
            panel = new JPanel();
            GridBagControl gc = new GridBagControl( panel );

            // Captured before addCryptoExecs runs, because that method and getScrollPane paint
            // with backgroundColor.
            backgroundColor = panel.getBackground();
            panel = addCryptoExecs();
            gc.endRow( GridBagControl.getTextConstraints(), panel );

            log.println( "added crypto execs panel" );
        }

        return panel;
    }

    /**
     * Adds one row per entry in cryptoExecs: a bold label, a read-only text area showing the path,
     * and a change button. Each button's name is the service name, and the button-to-field lookups
     * in the listeners and the enable/disable helpers depend on this. execComponents is non-null
     * here because initCryptoExecs creates it together with a non-empty cryptoExecs.
     */
    private final JPanel addCryptoExecs() {

        JPanel panel = new JPanel();
        GridBagControl gc = new GridBagControl( panel );

        // One listener instance serves every change button; it tells them apart through
        // execComponents.
        ActionListener lAction = new ButtonAction();

        for ( Iterator iterator = cryptoExecs.keySet().iterator(); iterator.hasNext(); ) {
            String cryptoName = (String) iterator.next();
            String executable = (String) cryptoExecs.get( cryptoName );

            JLabel label = new JLabel( cryptoName + ':' );
            label.setFont( ControlUtil.getInstance().getBoldFont( label.getFont() ) );
            label.setToolTipText( Localize.strings().getString( "CryptoExecTip", cryptoName ) );
            gc.endRow( GridBagControl.getCheckBoxConstraints(), label );

            // Leave the text area enabled but not editable, so the user
            // can't change the text directly.
            JTextArea field = new JTextArea( 1, MinColumns );
            field.setText( executable );
            field.setEditable( false );
            field.setName( cryptoName + "CryptoExecutable" );
            field.setBackground( backgroundColor );
            field.setToolTipText( Localize.strings().getString( "CryptoExecTip", cryptoName ) );

            gc.add( GridBagControl.getTextConstraints( MaxColumns ), getScrollPane( field ) );
            JButton button = new JButton( Localize.strings().getString( "CryptoChangeButton" ) );
            button.setName( cryptoName );
            button.setToolTipText( Localize.strings().getString( "ChangeCryptoExecTip",
                    cryptoName ) );
            button.addActionListener( lAction );
            gc.endRow( GridBagControl.getCheckBoxConstraints(), button );

            // Keyed by the button, so ButtonAction can go from the clicked button to the field it
            // must update.
            execComponents.put( button, field );

            log.println( "added " + cryptoName + " exec" );
            gc.endRow();
        }

        return panel;
    }

    /**
     * Display only: the de-duplicated system path in a 300x100 scroll pane showing 10 rows, with
     * no listener attached.
     */
    private final JPanel getFoldersPanel() {
        final int Height = 100;
        final int Width = 300;
        final int RowCount = 10;

        JPanel panel = new JPanel();
        GridBagControl gc = new GridBagControl( panel );

        JList jList;
        List path = getSystemPath();
        jList = new JList( path.toArray() );
        jList.setToolTipText( Localize.strings().getString( "TigerPathTip" ) );
        jList.setName( "TigerPathList" );
        jList.setVisibleRowCount( RowCount );
        JScrollPane jListScrollPane = new JScrollPane();
        jListScrollPane.setPreferredSize( new Dimension( Width, Height ) );
        jListScrollPane.getViewport().add( jList );
        JLabel pathLabel = new JLabel( Localize.strings().getString( "TigerPathLabel" ),
                SwingConstants.CENTER );
        pathLabel.setFont( ControlUtil.getInstance().getBoldFont( pathLabel.getFont() ) );
        gc.endRow( GridBagControl.getCheckBoxConstraints(), pathLabel );
        gc.endRow( GridBagControl.getTextConstraints( MaxColumns ), jListScrollPane );

        return panel;
    }

    /**
     * Get scroll pane to add a scroll bar if necessary.
     */
    private final JScrollPane getScrollPane( JTextArea area ) {
        // No horizontal scrollbar and an empty border, with the panel background on the viewport,
        // so the text area reads like a plain label.
        JScrollPane pane = new JScrollPane( ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER );
        pane.setBackground( backgroundColor );
        pane.setBorder( new EmptyBorder( 0, 0, 0, 0 ) );
        pane.getViewport().setBackground( backgroundColor );
        pane.getViewport().add( area );
        return pane;
    }

    /**
     * Keeps the first copy of each path entry, then passes the list to Sort.list. For ["/bin",
     * "/usr/bin", "/bin"] two entries remain. A null or empty system path gives an empty list.
     */
    private final List getSystemPath() {

        List pathList = new Vector();
        String[] path = Subprogram.getSystemPath();

        if ( path != null && path.length > 0 ) {
            String p;
            for ( int i = 0; i < path.length; i++ ) {
                p = path[i];
                if ( !pathList.contains( p ) ) {
                    pathList.add( p );
                    log.println( "path[" + i + "]: " + p );
                }
            }

            Sort.list( pathList );
        }

        return pathList;
    }

    private class ButtonAction implements ActionListener {

        /**
         * Ignores any source that is not a button registered in execComponents, and starts a
         * ChangeExec thread for a registered one.
         */
        public synchronized void actionPerformed( ActionEvent event ) {
            Object object = event.getSource();
            if ( object instanceof JButton ) {
                JButton selectedButton = (JButton) object;
                if ( execComponents != null && !execComponents.isEmpty() &&
                        execComponents.containsKey( selectedButton ) ) {

                    String cryptoName = selectedButton.getName();
                    JTextArea execField = getExecField( selectedButton );

                    changeCryptoExec( cryptoName, execField );
                }
            }
        }

        /**
         * Null only if the button has no mapped field; the caller has already checked containsKey.
         */
        private final synchronized JTextArea getExecField( JButton selectedButton ) {

            JTextArea execField = (JTextArea) execComponents.get( selectedButton );

            if ( execField == null ) {
                log.println( "matching executable field not defined" );
            }

            return execField;
        }
    }

    private final void addListeners() {

        // listen to the crypto service check boxes
        CheckBoxListener checkBoxListener = new CheckBoxListener();

        if ( cryptoNameBoxes != null && !cryptoNameBoxes.isEmpty() ) {
            for ( Iterator iterator = cryptoNameBoxes.iterator(); iterator.hasNext(); ) {
                JCheckBox box = (JCheckBox) iterator.next();
                box.addItemListener( checkBoxListener );
            }
            log.println( "added listeners to crypto services boxes" );
        }
    }

    /**
     * itemStateChanged fires for both ticking and clearing a box, and each event starts a new
     * ChangeActiveServices thread.
     */
    private class CheckBoxListener implements ItemListener {

        public void itemStateChanged( ItemEvent event ) {
            // Skips events caused by the code setting a box back, so a revert does not start
            // another change thread.
            if ( revertingBox ) {
                return;
            }
            boolean changed = false;
            Object object = event.getItem();
            if ( cryptoNameBoxes != null && !cryptoNameBoxes.isEmpty() ) {
                changed = changeCryptoNames( object );
            }
            if ( !changed ) {
                log.println( "none of the checkboxes changed" );
            }
        }

        private final synchronized boolean changeCryptoNames( Object object ) {

            boolean changed = false;

            JCheckBox selectedBox = getSelectedBox( object );

            if ( selectedBox != null ) {
                changed = true;
                boxStateChanged( selectedBox );
                log.println( selectedBox.getText() + ActiveMsg + selectedBox.isSelected() );
            }

            return changed;
        }

        /**
         * Matches the event item against the known boxes with equals and stops at the first match;
         * returns null for a component that is not a service box.
         */
        private final JCheckBox getSelectedBox( Object object ) {

            JCheckBox selectedBox = null;

            for ( Iterator iterator = cryptoNameBoxes.iterator();
                  iterator.hasNext() && selectedBox == null; ) {
                JCheckBox box = (JCheckBox) iterator.next();
                if ( box.equals( object ) ) {
                    selectedBox = box;
                    log.println( "changed " + box.getText() );
                }
            }

            return selectedBox;
        }
    }

    /**
     * Handles one checkbox change off the listener's thread. It disables the tab, then either asks
     * the action to approve the change or, when no box is left ticked, warns and ticks the box
     * again, and finally re-enables the tab.
     */
    private class ChangeActiveServices extends Thread {

        private final JCheckBox checkbox;

        public synchronized void run() {

            // The new state the user just set, read before the tab is disabled.
            boolean selected = checkbox.isSelected();
            setTabActive( false );

            // Checked after the click, so clearing the last ticked box leads to the warning
            // branch.
            if ( oneServiceActive() ) {
                changeService( selected );
            } else {
                action.warnNeedActiveProgram();
                restoreState( selected );
            }

            setTabActive( true );
        }

        private final synchronized void changeService( boolean selected ) {

            String cryptoName = checkbox.getText();
            // If refused, the box is set back to its old state with revertingBox raised, and
            // updateServices still runs so the action is synced with all boxes. keysNeedUpdate is
            // set only on approval.
            boolean ok = action.okToChangeService( cryptoName, selected );

            if ( ok ) {
                updateServices();
                keysNeedUpdate = true;
                log.println( "changed service's state" );
            } else {
                revertingBox = true;
                checkbox.setSelected( !selected );
                revertingBox = false;
                updateServices();
                log.println( "changed service's state" );
            }
            log.println( cryptoName + ActiveMsg + checkbox.isSelected() );
        }

        /**
         * Reached only when no box is ticked, so selected is normally false. Example: the user
         * clears "X", the only ticked box; X is ticked again, and because false differs from true,
         * updateServices reports X as active.
         */
        private final synchronized void restoreState( boolean selected ) {

            revertingBox = true;
            checkbox.setSelected( true );
            revertingBox = false;
            if ( selected != checkbox.isSelected() ) {
                updateServices();
                log.println( "changed service's state" );
            }
        }

        public ChangeActiveServices( JCheckBox c ) {
            super();
            checkbox = c;
        }
    }

    /**
     * A new thread is started for each change; it disables the boxes while it runs, which limits
     * overlapping changes.
     */
    private final void boxStateChanged( JCheckBox checkbox ) {

        ChangeActiveServices change = new ChangeActiveServices( checkbox );
        change.start();
    }

    /**
     * Sends the state of every box to the action, not just the one that changed. Only services
     * that had an executable when the tab was built have a row to enable or disable.
     */
    private final void updateServices() {

        String cryptoName;

        if ( cryptoNameBoxes != null && !cryptoNameBoxes.isEmpty() ) {
            for ( Iterator iterator = cryptoNameBoxes.iterator(); iterator.hasNext(); ) {
                JCheckBox box = (JCheckBox) iterator.next();

                cryptoName = box.getText();
                boolean active = box.isSelected();

                action.setServiceActive( cryptoName, active );

                if ( cryptoExecs != null && cryptoExecs.containsKey( cryptoName ) ) {
                    if ( active ) {
                        reenableExecComponent( cryptoName );
                    } else {
                        disableExecComponent( cryptoName );
                    }
                }

                log.println( cryptoName + ActiveMsg + active );
            }
        }
    }

    /**
     * Finds the change button by its name, disables it and clears the path shown in its field.
     */
    private final void disableExecComponent( String cryptoName ) {

        JButton cryptoButton;

        if ( execComponents != null && !execComponents.isEmpty() ) {
            cryptoButton = null;
            for ( Iterator iterator = execComponents.keySet().iterator();
                  iterator.hasNext() && cryptoButton == null; ) {
                JButton button = (JButton) iterator.next();
                if ( button.getName().equals( cryptoName ) ) {
                    cryptoButton = button;
                }
            }
            if ( cryptoButton != null ) {
                cryptoButton.setEnabled( false );
                JTextArea execField = (JTextArea) execComponents.get( cryptoButton );
                execField.setText( "" );
            }
        }
    }

    /**
     * Enables the matching button, shows the service's current executable and stores that value in
     * cryptoExecs under the name. If no button matches, executable stays "" and "" is stored.
     */
    private final void reenableExecComponent( String cryptoName ) {

        JButton cryptoButton;

        if ( execComponents != null && !execComponents.isEmpty() ) {
            String executable = "";

            cryptoButton = null;
            for ( Iterator iterator = execComponents.keySet().iterator();
                  iterator.hasNext() && cryptoButton == null; ) {
                JButton button = (JButton) iterator.next();
                if ( button.getName().equals( cryptoName ) ) {
                    cryptoButton = button;
                }
            }

            if ( cryptoButton != null ) {
                cryptoButton.setEnabled( true );
                CryptoService service = cryptoServices.get( cryptoName );
                JTextArea execField = (JTextArea) execComponents.get( cryptoButton );
                executable = service.getExecutable();
                execField.setText( executable );
            }

            if ( cryptoExecs.containsKey( cryptoName ) ) {
                Object object = cryptoExecs.get( cryptoName );
                cryptoExecs.remove( object );
                cryptoExecs.put( cryptoName, executable );
            }
        }
    }

    /**
     * Asks the action for a path, starting from the text shown now, and writes the answer into the
     * field only when it is non-null and different. The tab is disabled while the action works.
     */
    private class ChangeExec extends Thread {

        private final String cryptoName;
        private final JTextArea execField;

        public synchronized void run() {

            setTabActive( false );

            String pathname = action.getCryptoExec( cryptoName, execField.getText() );
            log.println( "got location of " + cryptoName + ": " + pathname );
            if ( pathname != null && !pathname.equals( execField.getText() ) ) {
                execField.setText( pathname );
            }

            setTabActive( true );
        }

        public ChangeExec( String name, JTextArea field ) {
            super();
            cryptoName = name;
            execField = field;
        }
    }

    private final void changeCryptoExec( String cryptoName, JTextArea execField ) {

        ChangeExec changeExec = new ChangeExec( cryptoName, execField );
        changeExec.start();
    }

    /**
     * Stops at the first ticked box; returns false when there are no boxes.
     */
    private final boolean oneServiceActive() {

        boolean oneActiveProgram = false;

        if ( cryptoNameBoxes != null && !cryptoNameBoxes.isEmpty() ) {
            for ( Iterator iterator = cryptoNameBoxes.iterator();
                  iterator.hasNext() && !oneActiveProgram; ) {
                JCheckBox box = (JCheckBox) iterator.next();
                if ( box.isSelected() ) {
                    oneActiveProgram = true;
                }
            }
        }

        return oneActiveProgram;
    }

    /**
     * Enables or disables all boxes. A change button follows the requested state only when its box
     * is ticked; for an unticked box it stays disabled even when active is true.
     */
    private final void setTabActive( boolean active ) {
        if ( cryptoNameBoxes != null ) {
            for ( Iterator iterator = cryptoNameBoxes.iterator(); iterator.hasNext(); ) {
                JCheckBox box = (JCheckBox) iterator.next();
                box.setEnabled( active );
                String cryptoName = box.getName();
                if ( cryptoExecs != null && cryptoExecs.containsKey( cryptoName ) ) {
                    if ( box.isSelected() ) {
                        setExecComponentActive( cryptoName, active );
                    } else {
                        setExecComponentActive( cryptoName, false );
                    }
                }
            }
        }
    }

    /**
     * Loops over execComponents without a null check. This holds because the method is called only
     * for names in cryptoExecs, and initCryptoExecs creates both maps together.
     */
    private final void setExecComponentActive( String cryptoName, boolean active ) {

        JButton cryptoButton = null;
        for ( Iterator iterator = execComponents.keySet().iterator();
              iterator.hasNext() && cryptoButton == null; ) {
            JButton button = (JButton) iterator.next();
            if ( button.getName().equals( cryptoName ) ) {
                cryptoButton = button;
            }
        }

        if ( cryptoButton != null ) {
            cryptoButton.setEnabled( active );
        }
    }

    /**
     * Set up cipher executables for the active crypto services.
     */
    private final void initCryptoExecs() {

        // When no service is active, both maps stay null and no executable rows are built. A
        // service whose executable is null or empty gets no entry, so it has no row.
        List activeServiceNames = cryptoServices.getActiveNames();

        if ( !activeServiceNames.isEmpty() ) {

            execComponents = new HashMap( activeServiceNames.size() );

            cryptoExecs = new HashMap( activeServiceNames.size() );
            for ( Iterator iterator = activeServiceNames.iterator(); iterator.hasNext(); ) {
                String cryptoName = (String) iterator.next();
                CryptoService service = cryptoServices.get( cryptoName );
                if ( service != null ) {
                    String executable = service.getExecutable();
                    if ( executable != null && executable.length() > 0 ) {
                        log.println( cryptoName + " executable: " + executable );
                        cryptoExecs.put( cryptoName, executable );
                    }
                }
            }

            log.println( "cryptoExecs: " + cryptoExecs.size() );
        }
    }

    static final String getActiveMsg() {
        return ActiveMsg;
    }

    /**
     * Static accessor that reads the flag of the given tab.
     */
    static final boolean keysNeedUpdate( EncryptionTab tab ) {
        return tab.keysNeedUpdate;
    }

    /**
     * Resets all state before the constructor reads the services.
     */
    private final void init() {
        cryptoNameBoxes = null;
        cryptoExecs = null;
        execComponents = null;
        backgroundColor = Color.lightGray;
        keysNeedUpdate = false;
    }

    /**
     * Executable data is prepared only when services exist and at least one is active. The action
     * is built last, from the frame and the same services object.
     */
    public EncryptionTab( JFrame jframe ) {

        init();

        cryptoServices = ControlOptions.get().getCryptoServices();

        if ( cryptoServices != null && cryptoServices.anyServiceActive() ) {
            initCryptoExecs();
        }

        action = new EncryptionTabAction( jframe, cryptoServices );
    }
}
