/*
 * Modal dialog in which the user picks a crypto service and either pastes key text or names a key
 * file; the keys are then imported through ImportPublicKey. The constructor loads accounts,
 * services and the default key directory from ControlOptions, and createPanel must be called
 * afterwards to lay out the GUI and attach listeners. OK and Browse each start a new thread that
 * disables the dialog while it works. A successful OK closes the dialog and leaves panelOk and
 * importedKeyList for the caller, while Cancel and closing the window set the outcome flags
 * differently, so callers can tell them apart.
 */
package com.solmevia.envelopes.control;

import com.valbeza.ui.UiLayoutUtilities;
import com.solmevia.envelopes.io.CryptoService;
import com.solmevia.envelopes.io.CryptoServices;
import com.solmevia.envelopes.io.EmailAccounts;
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
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.WindowConstants;

final class ImportPublicKeyDialog extends JDialog implements ControlConstants {
    private static final Log log = new LogFile ();
    /**
     * Updated after each browse and saved through DirFilesUtil for later dialogs.
     */
    private String defaultDirectory;
    private CryptoServices cryptoServices;
    private EmailAccounts tigerAccounts;
    private List importedKeyList;
    /**
     * panelOk starts true and becomes false once OK is pressed, so isOk reports true only before
     * any action or after a successful import.
     */
    private boolean panelOk, panelCanceled;
    private ImportPublicKeyGui gui;
    //------------------------------------------------------------------------
    public final boolean isOk () {
    	return panelOk;
    }
    //------------------------------------------------------------------------
    public final boolean userCanceled () {
    	// True only after the Cancel button; closing the window leaves both flags false.
    	return panelCanceled;
    }
    //------------------------------------------------------------------------
    /** Returns the user ids of the newly imported keys.
     */
    public final List getNewUserIds () {
    	return importedKeyList;
    }
    //------------------------------------------------------------------------
    public final void createPanel () {
		final List activeNames = cryptoServices.getActiveNames ();
        getContentPane ().setLayout (new BorderLayout ());
        getContentPane ().add (gui.getPanel (activeNames), BorderLayout.CENTER);
        // The 500-pixel strut in the north gives the packed dialog at least that width.
        getContentPane ().add (Box.createHorizontalStrut (500), BorderLayout.NORTH);

        final String title = SwingTitle.getImportPublicKey ();
        setTitle (title);
        createListeners ();

        pack ();
        UiLayoutUtilities.centerOnScreen (this);
        log.println ("created dialog box");
    }
    //------------------------------------------------------------------------
    private final void init () {
    	// The window still notifies windowClosing, so closeWindow runs before the dialog is
    	// disposed.
    	setDefaultCloseOperation (WindowConstants.DISPOSE_ON_CLOSE);

    	tigerAccounts = ControlOptions.get().getEmailAccounts();
    	cryptoServices = ControlOptions.get().getCryptoServices();
    	final String envelopesDir =
    		ControlOptions.get().getEnvelopesDataDirname();
    	defaultDirectory = DirFilesUtil.getInstance().getDefaultPublicKeyDir (
    			envelopesDir);

    	gui = new ImportPublicKeyGui ();
    }
    //------------------------------------------------------------------------
    private final void createListeners () {
        final WindowAction lWindow = new WindowAction ();
        addWindowListener (lWindow);

        final ButtonAction lAction = new ButtonAction ();
        gui.getOkButton ().addActionListener (lAction);
        gui.getCancelButton ().addActionListener (lAction);
        gui.getBrowseButton().addActionListener (lAction);

        log.println ("added listeners");
    }
    //------------------------------------------------------------------------
    private final void showErrorMessage (final String title, final String header,
    		final List notes) {
    	// After the error is shown, the panel's status area goes back to its instructions.
    	ControlUtil.getInstance().noteError (title, header, notes);
    	gui.showInstructions ();
    }
    //------------------------------------------------------------------------
    private final void showErrorMessage (final String title, final String header) {
    	ControlUtil.getInstance().noteError (title, header);
    	gui.showInstructions ();
    }
    //------------------------------------------------------------------------
    private final void okButtonClicked () {
    	// Runs the import on a new thread, so the action handler returns at once; OkAction
    	// disables the dialog until it finishes.
    	final OkAction okAction = new OkAction ();
    	okAction.start ();
    }
    //------------------------------------------------------------------------
    private final void cancelButtonClicked () {
    	log.println ("cancel button clicked");
    	setPanelOk (false);
    	setPanelCanceled (true);
    	exit ();
    }
    //------------------------------------------------------------------------
    private final void browseButtonClicked () {
    	final BrowseAction browseAction = new BrowseAction ();
    	browseAction.start ();
    }
    //------------------------------------------------------------------------
    private final void setPanelOk (final boolean ok) {
    	panelOk = ok;
    }
    //------------------------------------------------------------------------
    private final void setPanelCanceled (final boolean cancel) {
    	panelCanceled = cancel;
    }
    //------------------------------------------------------------------------
    private final void closeWindow () {
        // Both flags false marks a close that was neither a success nor a Cancel.
        log.println ("ImportPublicKeyDialog closed and canceled");
        setPanelOk (false);
        setPanelCanceled (false);
        exit ();
    }
    //------------------------------------------------------------------------
    private final void exit () {
        log.println ("exiting ImportPublicKeyDialog");
        // Hiding the modal dialog lets the setVisible(true) call that showed it return; dispose
        // then releases its window resources.
        setVisible (false);
        dispose ();
    }
    //------------------------------------------------------------------------
    static final List getImportedKeyList (final ImportPublicKeyDialog dialog) {
    	// Same value as getNewUserIds.
    	return dialog.importedKeyList;
    }
    //------------------------------------------------------------------------
    private final void initFields () {
    	defaultDirectory = null;
    	cryptoServices = null;
    	tigerAccounts = null;
    	importedKeyList = null;
        panelOk = true;
        panelCanceled = false;
    }
    //------------------------------------------------------------------------
    public ImportPublicKeyDialog (final JFrame jframe) {
        // The dialog is modal over jframe. initFields runs first, and init then replaces most of
        // the nulled fields.
        super (jframe, true);

        initFields ();
        init ();
    }
    //------------------------------------------------------------------------
    private class WindowAction extends WindowAdapter
	{
	    public void windowClosing (final WindowEvent event)
        {
            final Object object = event.getSource ();
        	// Reacts only to events whose source is this dialog.
        	if (object.equals (ImportPublicKeyDialog.this))
        		closeWindow ();
        }
    }
    //------------------------------------------------------------------------
    private class ButtonAction implements ActionListener
    {
    	public void actionPerformed (final ActionEvent event)
		{
    		final Object object = event.getSource ();

			// One listener serves all three buttons and dispatches by object identity.
			if (object == gui.getOkButton())
    			okButtonClicked ();
			else if (object == gui.getCancelButton())
				cancelButtonClicked ();
			else if (object == gui.getBrowseButton())
				browseButtonClicked ();
		}
    }
    //------------------------------------------------------------------------
    private class OkAction extends Thread {
    	/**
    	 * Read from the GUI each time run starts; every click creates a new OkAction.
    	 */
    	private String cryptoName, keyData, importFilename;

    	public synchronized void run () {
    		// Cleared up front so isOk is false while the import runs and stays false if it fails.
    		panelOk = false;

    		gui.showStatus (Localize.strings().getString ("ImportingKey"));
    		gui.disableDialogBox ();

    		cryptoName = gui.getCryptoName ();
    		keyData = gui.getKeyData ();
    		importFilename = gui.getImportFilename ();

    		panelOk = importKeys ();

    		// On failure the controls are re-enabled so the user can correct the input and try
    		// again.
    		if (panelOk) {
    			setPanelCanceled (false);
    			exit ();
    		}
    		else {
    			gui.showInstructions ();
    			gui.enableDialogBox ();
    		}
    	}
    	//--------------------------------------------------------------------
    	private final synchronized boolean importKeys () {
    		boolean ok = userInputValid ();
    		if (ok) {
    			// The service is looked up by the display name chosen in the GUI.
    			final CryptoService service = cryptoServices.get (cryptoName);
    			ok = importKeys (service);
    		}

    		return ok;
    	}
    	//--------------------------------------------------------------------
    	private final synchronized boolean userInputValid () {
    		// Checks run in order: service chosen, exactly one of key text or filename, filename
    		// not a directory, pasted text within the limit, then the parent directory and file
    		// name pass validation. Once ok is false, later checks are skipped, so only the first
    		// failure is shown.
    		boolean ok = true;

    		if (cryptoName == null) {
    			ok = false;
    			showErrorMessage (Localize.strings().getString (
						"SelectCryptoNameTitle"), Localize.strings().getString (
						"SelectCryptoNameError"));
    		}

    		if (ok) {
    			// exactly one of key data and filename must be entered
    			if ((keyData == null || keyData.length() <= 0) &&
    					(importFilename == null || importFilename.length() <= 0)) {
    				ok = false;
    				final List errorNotes = new Vector ();
    				errorNotes.add (Localize.strings().getString ("EnterOneFieldError"));
    				showErrorMessage (Localize.strings().getString ("PublicKeyImportErrorTitle"),
    						Localize.strings().getString ("ImportFileError"), errorNotes);
    				log.println ("key data and filename missing");
    			}
    			else if (keyData.length() > 0 && importFilename.length() > 0) {
    				ok = false;
    				final List errorNotes = new Vector ();
    				errorNotes.add (Localize.strings().getString ("EnterOneFieldError"));
    				showErrorMessage (Localize.strings().getString ("EnterOneFieldErrorTitle"),
    						Localize.strings().getString ("EnterOneFieldErrorMessage"),
    						errorNotes);
    				log.println ("error: entered both key data and filename");
    			}
    			else if (importFilename != null && importFilename.length() > 0){
    				final File f = new File (importFilename);
    				if (f.isDirectory()) {
    					ok = false;
    					showErrorMessage (Localize.strings().getString ("NoDirsAllowedTitle"),
    							Localize.strings().getString ("NoDirsAllowed"));
    				}
    			}
    		}

    		if (ok && keyData.length() > ImportPublicKey.MaxPublicKeyLength) {
    			ok = false;
    			final String max = String.valueOf (
    					ImportPublicKey.MaxPublicKeyLength);
    			showErrorMessage (Localize.strings().getString ("KeyTooLongTitle" ),
    					Localize.strings().getString ("KeyTooLong", max));
    			log.println ("key data is too long (" + keyData.length() + ')');
    		}

    		// For example, empty key text with filename "/x/key.asc" that is not a directory
    		// passes the length check (0 characters), then needs "/x" to be a valid directory name
    		// and "key.asc" a valid file name.
    		if (ok && importFilename.length() > 0) {
    			final File f = new File (importFilename);
    			ok = false;
    			if (ValidateOptions.getInstance().isDirNameValid (f.getParent()) &&
    					ValidateOptions.getInstance().isFilenameValid (f.getName()))
    				ok = true;

    			if (!ok) {
    				showErrorMessage (Localize.strings().getString ("BadFilenameTitle"),
    						Localize.strings().getString ("BadFilename"));
    				log.println ("invalid import filename: " + importFilename);
    			}
    		}

    		return ok;
    	}
    	//--------------------------------------------------------------------
    	private final synchronized boolean importKeys (final CryptoService service){
    		// Stays false when an unexpected exception occurs; that case shows a generic error
    		// with a bug-report note instead of the importer's own error.
    		boolean ok = false;

    		try {
    			// Uses a new importer for the chosen service only, so its error fields describe
    			// this attempt alone.
    			final ImportPublicKey importKey = new ImportPublicKey (tigerAccounts,
    					service);
    			ok = importKey.importKeys (keyData, importFilename);

    			if (ok)
    				importedKeyList = importKey.getNewUserIds ();
    			else {
    				showErrorMessage (importKey.getErrorTitle(),
    						importKey.getErrorMessage(), importKey.getErrorNotes());
    			}

    		} catch (final Exception e) {
    			log.print (e);
    			final String title = Localize.strings().getString (
    					"PublicKeyImportErrorTitle");
    			final String header = Localize.strings().getString ("UnableToImportKey");
    			final String note = Localize.strings().getString ("SendBugReport");
    			ControlUtil.getInstance().noteError (title, header, note);
    		}

    		return ok;
    	}
    	//--------------------------------------------------------------------
    	private final void initFields () {
    		cryptoName = null;
    		keyData = null;
    		importFilename = null;
    	}
    	//--------------------------------------------------------------------
		private OkAction () {
			initFields ();
		}
    }
    //------------------------------------------------------------------------
    private class BrowseAction extends Thread {
    	/**
    	 * A readable, non-empty file has its text loaded into the key field and the filename field
    	 * cleared, so OK takes the pasted-text path. Otherwise only the filename is filled in and
    	 * ImportPublicKey reads the file during the import. A directory or a missing file produces
    	 * an error and changes neither field.
    	 */
    	public synchronized void run () {
    		gui.disableDialogBox ();

    		final String prompt;
    		prompt = Localize.strings().getString ("SelectPublicKeyPrompt");
			final File f = DirFilesUtil.getInstance().selectFile (prompt,
					defaultDirectory);

			if (f != null) {
				log.println ("selected: " + f.getPath());

				if (f.isDirectory()) {
					showErrorMessage (Localize.strings().getString (
							"ImportFileDirectoryTitle"), Localize.strings().getString (
							"ImportFileDirectory"));
				}
				else
					if (f.exists()) {
						String publicKey = null;
						final String importName = f.getPath();

						final File inputFile = new File (importName);
						if (inputFile != null && inputFile.exists ()) {
							publicKey = ImportPublicKey.loadKeyData (inputFile);
						}

						if (publicKey != null && publicKey.length() > 0) {
							gui.setKeyData (publicKey);
							gui.setImportFilename ("");
						}
						else
							gui.setImportFilename(importName);

						// Remembers the chosen file's folder as the start folder for the next
						// browse.
						defaultDirectory = f.getParent();
						DirFilesUtil.getInstance().setDefaultPublicKeyDir (
								defaultDirectory);
						log.println ("got import filename: " + importName);
					}
					else {
						showErrorMessage (Localize.strings().getString ("NoSuchFileTitle"),
								Localize.strings().getString ("NoSuchFile"));
					}
			}

    		// Runs whether or not a file was chosen, including after an error.
    		gui.enableDialogBox ();
    	}
    }
    //------------------------------------------------------------------------
}
