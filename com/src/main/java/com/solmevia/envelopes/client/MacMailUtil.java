/*
 * Locates, prepares and reads Mac Mail's preference plist in the user's Library/Preferences
 * folder. openPlist checks the file's first line, and when the file is not XML it uses plutil to
 * write an interim XML copy and opens that instead. The reader file name and the detected format
 * are kept in static fields, so getPlistReaderName, deleteInteriumPlist and resetPlist refer to
 * the file prepared by the most recent openPlist call. resetPlist can write the interim copy back
 * as binary, after backing up the original. getValueArrayParent finds the value element that
 * follows a named key in the plist's top-level dict.
 */
package com.solmevia.envelopes.client;

import com.valbeza.io.FileSystem;
import com.valbeza.runtime.Exec;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.util.XML;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.Iterator;
import java.util.Locale;

/** 
 *  Helpers for locating, converting and reading Mac Mail's
 *  com.apple.mail.plist.
 */
final class MacMailUtil implements MacMailConstants {

    /**
     * Creation is synchronized, but the other methods are not, and they share static state.
     */
    public static final synchronized MacMailUtil getInstance() {
        if (instance == null) {
            instance = new MacMailUtil();
        }
        return instance;
    }
    
    
    /**
     * With user.home "/Users/u" this gives "/Users/u/Library/Preferences/com.apple.mail.plist".
     */
    public final String getStdConfigName() {
        File configFile = new File(getConfigDirName(), "com.apple.mail.plist");
        return configFile.getPath();
    }


    /**
     * Only a bare file name until prepPlist sets the real path.
     */
    public final String getPlistReaderName() { return plistReaderName; }
    
    
    /**
     * Any exception, including a failed conversion or a missing file, is logged, and null is
     * returned.
     */
    public final FileReader openPlist() {
        FileReader plist = null;
        
        try {
            prepPlist();
            plist = new FileReader(plistReaderName);
            
            boolean isOpen = false;
            if (plist != null) {
                isOpen = true;
            }
            boolean ok = isOpen;
            if (ok) {
                log.println("opened " + plistReaderName + " for read");
            } else {
                log.println("unable to open " + plistReaderName);
            }
        } catch (Exception e) {
            log.print(e);
        }
        
        return plist;
    }
    
    
    /**
     * A null reader is allowed. Returns false only when close throws.
     */
    public final boolean closePlist(FileReader plist) {
        boolean ok = true;
        
        if (plist != null) {
            try {
                plist.close();
            } catch (Exception e) {
                ok = false;
                log.print(e);
            }
        }
        
        return ok;
    }
    
    
    /**
     * Does nothing for a null reader. Otherwise it closes the reader, and if the last prepPlist
     * found a binary file it writes the interim XML back as binary.
     */
    public final boolean resetPlist(FileReader plist) {
        boolean ok = true;
    
        if (plist != null) {
            closePlist(plist);
            
            //
            //  Restore com.apple.mail.plist to binary format, if it
            //  was previous in that format.
            //
            if (!plistXmlFormat) {
                convertPlistToBinary();
            }
        }
        
        return ok;
    }
    
    
    /**
     * The first backup goes to ".pre.envelopes" and is kept. Once that file exists, later backups
     * go to ".bak", and any existing ".bak" is deleted first. Nothing is copied when the original
     * file is missing.
     */
    public final void backupPlist() {
        File newFile = new File(getStdConfigName() + ".pre.envelopes");
        if (newFile.exists()) {
            newFile = new File(getStdConfigName() + ".bak");
            if (newFile.exists()) {
                newFile.delete();
                log.println("removed earlier baackup: " + newFile.getPath());
            }
        }
        try {
            File oldFile = new File(getStdConfigName());
            boolean oldFileExists = oldFile.exists();
            boolean newFileExists = newFile.exists();
            
            log.println(oldFile.getPath() + " file exists: " + oldFileExists);
            log.println(newFile.getPath() + " file exists: " + newFileExists);
            
            if (oldFile.exists()) {
                FileSystem.copyFile(oldFile, newFile);
                log.println("backed up Mac Mail config to " + newFile.getPath());
            }
        } catch (Exception e) {
            log.print(e);
        }
    }
    
    
    /**
     * The interim file is deleted only when it differs from the standard file and the standard
     * file exists with data. This keeps the only copy when the original is missing or empty.
     */
    public final void deleteInteriumPlist() {
        String stdFilename = getStdConfigName();
        String altFilename = getPlistReaderName();
        File stdFile = new File(stdFilename);
        if (stdFile.exists() && stdFile.length() > 0) {
            if (!stdFilename.equals(altFilename)) {
                File altFile = new File(altFilename);
                altFile.delete();
                log.println("removed interium file: " + altFilename);
            }
        }
    }
    
    
    public final XML getMailAccountsArray(XML macMailPlist) {
        XML mailAccountsArray = getValueArrayParent(macMailPlist, 
            "MailAccounts");
        return mailAccountsArray;
    }
    
    
    public final XML getOutgoingServersArray(XML macMailPlist) {
        XML clientOutgoingServersArray = getValueArrayParent(
            macMailPlist, 
            "DeliveryAccounts");
        return clientOutgoingServersArray;
    }
    
    
    /**
     * Null content becomes "", so callers can call string methods on the result without checking.
     */
    public final String getValue(XML key) {
        String value = key.getContent();
        if (value == null) {
            value = "";
        }
        return value;
    }
    
    
    /**
     * Lower-cases using the default locale's language and country, so callers compare with
     * equalsIgnoreCase.
     */
    public final String getKeyValue(XML key) {
        Locale locale = new Locale(
            Locale.getDefault().getLanguage(), Locale.getDefault().getCountry());
        String value = getValue(key);
        value = value.toLowerCase(locale);
        return value;
    }
    
    
    /**
     *  Return a new XML element with the given content.
     */
    public final XML setContent(String title, String content) {
        XML xml = new XML(title);
        xml.setContent(content);
        return xml;
    }
    
    
    /**
     * Scans the top-level dict for a child whose content matches the given name, ignoring case,
     * and returns the element after it. For example, a MailAccounts key returns the array that
     * follows it. A missing dict, or a match on the last child, throws; the exception is caught
     * and null is returned.
     */
    private final XML getValueArrayParent(XML macMailPlist, String parentContent) {
        XML valueArrayParent = null;
        
        try {
            XML dictOptions = macMailPlist.getChild("dict");
        
            //  Scan through this set of keys.
            Iterator dictIterator = dictOptions.getChildren().iterator();
            XML child;
            String content;
            while (valueArrayParent == null && dictIterator.hasNext()) {
                child = (XML) dictIterator.next();
                content = child.getContent();
                if (content != null && content.equalsIgnoreCase(parentContent)) {
                    valueArrayParent = (XML) dictIterator.next();
                }
            }
            
        } catch (Exception e) {
            log.println("Unable to get " + parentContent);
            log.print(e);
        }
        
        boolean found = false;
        if (valueArrayParent != null) {
            found = true;
        }
        
        log.println("found " + parentContent + ": " + found);
        return valueArrayParent;
    }

    /**
     * Cached in a static field. Falls back to "." when user.home is not set.
     */
    private final String getConfigDirName() {
        if (configDirName == null) {
            String homeDir = System.getProperty("user.home", ".");
            File configDir = new File(homeDir, "Library/Preferences");
            configDirName = configDir.getPath();
        }
        return configDirName;
    }
    
    
    /**
     * Binary files are converted to "com.apple.mail.xml.plist" in the same folder, and that file
     * becomes the one the reader opens.
     */
    private final void prepPlist() {
        plistXmlFormat = isXmlFormat();
        if (plistXmlFormat) {
            plistReaderName = getStdConfigName();
        } else {
            File configFile = new File(getConfigDirName(), "com.apple.mail.xml.plist");
            plistReaderName = configFile.getPath();
            convertPlistToXml();
        }
    }

    
    private final void convertPlistToXml() {
        convertPlist("xml1", getStdConfigName(), getPlistReaderName());
    }
    
    
    private final void convertPlistToBinary() {
        backupPlist();
        convertPlist("binary1", getPlistReaderName(), getStdConfigName());
        deleteInteriumPlist();
    }
    
    
    //
    //  Convert a plist file to the given format with plutil, preferring
    //  /usr/bin/plutil when it exists.
    //
    private final boolean convertPlist(String fileFormat, String fromFilename, String toFilename) {
        // ok means runCommand returned without throwing. When /usr/bin/plutil is absent, the bare
        // name "plutil" is passed instead.
        boolean ok = false;
        
        try {
            File plutilFile = new File("/usr/bin", "plutil");
            if (!plutilFile.exists()) {
                plutilFile = new File("plutil");
            }
            String commands[] = {
                plutilFile.getPath(),
                "-convert", fileFormat, "-o", toFilename, fromFilename};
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
    
    
    /**
     * Reads only the first line. The file counts as XML only if that line starts with "<?xml". An
     * empty file or any read failure gives false, so the file is then treated as binary.
     */
    private final boolean isXmlFormat() {
        boolean xmlFormat = false;
        
        FileInputStream fIn = null;
        DataInputStream dIn = null;
        try {
            File plistFile = new File(getStdConfigName());
            fIn = new FileInputStream(plistFile);
            dIn = new DataInputStream(fIn);
            log.println("opened: " + plistFile.getPath());
            
            //  Read just the first line.
            String line = dIn.readLine();
            log.println("first line in plist file: " + line);
            
            //  If the first line is xml, we assume the whole file is xml.
            boolean startsWithXml = false;
            if (line != null) {
                if (line.startsWith("<?xml")) {
                    startsWithXml = true;
                }
            }
            
            xmlFormat = startsWithXml;
            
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
    
    
    //
    //  Members
    //
    private static final Log log = new LogFile(); 
    /**
     * Shared static state, set by getConfigDirName and prepPlist and read by the later file
     * operations.
     */
    private static String configDirName = null;
    private static String plistReaderName = "com.apple.mail.plist";
    /**
     * Starts as true, so resetPlist does not convert anything until prepPlist has found a binary
     * file.
     */
    private static boolean plistXmlFormat = true;
    
    private static MacMailUtil instance = null;
    
    //
    //  Constructor
    //
    private MacMailUtil() {}

    
}
