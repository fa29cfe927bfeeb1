package com.solmevia.envelopes.control;

import com.solmevia.crypto.AbstractPlugin;
import com.solmevia.envelopes.io.CryptoService;
import com.solmevia.envelopes.io.CryptoServices;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.awt.Color;
import java.util.List;
import java.util.Vector;

import javax.swing.JFrame;

/**
 * Manage some widgets and settings that are maintained using the keys library
 * or the crypto connection.
 * <p>
 * General method for controlling the gui changes a bit depending on the tab.
 * For example:
 * <ul>
 *   <li>These methods only apply to the Encryption tab</li>
 *   <li>Validation, prompting, and action methods are for a specific
 *      EncryptionTab task, like setting the active services
 *      and specifying the location of executables.</li>
 *   <li>Method to change settings must update the crypto service
 *      if the gui allows that.</li>
 *   <li>Method to check settings must determine validity of the current gui
 *      settings using crypto service validation.</li>
 * </ul>
 *
 * <p><table border="1" width="100%" cellpadding="3" cellspacing="0">
 *   <tr><td bgcolor="#FFFFFF">
 *      This is an internal support class, not a user class.
 *   </td></tr>
 * </table>
 */
final class EncryptionTabAction implements ControlConstants {

   // -- CONSTANTS
   private static final String ActiveMsg = " active: ";
   // readibilty...it is easier to read a constant
   private static final String BlankString = " ";
   // TODO: move to localize
   private static final int MinColumns = 35; // bigger on dbcs, columns constant
   private static final int MaxColumns = 50; // on latin1, probably ok on utf-8?

   // -- CLASS VARIABLES
   private static final Log log = new LogFile();

   // -- INSTANCE VARIABLES
   private final JFrame parentJFrame;
   private final CryptoServices cryptoServices;
   private AutoFeedback autoFeedback;
   private Color backgroundColor;

   /**
    * @return true if ok to change the gui setting to active or inactive.
    */
   public final boolean okToChangeService(
                                          String cryptoName, // BC, GPG, PGP
                                          boolean selected)
   {
      // Deactivating a service other than BC is always allowed, after its executable is restored.
      // Deactivating BC is always refused with a warning, because BC must stay active.
      boolean ok = true;

      if (selected) {
         // make sure it really is ok to be active. the user is checking the
         // box. we must verify their request.
         startAutoFeedback();
         // serviceReady may stop the feedback itself before it shows a dialog or warning. This
         // stop also covers the path where everything was ready.
         ok = serviceReady(cryptoName);
         stopAutoFeedback();
      }
      else {
         // if switching to 'inactive' you need to restore the executable
         // that could have been previously changed using the crypto exec
         // dialog box. deactivating will make sure the next activation
         // uses the correct executable.
         if (cryptoName.equals("BC")) {
            ok = false;
            warnNeedBc();
         }
         else {
            restoreExecutable(cryptoName);
         }
      }
      log.println("ok to change " + cryptoName + "'s active state: " + ok);

      return ok;
   }

   /**
    * Unknown names are ignored. The service is written back and logged only when the state really
    * changes, so repeating the same setting does nothing.
    */
   public final void setServiceActive(String cryptoName, boolean active) {
      CryptoService service = cryptoServices.get(cryptoName);
      if (service != null) {
         if (service.isActive() != active) {
            service.setActive(active);
            cryptoServices.set(service);
            log.println(cryptoName + ActiveMsg + active);
         }
      }
   }

   /**
    * Any exception or unknown name counts as inactive, so callers never see an error here.
    */
   public final boolean isServiceActive(String cryptoName) {
      boolean active = false;

      try {
         CryptoService service = cryptoServices.get(cryptoName);
         if (service != null) {
            if (service.isActive()) {
               active = true;
            }
         }
      } catch(Exception e) {
         log.print(e);
      }
      return active;
   }

   /**
    * @return file or directory name user wants to use as the location of the
    * service's executables.
    */
   public final String getCryptoExec(
                                     String cryptoName,
                                     String initialPathname // returned if the user cancels
                                    )
   {
      // Cancel returns the caller's pathname unchanged. Only OK replaces it with the dialog's
      // value.
      String pathname = initialPathname;

      log.println("getting location of " + cryptoName);
      CryptoExecDialog dialog = new CryptoExecDialog(parentJFrame,
                                                     cryptoServices,
                                                     cryptoName);
      dialog.setPathname(pathname);
      dialog.createPanel();
      dialog.setVisible(true); // blocks
      if (dialog.isOk()) {
         pathname = dialog.getPathname();
      }
      else {
         log.println("user canceled getting location of " + cryptoName);
      }

      return pathname;
   }

   public final void warnNeedBc() {
      // must have BC as backend
      String title = Localize.strings().getString("BcMustBeActiveTitle");
      String header = Localize.strings().getString("BcRequired");
      List warnings = new Vector();
      warnings.add(Localize.strings().getString("BcRequiredNotes"));
      ControlUtil.getInstance().noteError(title, header, warnings);
   }

   /**
    * Inform the user that at least one program must be active.
    */
   public final void warnNeedActiveProgram() {
      String title = Localize.strings().getString("OneActiveServiceTitle");
      String header = Localize.strings().getString("OneActiveServiceRequired");
      List warnings = new Vector();
      warnings.add(Localize.strings().getString("OneActiveServiceRequiredNotes"));
      ControlUtil.getInstance().noteError(title, header, warnings);
   }

   /**
    * Makes certain that backend crypto service is installed and ready to use.
    * Service exists or can be found in the file system.
    * @param  cryptoName BC, GPG, PGP, etc.
    * @return <code>true</code> if backend service is ready to use.
    */
   private final boolean serviceReady(String cryptoName) {
      // The checks run in order and stop at the first failure. The user IDs are checked only once
      // a backend is present, so the user sees at most one warning.
      boolean ready = false;

      if (backendInstalled(cryptoName)) {
         if (userIdsOk(cryptoName)) {
            ready = true;
         }
      }
      return ready;
   }

   /**
    * This could be a bit confusing because it has side effects. If backend
    * is not installed, the method tries to find it, as part of its logic.
    * @return true if backend is already installed or we got location from the
    * user, and false if not installed/found or user canceled.
    */
   private final boolean backendInstalled(String cryptoName) {
      boolean installed = false;

      // A missing plugin, or an isAvailable that throws, counts as not installed.
      AbstractPlugin cryptoService =
         CryptoServiceManager.getInstance().getInterface(cryptoServices, cryptoName);
      if (cryptoService != null) {
         try {
            installed = cryptoService.isAvailable();
         }
         catch (Exception e) {
            log.println(cryptoName + " is not available");
         }
      }
      if (!installed) {
         // Only services other than BC ask the user for a location. A BC that is not available
         // goes straight to the warning.
         if (!cryptoName.equals("BC")) {
            installed = findBackend(cryptoName);
         }
      }

      if (!installed) {
         // must have crypto backend to be able to be active
         stopAutoFeedback();
         warnNoBackend(cryptoName);
      }

      return installed;
   }

   /**
    * @return true if service supports creating keys or the service has at least
    * one user ID (list not null and not empty)
    */
   private final boolean userIdsOk(String cryptoName) {
      // A service that can create keys passes without any existing user IDs. Otherwise it needs at
      // least one.
      boolean ok =
         CryptoServiceManager.getInstance().isActionSupported("create", cryptoName);

      if (!ok) {
         // see if the service already has keys
         try {
            // A null interface or a failing lookup ends up in the catch and counts as having no
            // keys.
            AbstractPlugin serviceInterface =
               CryptoServiceManager.getInstance().getInterface(cryptoServices, cryptoName);
            String[] userIds = serviceInterface.getUserIDs();
            ok = (userIds != null && userIds.length > 0);
         } catch(Exception t) {
            log.println("no service or keys for " + cryptoName);
         }
      }

      if (!ok) {
         stopAutoFeedback();
         warnNeedActiveProgram();
         log.println(cryptoName + " does not have any keys");
      }
      return ok;
   }

   /**
    * Assumes the service's backend is not installed. Ask user where it is
    * installed.
    * @return true if crypto exec dialog has been shown to the user,
    *         and on the return from showing that, the user selected OK
    */
   private final boolean findBackend(String cryptoName) {
      // Pressing OK counts as installed. The new location is not checked again with isAvailable
      // here.
      boolean installed = false;

      // Stop the feedback before the modal dialog, since setVisible blocks until the user answers.
      stopAutoFeedback();
      // check with the user to see if they know where the services are.
      log.println("getting location of " + cryptoName);
      NewCryptoExecDialog dialog =
         new NewCryptoExecDialog(parentJFrame, cryptoServices, cryptoName);
      dialog.createPanel();
      dialog.setVisible(true); // blocks
      if (dialog.isOk()) {
         installed = true;
         log.println("got location of " + cryptoName);
      }
      else {
         log.println("user canceled getting location of " + cryptoName);
      }

      return installed;
   }

   /**
    * Set the service's executable back to its default executable and clear
    * any executable stored in the service's settings. Used when switching
    * a service from active to inactive.
    */
   private final void restoreExecutable(String cryptoName) {
      AbstractPlugin plugin =
         CryptoServiceManager.getInstance().getInterface(cryptoServices, cryptoName);
      if (plugin != null) {
         try {
            // Any failure here is only logged, and deactivation still goes ahead.
            plugin.setExecutable(plugin.getDefaultExecutable());

            // delete any user specified executable
            CryptoService cryptoService = cryptoServices.get(cryptoName);
            if (cryptoService != null) {
               // The settings are saved again only when a user executable was actually stored.
               if (cryptoService.getExecutable()!= null &&
                       cryptoService.getExecutable().length() > 0) {
                  cryptoService.setExecutable("");
                  cryptoServices.set(cryptoService);
               }
            }
         } catch (Exception e) {
            log.println("unable to restore default executable executable for "
                        + cryptoName);
         }
      }
   }

   // -- UTILITIES
   /**
    * Give the user visual feedback that we are doing something even if we
    * don't know what is happening.
    */
   private final void startAutoFeedback() {
      // Each start replaces the earlier feedback object. The feedback runs on its own thread so
      // the checks can go on in this one.
      autoFeedback = new AutoFeedback(parentJFrame);
      if (autoFeedback != null) {
         autoFeedback.setMessage(Localize.strings().getString("CryptoExecVerifying"));
         Thread delayThread = new Thread(autoFeedback);
         delayThread.start();
      }
   }

   /**
    * Clear/stop the visual feedback.
    */
   private final void stopAutoFeedback() {
      if (autoFeedback != null) {
         autoFeedback.stop();
      }
   }

   private final void warnNoBackend(String cryptoName) {
      String title =
         Localize.strings().getString("BackendNotInstalledTitle", cryptoName);
      String header =
         Localize.strings().getString("BackendNotInstalled", cryptoName);
      List notes = new Vector();
      notes.add(Localize.strings().getString("BackendNotInstalledNotes1", cryptoName));
      ControlUtil.getInstance().noteError(title, header, notes);
      log.println(cryptoName + " is not installed");
   }

   // -- CONSTRUCTION
   private final void initialize() {
      // Called before the final fields are assigned, so it must not use parentJFrame or
      // cryptoServices.
      autoFeedback = null;
      backgroundColor = Color.lightGray;
   }

   public EncryptionTabAction(JFrame jframe, CryptoServices services) {
      initialize();
      parentJFrame = jframe;
      cryptoServices = services;
   }
}
