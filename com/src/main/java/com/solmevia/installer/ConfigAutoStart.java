package com.solmevia.installer;

import com.valbeza.JExpress.Installer.CustomUninstaller;
import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.Installer.StatusPanel;
import com.valbeza.io.FileSystem;
import com.valbeza.io.Log;
import com.valbeza.runtime.Exec;
import com.valbeza.runtime.MacOS;
import com.valbeza.runtime.UnixMenus;
import com.valbeza.runtime.WindowsRegistry;
import com.valbeza.util.PropertyList;
import com.solmevia.io.LogFile;
import com.solmevia.util.XML;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Configures automatic startup of the application.
 */
public final class ConfigAutoStart
       extends StatusPanel
       implements Runnable,
                  InstallPropertyNames,
                  TigerPanelNames,
                  TigerInstallerAttributes
{

   // Autostart constants.
   private static final String WindowsNtRegKey =
         "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows NT\\CurrentVersion\\Explorer\\Shell Folders";
   private static final String WindowsRegKey =
         "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders";

   private static final String MacAutoStartDirname = "Library/Preferences";
   private static final String MacAutoStartFilename = "loginwindow.plist";
   private static final String MacAutoStartAltFilename = "loginwindow.xml.plist";
   private static final String MacPathProperty = "Path";
   private static final String MacHideProperty = "Hide";
   private static final String MacAutoLaunchKey = "AutoLaunchedApplicationDictionary";
   private static final String TextPlistHeader = "<?xml";
   private static final String DictParent = "dict";

   // Input.

   private String configFilename;  // The location of the plist file.

   // Temp.
   private static LogFile log = new LogFile();
   private String plistReaderName;
   private FileReader plistReader;
   private XML loginPlist;
   private boolean plistXmlFormat;

   /**
    * Start configuring when the panel becomes active.
    */
   public final void setActive(boolean active) {
      if (active) {
         new Thread(this).start();
      }
   }

   /**
    * Configure auto startup.
    */
   public final void run() {
      try {
         startProgressBar();
         configureAutoStart();
      } catch (Exception e) {
         log.print(e);
      }
      pauseProgressBar();
      showNextPanel();
   }

   /**
    * can the user continue
    */
   public final boolean isNextButtonEnabled() {
      return false;
   }

   /**
    * can the user go back
    */
   public final boolean isPreviousButtonEnabled() {
      return false;
   }

   /**
    * What is the name of this panel.
    */
   public final String getName() {
      return "ConfigAutoStart";
   }

   /**
    * Initialize this panel
    *
    * @return true if successful
    */
   private final boolean init() {
      boolean ok = true;
      String autoStart = Localize.strings().getString("ConfigAutoStartup");
      String configuringMessage = Localize.strings().getString("Configuring");
      String statusMessage = autoStart;
      String barMessage = Localize.strings().getString("Reviewing", autoStart);
      initPanel(configuringMessage, statusMessage, barMessage);
      return ok;
   }

   /*==========================================
   ****
   **** Configuring the automatic application startup.
   ****
   **** All this is done in case the user wants the application
   **** to start automatically when they start their computer.
   ****
   *=========================================*/

   /**
    * Configuring the automatic startup of the application.
    */
   private final void configureAutoStart() {
      try {
         log.println("configuring auto startup");

         boolean done = false;
         String programName = getPropertyList().getProperty("packageName", "Tiger Envelopes");
         PropertyList menus = getPropertyList().getPropertyListProperty("menus");
         Enumeration menusEnum = menus.propertyNames();
         while ( (done == false) &&
                 (menusEnum.hasMoreElements()) ) {

            String name = (String) menusEnum.nextElement();

            // Status information.
            String reviewing = Localize.strings().getString("Reviewing", name);
            updateProgressBarLabel(reviewing);
            log.println("reviewing " + name);

            if (name.equals("Envelopes Autostart")) {
               String propsString = menus.getProperty(name);
               PropertyList props = new PropertyList();
               props.fromString(propsString);
               setupAutoStartup(programName, props);
               done = true;
            }

         }
         log.println("finished configuring auto startup");

      } catch(Exception e) {
         log.print(e);
      }
   }

   /**
    * Setup auto startup for this application for the current machine.
    */
   private final void setupAutoStartup(String programName, PropertyList menuProperties) {
      String applicationDirectory = getPropertyList().getProperty("applicationDirectory",".");

      if (isWindows()) {
         autoStartWindows(programName, menuProperties, applicationDirectory);
      }

      else if (isMacOsX()) {
         autoStartMac(programName, menuProperties, applicationDirectory);
      }

      else if (isUnix()) {
         autoStartUnix(programName, menuProperties, applicationDirectory);
      }

      else {
         log.println("unable to configure auto start on this OS");
      }
   }

   /*--------------------------------------
   - Setting up unix autostart
   ---------------------------------*/

   /**
    * Configuring auto startup for Unix.
    * Move the auto start file from the menus dir to the auto start dir
    */
   private final void autoStartUnix(String programName, PropertyList menuProperties, String applicationDirectory) {
      log.println("configuring unix");

      // Initialize.
      UnixMenus unixMenus = new UnixMenus();
      String kdeMenuDirName = unixMenus.getKdeMenuDir();
      String kdeAutoStartDirName = unixMenus.getKdeAutostartDir();

      if (kdeMenuDirName == null || kdeMenuDirName.length() <= 0 || kdeAutoStartDirName == null || kdeAutoStartDirName.length() <= 0) {
         log.println("unable to configure the auto startup");
         return;
      }
      String longName = menuProperties.getProperty("longName");

      setupKdeAutoStart(kdeMenuDirName, kdeAutoStartDirName, programName, longName, applicationDirectory);
   }

   /**
    * Set up KDE auto start by moving the menu file to the auto start dir.
    */
   private final void setupKdeAutoStart(String kdeMenuDirName, String kdeAutoStartDirName, String programName, String longName, String applicationDirectory) {

      File fromDir = new File(kdeMenuDirName, programName);
      File fromFile = new File(fromDir, longName + ".desktop");
      String fromFilename = fromFile.getPath();
      File toFile = new File(kdeAutoStartDirName, longName + ".desktop");
      String toFilename = toFile.getPath();

      toFile.delete();

      log.println("setting up kde autostart");
      moveFile(fromFilename, toFilename);

      configUninstaller(toFilename, applicationDirectory);
   }

   /*--------------------------------------
   - Setting up windows autostart
   ---------------------------------*/

   /**
    * Configuring auto startup for Windows.
    * Moves the program's menu shortcut into the startup directory.
    */
   private final void autoStartWindows(String programName, PropertyList menuProperties, String applicationDirectory) {
      log.println("configuring windows");

      String fromDir = getWindowsMenuDir();
      String toDir = getWindowsStartupDir();
      if (!stringHasContent(fromDir)) {
         return;
      }
      if (!stringHasContent(toDir)) {
         return;
      }

      String longName = menuProperties.getProperty("longName");
      String fromFilename = fromDir + programName + File.separator + longName + ".LNK";
      String toFilename = toDir + longName + ".LNK";

      moveFile(fromFilename, toFilename);

      configUninstaller(toFilename, applicationDirectory);
   }

   /**
    * What directory contains windows menu entries
    */
   private final String getWindowsMenuDir() {

      String menusDir;

      // Get the menus dir.
      menusDir = WindowsRegistry.getData(WindowsRegKey, "Programs");
      if (menusDir == null || menusDir.length() <= 0) {
         menusDir = WindowsRegistry.getData(WindowsNtRegKey, "Programs");
      }

      // Need a separator.
      if (menusDir != null)
      if (!menusDir.endsWith(File.separator)) {
         StringBuffer buffer = new StringBuffer(menusDir);
         buffer.append(File.separator);
         menusDir = buffer.toString();
      }

      if (menusDir != null) {
         log.println("menus dir " + menusDir);
      }

      return menusDir;
   }

   /**
    * What directory contains windows startup entries
    */
   private final String getWindowsStartupDir() {

      String startupDir;

      // Get the startup dir.
      startupDir = WindowsRegistry.getData(WindowsRegKey, "Startup");
      if (startupDir == null || startupDir.length() <= 0) {
         startupDir = WindowsRegistry.getData(WindowsNtRegKey, "Startup");
      }
      if (startupDir == null || startupDir.length() <= 0) {
         startupDir = WindowsRegistry.getData(WindowsRegKey, "Common Startup");
      }

      // Need a separator.
      if (startupDir != null)
      if (!startupDir.endsWith(File.separator)) {
         StringBuffer buffer = new StringBuffer(startupDir);
         buffer.append(File.separator);
         startupDir = buffer.toString();
      }

      if (startupDir != null) {
         log.println("startup dir " + startupDir);
      }

      return startupDir;
   }

   /*--------------------------------------
   - Setting up mac autostart
   ---------------------------------*/

   /**
    * Setup auto startup for Macintosh os X systems
    */
   private final void autoStartMac(String programName, PropertyList menuProperties, String applicationDirectory) {
      log.println("configuring mac");

      String longName = menuProperties.getProperty("longName");
      String shortName = menuProperties.getProperty("shortName");
      String appFilename = shortName + ".command";
      setupMacAutoStart(appFilename, applicationDirectory);

      // Remove the startup item from the desktop.
      delMacDesktopItem(programName, longName);
      log.println("finished configuring mac");
   }

   /**
    * Setup the containing application as an item that is automatically
    * run when the current user logs into the mac os x system.<p>
    *
    * The login plist file is edited directly; if it has no auto launch
    * entry, the defaults command is used instead.
    */
   private final void setupMacAutoStart(String appFilename, String applicationDirectory) {
      try {
         String startCommand = applicationDirectory + File.separator + appFilename;

         // Only add an entry if auto startup wasn't previously defined.
         if (!macAutoStartConfigured(startCommand)) {
            configMacAutoStart(startCommand, appFilename);
         }

         if (!plistXmlFormat) {
            convertPlistToBinary();
         }

      } catch (Exception e) {
         log.print(e);
      }

      // Close down.
      if (plistReader != null) {
         try {
            plistReader.close();
         } catch (Exception e) {
            log.print(e);
         }
      }

   }

   /**
    * Do the mac auto startup.
    */
   private final void configMacAutoStart(String startCommand, String appFilename) {
      FileWriter outFile = null;
      try {
         boolean found = false;

         // Get the auto start commands.
         XML autostartArray = getMacAutoStartArray();
         if (autostartArray == null) {
            defaultMacAutoStart(startCommand);
         } else {

            // Check them.

            Iterator arrayIterator = autostartArray.getChildren().iterator();
            while ( (arrayIterator.hasNext()) &&
                    (!found) ) {
               XML programDict = (XML) arrayIterator.next();
               found = findOldMacAutoStart(programDict, appFilename);
               if (found) {
                  autostartArray.deleteChild(programDict);
                  log.println("deleted old autostart command");
               }
            }

            // Add the entry to the plist.

            addMacEntry(autostartArray, startCommand);

            // Write the file.

            outFile = new FileWriter(getPlistReaderName());
            loginPlist.write(outFile);
         }

      } catch (Exception e) {
         log.print(e);
      } finally {
         try {
            if (outFile != null) {
               outFile.close();
            }
         } catch (IOException ioe) {
            log.print(ioe);
         }
      }
   }

   private final boolean findOldMacAutoStart(XML dict, String autoStartFilename) {
      boolean found = false;

      // Check the program command.
      List dictList = dict.getChildren();
      Iterator dictIterator = dictList.iterator();
      while ( (dictIterator.hasNext()) &&
              (!found) ) {
         String key = getKeyValue( (XML) dictIterator.next());

         XML xmlValue = (XML) dictIterator.next();
         if (key.equalsIgnoreCase(MacPathProperty)) {
            String content = getContent(xmlValue);
            if (content.endsWith(autoStartFilename)
                ||
                content.endsWith(autoStartFilename + "\"")  // quoted command
                ) {
               found = true;
               log.println("found old autostart command");
            }
         }
      }

      return found;
   }

   /**
    * Add an entry to the plist.
    */
   private final void addMacEntry(XML autostartArray, String autoStartCommand) {
      final String KeyElement = "key";
      final String StringType = "string";
      try {
         // Add a Dict node to the Array.
         XML dict = autostartArray.addChild(DictParent);

         // Add the Hide value.
         dict.addChild(setXmlContent(KeyElement, MacHideProperty));
         dict.addChild("true");

         // Add the root command value.
         dict.addChild(setXmlContent(KeyElement, MacPathProperty));
         dict.addChild(setXmlContent(StringType, autoStartCommand));

         log.println("added autostart command: " + autoStartCommand);

      } catch (Exception e) {
         log.print(e);
      }
   }

   /* creates xml nodes with content. */
   private final XML setXmlContent(String title, String content) {
      XML xml = new XML(title);
      xml.setContent(content);
      return xml;
   }

   /**
    * Use the defaults command to set the autostart.
    */
   private final void defaultMacAutoStart(String startCommand) {
      final String autoStartVariable = "$startCommand";

      String dictCommand =
         "'<dict><key>Hide</key><true/><key>Path</key><string>" + autoStartVariable + "</string></dict>'";

      try {
         int i = dictCommand.indexOf(autoStartVariable);
         if (i != -1) {

            backupPlistFile();

            // Fill in the command.
            dictCommand = dictCommand.substring(0,i) + startCommand + dictCommand.substring(i + autoStartVariable.length());

            // Issue the command to start the application automatically on system startup.
            String homeDir = System.getProperty("user.home", ".");
            String command = "defaults write loginwindow AutoLaunchedApplicationDictionary -array-add " + dictCommand;
            Exec.runCommand(command, homeDir);
            log.println("issued command: " + command);
            if (!plistXmlFormat) {
               convertPlistToXml();
            }
         }
      } catch (Exception e) {
         log.print(e);
      }
   }

   /**
    * Remove the startup file from the desktop
    */
   private final void delMacDesktopItem(String programName, String linkFilename) {
      String desktopDir = MacOS.getDesktopDirectory();
      if (desktopDir == null || desktopDir.length() <= 0) {
         log.println("Unable to get the desktop directory ");
         return;
      }

      // Use the program's subdirectory of the desktop when there is a program name.
      File dir;
      if ( (programName != null) &&
           (programName.length() > 0) ) {
         dir = new File(desktopDir, programName);
      } else {
         dir = new File(desktopDir);
      }
      File f;
      f = new File(dir, linkFilename);
      f.delete();
      log.println("removed " + f.getPath());
   }

   /**
    * Check the plist to see if auto startup is configured.
    *
    * @return true if the plist shows that auto startup is setup
    */
   private final boolean macAutoStartConfigured(String autoStartCommand) {
      boolean found = false;

      log.println("looking for " + autoStartCommand);

      try {
         // Get the auto start commands.
         XML autostartArray = getMacAutoStartArray();

         // Check them.
         Iterator arrayIterator = autostartArray.getChildren().iterator();
         while ( (arrayIterator.hasNext()) &&
                 (!found) ) {
            XML programDict = (XML) arrayIterator.next();
            found = isMacAutoStartCommand(programDict.getChildren(), autoStartCommand);
         }
         log.println("found auto start command: " + found);

      } catch (Exception e) {
         log.print(e);
      }

      return found;
   }

   /**
    * Check whether the dict holds the specified auto start command.
    *
    * @return true if the dict's path is the auto start command
    */
   private final boolean isMacAutoStartCommand(List dict, String autoStartCommand) {
      boolean found = false;

      Iterator dictIterator = dict.iterator();
      while ( (dictIterator.hasNext()) &&
              (!found) ) {
         String key = getKeyValue( (XML) dictIterator.next());
         log.println("key: " + key);

         XML xmlValue = (XML) dictIterator.next();
         if (key.equalsIgnoreCase(MacPathProperty)) {
            String content = getContent(xmlValue);
            if (content.equalsIgnoreCase(autoStartCommand)) {
               found = true;
            }
         }
      }

      return found;
   }

   /**
    * @return null if not set
    */
   private final XML getMacAutoStartArray() {
      XML autoStartArray = null;
      log.println("getting mac auto start array");
      try {

         if (loginPlist == null) {

            // Init.
            prepPlist();
            log.println("opening " + getPlistFilename());
            plistReader = new FileReader(getPlistReaderName());

            // Read the file
            log.println("reading");
            loginPlist = new XML(plistReader);
         }

         if (loginPlist != null) {

            // Search for the relevant information.
            log.println("searching for the mac auto launch command");
            XML dictOptions = loginPlist.getChild(DictParent);

            Iterator dictIterator = dictOptions.getChildren().iterator();
            while ( (autoStartArray == null) &&
                    (dictIterator.hasNext()) ) {
               XML child = (XML) dictIterator.next();
               String content = child.getContent();
               if (content != null) {
                  if (content.equalsIgnoreCase(MacAutoLaunchKey) ) {
                     autoStartArray = (XML) dictIterator.next();
                     log.println("found " + MacAutoLaunchKey);
                  }
               }
            }

         }
         log.println("finished looking for mac auto start array");

      } catch (Exception e) {
         log.println("Unable to get " + MacAutoLaunchKey);
         log.print(e);
      }

      return autoStartArray;
   }

   private final void prepPlist() {
      plistXmlFormat = isXmlFormat();
      if (plistXmlFormat) {
         plistReaderName = getPlistFilename();
      } else {
         // Run converter to translate it.
         File f = new File(getPlistFilename());
         File configFile = new File(f.getParent(), MacAutoStartAltFilename);
         plistReaderName = configFile.getPath();
         convertPlistToXml();
      }
   }

   private final void convertPlistToXml() {
      convertPlist("xml1", getPlistFilename(), getPlistReaderName());
   }

   private final void convertPlistToBinary() {
      convertPlist("binary1", getPlistReaderName(), getPlistFilename());
      deleteInteriumPlist();
   }

   private final boolean convertPlist(String fileFormat, String fromFilename, String toFilename) {
      boolean ok = false;
      try {
         final String outputOption = "-o";

         File plutilFile = new File("/usr/bin", "plutil");
         if (plutilFile.exists() == false) {
            plutilFile = new File("plutil");
         }
         String[] commands = new String[] {plutilFile.getPath(), "-convert", fileFormat, outputOption, toFilename, fromFilename};
         Exec.runCommand(commands);
         ok = true;
         log.println("converted " + fromFilename + " to " + fileFormat);
      } catch (Exception e) {
         ok = false;
         log.println("unable to convert " + fromFilename + " to " + fileFormat);
         log.print(e);
      }
      return ok;
   }

   private final boolean isXmlFormat() {
      boolean xmlFormat = false;
      FileInputStream fIn = null;
      DataInputStream dIn = null;
      try {
         // Read the first line.  If it's xml, then the plist is written in xml.
         File plistFile = new File(getPlistFilename());
         fIn = new FileInputStream(plistFile);
         dIn = new DataInputStream(fIn);
         log.println("opened: " + plistFile.getPath());
         String line = dIn.readLine();
         log.println("first line in plist file: " + line);
         boolean isXml = false;
         if (line != null)
         if (line.startsWith(TextPlistHeader)) {
            isXml = true;
         }
         xmlFormat = isXml;
         // Close up.
         dIn.close();
         fIn.close();
      } catch (Exception e) {
         log.print(e);
         try {
            if (dIn != null) {
               dIn.close();
            }
            if (fIn != null) {
               fIn.close();
            }
         } catch (Exception ioe) {
            log.print(ioe);
         }
      }
      log.println("is xml format: " + xmlFormat);
      return xmlFormat;
   }

   private final void deleteInteriumPlist() {
      // If the substitute plist file isn't the same as the original,
      // then we delete the substitute because it's an interium file.
      String stdFilename = getPlistFilename();
      String altFilename = getPlistReaderName();
      File stdFile = new File(stdFilename);
      if ( (stdFile.exists()) &&
           (stdFile.length() > 0) &&
           (!stdFilename.equals(altFilename)) ) {
         File altFile = new File(altFilename);
         altFile.delete();
         log.println("removed interium file: " + altFilename);
      }
   }

   private final void backupPlistFile() {
      try {
         File plistFile = new File(getPlistFilename());

         File backupFile = new File(getPlistFilename() + ".pre.envelopes");
         backupFile.delete();

         FileSystem.copyFile(plistFile, backupFile);
         log.println("backuped plist to: " + backupFile.getPath());

      } catch (Exception e) {
         log.print(e);
      }
   }

   private final String getPlistReaderName() {
      return plistReaderName;
   }

   private final String getContent(XML key) {
      String content = key.getContent();
      if (content == null) {
         content = "";
      }
      return content;
   }

   /**
    * Fix the key so we can compare it properly.
    */
   private final String getKeyValue(XML key) {
      Locale locale = new Locale(Locale.ENGLISH.getLanguage(), Locale.US.getCountry());
      String value = getContent(key);
      value = value.toLowerCase(locale);
      return value;
   }

   private final String getPlistFilename() {
      if (configFilename == null) {
         String homeDir = System.getProperty("user.home", ".");
         File configDir = new File(homeDir, MacAutoStartDirname);
         File configFile = new File(configDir, MacAutoStartFilename);
         if (configFile.exists()) {
            configFilename = configFile.getPath();
         } else {
            log.println("unable to find: " + configFile.getPath());
         }
      }
      return configFilename;
   }

   /**
    * Copy the file to the new location and then delete it.
    */
   private final boolean moveFile(String fromFilename, String toFilename) {

      boolean ok = false;

      File fromFile = new File(fromFilename);
      File toFile = new File(toFilename);
      toFile.delete();

      try {
         FileSystem.copyFile(fromFile, toFile);
         log.println("copied " + fromFilename + " to " + toFilename);

         fromFile.delete();
         ok = true;

      } catch (Exception e) {
         log.print(e);
      }

      return ok;
   }

   /**
    * Setup the file to be deleted during uninstall.
    */
   private final void configUninstaller(String fullFilename, String applicationDirectory) {
      CustomUninstaller customUninstaller = new CustomUninstaller();
      customUninstaller.deleteFile(fullFilename);
      customUninstaller.append(applicationDirectory);
      log.println("setup to delete file during uninstall: " + fullFilename);
   }

   /**
    * Does the string have actual content?
    *
    * @param s the String to examine
    * @return true if the String isn't empty or null
    */
   private final static boolean stringHasContent( final String s ) {
      boolean hasContent = false;
      if ( s != null &&
           s.length() > 0 ) {
         hasContent = true;
      }
      return hasContent;
   }

   private final void initState() {
      configFilename = null;
      plistReaderName = MacAutoStartFilename;
      plistReader = null;
      loginPlist = null;
      plistXmlFormat = false;
   }

   /*==============================================================
   ****
   **** Create and init the panel.
   ****
   ===============================================================*/

   /**
    * Panel that configures automatic startup.
    *
    * @param properties the properties for installation
    * @param errorLogFile where to log errors if they occur
    */
   public ConfigAutoStart(PropertyList properties,
                          Log errorLogFile) {
      super(properties, errorLogFile);
      initState();
      init();
   }

}
