/*
 * Holds the general settings: install and data directory names, a validation code, three flags, a
 * command line list and a version. Each setter logs the new value and marks the object changed,
 * but only once setInited(true) has been called, so values filled in before that do not count as
 * edits; changed reports that mark.
 */
package com.solmevia.envelopes.io;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.util.List;

/** Encapsulates general information about Envelopes, such as the installation and data directories.
 */
public final class GeneralInfo {
  private static final Log log = new LogFile();

  private String installDirname;
  private String dataDirname;
  private String validationCode;
  private boolean autoExchange;
  private boolean acceptSelfSignedCerts;
  private boolean splashScreen;
  /**
   * Raw List; the getter returns the same object that was set, so edits to its elements do not set
   * the change mark.
   */
  private List commandLine;
  private String version;
  /**
   * While false, setters store values without marking a change.
   */
  private boolean inited;
  /**
   * Set by any setter while inited; cleared only by setInited.
   */
  private boolean dataChanged;

  // accessors

  public final String getDataDirname() {
    return this.dataDirname;
  }
  public final void setDataDirname(String newDataDirname) {
    log.println("dataDirname: "+newDataDirname);
    this.dataDirname = newDataDirname;
    if(this.inited)
      this.dataChanged = true;
  }
  /**
   * True only for a non-null, non-empty name; both null and "" give false.
   */
  public final boolean dataDirConfigured() {
    boolean configured = false;
    if(this.dataDirname!=null && this.dataDirname.length()>0)
      configured = true;
    log.println("dataDirConfigured: "+configured);
    return configured;
  }


  public final String getInstallationDirname() {
    return this.installDirname;
  }
  public final void setInstallationDirname(String newInstallDirname) {
    log.println("installDirname: "+newInstallDirname);
    this.installDirname = newInstallDirname;
    if(this.inited)
      this.dataChanged = true;
  }
  /**
   * Same test as dataDirConfigured, applied to the installation directory.
   */
  public final boolean installationDirConfigured() {
    boolean configured = false;
    if(this.installDirname!=null && this.installDirname.length()>0)
      configured = true;
    log.println("installation dir configured: "+configured);
    return configured;
  }


  public final String getValidationCode() {
    return this.validationCode;
  }
  public final void setValidationCode(String newValidationCode) {
    log.println("newValidationCode: "+newValidationCode);
    this.validationCode = newValidationCode;
    if(this.inited)
      this.dataChanged = true;
  }

  public final boolean autoExchangeKeys() {
    return this.autoExchange;
  }
  public final void setAutoExchangeKeys(boolean auto) {
    log.println("autoExchangeKeys: "+auto);
    this.autoExchange = auto;
    if(this.inited)
      this.dataChanged = true;
  }

  public final boolean selfSignedCertsOk() {
    return this.acceptSelfSignedCerts;
  }
  public final void setSelfSignedCertsOk(boolean ok) {
    log.println("accept self signed certs: "+ok);
    this.acceptSelfSignedCerts = ok;
    if(this.inited)
      this.dataChanged = true;
  }

  public final boolean showSplashScreen() {
    return this.splashScreen;
  }
  public final void setShowSplashScreen(boolean show) {
    log.println("showSplashScreen: "+show);
    this.splashScreen = show;
    if(this.inited)
      this.dataChanged = true;
  }


  public final List getCommandLine() {
    return this.commandLine;
  }
  public final void setCommandLine(List newCommandLine) {
    log.println("commandLine: "+newCommandLine);
    this.commandLine = newCommandLine;
    if(this.inited)
      this.dataChanged = true;
  }


  public final String getVersion() {
    return this.version;
  }
  public final void setVersion(String newVersion) {
    log.println("version: "+newVersion);
    this.version = newVersion;
    if(this.inited)
      this.dataChanged = true;
  }

  // change tracking

  public final boolean changed() {
    log.println("changed: "+dataChanged);
    return this.dataChanged;
  }
  /**
   * Turning tracking on or off also clears the change mark, so setInited(true) after a load leaves
   * changed false until the next setter call.
   */
  public final void setInited(boolean init) {
    this.inited = init;
    this.dataChanged = false;
    log.println("inited");
  }


  // constructor

  private final void this_() {
    this.installDirname = null;
    this.dataDirname = null;
    this.validationCode = null;
    // The three flags default to true; the strings and the list start null until a setter fills
    // them.
    this.autoExchange = true;
    this.acceptSelfSignedCerts = true;
    this.splashScreen = true;
    this.commandLine = null;
    this.version = null;

    this.inited = false;
    this.dataChanged = false;
  }

  public GeneralInfo() {
    super();
    this_();
  }
}
