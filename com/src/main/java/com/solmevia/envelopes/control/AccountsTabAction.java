package com.solmevia.envelopes.control;

import com.solmevia.envelopes.client.MailClientsInstance;
import com.solmevia.envelopes.io.EmailAccount;
import com.solmevia.envelopes.io.EmailAccounts;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.util.List;
import java.util.Vector;

import javax.swing.JFrame;

/**
 *  AccountsTabAction
 *
 *
 *   add/delete email accounts, and other operations.
 *
 **/

final class AccountsTabAction implements ControlConstants {

   private static final Log log = new LogFile();

   private final JFrame parentJFrame;

   /**
    * Only grows; addresses deleted later in the session remain.
    */
   private final List newEmailAddresses;	// addresses added in this session

   /**
    * Accounts deleted this session, minus any that were added back.
    */
   private final EmailAccounts removedAccounts;

   private boolean addedCryptoKey;

   private List tigerAddresses;

   private List newIds;     		// from AbstractAccountDialog

   private AutoFeedback autoFeedback;

   //-------------------------------------------------------------------------

    /**
     * add an EmailAccount to the ActiveAccountList.
     *
     * @return true if an account is successfully added.
     **/

   public final boolean addEmailAccount() {

      log.println("adding a new email account");

      boolean ok = true;

      String newAddress = null;
      try {

			// let the user know we are retrieving email accounts

         startAutoFeedback();

         // Feedback covers only building the dialog, which may first have to search for
         // mail-client accounts; it is stopped before getEmailAccountSettings shows the dialog.
         AbstractAccountDialog dialog = new AddAccountDialog(parentJFrame, newIds);
         dialog.createPanel();

         stopAutoFeedback();

         newAddress = getEmailAccountSettings(dialog);
         // A cancelled or closed dialog yields a null address, so false here means either an error
         // or a cancel.
         ok = (newAddress != null);

         if (newAddress != null) {
            // The dialog may already have set the crypto-key flag and replaced newIds; this step
            // only updates the address lists.
            addNewAddress(newAddress);
         }
      } catch (Exception e) {
         ok = false;
         log.print(e);
      }

      return ok;
   }

    //-------------------------------------------------------------------------

    /**
     * lets the user view the settings for a selected account in the
     * ActiveAccountList
     *
     * @param emailAddress is selected in the ActiveAccountList.
     *
     * @return true if everything went ok.
     **/

   public final boolean showEmailAccount(String emailAddress) {

      boolean ok = true;

      if (emailAddressOk(emailAddress)) {

         log.println("showing " + emailAddress);

         try {

            ShowAccountDialog dialog = new ShowAccountDialog(
               parentJFrame, emailAddress);

            dialog.createPanel();
            dialog.setVisible(true);
         } catch (Exception e) {
            ok = false;
            log.print(e);
         }
      } else {
         ok = false;
      }

      return ok;
   }

    //-------------------------------------------------------------------------

    /**
     * changes an EmailAccount in the ActiveAccountList.
     *
     * @return true if things went ok.
     **/

   public final boolean changeEmailAccount(String emailAddress) {

      boolean ok = true;

      if (emailAddressOk(emailAddress)) {

         log.println("changing " + emailAddress);

         try {
            AbstractAccountDialog dialog = new ChangeAccountDialog(parentJFrame, newIds);
            dialog.setAccountAddress(emailAddress);
            dialog.createPanel();

            // An accepted change updates the crypto-key flag and ids only; the address lists are
            // not touched.
            String address = getEmailAccountSettings(dialog);
            ok = (address != null);
         } catch (Exception e) {
            ok = false;
            log.print(e);
         }
      } else {
         ok = false;
      }

      return ok;
   }

    //-------------------------------------------------------------------------

    /**
     * queries user then removes email accounts from the ActiveAccountList
     *
     * @param selections are highlighted in the ActiveAccountList.
     *
     * @return false if there are no selections.
     **/

   public final boolean  deleteEmailAccounts(Object[] selections) {

      boolean ok = true;

      // A null or empty selection returns false without asking the user.
      if (selections != null && selections.length > 0) {
         deleteAccounts(selections);
      } else {
         ok = false;
      }

      return ok;
   }

    //-------------------------------------------------------------------------

    /**
     * @return true if a crypto key was added.
     **/

   public final boolean getAddedCryptoKey() {
      return addedCryptoKey;
   }

    //-------------------------------------------------------------------------

    /**
     * sets an internal list of the known Tiger email addresses.
     *
     */

   public final void setKnownAccounts() {

      EmailAccounts emailAccounts = ControlOptions.get().getEmailAccounts();

      if (emailAccounts == null) {
         log.println("no known email accounts");
      } else {

	 // Replaces any earlier list. If getEmailAccounts returns null, the old list is kept.
	 tigerAddresses = emailAccounts.getAddressList();

	 if (tigerAddresses == null) {
	    log.println("no tiger email accounts");
	 } else {
	    log.println("started with " + tigerAddresses.size() +
	                "tiger email accounts");
	 }
      }
   }

   //-------------------------------------------------------------------------

   /**
    *
    * gets the internal list of tiger email addresses, creating an
    * empty one if needed.
    *
    * @return a list of tiger email addresses.
    */

   public final List getTigerAddressList() {

      if (tigerAddresses == null) {
         tigerAddresses = new Vector();
         log.println("initialized email accounts");
      }

      return tigerAddresses;
   }

   //-------------------------------------------------------------------------

   /**
    *
    * gets the internal list of email addresses which have been added
    * during this session.
    *
    * @return a list of new tiger email addresses.
    */

   public final List getNewEmailAddresses() {
      return newEmailAddresses;
   }

   //-------------------------------------------------------------------------

   /**
    * queries a user then removes the selected email accounts.
    *
    * @param selections are the active account(s) to delete.
    */

   private final void deleteAccounts(Object[] selections) {

      String title = Localize.strings().getString("AccountDeleteTitle");

      List explanation = new Vector();
      explanation.add(Localize.strings().getString("WarnAboutAccountDelete"));

      String question = null;
      if (selections.length > 1) {
         String quantity = String.valueOf(selections.length);
	 question = Localize.strings().getString("WantToDeleteAccount2", quantity);
      } else {
	 // Selections must be address Strings; any other type throws here, and the exception reaches
	 // the caller uncaught.
	 question = Localize.strings().getString("WantToDeleteAccount1", (String) selections[0]);
      }

      // Nothing is deleted unless the user confirms. Each failed deletion is only logged and the
      // loop continues.
      if (ControlUtil.getInstance().ask(title, question, explanation)) {

	 int count = selections.length;
	 for (int i = 0; i < count; i++) {
	    String emailAddress = (String) selections[i];
	    deleteEmailAccount(emailAddress);
         }
      }
   }

   //-------------------------------------------------------------------------

    /**
     * removes a selected email account.
     *
     * @param emailAddress is the active account to delete.
     *
     * @return false if an unexpected problem occurs.
     **/

   private final boolean deleteEmailAccount(String emailAddress) {

      boolean ok = true;

      log.println("deleting " + emailAddress);

      try {

         EmailAccounts tigerAccounts = ControlOptions.get().getEmailAccounts();

         // An address with no account is skipped and still counts as success. If getEmailAccounts
         // returns null, the exception is caught and false is returned.
         if (tigerAccounts.exists(emailAddress)) {

            EmailAccount removedAccount = tigerAccounts.get(emailAddress);
            tigerAccounts.delete(removedAccount);

            // Goes through the getter so the list exists even if setKnownAccounts never ran.
            getTigerAddressList().remove(emailAddress);
            // Kept so that addNewAddress can tell when a deleted address is added back.
            removedAccounts.set(removedAccount);

            newIds.remove(emailAddress);

            log.println("deleted email account");
         }
      } catch (Exception e) {
         ok = false;
         log.print(e);
      }

      return ok;
   }

   //-------------------------------------------------------------------------

   /*
    * this method, which is called from methods which deal with a
    * specific email address, checks to make sure that there's
    * something before trying to use it.
    */

   private final boolean emailAddressOk(String emailAddress) {

      boolean ok = false;

      // A null or empty address shows an error note to the user before returning false.
      if (emailAddress != null && emailAddress.length() > 0) {
	 ok = true;
      } else {
	 String title = Localize.strings().getString("EmailAccountsWarningTitle");
         String header = Localize.strings().getString("EmailAccountsWarning");
	 ControlUtil.getInstance().noteError(title, header);
      }

      return ok;
   }

    //-------------------------------------------------------------------------

    /**
     * adds the address to the list of all tiger addresses, and to the
     * new email address list.
     *
     * @param newAddress is a new Tiger email address.
     **/

   private final void addNewAddress(String newAddress) {

      try {

         // Neither list is checked for duplicates, and deleting an account never removes it from
         // newEmailAddresses.
         getTigerAddressList().add(newAddress);
         newEmailAddresses.add(newAddress);

	 // a previously removed address might be added again:

	 if (removedAccounts.exists(newAddress)) {
	    EmailAccount account = ControlOptions.get().getEmailAccounts().get(newAddress);
	    removedAccounts.delete(account);
	 }

	 log.println("added a new email account for " + newAddress);

      } catch (Exception e) {
         // Failures are only logged, and addEmailAccount still returns true.
         log.print(e);
      }
   }

   //-------------------------------------------------------------------------

   /**
    * gets the internet mail address that's been set up.  also sets
    * other internal things.
    *
    * @param dialog presents the gui that gets the address.
    *
    * @return the internet address string, or null if the user canceled.
    **/

   private final String getEmailAccountSettings(AbstractAccountDialog dialog) {

      log.println("getting email account settings");

      String newAddress = null;

      dialog.setVisible(true);
      boolean ok = dialog.isOk();
      log.println("dialog box is ok: " + ok);

    // Only an accepted dialog changes any state; both kinds of cancel return null and leave the
    // fields unchanged.
    if (ok) {

	 newAddress = dialog.getInternetAddress();

	 // Overwritten by each accepted dialog, so it reflects only the last one; cancelling leaves it
	 // unchanged.
	 addedCryptoKey = dialog.cryptoKeyAdded();

	 // an "id" is a mail-client userid (which may differ from an
	 // internet address)

	 newIds = dialog.getNewUserIds();

	 log.println("got email account settings for " + newAddress);
	 log.println("added crypto key(s) " + addedCryptoKey);

      } else if (dialog.userCanceled()) {
	 log.println("user canceled getting email account settings");
      } else {
	 log.println("user closed AccountDialog box which cancels entry");
      }

      return newAddress;
   }

   //-------------------------------------------------------------------------

   /**
    * let the user know something is happening.
    */

   private final void startAutoFeedback() {

      String message = null;

      if (MailClientsInstance.get() != null &&
          !MailClientsInstance.get().allAccountsLoaded()) {
         message = Localize.strings().getString("SearchingForAccounts");
      } else {
         message = Localize.strings().getString("PreparingAccount");
      }

      // False for a null frame, so the feedback then has no parent.
      if (parentJFrame instanceof JFrame) {
	 autoFeedback = new AutoFeedback(parentJFrame);
      } else {
	 autoFeedback = new AutoFeedback();
      }

      if (autoFeedback != null) {
	 autoFeedback.setMessage(message);
	 // Runs on its own thread so it can appear while this thread builds the dialog.
	 Thread delayThread = new Thread(autoFeedback);
	 delayThread.start();
      }
   }

   //-------------------------------------------------------------------------

   private final void stopAutoFeedback() {

      if (autoFeedback != null) {
         autoFeedback.stop();
      }
   }

   //-------------------------------------------------------------------------

   private final void initFields() {

      addedCryptoKey = false;
      tigerAddresses = null;
      newIds = null;
      autoFeedback = null;
   }

   //-------------------------------------------------------------------------

   public AccountsTabAction(JFrame jframe) {

      initFields();

      parentJFrame = jframe;

      // Starts empty, so the first dialog gets a non-null id list.
      newIds = new Vector();
      newEmailAddresses = new Vector();
      removedAccounts = new EmailAccounts();
   }
}
