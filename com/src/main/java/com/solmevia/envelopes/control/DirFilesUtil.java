package com.solmevia.envelopes.control;

import com.valbeza.runtime.OS;
import com.valbeza.ui.FileSelectionDialog;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.io.IgnoredLog;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Implements directory and file operations.
 */
public final class DirFilesUtil implements ControlConstants
{
   //
   // Constants
   //
   private static final String LogoSemaphoreFilename = ".no-logo.sem";

   /**
    * These fragments make up the log line written after a directory is created.
    */
   private static final String CreatedMsg = "created ";
   private static final String WithMsg = " with ";
   private static final String PermissionsMsg = " permissions";

   // 
   // Other
   //
   private static final Log log = new LogFile();

   //
   // Static variables
   //
   private static String defaultPublicKeyDir = null;
   private static DirFilesUtil instance = null;

   //
   // Accessor methods
   // 
   public static final synchronized DirFilesUtil getInstance()
   {
      // Synchronized lazy creation, so all callers share one instance.
      if (instance == null)
      {
         instance = new DirFilesUtil();
      }

      return instance;
   }
  
   /**
    * Touches the running semaphore so it affects
    * runningSemaphoreExists().
    */
   public final void createRunningSemaphore()
   {
      createSemaphore("controlPanelRunning"); 
      // The return value is ignored; the call only writes the semaphore state to the log after
      // creation.
      runningSemaphoreExists();
   }

   /**
    * Returns true if the ControlPanel semaphore exists
    * which indicates that another instance is running.
    */
   public final boolean runningSemaphoreExists()
   {
      // Check if the running semaphore exists.
      File envelopesDataDir = EnvelopesOptions.getEnvelopesDataDir();
      // This name must match the one passed to createSemaphore and removeRunningSemaphore.
      File runningSemaphore = new File(envelopesDataDir, "controlPanelRunning");
      boolean running = runningSemaphore.exists();

      log.println("Control Panel is running: " + running);
      return running;
   }
 
   /**
    * Removes the running semaphore file.
    */
   public final void removeRunningSemaphore()
   {
      File envelopesDataDir = EnvelopesOptions.getEnvelopesDataDir();
      File runningSemaphore = new File(envelopesDataDir, "controlPanelRunning");
      // The delete result is ignored; a missing file still logs as removed.
      runningSemaphore.delete();
      log.println("removed running semaphore");
   }

   /**
    * @return true if the splash screen logo should be skipped; if false,
    * then the logo should be displayed.
    */
   public final boolean nologoSemaphoreExists()
   {
      // Check if the no-logo semaphore exists.
      File envelopesDataDir = EnvelopesOptions.getEnvelopesDataDir();
      File semDir = new File(envelopesDataDir, LogoSemaphoreFilename);
      boolean logoSemaphoreExists = semDir.exists();

      log.println("show splash screen: " + logoSemaphoreExists);
      return logoSemaphoreExists;
   }

   /**
    * Touches/removes semaphore file to turn splash screen
    * logo on/off.
    */
   public final void configNoLogoSemaphore()
   {
      // Without loaded options, the semaphore on disk is left as it is, so the previous splash
      // setting still applies.
      if (ControlOptions.get() == null ||
          ControlOptions.get().getGeneralInfo() == null)
      {
         return;
      }

      File envelopesDataDir = EnvelopesOptions.getEnvelopesDataDir();
      File semDir = new File(envelopesDataDir, LogoSemaphoreFilename);
      boolean generalInfoSet = ControlOptions.get().getGeneralInfo().showSplashScreen();

      // The file's presence means the logo is skipped, so showing the splash screen requires
      // removing it.
      if (generalInfoSet)
      {
         // If user has set this preference, make sure there isn't
         // a semaphore so the splash screen appears.
         semDir.delete();
      }
      else if (!semDir.exists())
      {
         // User has said don't show splash screen so create a semaphore.
         String filename = LogoSemaphoreFilename;
         createSemaphore(filename);
      }
   }

   /**
    * Returns the data directory used for file backups,
    * creating it if it doesn't exist.
    */
   public final File getBackupDir()
   {
      String Permissions = "7700";

      File envelopesDataDir = EnvelopesOptions.getEnvelopesDataDir();

      File backupDir = new File(envelopesDataDir, "backups");
      // An existing directory is returned as is, and its permissions are not changed.
      if (!backupDir.exists())
      {
         OS.mkdirs(backupDir, Permissions);
         log.println(CreatedMsg
                     + backupDir.getPath()
                     + WithMsg
                     + Permissions
                     + PermissionsMsg);
      }

      return backupDir;
   }

   /**
    * @returns the default public key ring directory.
    */
   public final synchronized String getDefaultPublicKeyDir(final String dataDir)
   {
      // The first call caches the path, and later calls return it unchanged and ignore their
      // dataDir argument until setDefaultPublicKeyDir replaces it.
      if (defaultPublicKeyDir == null)
      {
         String  Permissions = "7700";

         File publicKeyDir = new File(dataDir, "PublicKeys");
         if (!publicKeyDir.exists())
         {
            OS.mkdirs(publicKeyDir, Permissions);
            log.println(CreatedMsg
                        + publicKeyDir.getPath()
                        + WithMsg
                        + Permissions
                        + PermissionsMsg);
         }

         defaultPublicKeyDir = publicKeyDir.getPath(); 
      } 

      return defaultPublicKeyDir;
   }

   /**
    * Sets the default public key ring directory.
    * This dir should be checked elsewhere.
    */
   public final synchronized void setDefaultPublicKeyDir(final String newDefaultDir)
   {
      // Setting null makes the next get call rebuild the path from its dataDir.
      defaultPublicKeyDir = newDefaultDir;
   }

   /**
    * Returns the filename where the public key should be exported.
    * The directory is created if it doesn't exist.
    */
   public final String getExportFilename(final String dataDir,
                                         final String userID,
                                         final String cryptoName)
   {
      // Create filename, lower-cased with a US English locale.
      final Locale UsLocale = new Locale(Locale.ENGLISH.getLanguage(),
                                         Locale.US.getCountry());

      String emailAddress = EmailUtil.getInstance().getAddress(userID);
      String filename = emailAddress
                        + '.'
                        + cryptoName
                        + ".pub";
      filename = filename.toLowerCase(UsLocale);

      // This path is built from dataDir directly, not from the cached default public key
      // directory, so a directory set through setDefaultPublicKeyDir is not used here.
      File publicKeyDir = new File(dataDir, "PublicKeys");
      File exportFile = new File(publicKeyDir, filename);

      String exportName = exportFile.getPath();

      // Only the directory is created; the export file itself is left for the caller to write.
      if (!publicKeyDir.exists())
      {
         String Permissions = "7700";

         OS.mkdirs(publicKeyDir, Permissions);
         log.println(CreatedMsg
                     + publicKeyDir.getPath()
                     + WithMsg
                     + Permissions
                     + PermissionsMsg);
      }

      return exportName;
   }

   /**
    * Sets up an error to report if the data dir can't be created.
    * This sets up the error message and notes.
    *
    * @param errorCode The code indicating what went wrong with opening
    * a dir.
    * @param restartInstructions The instructions the user should take to
    * re-attempt to run Envelopes.  These should be localized if appropriate.  
    *
    * @return A list of error notes.  The list will contain Strings.
    */
   public final List reportFatalDirError(int errorCode, String restartInstructions)
   {
      String noteMesg;
      String title = Localize.strings().getString("FatalErrorTitle");
      String mesg = null;
      List noteList = new Vector();

      // Codes -1, -2 and -3 each add a specific note before the restart instructions; any other
      // code gets the generic message and only the instructions.
      if (errorCode == -1) 
      {
         mesg = Localize.strings().getString("NoHomeDirHeader");

         noteMesg = Localize.strings().getString("NoHomeDir");
         noteList.add(noteMesg);

         noteList.add(restartInstructions);
      }
      else if (errorCode == -2) 
      {
         String homeDir = System.getProperty("user.home", "");
         mesg = Localize.strings().getString("HomeDirNotWriteableHeader");

         noteMesg = Localize.strings().getString("DirNotWriteable", homeDir);
         noteList.add(noteMesg);

         noteList.add(restartInstructions);
      }
      else if (errorCode == -3)
      {
         File envelopesDataDir = EnvelopesOptions.getEnvelopesDataDir();
         String dataDirname = envelopesDataDir.getPath();
         mesg = Localize.strings().getString("DataDirNotWriteableHeader");

         noteMesg = Localize.strings().getString("DirNotWriteable", dataDirname);
         noteList.add(noteMesg);
   
         noteList.add(restartInstructions);
      }
      else
      {
         // Shouldn't happen, but report error just in case.
         mesg = Localize.strings().getString("FatalError");
         noteList.add(restartInstructions);
      }

      // The returned list is the same one passed to noteError.
      ControlUtil.getInstance().noteError(title, mesg, noteList);
      return noteList;
   }

   /**
    * Shows a modal dialog for the user to select a file.  After
    * a file is selected, the corresponding File is returned.
    * If no file is selected, null is returned.
    */
   public final File selectFile(final String prompt, 
                                final String dirname)
   {
      boolean DirsOnly = false;
      boolean FilesOnly = true;
      // Files only, never directories; null means nothing was chosen.
      File f = selectDirFile(prompt, dirname, DirsOnly, FilesOnly);

      if (f != null)
      {
         log.println("selected: " + f.getPath());
      }

      return f;
   }
   
   /**
    * Prompts the user to select a directory.  After
    * a directory is selected, the corresponding File is returned.
    * If no directory is selected, null is returned.
    */
   public final File selectDir(final String prompt, 
                               final String dirname)
   {
      boolean DirsOnly = true;
      boolean FilesOnly = false;
      // Directories only, never files.
      File dir = selectDirFile(prompt, dirname, DirsOnly, FilesOnly);

      if (dir != null)
      {
         log.println("selected: " + dir.getPath());
      }

      return dir;
   }

   /**
    * Returns the directory name where log files for control
    * are stored, based on the current envelopes options.  
    * This directory shouldn't be created or parsed except
    * to display it to the user for them to find the files
    * manually.
    */
   public final String getControlLogDirname()
   {
      File envelopesDataDir = EnvelopesOptions.getEnvelopesDataDir();
      File logDir = new File(envelopesDataDir, "logs");
      File controlDir = new File(logDir, "control");

      return controlDir.getPath();
   }

   //
   // Private methods
   //

   /**
    * Shows a modal dialog for the user to select a dir.
    */
   private final File selectDirFile(final String prompt, 
                                    final String dirname, 
                                    final boolean dirsOnly,
                                    final boolean filesOnly)
   {
      FileSelectionDialog fileDialog = new FileSelectionDialog();
      fileDialog.setPrompt(prompt);
      fileDialog.setDirectoriesOnly(dirsOnly);
      fileDialog.setFilesOnly(filesOnly);

      String approveButtonMnemonic = Localize.strings().getString("Select");
      fileDialog.setApproveButtonText(approveButtonMnemonic);

      // Only set the default directory if none has been set yet.
      File defaultDir = FileSelectionDialog.getDefaultDirectory();
      // The default directory is shared by every dialog, so the first caller's dirname stays in
      // effect for all later selections.
      if (defaultDir == null)
      { 
         FileSelectionDialog.setDefaultDirectory(dirname);
      }

      return fileDialog.getSelection();
   }

   private final void createSemaphore(String filename)
   {
      try 
      {
         // Create the semaphore file.
         File envelopesDataDir = EnvelopesOptions.getEnvelopesDataDir();
         // Only the last directory level is created, and its result is ignored; if the parent is
         // missing, the stream below fails and ends in the catch.
         envelopesDataDir.mkdir();
         File runningSemaphore = new File(envelopesDataDir, filename);
         // Opening the stream creates the file, or empties an existing one; only its existence is
         // checked, never its contents.
         FileOutputStream file = new FileOutputStream(runningSemaphore);
         file.close();

         log.println("created " + filename + " semaphore");
      } catch (Exception e) {
         IgnoredLog.getLog().print(e);
      }
   }

   /**
    * Private so that getInstance is the only way to get an instance.
    */
   private DirFilesUtil() { }

}
