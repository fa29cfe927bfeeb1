package com.solmevia.envelopes.control.test;

import com.solmevia.envelopes.control.ControlConstants;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.envelopes.io.GeneralInfo;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.util.XML;

import java.io.File;
import java.util.Iterator;
import java.util.List;

  /**
    * Verify Property
    */
public final class VerifyXmlProperty
       implements ControlConstants {
  private static final Log log = new LogFile();
  /**
   * Every getPropertyValue call sets this, including nested calls made while expanding a value. It
   * holds the outcome of the most recent lookup only.
   */
  private static boolean found = false;
  /**
   * Filled by getInstallDir. Until that has run, ${basedir} and ${thirdparty.dir} are left
   * unexpanded.
   */
  private static String installDirname = null;
  private static VerifyXmlProperty instance = null;

  /**
   * Created lazily and synchronized so concurrent first calls share one instance. All state is
   * static, so every caller shares it anyway.
   */
  public final static synchronized VerifyXmlProperty getInstance() {
    if (instance == null)
      instance = new VerifyXmlProperty();
    return instance;
  }

  /**
    * The dir must be defined in a <property name="propertyName"
    * value="dir"> tag.
    * @param xml the XML object for the service being tested
    * @param propertyName the name of the definition in a property tag
    *         in the XML object.
    * @return true if the dir defined exists, otherwise return false
    */
  public final boolean dirExists(XML xml, String propertyName) {
    boolean ok = false;
    // Get the property value
    String dir = getDirectory(xml, propertyName);
    if (dir != null && dir.length() > 0) {
      File f = new File(dir);
      if (f.exists())
	ok = true;
      log.println(dir + " exist: " + ok);
    }
    else
      log.println("no dir defined for " + propertyName);
    return ok;
  }

  /**
   * A property that is not defined at all counts as valid. A defined one must name an existing
   * path.
   */
  public final boolean propertyValid(XML xml, String propertyName) {
    boolean ok = false;
    try {
      // Get the property value
      String dir = getDirectory(xml, propertyName);
      // Check found
      if (found) {
	// Verify property value
	if (dir != null && dir.length() > 0) {
	  File f = new File(dir);
	  if (f.exists())
	    ok = true;
	  log.println(dir + " exist: " + ok);
	}
	else
	  log.println("no value defined for " + propertyName);
      }
      else {
	ok = true;
	log.println("     property not required");
      }
      log.println("   ok: " + ok);
    }
    catch (Exception e) {
      log.println("unable to find property " + propertyName);
      log.print(e);
    }
    return ok;
  }

  /**
   * Expands only the first occurrence of each supported variable, in this order. Except for
   * ${tiger.version}, text before the variable is dropped, so "x/${user.home}/lib" becomes the
   * home dir followed by "/lib". Returns null when the property is absent.
   */
  public final String getDirectory(XML xml, String propertyName) {
    // get the property value
    String dir = getPropertyValue(xml, propertyName);
    // replace ${user.home} by the user's home dir
    if (dir != null && dir.length() > 0) {
      // find user.home
      String UserHomeVariable = "${user.home}";
      int index = dir.indexOf(UserHomeVariable);
      if (index != -1) {
	// get user's home dir
	String homeDir = System.getProperty("user.home");
	dir = homeDir + dir.substring(index + UserHomeVariable.length());
      }
      // find swt.library
      String SwtLibraryVariable = "${swt.library.dir}";
      index = dir.indexOf(SwtLibraryVariable);
      if (index != -1) {
	// get swt.library
	String swtLibraryDir = getDirectory(xml, "swt.library.dir");
	if (swtLibraryDir != null) {
	  if (swtLibraryDir.length() > 0) {
	    dir = swtLibraryDir +
		  dir.substring(index + SwtLibraryVariable.length());
	  }
	}
      }
      // find basedir
      index = dir.indexOf("${basedir}");
      if (index != -1) {
	if (installDirname != null && installDirname.length() > 0)
	  dir = installDirname + dir.substring(
				     index + "${basedir}".length());
      }
      // find thirdparty dir
      String ThirdpartyDirVariable = "${thirdparty.dir}";
      index = dir.indexOf(ThirdpartyDirVariable);
      if (index != -1) {
	if (installDirname != null && installDirname.length() > 0) {
	  File thirdpartyDir = new File(installDirname, "thirdparty");
	  dir = thirdpartyDir.getPath() +
		dir.substring(index + ThirdpartyDirVariable.length());
	}
      }
      // find tiger version
      String TigerVersionVariable = "${tiger.version}";
      index = dir.indexOf(TigerVersionVariable);
      if (index != -1) {
	String tigerVersion = getDirectory(xml, "tiger.version");
	// Text after the variable is dropped, so "dist-${tiger.version}.zip" becomes "dist-" followed
	// by the version.
	if (tigerVersion != null && tigerVersion.length() > 0)
	  dir = dir.substring(0, index) + tigerVersion;
      }
    }
    return dir;
  }

  /**
   * Only direct children of xml are searched. The element name "property" matches in any case, the
   * name attribute must match exactly, and the first match wins. On an exception the failure is
   * logged and null is returned.
   */
  private final String getPropertyValue(XML xml, String propertyName) {
    String value = null;
    found = false;
    try {
      // Get all children below this property
      List children = xml.getChildren();
      // Traverse all children
      Iterator items = children.iterator();
      while (!found && items.hasNext()) {
	XML item = (XML) items.next();
	String itemName = item.getName();
	// Check if this is the xml property: the target's or service's
	if (itemName != null && itemName.equalsIgnoreCase("property")) {
	  // Get attribute value
	  String nameAttribute = item.getValue("name");
	  // Check if this is the attribute: propertyName
	  if (nameAttribute != null && nameAttribute.equals(propertyName)) {
	    found = true;
	    value = item.getValue("value");
	  }
	}
      }
      log.println(propertyName + " property found: " + found);
    }
    catch (Exception e) {
      log.println("unable to find property " + propertyName);
      log.print(e);
    }
    return value;
  }

  /**
    * Get the target with targetName.
    * @param xml the XML object for the service being tested
    * @param targetName the name of the target required
    * @return the target's XML object, or null if it is not found
    */
  public final XML getTarget(XML xml, String targetName) {
    // As with properties, only direct children are searched and the first target with that exact
    // name wins.
    XML targetXml = null;
    try {
      // Get all children below this target
      List children = xml.getChildren();
      // Traverse all children
      Iterator items = children.iterator();
      while (targetXml == null && items.hasNext()) {
	XML item = (XML) items.next();
	String itemName = item.getName();
	// Check if this is the xml target
	if (itemName != null && itemName.equalsIgnoreCase("target")) {
	  // Get attribute value
	  String nameAttribute = item.getValue("name");
	  // Check if this is the attribute: targetName
	  if (nameAttribute != null && nameAttribute.equals(targetName))
	    targetXml = item;
	}
      }
      boolean ok = false;
      if (targetXml != null)
	ok = true;
      log.println(targetName + " target found: " + ok);
    }
    catch (Exception e) {
      log.println("unable to find target " + targetName);
      log.print(e);
    }
    return targetXml;
  }

  public final String getInstallDir() {
    // Computed once. A failure to read EnvelopesOptions is logged, and user.dir is used instead,
    // as it is for an empty name.
    if (installDirname == null) {
      try {
	// Get the install dir
	EnvelopesOptions options = new EnvelopesOptions();
	GeneralInfo info = options.getGeneralInfo();
	installDirname = info.getInstallationDirname();
      }
      catch (Exception e) {
	log.print(e);
      }
      if (installDirname == null || installDirname.length() <= 0)
	installDirname = System.getProperty("user.dir");
    }
    return installDirname;
  }

  private VerifyXmlProperty() {}
}
