/*
 * Removes the Envelopes entry from the user's auto-launch list in loginwindow.plist. The entry
 * point is removeAutoStartCommand, which calls removeAutoStart. That method asks getAutoStartArray
 * for the array that follows the AutoLaunchedApplicationDictionary key, parsing the plist once and
 * caching it in loginPlist. It then checks each application dict with findAutoStart, and on the
 * first match deletes the dict, backs up the file and writes the modified tree back. Errors are
 * logged to the shared static LogFile rather than thrown, and success is recorded only in
 * autoStartRemoved.
 */
package com.solmevia.uninstaller;

import com.valbeza.io.FileSystem;
import com.solmevia.envelopes.control.ControlConstants;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.util.XML;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Removes the login item that starts Envelopes automatically at logon.
 *
 * The file ~/Library/Preferences/loginwindow.plist is modified.
 *
 * loginwindow.plist has this structure:
 *
 * <?xml version="1.0" encoding="UTF-8"?>
 * <!DOCTYPE plist SYSTEM "file://localhost/System/Library/DTDs/PropertyList.dtd">
 * <plist version="0.9">
 * <dict>
 *          <key>AutoLaunchedApplicationDictionary</key>
 *          <array>
 *                  <dict>
 *                          <key>Hide</key>
 *                          <string>0</string>
 *                          <key>Path</key>
 *                          <string>/System/Library/CoreServices/Finder.app</string>
 *                  </dict>
 *          </array>
 * </dict>
 * </plist>
 */
public class RestoreMac implements ControlConstants {
  public boolean removeAutoStartCommand() {
    // Returns true only when an entry was deleted and written back; a missing plist, a missing key
    // or no matching entry all give false.
    boolean ok = false;
    log.println("Restoring Mac's configuration...");

    try {
      removeAutoStart();
      ok = autoStartRemoved;
    } catch (Exception t) {
      log.print(t);
    }

    // The reader opened by getAutoStartArray is closed here, once the parsed tree is no longer
    // needed.
    if (plistReader != null) {
      try {
        plistReader.close();
      } catch (Exception t) {
        log.print(t);
      }
    }

    return ok;
  }

  private final void removeAutoStart() {
    FileWriter outFile = null;

    try {
      boolean found = false;

      XML autostartArray = getAutoStartArray();
      if (autostartArray != null) {
        Iterator arrayIterator = autostartArray.getChildren().iterator();
        // The loop ends on the first match, so at most one entry is removed per call, and the
        // iterator is not advanced again after deleteChild.
        while (arrayIterator.hasNext() && !found) {
          XML programDict = (XML)arrayIterator.next();
          found = findAutoStart(programDict);
          if (found) {
            autostartArray.deleteChild(programDict);
            // write the modified plist
            backupPlistFile();

            // backupPlistFile has just copied the file on disk, which still holds the unmodified
            // plist because the new contents are only written from here on; a failed backup is
            // logged and the write still goes ahead.
            outFile = new FileWriter(getPlistFilename());
            loginPlist.write(outFile);
            outFile.close();

            log.println("deleted autostart command");
            // Set only after the write and close succeed; an exception in between leaves it false.
            autoStartRemoved = true;
          }
        }
      }

    } catch (Exception t) {
      log.print(t);

      // outFile is closed here only on failure; on success it was already closed above.
      if (outFile != null) {
        try {
          outFile.close(); // don't leave the file open
        } catch (IOException oe) {
          log.print(oe);
        }
      }

    }
  }

  private final boolean findAutoStart(XML dict) {
    boolean found = false;

    final String command = "envelopes.autostart.command"; // UNTRANSLATABLE STRING

    List dictList = dict.getChildren();
    Iterator dictIterator = dictList.iterator();

    // The children are read in pairs, a key element and then its value, as in the plist layout
    // above. getKeyValue lowercases the key and equalsIgnoreCase compares it with Path, so Path,
    // path and PATH all match. A Path value ending in envelopes.autostart.command, with or without
    // a trailing double quote, counts as the autostart entry.
    while (dictIterator.hasNext() && !found) {
      String key = getKeyValue((XML)dictIterator.next());
      XML xmlValue = (XML)dictIterator.next();
      if (key.equalsIgnoreCase(MacPathProperty)) {
        String content = getContent(xmlValue);
        if (content.endsWith(command) || content.endsWith(command + '"')) {
          found = true;
          log.println("found autostart command");
        }
      }
    }

    return found;
  }

  private final XML getAutoStartArray() {
    XML autoStartArray = null;
    try {
      // The plist is parsed only on the first call, and later calls reuse loginPlist. If
      // getPlistFilename returns null, the FileReader constructor throws, the catch below logs it,
      // and null is returned.
      if (loginPlist == null) {
        plistReader = new FileReader(getPlistFilename());
        loginPlist = new XML(plistReader);
      }

      final String DictParent = "dict"; // UNTRANSLATABLE STRING
      XML dictOptions = loginPlist.getChild(DictParent);
      Iterator dictIterator = dictOptions.getChildren().iterator();

      // Scans the children of the top-level dict for the key element and takes the element right
      // after it as the array; without the key the result stays null and removeAutoStart changes
      // nothing.
      while (autoStartArray == null && dictIterator.hasNext()) {
        XML child = (XML)dictIterator.next();
        String content = child.getContent();
        if (content != null && content.equalsIgnoreCase(MacAutoLaunchKey)) {
          autoStartArray = (XML)dictIterator.next();
          log.println("found AutoLaunchedApplicationDictionary");
        }
      }

    } catch (Exception t) {
      log.println("Unable to get AutoLaunchedApplicationDictionary");
      log.print(t);
    }

    return autoStartArray;
  }

  private final void backupPlistFile() {
    try {
      File plistFile = new File(getPlistFilename());
      // The backup sits next to the plist, with .pre.envelopes appended to its file name.
      File backupFile = new File(getPlistFilename() + ".pre.envelopes"); // UNTRANSLATABLE STRING
      backupFile.delete(); // replace any earlier backup
      FileSystem.copyFile(plistFile, backupFile);
      log.println("backuped plist to: " + backupFile.getPath()); // UNTRANSLATABLE STRING
    } catch (Exception t) {
      log.print(t);
    }
  }

  private final String getContent(XML key) {
    String content = key.getContent();
    if (content == null) {
      content = ""; // UNTRANSLATABLE STRING
    }
    return content;
  }

  private final String getKeyValue(XML key) {
    String value = getContent(key);
    // A fixed English-US locale makes lowercasing independent of the user's default locale, where
    // some letters map differently.
    Locale locale = new Locale(Locale.ENGLISH.getLanguage(), Locale.US.getCountry());
    value = value.toLowerCase(locale);
    return value;
  }

  // returns the path to loginwindow.plist or null if it's not found
  private final String getPlistFilename() {
    String configFilename = null;

    String homeDir = System.getProperty("user.home", "."); // UNTRANSLATABLE STRING
    File configDir = new File(homeDir, MacAutoStartDirname);
    File configFile = new File(configDir,  MacAutoStartFilename);
    if (configFile.exists()) {
      configFilename = configFile.getPath();
    } else {
      log.println("unable to find: " + configFile.getPath());
    }

    return configFilename;
  }

  private final static String MacAutoStartDirname = "Library/Preferences";
  private final static String MacAutoStartFilename = "loginwindow.plist"; // UNTRANSLATABLE STRING
  private final static String MacPathProperty = "Path"; // UNTRANSLATABLE STRING
  private final static String MacAutoLaunchKey = "AutoLaunchedApplicationDictionary"; // UNTRANSLATABLE STRING

  /**
   * Static, so every RestoreMac instance logs to the same LogFile.
   */
  private final static Log log = new LogFile();

  private FileReader plistReader;
  private XML loginPlist;
  /**
   * initFields does not reset this field; as a boolean it starts false.
   */
  private boolean autoStartRemoved;

  private final void initFields() {
    // make sure all these fields are always initialized
    plistReader = null;
    loginPlist = null;
  }

  public RestoreMac() {
    initFields();
  }
}
