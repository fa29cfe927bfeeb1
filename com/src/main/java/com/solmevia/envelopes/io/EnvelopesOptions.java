/*
 * Loads, checks and saves the Envelopes option groups held by one ConvertOptions object, with
 * OptionsFileIO supplying the options file path and the install and data directories. Construction
 * resolves the filename and loads the file. If the header version is not accepted by
 * CompatibleOptions, it copies a template in, reloads, restores the earlier install and data
 * directories, configures the orb command and saves. The public getters pass on the in-memory
 * group objects. Nothing reaches the file until setOptions stamps CurrentVersion, pushes every
 * group back into ConvertOptions and saves. The static log is replaced by init and by each
 * constructor call.
 */
package com.solmevia.envelopes.io;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.io.File;

/** A facade for options to the Envelopes system. This class encapsulates the system
    options and is the only option class external packages should use to access
    options.

    Option changes made through this class are not saved unless setOptions is called.
 */
public final class EnvelopesOptions implements com.solmevia.envelopes.server.Constants {
  /**
   * Written into the header version on every save, so each file saved through this class carries
   * "0.8" as its version.
   */
  public static final String CurrentVersion = "0.8";

  /**
   * Shared by all instances; it stays null until init or a constructor runs, and each of those
   * replaces it with a new LogFile.
   */
  private static Log log = null;

  public static final void init() {
    initLog();
  }

  /**
   * Static and uses no instance state, so it can be called before any options are loaded.
   */
  public static final File getEnvelopesDataDir() {
    return OptionsFileIO.getEnvelopesDataDirectory();
  }

  public static final boolean createDataDir() {
    return OptionsFileIO.createDataDirectory();
  }

  /**
   * Holds the in-memory option groups; every getter and setter in this class reads from or writes
   * to it, so it must exist before loading.
   */
  private ConvertOptions convertOptions;
  /**
   * Resolves the options filename and path; initOptionsFilename must run on it before any load or
   * save asks for the path.
   */
  private OptionsFileIO optionsFileIO;

  public final String getOptionsFilename() {
    return optionsFileIO.getOptionsFilename();
  }

  public final String getEnvelopesDataDirname() {
    return optionsFileIO.getEnvelopesDataName();
  }
  /**
   * Writes only to the in-memory general options; the new name reaches the file only when
   * setOptions saves.
   */
  public final void setEnvelopesDataDirname(String newDataDir) {
    getGeneralOptions().setDataDirname(newDataDir);
  }

  public final boolean optionsExist() {
    return optionsFileIO.optionsFileExists();
  }

  public final boolean optionsChanged() {
    boolean changed = false;

    // True as soon as one of the eleven listed groups reports a change; the || stops there, so
    // later groups are not asked and log nothing. Test options are not among them.
    if(getHeaderOptions().changed() ||
       getGeneralOptions().changed() ||
       getOrbOptions().changed() ||

       getEmailAccountOptions().changed() ||
       getAddresseeOptions().changed() ||
       getEmailClientOptions().changed() ||
       getCryptoServiceOptions().changed() ||

       getRemoteIncomingServerOptions().changed() ||
       getRemoteOutgoingServerOptions().changed() ||
       getTigerIncomingServerOptions().changed() ||
       getTigerOutgoingServerOptions().changed())
      changed = true;

    log.println("options changed: "+changed);
    return changed;
  }

  /**
   * Returns false, after logging, if any step of the save throws; the in-memory groups are kept
   * either way.
   */
  public final boolean setOptions() {
    return saveOptions();
  }

  /**
   * Drops the loaded groups and any unsaved edits by swapping in a fresh ConvertOptions; later
   * getters and a later setOptions act on that new object.
   */
  public final void closeOptions() {
    convertOptions = new ConvertOptions();
  }

  /**
   * Each public getter passes on whatever ConvertOptions holds for that group, with no copy made
   * in this class.
   */
  public final HeaderInfo getHeaderInfo() {
    return getHeaderOptions();
  }
  public final GeneralInfo getGeneralInfo() {
    return getGeneralOptions();
  }
  public final TestInfo getTestInfo() {
    return getTestOptions();
  }
  public final OrbCommand getOrbCommand() {
    return getOrbOptions();
  }
  public final EmailAccounts getEmailAccounts() {
    return getEmailAccountOptions();
  }
  public final AddressBook getAddressBook() {
    return getAddresseeOptions();
  }
  public final EmailClients getEmailClients() {
    return getEmailClientOptions();
  }
  public final CryptoServices getCryptoServices() {
    return getCryptoServiceOptions();
  }
  public final RemoteIncomingServers getRemoteIncomingServers() {
    return getRemoteIncomingServerOptions();
  }
  public final RemoteOutgoingServers getRemoteOutgoingServers() {
    return getRemoteOutgoingServerOptions();
  }
  public final TigerIncomingServers getTigerIncomingServers() {
    return getTigerIncomingServerOptions();
  }
  public final TigerOutgoingServers getTigerOutgoingServers() {
    return getTigerOutgoingServerOptions();
  }

  public final String getOptionsPathname() {
    return optionsFileIO.getOptionsPath();
  }



  // private implementation

  private final boolean loadCompatibleOptions() throws OptionsException {
    boolean ok = false;

    log.println("started to load options");
    ok = loadOptions();
    // A failed load returns false as is; only a file that loads but whose version is not accepted
    // is replaced by the template.
    if(ok) {
      if(!versionCompatible())
        ok = getCompatibleOptions();
    }

    log.println("finished ok: "+ok);
    return ok;
  }

  private final boolean loadOptions() throws OptionsException {
    boolean ok = true;

    // An OptionsException is logged and rethrown so the constructor fails with it; any other
    // exception is logged and turned into false.
    try {
      ok = convertOptions.loadOptions(optionsFileIO.getOptionsPath());
      log.println("loaded options: "+ok);
      if(ok) {
        // make sure the bouncy castle crypto service is always active
        setBcActive();
      }
    } catch(OptionsException e) {
      log.print(e);
      throw e;
    } catch(Exception e) {
      ok = false;
      log.print(e);
    }

    return ok;
  }

  private final boolean saveOptions() {
    boolean ok = false;

    try {
      // Stamped first so the header pushed back next carries CurrentVersion; on a HeaderInfo
      // already set inited this also marks it changed.
      getHeaderOptions().setVersion(CurrentVersion);

      // Each step hands a group back to ConvertOptions, the object it was just read from, and logs
      // it; the first step that throws skips the rest and the file write.
      setHeaderInfo();
      setGeneralInfo();
      setOrbCommand();

      setEmailAccounts();
      setAddressBook();
      setEmailClients();
      setCryptoServices();

      setRemoteIncomingServers();
      setRemoteOutgoingServers();
      setTigerIncomingServers();
      setTigerOutgoingServers();

      setTestInfo();

      // Only this call writes to disk, at the path resolved in the constructor, and its result
      // becomes the return value.
      ok = convertOptions.saveOptions(optionsFileIO.getOptionsPath());
      log.println("updated options");
    } catch (Exception e) {
      ok = false;
      log.println("Unable to update options.");
      log.print(e);
    }

    return ok;
  }

  private final boolean versionCompatible() {
    boolean ok = false;
    // A missing header counts as incompatible, which sends the load down the template path.
    if(getHeaderOptions()==null)
      log.println("unkown version");
    else {
      log.println("testing if options are compatible");
      String optionsVersion = getHeaderOptions().getVersion();
      ok = CompatibleOptions.getInstance().isVersionCompatible(optionsVersion);
    }
    return ok;
  }

  private final void setBcActive() {
    try {
      CryptoServices services = getCryptoServiceOptions();
      if(services!=null) {
        // Looks up the crypto service stored under "BC" and, if inactive, activates it and stores
        // it back with set; any exception here is only logged, so loadOptions still reports
        // success.
        CryptoService service = services.get("BC");
        if(!service.isActive()) {
          // force the bouncy castle service to be active
          service.setActive(true);
          services.set(service);
          log.println("forced BC to be active");
        }
      }
    } catch(Exception e) {
      log.println("unable to make BC active");
      log.print(e);
    }
  }

  private final HeaderInfo getHeaderOptions() {
    return convertOptions.getHeaderInfo();
  }
  private final GeneralInfo getGeneralOptions() {
    return convertOptions.getGeneralInfo();
  }
  private final TestInfo getTestOptions() {
    return convertOptions.getTestInfo();
  }
  private final OrbCommand getOrbOptions() {
    return convertOptions.getOrbCommand();
  }

  private final EmailAccounts getEmailAccountOptions() {
    return convertOptions.getEmailAccounts();
  }
  private final AddressBook getAddresseeOptions() {
    return convertOptions.getAddressBook();
  }
  private final EmailClients getEmailClientOptions() {
    return convertOptions.getEmailClients();
  }
  private final CryptoServices getCryptoServiceOptions() {
    return convertOptions.getCryptoServices();
  }

  private final RemoteIncomingServers getRemoteIncomingServerOptions() {
    return convertOptions.getRemoteIncomingServers();
  }
  private final RemoteOutgoingServers getRemoteOutgoingServerOptions() {
    return convertOptions.getRemoteOutgoingServers();
  }
  private final TigerIncomingServers getTigerIncomingServerOptions() {
    return convertOptions.getTigerIncomingServers();
  }
  private final TigerOutgoingServers getTigerOutgoingServerOptions() {
    return convertOptions.getTigerOutgoingServers();
  }

  private final void setHeaderInfo() {
    HeaderInfo headerInfo = getHeaderOptions();
    convertOptions.setHeaderInfo(headerInfo);
    log.println("set headerInfo");
  }
  private final void setGeneralInfo() {
    GeneralInfo generalInfo = getGeneralOptions();
    convertOptions.setGeneralInfo(generalInfo);
    log.println("set generalInfo");
  }
  private final void setTestInfo() {
    TestInfo testInfo = getTestOptions();
    convertOptions.setTestInfo(testInfo);
    log.println("set testInfo");
  }
  private final void setOrbCommand() {
    OrbCommand orbCommand = getOrbOptions();
    convertOptions.setOrbCommand(orbCommand);
    log.println("set orbCommand");
  }

  private final void setEmailAccounts() {
    EmailAccounts accounts = getEmailAccountOptions();
    convertOptions.setEmailAccounts(accounts);
    log.println("set emailAccounts");
  }
  private final void setAddressBook() {
    AddressBook addressBook = getAddresseeOptions();
    convertOptions.setAddressBook(addressBook);
    log.println("set addressBook");
  }
  private final void setEmailClients() {
    EmailClients emailClients = getEmailClientOptions();
    convertOptions.setEmailClients(emailClients);
    log.println("set emailClients");
  }
  private final void setCryptoServices() {
    CryptoServices services = getCryptoServiceOptions();
    convertOptions.setCryptoServices(services);
    log.println("set cryptoServices");
  }

  private final void setRemoteIncomingServers() {
    RemoteIncomingServers servers = getRemoteIncomingServerOptions();
    convertOptions.setRemoteIncomingServers(servers);
    log.println("set remoteIncomingServers");
  }
  private final void setRemoteOutgoingServers() {
    RemoteOutgoingServers servers = getRemoteOutgoingServerOptions();
    convertOptions.setRemoteOutgoingServers(servers);
    log.println("set remoteOutgoingServers");
  }
  private final void setTigerIncomingServers() {
    TigerIncomingServers servers = getTigerIncomingServerOptions();
    convertOptions.setTigerIncomingServers(servers);
    log.println("set tigerIncomingServers");
  }
  private final void setTigerOutgoingServers() {
    TigerOutgoingServers servers = getTigerOutgoingServerOptions();
    convertOptions.setTigerOutgoingServers(servers);
    log.println("set tigerOutgoingServers");
  }

  private final boolean getCompatibleOptions() throws OptionsException {
    boolean ok = true;

    // Read before the template is loaded, so the current file's install and data directories
    // survive the replacement and are written back below.
    String installDir = optionsFileIO.getInstallDir(getGeneralInfo());
    String dataDir = optionsFileIO.getDataDir(getGeneralInfo());

    // An empty version goes to the template copy when the file had no header.
    String version = "";
    if(getHeaderOptions()!=null)
      version = getHeaderOptions().getVersion();

    log.println("copying options.xml from the templates subdirectory");
    // If the template cannot be copied, false is returned and nothing is reloaded or saved.
    if(PreconfigOptions.getInstance().copyOptionsTemplate(optionsFileIO.getOptionsPath(), installDir, version)) {
      // once installed, read the values from the new options.xml file
      log.println("reading template options");
      // Replaces the groups in ConvertOptions with the template's values; an OptionsException from
      // it propagates to the constructor.
      ok = loadOptions();

      log.println("   started new options from template");
    } else
      ok = false;

    // preconfigure the install/data directories
    if(ok && getGeneralOptions()!=null) {
      getGeneralOptions().setInstallationDirname(installDir);
      getGeneralOptions().setDataDirname(dataDir);

      log.println("   preconfigured install directory "+installDir);
      log.println("   preconfigured data directory "+dataDir);

      if(getOrbOptions()!=null) {
        getOrbOptions().configCommand();
        log.println("   configured the orb command");
      }

      // Writes the template values, with the restored directories and CurrentVersion, back to the
      // options path.
      saveOptions();
    }

    return ok;
  }


  private final static void initLog() {
    log = new LogFile();
  }

  // constructors

  private final void this_() {
    this.convertOptions = null;
    this.optionsFileIO = null;
  }

  public EnvelopesOptions() throws OptionsException {
    // Passes "options.xml" as the file name for OptionsFileIO to resolve.
    this("options.xml");
  }

  public EnvelopesOptions(String filename) throws OptionsException {
    super();
    this_();
    initLog();

    // Order matters: the file helper and ConvertOptions must exist and the filename must be
    // resolved before loadCompatibleOptions asks for the path and fills the groups.
    optionsFileIO = new OptionsFileIO();

    convertOptions = new ConvertOptions();
    optionsFileIO.initOptionsFilename(filename);

    // Its boolean result is not kept, so a failed load still yields an object; only an
    // OptionsException makes construction fail.
    loadCompatibleOptions();
    log.println("finished loading "+filename);
  }
}
