package com.solmevia.envelopes.control;

import com.solmevia.envelopes.io.AddressBook;
import com.solmevia.envelopes.io.Addressee;
import com.solmevia.envelopes.io.CryptoPersona;
import com.solmevia.envelopes.io.CryptoPersonas;
import com.solmevia.envelopes.io.CryptoServices;
import com.solmevia.envelopes.io.EmailAccounts;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JFrame;

/**
 * <p>Description: Functional methods supporting the keyring tab<br>
 */
final class KeyringTabAction implements ControlConstants{
  private static final String BlankString = " ";
  private static final Log log = new LogFile();
  private final JFrame parentJFrame;
  private AutoFeedback autoFeedback;
  private boolean ok;

  /**
   * method: verify and manage and displaying of a fingerprint
   * @param KeyId String, key id for a public key that is being managed
   * @param services CryptoServices, the crypto key source set by the user
   */
  public final void verifyKey(String KeyId,
                              CryptoServices services) {
    ok = false;
    if (keyIdOk(KeyId)) showFingerprint(KeyId, services);
  }

  /**
   * method: verify and manage the import of a public key
   */
  public final void importPublicKey() {
    ok = false;
    try {
      importCryptoKey();
    }
    catch (Exception e) {
      log.print(e);
    }
  }

  /**
   * method: verify and manage the export of a public key
   * @param keyIDs List of strings, the key ids to export
   * @param services CryptoServices, the crypto key source set by the user
   */
  public final void exportPublicKey(List keyIDs,
                                    CryptoServices services) {
    ok = false;
    if (keyIdsOk(keyIDs)) {
      try {
        exportKeys(keyIDs, services);
      }
      catch (Exception e) {
        log.print(e);
      }
    }
  }

  /**
   * method: verify and manage the removal of selected crypto keys
   * @param keyIDs List of strings, the key ids to delete
   * @param services CryptoServices, the crypto key source set by the user
   */
  public final void removeCryptoKeys(List keyIDs,
                                     CryptoServices services) {
    ok = false;
    if (keyIdsOk(keyIDs))  deleteKeys(keyIDs, services);
  }

  /**
   * method
   * @return boolean true if processing was successful
   */
  public final boolean isOk() { return ok; }

  /**
   * method: start the auto updating feedback thread
   * @param message String, text for user
   */
  public final void startAutoFeedback(String message) {
    autoFeedback = new AutoFeedback();
    if (autoFeedback != null) {
      autoFeedback.setMessage(message);
      Thread delayThread = new Thread(autoFeedback);
      delayThread.start();
      log.println("start auto feedback");
    }
  }

  /**
   * method: update the feedback message, starting the feedback thread if needed
   * @param message String, text for user
   */
  public final void updateFeedback(String message) {
    if (autoFeedback == null) {
      startAutoFeedback(message);
    } else {
      autoFeedback.setMessage(message);
    }
    log.println("update auto feedback");
  }

  /**
   * method: stop the auto updating feedback thread
   */
  public final void stopAutoFeedback() {
    if (autoFeedback != null) {
      autoFeedback.stop();
      autoFeedback = null;
    }
    log.println("stop auto feedback");
  }

  /**
   * function: check a list of key ids for null or empty content
   * @param keyIds List
   * @return boolean, true if there is valid content
   */
  private final boolean keyIdsOk(List keyIds){
    boolean idOk = true;
    if (keyIds == null || keyIds.size() <= 0) {
      idOk = false;
      reportBadID();
    }
    return idOk;
  }

  /**
   * function: check single key id for null or empty content
   * @param KeyId String
   * @return boolean, true if there is valid content
   */
  private final boolean keyIdOk(String KeyId) {
    boolean idOk = true;
    if (KeyId == null || KeyId.length() <= 0) {
      idOk = false;
      reportBadID();
    }
    return idOk;
  }

  /**
   * function: inform user of bad KeyId
   */
  private final void reportBadID(){
    String dialogTitle =
        Localize.strings().getString("CryptoKeysWarningTitle");
    String errorMessage = Localize.strings().getString("CryptoKeysWarning");
    log.println(errorMessage);
    ControlUtil.getInstance().noteError(dialogTitle, errorMessage);
  }

  /**
   * function: show the fingerprint for a user to verify it is correct
   * @param KeyId String, identifies the public key owner to check
   * @param services CryptoServices, the crypto key source set by the user
   */
  private final void showFingerprint(String KeyId, CryptoServices services){
    try {
      log.println("showing fingerprint for "+KeyId);
      ShowFingerprintDialog dialog = new ShowFingerprintDialog(parentJFrame,
          services, KeyId);
      dialog.createPanel();
      dialog.setVisible(true);
    }
    catch (Exception ex) {
      log.print(ex);
    }
  }

  /**
   * function: collect parameters needed to export selected public key(s)
   * @param keyIDs List, one id for each key to export
   * @param services CryptoServices, the crypto key source set by the user
   */
  private final void exportKeys(List keyIDs, CryptoServices services){
    ok = false;
    log.println("saving keys for "+keyIDs.size()+" key ids");
    ExportPublicKeyDialog dialog = new ExportPublicKeyDialog(parentJFrame,
        ControlOptions.get().getEnvelopesDataDirname(), services, keyIDs);
    dialog.createPanel();
    dialog.setVisible(true);
    if (dialog.isOk()) {
      ok = true;
      log.println("dialog box is ok: "+ok);
      reportExportResults(dialog.getExportDir(), dialog.getExportFilenames());
    }
    else if (dialog.userCanceled()){
      ok = false;
      log.println("user canceled exporting a public key");
    }
    else {
      ok = false;
      log.println("user closed ExportKeyPublicKeyDialog box which cancels entry");
    }
  }

  /**
   * method: opens a dialog for getting the info needed to import a new public key
   */
  private final void importCryptoKey(){
    ok = false;
    log.println("getting new crypto key");
    ImportPublicKeyDialog dialog = new ImportPublicKeyDialog(parentJFrame);
    dialog.createPanel();
    dialog.setVisible(true);
    if (dialog.isOk()) {
      ok = true;
      log.println("dialog box is ok: "+ok);
      reportImportResults(dialog.getNewUserIds());
    }
    else if (dialog.userCanceled()) {
      ok = false;
      log.println("user canceled importing a public key");
    }
    else{
      ok = false;
      log.println("user closed ImportPublicKeyDialog box which cancels entry");
    }
  }

  /**
   * function: displays list of imported public key owners
   * @param newKeys List of Strings, one key owner per list item
   */
  private final void reportImportResults(List newKeys){
    try{
    log.println("keys imported: "+newKeys.size());
    String aTitle = Localize.strings().getString("ImportedKeyTitle");
    String aNote = Localize.strings().getString("ImportedKey1");
    StringBuffer keysLine = new StringBuffer();
    for (int i = 0; i < newKeys.size(); i++){
      keysLine.append((String)newKeys.get(i));
      keysLine.append('\n');
    }
    List notices = new Vector();
    notices.add(keysLine.toString());
    notices.add(Localize.strings().getString("ImportedKey2"));
    ControlUtil.getInstance().note(aTitle, aNote, notices);
    }
    catch(Exception ex){
      ok = false;
      log.print(ex);
    }
  }

  /**
   * function: show file name and location of exported public key file(s)
   * @param exportDirname String
   * @param exportFilenames List, string per exported public key file
   */
  private final void reportExportResults(String exportDirname,
                                         List exportFilenames){
    if (exportDirname == null || exportDirname.length() <= 0 ||
        exportFilenames == null || exportFilenames.isEmpty()){
      return;
    }
    log.println("keys exported: "+exportFilenames.size());
    String aTitle = Localize.strings().getString("ExportedKeysTitle");
    String aNote =
        Localize.strings().getString("ExportedKeys1")+"\n"+ "   "+exportDirname;
    String exportMsg = Localize.strings().getString("ExportedKeys2")+'\n';
    StringBuffer filenames = new StringBuffer(exportMsg);
    for (int i = 0; i < exportFilenames.size(); i++) {
      filenames.append("   "); // show as indented
      filenames.append((String) exportFilenames.get(i));
      filenames.append('\n');
    }
    ControlUtil.getInstance().note(aTitle, aNote, filenames.toString());
  }

  /**
   * function: delete crypto keys for a list of ids
   * @param userIds List, one user id per key
   * @param services CryptoServices, the crypto key source set by the user
   */
  private final void deleteKeys(List userIds, CryptoServices services) {
    CryptoServices delServices = getDeleteServices(services);
    //
    // determine if we can and should attempt to delete crypto keys
    //
    if (delServices == null  ||  delServices.anyServiceActive() == false) {
      //
      // nothing to do since no active crypto key source supports deleting keys
      //
      String cryptoNames =
          ControlUtil.getInstance().getReadableServiceNames(services,
          CryptoServiceManager.getInstance().getDefaultCryptoService());
      String aTitle = Localize.strings().getString("DeleteNotSupportedTitle");
      String aNote = Localize.strings().getString("DeleteNotSupported1",
          cryptoNames);
      String aWarn = Localize.strings().getString("DeleteNotSupported2",
          cryptoNames);
      ControlUtil.getInstance().note(aTitle, aNote, aWarn);
      return;
    }
    //
    // obtain list of user ids that can actually be deleted
    //
    List delIDs = getDeleteIDs(userIds);
    if (okToDeleteKeys(userIds, delIDs, delServices)) {
      String status = Localize.strings().getString("DeletingKeyGeneric");
      updateFeedback(status);
      delKeys(delIDs, delServices);
    }
  }

  /**
   * function: delete all of the crypto keys for the selected user ids
   * @param userIds List, the user's email addresses with specific crypto keys
   * @param services CryptoServices, the crypto key source set by the user
   */
  private final void delKeys(List userIds, CryptoServices services){
    if (userIds == null || userIds.isEmpty()){ return; }
    Iterator iterator = userIds.iterator();
    while(iterator.hasNext()){
      String id = (String)iterator.next();
      delKeysForId(id, services);
    }
  }

  /**
   * function: delete active crypto keys for a single id
   * @param userId String, an email address
   * @param services CryptoServices, the crypto key source set by the user
   */
  private final void delKeysForId(String userId, CryptoServices services){
    List activeNames = services.getActiveNames();
    if (activeNames == null || activeNames.isEmpty()) { return; }
    Iterator iterator = activeNames.iterator();
    while (iterator.hasNext()) {
      String cryptoName = (String)iterator.next();
      deleteKey(userId, cryptoName);
      ok = true;
    }
  }

  /**
   * function: delete specific crypto keys for a single id
   * @param userId String, an email address
   * @param cryptoName, the name of a crypto key
   */
  private final void deleteKey(String userId, String cryptoName){
    String emailAddress = EmailUtil.getInstance().getAddress(userId);
    String message =
        Localize.strings().getString("DeletingKey")+BlankString+emailAddress;
    updateFeedback(message);
    CryptoKeys.deleteKey(userId, cryptoName);
    deleteAddressee(userId, cryptoName);
  }

  /**
   * function: delete crypto keys for an addressee
   * @param userId String, an email address
   * @param cryptoName, the name of a crypto key
   */
  private final void deleteAddressee(String userId, String cryptoName){
  AddressBook addressBook = ControlOptions.get().getAddressBook();
  if (addressBook.exists(userId, cryptoName)){
    Addressee addressee = addressBook.get(userId);
    CryptoPersonas personas = addressee.getCryptoPersonas();
    CryptoPersona persona = personas.get(cryptoName);
    personas.delete(persona);
    List servicesList = personas.getServicesList();
    if (servicesList != null && servicesList.size() > 0){
      addressee.setCryptoPersonas(personas);
      addressBook.set(addressee);
    }
    else addressBook.delete(addressee);
    log.println("deleted addressee");
  }
  }

  /**
   * function: identify which specific crypto keys the user can delete
   * @param services CryptoServices, the crypto service names to search for
   * @return CryptoServices, the active services that support deleting keys
   */
  private final CryptoServices getDeleteServices(CryptoServices services){
   CryptoServices delServices = new CryptoServices();
   List activeNames = services.getActiveNames();
   if (activeNames != null && !activeNames.isEmpty()) {
     String deleteAction = "delete";
     Iterator iterator = activeNames.iterator();
     while (iterator.hasNext()) {
       String cryptoName = (String) iterator.next();
       if (CryptoServiceManager.getInstance().isActionSupported(deleteAction,
           cryptoName))
         delServices.set(services.get(cryptoName));
     }
   }
   return delServices;
  }

  /**
   * function: identify which user ids can be deleted
   * @param userIds List, the user's email addresses with specific crypto keys
   * @return List of strings, user ids for which keys will actually be deleted
   */
  private final List getDeleteIDs(List userIds){
    List ids = new Vector();
    //
    // skip ids that belong to the user's own email accounts
    //
    EmailAccounts accounts = ControlOptions.get().getEmailAccounts();
    if (accounts != null && userIds.size() > 0){
      Iterator iterator = userIds.iterator();
      while(iterator.hasNext()){
        String id = (String)iterator.next();
        if (accounts.exists(id) == false) ids.add(id);
      }
    }
    else ids = userIds;
    return ids;
  }

  /**
   * function: ask the user whether the keys should be deleted
   * @param userIds List, email addresses associated with crypto keys
   * @param delIDs List, only those id's that can be actually deleted
   * @param services CryptoServices, the information needed to delete crypto keys
   * @return boolean, true if user is okay with deleting keys
   */
  private final boolean okToDeleteKeys(List userIds,
                                       List delIDs,
                                       CryptoServices services){
    boolean ready = false;
    if (delIDs != null && delIDs.size() > 0){
      //
      // display dialog asking user if they are ready to delete keys
      //
      String aTitle = Localize.strings().getString("CryptoDeleteTitle");
      String aNote = getDelQuestion(delIDs, services);
      List warnings = new Vector();
      warnings.add(Localize.strings().getString("CryptoDeleteWarning1"));
      warnings.add(Localize.strings().getString("CryptoDeleteWarning2"));
      ready = ControlUtil.getInstance().ask(aTitle, aNote, warnings);
      log.println("user is ready to delete keys: "+ready);
      if (ready && delIDs.size() != userIds.size()) warnLimitedDelete();
    }
    else warnUnableToDelete();
    return ready;
  }

  /**
   * function: tell user that no keys can be deleted
   */
  private final void warnUnableToDelete() {
    String aTitle = Localize.strings().getString("ActiveKeyErrorTitle");
    String aNote = Localize.strings().getString("CryptoKeyActiveError2");
    ControlUtil.getInstance().noteError(aTitle,
                                    Localize.strings().
                                    getString("CryptoKeyActiveError1"), aNote);
  }

  /**
   * function: tell user that cannot delete some keys
   */
  private final void warnLimitedDelete(){
    List notes = new Vector();
    notes.add(Localize.strings().getString("CryptoKeyActiveError2"));
    notes.add(Localize.strings().getString("CryptoKeyActiveError3"));
    ControlUtil.getInstance().note(
        Localize.strings().getString("CryptoKeyActiveError1"), notes);
  }

  /**
   * function: construct appropriate string for deleting crypto keys / user ids
   * @param userId List, user id's associated with specific crypto keys
   * @param services CryptoServices, the information needed to delete crypto keys
   * @return String, a readable crypto question
   */
  private final String getDelQuestion(List userId, CryptoServices services){
    String question = null;
    String[] variables = null;
    String cryptoNames =
        ControlUtil.getInstance().getReadableServiceNames(services,
        CryptoServiceManager.getInstance().getDefaultCryptoService());
    if (services.getActiveNames().size() > 1) { // need to pluralize content
      question = Localize.strings().getString("OkToDeleteCryptoKey2",cryptoNames);
    }
    else if (userId.size() > 1) { // multiple user ids with same content
      question = Localize.strings().getString("OkToDeleteCryptoKey2",cryptoNames);
    }
    else{ // only one of everything, can modify text
      variables = new String[]{cryptoNames,(String)userId.get(0)};
      question = Localize.strings().getString("OkToDeleteCryptoKey1",variables);
    }
    return question;
  }

  /**
   * method: constructor
   * @param aParent JFrame, application parent
   */
  public KeyringTabAction(JFrame aParent) {
    initialize();
    parentJFrame = aParent;
  }

  /**
   * function: set initial field values
   */
  private final void initialize(){
    autoFeedback = null;
    ok = false;
  }
}
