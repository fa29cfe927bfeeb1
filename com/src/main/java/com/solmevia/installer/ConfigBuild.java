package com.solmevia.installer;

import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.Installer.StatusPanel;
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.UnixCommands;
import com.valbeza.util.PropertyList;
import com.solmevia.crypto.XMLTags;
import com.solmevia.envelopes.control.ConfigTigerBuild;
import com.solmevia.envelopes.io.Options;
import com.solmevia.envelopes.server.Constants;
import com.solmevia.io.LogFile;

import java.io.File;

public final class ConfigBuild
       extends StatusPanel
       implements Runnable,
                  InstallPropertyNames,
                  TigerPanelNames,
                  TigerInstallerAttributes,
                  JExpressConstants,
                  Constants,
                  Options,
                  XMLTags
{

   // Temp.
   private static final LogFile log = new LogFile();

   private final Log errorLog;

   /**
    * Start configuring when the panel becomes active.
    */
   public final void setActive(boolean active) {
      if (active) {
         // Each activation starts a new configuring thread, so setActive returns at once and does
         // not wait for the work to finish.
         new Thread(this).start();
      }
   }

   public final void run() {
      try {
         // Configure the build file.
         startProgressBar();
         configBuild();
      } catch (Exception e) {
         log.print(e);
      }
      // These run after the try block, so the installer moves to the next panel even when
      // configuring throws; the exception is only logged.
      pauseProgressBar();
      showNextPanel();
   }

   /**
    * What is the name of this panel.
    */
   public final String getName() {
      return "ConfigBuild";
   }

   // =============================================================
   /// *** startup
   // =============================================================

   /**
    * Initialize this panel
    */
   private final void init() {
      String configuringMessage = Localize.strings().getString("Configuring");
      String statusMessage = Localize.strings().getString("ConfigBuild");
      String barMessage = Localize.strings().getString("UpdatingFile", statusMessage);
      initPanel(configuringMessage, statusMessage, barMessage);
   }

   // =============================================================
   /// *** perform functions
   // =============================================================

   /**
    * Configure build.xml.  This will replace the place holders with real values.
    *
    * @return true if successful
    */
   private final boolean configBuild() {
      boolean ok = true;

      // Initialize.
      String applicationDirectory = getPropertyList().getProperty("applicationDirectory");
      // Without an installation directory, neither the configurator nor the chmod step runs.
      if (applicationDirectory == null) {
         ok = false;
         logError("The installation directory is not defined.");
      } else {
         // Fetch the kaffe path.  null if not defined.
         boolean kaffeFound = false;
         String kaffePathname = getPropertyList().getProperty("KaffePath");
         // A value of one character or less counts as undefined, so "" or "/" leaves kaffeFound
         // false.
         if (kaffePathname != null && kaffePathname.length() > 1) {
            kaffeFound = true;
         }
         log.println("kaffe found: " + kaffeFound);

         // Fetch the JExpress dir.
         String jexpressDirectory = InstallerUtils.getInstance().getJExpressDir();

         // Configurator.
         ConfigTigerBuild buildXml = new ConfigTigerBuild(applicationDirectory, jexpressDirectory, kaffeFound);

         // Perform.
         ok = buildXml.configBuildXml();

         // Make sure the bin is executable.
         makeBinExecutable(applicationDirectory);
      }

      // False when the directory is missing or configBuildXml reports failure; the chmod step
      // never changes the result.
      return ok;
   }

   /**
    * Make the files in the bin directory executable on Unix.
    */
   private final void makeBinExecutable(String appDir)
   {
      // On non-Unix systems, bin is left untouched.
      if (!OS.isUnix()) {
         return;
      }
      File binDir = new File(appDir, "bin");
      String[] fileList = binDir.list();
      for (int i = 0; i < fileList.length; i ++) {
         File f = new File(binDir, fileList[i]);
         // Only plain entries directly inside bin are changed; subdirectories are neither chmodded
         // nor entered.
         if (!f.isDirectory()) {
            // Octal 0754 gives the owner read, write and execute, the group read and execute, and
            // others read only.
            String Permissions = "0754";
            UnixCommands.chmod(Permissions, f.getPath());
            log.println("changed the permissions for " + f.getPath() + " to " + Permissions);
         }
      }
   }

   // =============================================================
   /// *** utilities
   // =============================================================

   private final void logError(String message) {
      log.println(message);
      // With no error log, the message goes only to the temporary log.
      if (errorLog != null) {
         errorLog.write(message);
      }
   }

   // =============================================================
   /// *** startup
   // =============================================================

   /**
    * This initializes the panel and state.
    *
    * @param properties the properties for installation
    * @param errorLogFile where to log errors if they occur
    */
   public ConfigBuild(PropertyList properties, Log errorLogFile) {
      super(properties, errorLogFile);
      errorLog = errorLogFile;
      init();
   }

}
