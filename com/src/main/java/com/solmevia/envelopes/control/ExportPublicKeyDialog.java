package com.solmevia.envelopes.control;

import com.valbeza.ui.ButtonsIcons;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.UiLayoutUtilities;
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Get option for export public key.
 * - local directory in which to store public keys
 *
 * <p><table border="1" width="100%" cellpadding="3" cellspacing="0">
 *   <tr><td bgcolor="#FFFFFF">
 *      This is an internal support class, not a user class.
 *   </td></tr>
 * </table>
 */
final class ExportPublicKeyDialog extends JDialog implements ControlConstants {

   // -- CONSTANTS
   // TODO: move to localize
   private static final int MinFieldWidth = 40;

   private static final String ErrorTitle =
      Localize.strings().getString("ExportFileErrorTitle");

   // -- CLASS VARIABLES
   private static final Log log = new LogFile();

   // static to remember from invocation to invocation, and also to share
   private static String exportDirectory = null;

   // -- INSTANCE VARIABLES
   // initialized in the constructor
   private boolean panelOk;
   private boolean panelCanceled;

   // directory to use to store public keys
   private JTextField exportDirField;

   // actions
   private JButton okButton;
   private JButton cancelButton;
   private JButton browseButton;

   // caller's data
   private final List keyIDs;
   private final CryptoServices activeServices;
   private final List exportFilenames;

   // -- PUBLIC METHODS - methods abstracted to the public API for general use
   public final boolean isOk() { return panelOk; }
   public final boolean userCanceled() { return panelCanceled; }

   public final String getExportDir() { return exportDirectory; }
   public final List getExportFilenames() { return exportFilenames; }

   public final void createPanel() {
      JPanel panel = new JPanel();
      panel.setLayout(new BorderLayout());
      panel.setBorder(UiLayoutUtilities.getMarginBorder());

      GridBagControl gc = new GridBagControl(panel);

      // panel for showing who is selected
      gc.addCentered(getIdPanel()); // new row

      // new row
      // but if there is more than one, maybe use a scroll box
      gc.addVerticalSpace();

      // text, with label
      JLabel dirLabel = new JLabel(Localize.strings().getString("ExportDirname"));
      dirLabel.setName("ExportDirLabel");
      gc.endRow(GridBagControl.getCheckBoxConstraints(), dirLabel);

      // export directory field
      exportDirField = new JTextField(MinFieldWidth);
      exportDirField.setText(exportDirectory); // initialized
      exportDirField.setName("ExportDirectory"); // user can read macro
      exportDirField.setToolTipText(Localize.strings().getString("ExportFilenameTip"));
      gc.add(GridBagControl.getTextConstraints(), exportDirField);

      // browse button
      ButtonsIcons buttonsIcons = new ButtonsIcons();
      String label = Localize.strings().getString("BrowseButton");
      browseButton = buttonsIcons.getIconTextButton(label, "browse-valbeza.png");
      browseButton.setName("ExportBrowseButton");
      browseButton.setToolTipText(Localize.strings().getString("ExportBrowseTip"));
      gc.endRow(GridBagControl.getLabelForTextConstraints(), browseButton);

      // new row
      gc.addVerticalSpace();

      // new row
      gc.addCentered(getButtons());

      setupPanel(panel);
      UiLayoutUtilities.setFocus(exportDirField);

      log.println("created dialog box");
   }

   private final JPanel getIdPanel() {
      JPanel panel = new JPanel();
      GridBagControl gc = new GridBagControl(panel);
      
      gc.endRow();
      
      JLabel idLabel = new JLabel(Localize.strings().getString("ExportKeyLabel"));
      gc.addCentered(idLabel);

      Iterator iterator = keyIDs.iterator();
      while (iterator.hasNext()) {
         String keyID = (String)iterator.next();
         JLabel idField = new JLabel(keyID);
         idField.setName("KeyID"); // let user read the screen
         gc.addCentered(idField);
      }

      gc.endRow();

      log.println("created the id panel");
      return panel;
   }

   private final JPanel getButtons() {
      OkCancelPanel okCancelPanel = new OkCancelPanel();
      JPanel buttonsPanel =
         okCancelPanel.getOkCancelPanel(Localize.strings().getString("OkExportTip"),
                                        Localize.strings().getString("CancelExportTip"));
      okButton = okCancelPanel.getOkButton();
      cancelButton  = okCancelPanel.getCancelButton();
      getRootPane().setDefaultButton(okButton);
      log.println("created button panel");

      return buttonsPanel;
   }

   private final void setupPanel(JPanel panel) {
      getContentPane().setLayout(new BorderLayout());
      getContentPane().add(panel, BorderLayout.CENTER);
      setTitle(SwingTitle.getExportPublicKey());

      pack();
      UiLayoutUtilities.centerOnScreen(this);
      addListeners();
   }

   private final void addListeners() {
      WindowAction lWindow = new WindowAction();
      addWindowListener(lWindow);

      ButtonAction lAction = new ButtonAction();
      okButton.addActionListener(lAction);
      cancelButton.addActionListener(lAction);
      browseButton.addActionListener(lAction);

      log.println("added listeners");
   }

   private final String getExportFilename(String emailAddress,
                                          String cryptoProgram) {
      String exportName = "";

      if (emailAddress == null) {
         log.println("Unable to get export filename because emailAddress is null");
      }
      else {
         Locale locale = new Locale(Locale.ENGLISH.getLanguage(), Locale.US.getCountry());
         String filename = emailAddress + '.' + cryptoProgram + ".pub";
         filename = filename.toLowerCase(locale);

         File exportFile = new File(exportDirectory, filename);
         exportName = exportFile.getPath();
      }

      return exportName;
   }

   private final void setDialogEnabled(boolean enable) {
      exportDirField.setEnabled(enable);
      browseButton.setEnabled(enable);
      okButton.setEnabled(enable);
      cancelButton.setEnabled(enable);
   }

   private final void okButtonClicked() {
      setDialogEnabled(false);

      log.println("ok button clicked");
      OkAction okAction = new OkAction();
      okAction.start();
   }
    
   private final void cancelButtonClicked() {
      log.println("cancel button clicked");
      setPanelOk(false);
      setPanelCanceled(true);
      exit();
   }

   private final void browseButtonClicked() {
      log.println("browse button clicked");
      BrowseAction browseAction = new BrowseAction();
      browseAction.start();
   }

   private final void setPanelOk(boolean ok) {
      panelOk = ok;
      log.println("setPanelOk " + ok);
   }

   private final void setPanelCanceled(boolean cancel) {
      panelCanceled = cancel;
      log.println("setPanelCanceled " + cancel);
   }

   private final void closeWindow() {
      log.println("window closed");
      setPanelOk(false);
      setPanelCanceled(false);
      exit();
   }

   private final void exit() {
      setVisible(false);
      dispose();
   }

   // -- CONSTRUCTION HELPERS - methods called by an object constructor
   private final void initialize() {
      panelOk = true;
      panelCanceled = false;

      // initialized in createPanel
      exportDirField = null;
      okButton = null;
      cancelButton = null;
      browseButton = null;
   }

   // -- CONSTRUCTION

   /**
    * @param jframe the parent frame; to position this dialog box
    * @param cryptoServices backend crypto services to use to export keys
    * @param ids List&lt;String&gt; of key Ids
    */
   public ExportPublicKeyDialog(JFrame jframe,
                                String envelopesDir,
                                CryptoServices cryptoServices,
                                List ids) {
      super(jframe, true); // modal

      initialize();

      setDefaultCloseOperation(DISPOSE_ON_CLOSE);

      activeServices = cryptoServices;
      keyIDs = ids;
      if (exportDirectory == null) {
         exportDirectory = DirFilesUtil.getInstance().getDefaultPublicKeyDir(envelopesDir);
      }

      exportFilenames = new Vector();
   }

   // -- INNER-CLASSES
   /**
    * Handle window closing.
    */
   private class WindowAction extends WindowAdapter {
      // required for inner classes
      final ExportPublicKeyDialog dialog;

      // TODO: refactor to cancel button and call cancel button
      // action first if cancel exits current insert, if there is one.
      public void windowClosing(WindowEvent event) {
         Object object = event.getSource();
         if (object.equals(dialog)) {
            dialog.closeWindow();
         }
      }

      private WindowAction() {
         super();
         dialog = ExportPublicKeyDialog.this;
      }
   }

   /**
    * Controller
    */
   private class ButtonAction implements ActionListener {
      // required for inner classes
      final ExportPublicKeyDialog dialog;

      public void actionPerformed(ActionEvent event) {
         Object object = event.getSource();

         if (object.equals(dialog.okButton)) {
            dialog.okButtonClicked();
         }
         else if (object.equals(dialog.cancelButton)) {
            dialog.cancelButtonClicked();
         }
         else if (object.equals(dialog.browseButton)) {
            dialog.browseButtonClicked();
         }
      }

      private ButtonAction() {
         super();
         dialog = ExportPublicKeyDialog.this;
      }
   }

   /**
    * Ok button may start threads, so use a thread.
    */
   private class OkAction extends Thread {
      // required for inner classes
      final ExportPublicKeyDialog dialog;

      public synchronized void run() {
         dialog.panelOk = false;
         if (exportPublicKeys()) {
            dialog.panelOk = true;
         }
         if (dialog.panelOk) {
            dialog.setPanelCanceled(false);
            dialog.exit();
         }
         else {
            dialog.setDialogEnabled(true);
         }
      }

      /**
       * Export to external directory.
       */
      private final synchronized boolean exportPublicKeys() {
         boolean ok = false;
         String dirname =
            GetTextField.getText(dialog.exportDirField);
         if (dirname != null && dirname.length() > 0) {
            File dir = new File(dirname);
            if (!dir.exists()) {
               dir.mkdirs();
            }
            if (dir.exists() && dir.isDirectory()) {
               exportDirectory = dirname;
               if (dialog.keyIDs != null && !dialog.keyIDs.isEmpty()) {
                  ok = exportPublicKeys(dialog.keyIDs);
               }
            }
            else {
               ok = false;
               String header =
                  Localize.strings().getString("ExportDirNeeded1b"); // non secrets, current user
               String note =
                  Localize.strings().getString("ExportDirNeeded2"); // transfer to another user
               ControlUtil.getInstance().noteError(ErrorTitle, header, note);
            }
         }
         else {
            ControlUtil.getInstance().
               noteError(Localize.strings().getString("EmptyExportDirErrorTitle"),
                         Localize.strings().getString("EmptyExportDirError"));
         }
         return ok;
      }

      private final boolean dirnameOk(String dirname) {
        boolean ok = false;
        if (dirname != null && dirname.length() > 0) {
            if (ValidateOptions.getInstance().isDirNameValid(dirname)) {
               File dir = new File(dirname);
               if (!dir.exists()) {
                  dir.mkdirs();
               }
               if (dir.exists() && dir.isDirectory()) {
                  ok = true;
                  exportDirectory = dirname;
               }
               else {
                  ok = false;
                  String header =
                     Localize.strings().getString("ExportDirNeeded1b");
                  String note =
                     Localize.strings().getString("ExportDirNeeded2");
                  ControlUtil.getInstance().noteError(ErrorTitle, header, note);
               }
            }
            else {
               ok = false;
               String header =
                  Localize.strings().getString("BadDirNameTitle");
               String note =
                  Localize.strings().getString("BadDirName");
               ControlUtil.getInstance().noteError(ErrorTitle, header, note);
            }
         }
         else {
            ControlUtil.getInstance().
               noteError(Localize.strings().getString("EmptyExportDirErrorTitle"),
                         Localize.strings().getString("EmptyExportDirError"));
         }
         return ok;
      }

      /**
       * Export the public keys.
       * @param keyIDs java.util.List of String key Ids
       */
      private final synchronized boolean exportPublicKeys(List keyIDs) {
         boolean ok = true;
         if (keyIDs != null && !keyIDs.isEmpty()) {
            Iterator iterator = keyIDs.iterator();
            while (iterator.hasNext()) {
               String keyID = (String)iterator.next();
               // iterate through active crypto services themselves because
               // we export each by itself so the export does not include
               // data from other crypto services
               if (!exportPublicKeys(keyID, dialog.activeServices.getActiveNames())) {
                  ok = false;
               }
            }
         }
         return ok;
      }

      /**
       * Export a specific key using each active crypto service
       * for which the key ID is valid.
       * @return true for success and false if any one export fails
       */
      private final synchronized boolean exportPublicKeys(
                                                          String keyID,
                                                          List activeNames)
      {
         boolean ok = true;
         if (activeNames != null && !activeNames.isEmpty()) {
            String emailAddress = EmailUtil.getInstance().getAddress(keyID);
            Iterator iterator = activeNames.iterator();
            while (iterator.hasNext()) {
               String cryptoName = (String)iterator.next();
               if (CryptoKeys.isUserIdValid(keyID, cryptoName)) {
                  if (!exportPublicKey(keyID, emailAddress, cryptoName)) {
                     ok = false;
                  }
               }
            }
         }
         return ok;
      }

      private final synchronized boolean exportPublicKey(String keyID,
                                                         String emailAddress,
                                                         String cryptoName) {
         // export to next filename
         boolean ok = true;
         String exportName = dialog.getExportFilename(emailAddress, cryptoName);
         if (exportName != null && exportName.length() > 0) {
            ok = CryptoKeys.exportPublicKey(keyID, cryptoName, exportName);
            if (ok) {
               File f = new File(exportName);
               dialog.exportFilenames.add(f.getName());
            }
            else {
               ControlUtil.getInstance().
                  noteError(ErrorTitle, Localize.strings().getString("ExportFileError"));
            }
         }
         else {
            ok = false;
            log.println("bad export name");
            ControlUtil.getInstance().
               noteError(ErrorTitle, Localize.strings().getString("ExportFileError"));
         }
         return ok;
      }

      private OkAction() {
         super();
         dialog = ExportPublicKeyDialog.this;
      }
   }

   /**
    * Opening a file selector may take a sec, so call outside a swing thread.
    */
   private class BrowseAction extends Thread {
      // required for inner classes
      final ExportPublicKeyDialog dialog;

      public synchronized void run() {
         String prompt =
            Localize.strings().getString("SelectPublicKeyPrompt");
         File f = DirFilesUtil.getInstance().selectDir(prompt, exportDirectory);
         if (f != null) {
            // if the user created a new dir, make sure that is created
            if (!f.exists()) {
               f.mkdirs();
            }
            if (f.isDirectory()) {
               exportDirectory = f.getPath();
               UiLayoutUtilities.update(dialog.exportDirField, exportDirectory);
               log.println("got export dir: " + exportDirectory);
            }
            else {
               String header =
                  Localize.strings().getString("ExportDirNeeded1a"); // non secrets, anyone
               String note =
                  Localize.strings().getString("ExportDirNeeded2"); // or transfer to another user
               ControlUtil.getInstance().noteError(ErrorTitle, header, note);
            }
         }
      }

      private BrowseAction() {
         super();
         dialog = ExportPublicKeyDialog.this;
      }
   }

}
