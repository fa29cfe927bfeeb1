package com.solmevia.envelopes.control;

import com.valbeza.ui.ButtonsIcons;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.UiLayoutUtilities;
import com.solmevia.crypto.AbstractPlugin;
import com.solmevia.envelopes.io.CryptoService;
import com.solmevia.envelopes.io.CryptoServices;
import com.solmevia.envelopes.io.ValidateOptions;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Allows user to select crypto pathnames.
 */
class CryptoExecDialog extends JDialog implements ControlConstants
{
    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  Fields
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private static final Log log   = new LogFile ();

    private final CryptoServices cryptoServices;
    protected final String cryptoName;
    
    private String pathname;
    
    private boolean panelOk;
    private boolean panelCanceled;
        
    //
    //  Field children
    // 

    private JTextField cryptoPathnameField;
    private JButton browseButton;
    private JButton okButton;
    private JButton cancelButton;
    
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  Public interface
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Sets the pathname for the crypto program.
     * @param pathname the initial pathname, which may be null
     */
    public void setPathname (String pathname)
    {
        this.pathname = pathname;
        log.println ("set pathname: " + this.pathname);
    }

    /**
     * Gets the pathname
     * @return the pathname, which may be null
     */
    public String getPathname ()
    {
        return pathname;
    }
    
    /**
     * Creates the panel for the dialog box.
     */
    public void createPanel ()
    {
        JPanel panel = new JPanel ();
        GridBagControl gc = new GridBagControl (panel);

        //
        // Creates top-level panels
        //
        gc.addBlankRow ();
        gc.endRow (getExecutablePanel ());
        gc.addBlankRow ();
        gc.addCentered (getButtonsPanel ());
        gc.addBlankRow ();
        
        // setupPanel adds the listeners, which dereference okButton, cancelButton and
        // browseButton. Both sub-panels must therefore be built first.
        setupPanel (panel);
        
        log.println ("created panel");
    }
    
    /**
     * Returns the user's indication as to whether the dialog box was canceled.
     * @return false if user canceled panel, true otherwise
     */
    public boolean isOk ()
    {
        // Starts true from initFields. Cancel sets it false and Ok sets it to the check's result,
        // while closing the window leaves it unchanged.
        return panelOk;
    }



    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  Private methods: GUI construction, event handling, cleanup
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Creates GUI control panel that allows user to select the crypto program.
     * @return a JPanel with controls for selecting the crypto program
     */
    protected JPanel getExecutablePanel ()
    {
        // Width of the text field in columns.
        int MinFieldWidth = 20;
        
        JPanel panel = new JPanel ();
        GridBagControl gc = new GridBagControl (panel);

        //
        // Label
        //
        gc.add (GridBagControl.getCheckBoxConstraints (),
                new JLabel (Localize.strings().getString ("CryptoPathname", cryptoName),
                            JLabel.CENTER));
        
        //
        // Text field
        //
        cryptoPathnameField = new JTextField (MinFieldWidth);
        cryptoPathnameField.setToolTipText (Localize.strings().getString ("CryptoPathnameTip", cryptoName));
        cryptoPathnameField.setName ("CryptoPathnameField");

        if ((pathname != null) && (pathname.length () > 0))
        {
            //
            // Add pathname if we have one
            //
            cryptoPathnameField.setText (pathname);
        }
        
        gc.add (GridBagControl.getTextConstraints (), cryptoPathnameField);
        
        //
        // Browse button
        //
        ButtonsIcons buttonsIcons = new ButtonsIcons ();
        String browseLabel = Localize.strings().getString ("BrowseButton");
        browseButton = buttonsIcons.getIconTextButton (browseLabel, "browse-valbeza.png");
        String browseTip = Localize.strings().getString ("CryptoBrowseTip", cryptoName);
        browseButton.setToolTipText (browseTip);
        browseButton.setName ("CryptoBrowseButton");

        gc.add (GridBagControl.getLabelForTextConstraints (), browseButton);
        
        gc.endRow ();
        
        return panel;
    }
    
    /**
     * Gets the panel with the buttons for this window.
     * @return a JPanel with the buttons for this window
     */
    protected JPanel getButtonsPanel ()
    {
        OkCancelPanel okCancelPanel = new OkCancelPanel ();
        
        JPanel buttonsPanel = okCancelPanel.getOkCancelPanel (Localize.strings().getString ("OkCryptoTip"),
                                                              Localize.strings().getString ("CancelCryptoTip"));
        
        okButton = okCancelPanel.getOkButton ();
        cancelButton = okCancelPanel.getCancelButton ();
        
        // Enter in the dialog triggers Ok.
        getRootPane ().setDefaultButton (okButton);        
        
        log.println ("created button panel");
        
        return buttonsPanel;
    }
    
    /**
     * Sets up panel for viewing.
     * @param panel the panel to add to this dialog box
     */
    protected void setupPanel (JPanel panel)
    {
        getContentPane ().setLayout (new BorderLayout ());
        getContentPane ().add (panel, BorderLayout.CENTER);
        // pack() sizes to preferred size, so this zero-height strut keeps the dialog at least 500
        // pixels wide.
        getContentPane ().add (Box.createHorizontalStrut (500), BorderLayout.NORTH);

        setTitle (SwingTitle.getCryptoExecDialog());
        // Packing before centering gives centerOnScreen the final size to work with.
        pack ();
        UiLayoutUtilities.centerOnScreen (this);
        
        addListeners ();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  Setup methods: GUI construction, event handling, cleanup
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Adds listeners to this panel.
     */
    private final void addListeners ()
    {
        WindowAction lWindow = new WindowAction ();
        addWindowListener (lWindow);

        //
        // Buttons
        //
        ButtonAction lAction = new ButtonAction ();
        okButton.addActionListener (lAction);
        cancelButton.addActionListener (lAction);
        browseButton.addActionListener (lAction);
        
        log.println ("added listeners");
    }
    
    /**
     * Enables/disables this dialog box while it does something, like update itself.
     * @param on true to set values on, false to set values off
     */
    private final void setDialogBoxEnabled (boolean on)
    {
        // All four controls must exist, so this is valid only after createPanel.
        cryptoPathnameField.setEnabled (on);
        browseButton.setEnabled (on);
        okButton.setEnabled (on);
        cancelButton.setEnabled (on);
    }
    
    /**
     * Alerts user to a configuration error.
     * @param title the title of message
     * @param header the header for message
     * @param notes the messages to show to user
     */
    private final void showErrorMessage (String title, String header, List notes)
    {
        ControlUtil.getInstance ().noteError (title, header, notes);
    }
    
    /**
     * Alerts user to a configuration error.
     * @param title the title of message
     * @param header the header for message
     */
    private final void showErrorMessage (String title, String header)
    {
        ControlUtil.getInstance ().noteError (title, header);
    }
    
    /**
     * Handles click on Ok button.
     */
    private final void okButtonClicked ()
    {
        //
        // Check inputs and add the executable in a separate thread
        //
        OkAction okAction = new OkAction ();
        okAction.start ();
    }
    
    /**
     * Handles click on Cancel button.
     */
    private final void cancelButtonClicked ()
    {
        log.println ("cancel button clicked");
        
        //
        // We'll close and ignore anything the user input in this dialog box
        //
        setPanelOk (false);
        setPanelCanceled (true);
        exit ();
    }
    
    /**
     * Handles click on browse button.
     */
    private final void browseButtonClicked ()
    {
        //
        // Choose local file in a separate thread
        // 
        BrowseAction browseAction = new BrowseAction ();
        browseAction.start ();
    }
    
    /**
     * Tells parent window whether they should process this panel's input or not.
     * @param ok false to ignore the panel, true otherwise
     */
    private final void setPanelOk (boolean ok)
    {
        panelOk = ok;
    }
    
    /**
     * Tells parent window whether the panel was canceled or not.
     * @param canceled true if panel was canceled, false otherwise
     */
    private final void setPanelCanceled (boolean canceled)
    {
        panelCanceled = canceled;
    }

    /**
     * Closes window and cleans up.
     */
    private final void closeWindow ()
    {
        log.println ("window closed");
        exit ();
    }
    
    /**
     * Closes the dialog box.
     */
    private final void exit ()
    {
        // Hiding ends the modal wait, and dispose then frees the window's resources.
        setVisible (false);
        dispose ();
    }
    
    /**
     * Initializes fields with default values.
     */
    private final void initFields ()
    {
        // Runs before the constructor assigns the final fields. Each dialog starts with no
        // pathname, Ok true and no canceled flag.
        pathname = null;
        panelOk = true;
        panelCanceled = false;

        cryptoPathnameField = null;
        browseButton = null;
        okButton = null;
        cancelButton = null;
    }

    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  Initialization
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Creates a new instance of CryptoExecDialog.
     * @param parent the JFrame to be parent of this dialog box
     * @param cryptoServices the crypto services to update
     * @param cryptoName the name of the crypto service
     */
    public CryptoExecDialog (JFrame parent, CryptoServices cryptoServices, String cryptoName)
    {
        // setPathname must run before createPanel. The field is filled from pathname only while
        // the panel is built, and later changes don't reach it.
        super (parent, true);

        initFields ();
        
        setDefaultCloseOperation (DISPOSE_ON_CLOSE);
        
        this.cryptoServices = cryptoServices;
        this.cryptoName = cryptoName;
    }
       
    private class WindowAction extends WindowAdapter
    {
        public void windowClosing (WindowEvent e)
        {
            Object src = e.getSource ();
            // Reacts only to closing of this dialog itself, and closeWindow doesn't touch panelOk.
            if (src.equals (CryptoExecDialog.this))
            {
                closeWindow ();
            }
        }
    }
    
    private class ButtonAction implements ActionListener
    {
        public void actionPerformed (ActionEvent e)
        {
            Object src = e.getSource ();
            // Sources are compared by identity with the three buttons, and other sources are
            // ignored.
            if (src == okButton)
            {
                okButtonClicked ();
            }
            else if (src == cancelButton)
            {
                cancelButtonClicked ();
            }
            else if (src == browseButton)
            {
                browseButtonClicked ();
            }
        }
    }
    
    /**
     * Needs to run in a thread to perform any blocking tests.
     */
    private class OkAction extends Thread
    {
        public synchronized void run ()
        {
            // isOk reads false while the check runs and becomes true only if addExecutable
            // succeeds.
            panelOk = false;
            // Controls stay disabled during the possibly blocking check so another Ok or Browse
            // click can't start a second thread.
            setDialogBoxEnabled (false);
            
            // This runs off the event thread so the availability test doesn't freeze the modal
            // dialog.
            panelOk = addExecutable ();            
            if (panelOk == true)
            {
                setPanelCanceled (false);
                // On success, hiding and disposing releases the caller blocked on the modal
                // dialog. On failure the dialog stays open for another try.
                exit ();
            }
            else
            {
                //
                // Re-enable the fields once we disable them to check inputs
                // 
                setDialogBoxEnabled (true);
            }
        }
        
        /**
         * Gets the user's input for an executable program, and adds the program, if possible.
         */
        private final synchronized boolean addExecutable ()
        {
            String executable = GetTextField.getText (cryptoPathnameField);
            
            // Checks run in order: input validity, then whether the program actually runs.
            // pathname is replaced only after both pass.
            boolean ok = userInputValid (executable);
            
            if (ok)
            {
                //
                // Test whether it's a real program
                //
                ok = executableOk (executable);
            }
            
            if (ok)
            {
                //
                // Add the executable
                //
                pathname = executable;
                addExecutable (executable);
            }
            
            return ok;
        }
        
        /**
         * Determines whether it's valid to use the given executable program.
         * The program might be missing or incorrect.
         * @param executable the full pathname to the executable
         * @return true if the executable appears to be okay, false otherwise.
         */
        private final boolean executableOk (String executable)
        {
            boolean ok = false;
            
            //
            // See if the pathname can be used to execute a real program
            //
            AbstractPlugin cryptoService = CryptoServiceManager.getInstance().getInterface (cryptoServices, cryptoName);
            
            if (cryptoService != null)
            {
                try
                {
                    // The plugin is given the candidate path before isAvailable is asked. Any
                    // exception counts as not available, as does a null plugin.
                    cryptoService.setExecutable (executable);
                    ok = cryptoService.isAvailable ();
                }
                catch (Exception e)
                {
                    //
                    // Test failed
                    //
                    log.println (cryptoName + " is not available");
                }
            }
            
            // Every failed test, including a null plugin, shows the error dialog.
            if (! ok)
            {
                //
                // Failed test, notify user
                //
                List notes = new Vector ();
                notes.add (Localize.strings().getString ("CryptoExecNotOkError"));
                String header = Localize.strings().getString ("CryptoExecNotOkHeader");
                ControlUtil.getInstance ().noteError (header, notes);
            }
            
            return ok;
        }
        
        /**
         * Adds an executable for the encryption program.
         * @param executable the full pathname to the executable
         * @return true if the add was successfully added
         */
        private final boolean addExecutable (String executable)
        {
            boolean ok = false;

            // Any exception from the lookup or the update is logged and shown to the user, and
            // false is returned.
            try
            {
                CryptoService cryptoService = cryptoServices.get (cryptoName);
                cryptoService.setExecutable (executable);

                cryptoServices.set (cryptoService);
                log.println ("added " + cryptoName + " executable: " + executable);
                ok = true;
            }
            catch (Exception e)
            {
                log.print (e);
                String title = Localize.strings().getString ("BadCryptoProgramTitle");
                String header = Localize.strings().getString ("BadCryptoProgramError");
                String note = Localize.strings().getString ("SendBugReport");
                ControlUtil.getInstance ().noteError (title, header, note);
            }
            return ok;
        }
        
        /**
         * Validates user input - crypto pathname. Describes any errors to the user.
         * @param executable the user input to validate
         * @return true if user input agrees with all tests, false otherwise
         */
        private final synchronized boolean userInputValid (String executable)
        {
            boolean ok = true;
            
            if ((executable == null) || (executable.length () <= 0))
            {
                //
                // User forgot to add name of executable
                //
                ok = false;
                showErrorMessage (Localize.strings().getString ("SelectCryptoNameTitle"),
                                  Localize.strings ().getString ("SelectCryptoNameError"));
                log.println ("executable is missing");
            }
            else if ((executable != null) && (executable.length () > 0))
            {
                //
                // Validate the pathname
                //
                File execFile = new File (executable);
                
                // isDirectory is false for a path that doesn't exist. Such a path therefore goes
                // on to ValidateOptions rather than being rejected here.
                if (execFile.isDirectory ())
                {
                    //
                    // Directories aren't allowed
                    //
                    ok = false;
                    showErrorMessage (Localize.strings().getString ("NoDirsAllowedTitle"),
                                      Localize.strings().getString ("NoDirsAllowed"));
                }
                else
                {
                    ok = ValidateOptions.getInstance().isExecutableValid (executable);

                    if (ok == false)
                    {
                        showErrorMessage (Localize.strings().getString ("BadFilenameTitle"),
                                          Localize.strings().getString ("BadFilename"));
                        log.println ("invalid crypto pathname: " + executable);
                    }
                }
            }
            return ok;
        }
    }

    private class BrowseAction extends Thread
    {
        public synchronized void run ()
        {
            String lastDir = null;

            setDialogBoxEnabled (false);
            
            // The start folder comes from the confirmed pathname, not from text typed in the
            // field. It is the parent only if that file exists, and otherwise lastDir stays null.
            if ((pathname != null) && (pathname.length () > 0))
            {
                File pathFile = new File (pathname);
                
                if (pathFile.exists ())
                {
                    //
                    // We have an existing pathname
                    //
                    lastDir = pathFile.getParent ();
                }
            }
            
            String prompt = Localize.strings().getString ("SelectCryptoPathnamePrompt", cryptoName);
            File file = DirFilesUtil.getInstance().selectFile (prompt, lastDir);
            
            // A null selection leaves the field unchanged.
            if (file != null)
            {
                log.println ("selected: " + file.getPath ());
                
                if (file.isDirectory ())
                {
                    showErrorMessage (Localize.strings().getString ("CryptoPathnameErrorTitle"),
                                      Localize.strings().getString ("CryptoPathnameError"));
                }
                else if (file.exists ())
                {
                    String filename = file.getPath ();
                    
                    // Only the text field changes here. pathname is set when Ok passes validation.
                    cryptoPathnameField.setText (filename);
                    
                    //
                    // The user could change this value later, so we won't write anything out,
                    // until the user clicks on the Ok button
                    //
                    log.println ("got crypto pathname: " + filename);
                }
                else
                {
                    //
                    // User selected non-existent pathname
                    //
                    showErrorMessage (Localize.strings().getString ("NoSuchFileTitle"),
                                      Localize.strings().getString ("NoSuchFile"));
                }
            }
            
            // Re-enables the controls for every outcome of the chooser.
            setDialogBoxEnabled (true);
        }
    }
}
