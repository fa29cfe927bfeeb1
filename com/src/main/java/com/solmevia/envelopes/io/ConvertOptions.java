package com.solmevia.envelopes.io;

import com.solmevia.io.IgnoredLog;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.util.XML;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Reads and write program options from an Options DOM Document.
 *
 */
final class ConvertOptions implements com.solmevia.envelopes.server.Constants {

  /** Logging support. */
  private static final Log log = new LogFile();
  
  /** The XML object for the options. */
  private XML options;
  
  /** A reader that needs to be closed. */
  private FileReader reader;

  /**
   * Each component is filled by its load method. The setters below change only the options XML,
   * not these fields, so the getters keep returning what was last loaded until loadOptions runs
   * again.
   */
  private HeaderInfo headerInfo;
  private GeneralInfo generalInfo;
  private OrbCommand orbCommand;
  private EmailAccounts emailAccounts;
  private EmailClients emailClients;
  private AddressBook addressBook;
  private CryptoServices cryptoServices;
  private RemoteIncomingServers remoteIncomingServers;
  private RemoteOutgoingServers remoteOutgoingServers;
  private TigerIncomingServers tigerIncomingServers;
  private TigerOutgoingServers tigerOutgoingServers;
  private TestInfo testInfo;

  /**
   * The actual load method used.
   * @param optionsPathname the fully qualified path to the options file
   * @return true if the options can be loaded
   * @throws OptionsException if any component of options is faulty
   */
  public final boolean loadOptions(String optionsPathname) 
                      throws OptionsException {
    // ok is never changed. Faulty components are reported only by an OptionsException from the
    // load steps.
    boolean ok = true;
    // Null when the file is missing or could not be read. Every load step then only logs and
    // leaves its field as it was.
    options = read(optionsPathname);
    // The steps run in this order. The first one to throw an OptionsException stops the sequence,
    // so the components after it keep their previous values.
    loadHeaderInfo();
    loadGeneralInfo();
    loadTestInfo();
    loadOrbCommand();
    loadEmailAccounts();
    loadAddressBook();
    loadEmailClients();
    loadCryptoServices();
    loadRemoteIncomingServers();
    loadRemoteOutgoingServers();
    loadTigerIncomingServers();
    loadTigerOutgoingServers();
    return ok;
  }

  /**
   * The actual save method used.
   * @param optionsPathname the fully qualified path to the options file
   * @return <code>true</code> if the save succeeded, <code>false</code> if not
   */
  public final boolean saveOptions(String optionsPathname) {
    // Writes the current options XML, including any changes made through the setters, to the given
    // path.
    boolean ok = false;
    FileWriter outputFile = null;
    try {
      // Prepared before the FileWriter is opened, because opening fails when the file's directory
      // does not exist.
      OptionsFileIO.createDataDirectory();
      outputFile = new FileWriter(optionsPathname);
      // If no options file was read, options is null here. The resulting exception is caught below
      // and reported as false.
      options.write(outputFile);
      // Closed inside the try, so a failed close also makes the save report false.
      outputFile.close();
      ok = true;
      log.println("wrote options");
    } catch (Exception e) {
      ok = false;
      log.println("Unable to write options.");
      log.print(e);
      // The writer is closed again on the failure path so the file handle is released. It is still
      // null if the FileWriter constructor itself failed.
      try {
        if (outputFile != null) {
          outputFile.close();
        }
      } catch (Exception ioe) {
        log.print(ioe);
      }
    }
    return ok;
  }
  
  /**
   * Get the HeaderInfo data.
   * @return the data
   */
  public final HeaderInfo getHeaderInfo() {
    return headerInfo;
  }
    
  /**
   * Set the HeaderInfo data.
   * @param newHeaderInfo the data to be set
   */
  public final void setHeaderInfo(HeaderInfo newHeaderInfo) {
    (ConvertHeaderInfo.getInstance()).setXml(newHeaderInfo, options);
    log.println("set headerInfo");
  }
    
  /**
   * Get the GeneralInfo data.
   * @return the data
   */
  public final GeneralInfo getGeneralInfo() {
    return generalInfo;
  }

  /**
   * Set the GeneralInfo data.
   * @param newGeneralInfo the data to be set
   */
  public final void setGeneralInfo(GeneralInfo newGeneralInfo) {
    (ConvertGeneralInfo.getInstance()).setXml(newGeneralInfo, options);
    log.println("set generalInfo");
  }
 
  /**
   * Get the TestInfo data.
   * @return the data
   */
  public final TestInfo getTestInfo() {
    return testInfo;
  }

  /**
   * Set the TestInfo data. 
   * @param newTestInfo the data to be set
   */
  public final void setTestInfo(TestInfo newTestInfo) {
    (ConvertTestInfo.getInstance()).setXml(newTestInfo, options);
    log.println("set testInfo");    
  }
 
  /**
   * Get the OrbCommand data.
   * @return the data
   */
  public final OrbCommand getOrbCommand() {
    return orbCommand;
  }

  /**
   * Set the OrbCommand data.
   * @param newOrbCommand the data to be set
   */
  public final void setOrbCommand(OrbCommand newOrbCommand) {
    (ConvertOrbCommand.getInstance()).setXml(newOrbCommand, options);
    log.println("set orbCommand");
  }
  
  /**
   * Get the EmailAccounts data.
   * @return the data
   */
  public final EmailAccounts getEmailAccounts() {
    return emailAccounts;
  }

  /**
   * Set the EmailAccounts data.
   * @param newAccounts the data to be set
   */
  public final void setEmailAccounts(EmailAccounts newAccounts) {
    (ConvertEmailAccounts.getInstance()).setXml(newAccounts, options);
    log.println("set emailAccounts");
  }
   
  /**
   * Get the AddressBook data.
   * @return the data
   */
  public final AddressBook getAddressBook() {
    return addressBook;
  }

  /**
   * Set the AddressBook data.
   * @param newAddressBook the data to be set
   */
  public final void setAddressBook(AddressBook newAddressBook) {
    (ConvertAddressBook.getInstance()).setXml(newAddressBook, options);
    log.println("set address book");
  }
    
  /**
   * Get the EmailClients data.
   * @return the data
   */
  public final EmailClients getEmailClients() {
    return emailClients;
  }

  /**
   * Set the EmailClients data.
   * @param newClients the data to be set
   */
  public final void setEmailClients(EmailClients newClients) {
    (ConvertEmailClients.getInstance()).setXml(newClients, options);
    log.println("set emailClients");
  }
    
  /**
   * Get the CryptoServices data.
   * @return the data
   */
  public final CryptoServices getCryptoServices() {
    return cryptoServices;
  }

  /**
   * Set the CryptoServices data.
   * @param newServices the data to be set
   */
  public final void setCryptoServices(CryptoServices newServices) {
    (ConvertCryptoServices.getInstance()).setXml(newServices, options);
    log.println("set cryptoServices");
  }
   
  /**
   * Get the RemoteIncomingServers data.
   * @return the data
   */
  public final RemoteIncomingServers getRemoteIncomingServers() {
    return remoteIncomingServers;
  }

  /**
   * Set the RemoteIncomingServers data.
   * @param newServers the data to be set
   */
  public final void setRemoteIncomingServers(
                      RemoteIncomingServers newServers) {
    (ConvertRemoteIncomingServers.getInstance()).setXml(newServers, options);
    log.println("set remoteIncomingServers");
  }
    
  /**
   * Get the RemoteOutgoingServers data.
   * @return the data
   */
  public final RemoteOutgoingServers getRemoteOutgoingServers() {
    return remoteOutgoingServers;
  }

  /**
   * Set the RemoteOutgoingServers data.
   * @param newServers the data to be set
   */
  public final void setRemoteOutgoingServers(
                      RemoteOutgoingServers newServers) {
    (ConvertRemoteOutgoingServers.getInstance()).setXml(newServers, options);
    log.println("set remoteOutgoingServers");
  }
    
  /**
   * Get the TigerIncomingServers data.
   * @return the data
   */
  public final TigerIncomingServers getTigerIncomingServers() {
    return tigerIncomingServers;
  }

  /**
   * Set the TigerIncomingServers data.
   * @param newServers the data to be set
   */
  public final void setTigerIncomingServers(
                      TigerIncomingServers newServers) {
    (ConvertTigerIncomingServers.getInstance()).setXml(newServers, options);
    log.println("set tigerIncomingServers");
  }
    
  /**
   * Get the TigerOutgoingServers data.
   * @return the data
   */
  public final TigerOutgoingServers getTigerOutgoingServers() {
    return tigerOutgoingServers;
  }

  /**
   * Set the TigerOutgoingServers data.
   * @param newServers the data to be set
   */
  public final void setTigerOutgoingServers(
                      TigerOutgoingServers newServers) {
    (ConvertTigerOutgoingServers.getInstance()).setXml(newServers, options);
    log.println("set tigerOutgoingServers");
  }
 
  /**
   * Get the headerInfo data.
   * @throws OptionsException if any option is faulty
   */
  private final void loadHeaderInfo() 
                     throws OptionsException {
    // options is null when the file was missing or unreadable. This step then only logs and leaves
    // headerInfo unchanged.
    if (options == null) {
      log.println("unable to load header because no options");
    } else {
      ConvertHeaderInfo convertHeaderInfo =
        ConvertHeaderInfo.getInstance();
      headerInfo = convertHeaderInfo.getHeaderInfo(options);
      boolean ok = false;
      if (headerInfo != null) {
        ok = true;
      }
      // ok only records in the log whether a header was found. A null headerInfo does not stop the
      // remaining steps.
      log.println("loaded headerInfo: " + ok);
    }
  } 
    
  /**
   * Get the generalInfo data.
   * @throws OptionsException if any option is faulty
   */
  private final void loadGeneralInfo() 
                     throws OptionsException {
    if (options == null) {
      log.println("unable to load generalInfo because no options");
    } else {
      ConvertGeneralInfo convertGeneralInfo =
        ConvertGeneralInfo.getInstance();
      generalInfo = convertGeneralInfo.getGeneralInfo(options);
      boolean ok = false;
      if (generalInfo != null) {
        ok = true;
      }
      log.println("loaded generalInfo: " + ok);
    }
  } 
    
  /**
   * Get the testInfo data.
   * @throws OptionsException if any option is faulty
   */
  private final void loadTestInfo() 
                     throws OptionsException {
    if (options == null) {
      log.println("unable to load testInfo because options == null");
    } else {
      ConvertTestInfo convertTestInfo =
        ConvertTestInfo.getInstance();
      // Null when the options have no TESTMAILSERVER element. There is no empty default, so the
      // log then shows false.
      testInfo = convertTestInfo.getTestInfo(options);
      boolean ok = false;
      if (testInfo != null) {
        ok = true;
      }
      log.println("loaded testInfo: " + ok);
    }
  } 
    
  /**
   * Get the orbCommand data.
   * @throws OptionsException if any option is faulty
   */
  private final void loadOrbCommand() 
                     throws OptionsException {
    if (options == null) {
      log.println("unable to load orbCommand because options == null");
    } else {
      ConvertOrbCommand convertOrbCommand =
        ConvertOrbCommand.getInstance();
      // Never null here, because an absent ORB element yields an empty OrbCommand. This step
      // therefore always logs true.
      orbCommand = convertOrbCommand.getOrbCommand(options);
      boolean ok = false;
      if (orbCommand != null) {
        ok = true;
      }
      log.println("loaded orbCommand: " + ok);
    }
  } 
    
  /**
   * Get the emailAccounts data.
   * @throws OptionsException if any option is faulty
   */
  private final void loadEmailAccounts() 
                     throws OptionsException {
    if (options == null) {
      log.println("unable to load emailAccounts because options == null");
    } else {
      ConvertEmailAccounts convertEmailAccounts =
        ConvertEmailAccounts.getInstance();
      emailAccounts = convertEmailAccounts.getEmailAccounts(options);
      boolean ok = false;
      if (emailAccounts != null) {
        ok = true;
      }
      log.println("loaded emailAccounts: " + ok);
    }
  } 
     
  /**
   * Get the address book data.
   * @throws OptionsException if any option is faulty
   */
  private final void loadAddressBook() 
                     throws OptionsException {
    if (options == null) {
      log.println("unable to load address book because options == null");
    } else {
      ConvertAddressBook convertAddressBook =
        ConvertAddressBook.getInstance();
      addressBook = convertAddressBook.getAddressBook(options);
      boolean ok = false;
      if (addressBook != null) {
        ok = true;
      }
      log.println("loaded address book: " + ok);
    }
  } 
    
  /**
   * Get the emailClients data.
   * @throws OptionsException if any option is faulty
   */
  private final void loadEmailClients() 
                     throws OptionsException {
    if (options == null) {
      log.println("unable to load emailClients because options == null");
    } else {
      ConvertEmailClients convertEmailClients =
        ConvertEmailClients.getInstance();
      emailClients = convertEmailClients.getEmailClients(options);
      boolean ok = false;
      if (emailClients != null) {
        ok = true;
      }
      log.println("loaded emailClients: " + ok);
    }
  } 
    
  /**
   * Get the cryptoServices data.
   * @throws OptionsException if any option is faulty
   */
  private final void loadCryptoServices() 
                     throws OptionsException {
    if (options == null) {
      log.println("unable to load cryptoServices because options == null");
    } else {
      ConvertCryptoServices convertCryptoServices =
        ConvertCryptoServices.getInstance();
      cryptoServices = convertCryptoServices.getCryptoServices(options);
      boolean ok = false;
      if (cryptoServices != null) {
        ok = true;
      }
      log.println("loaded cryptoServices: " + ok);
    }
  } 
   
  /**
   * Get the remoteIncomingServers data.
   * @throws OptionsException if any option is faulty
   */
  private final void loadRemoteIncomingServers() 
                     throws OptionsException {
    if (options == null) {
      log.println(
        "unable to load remoteIncomingServers because options == null");
    } else {
      ConvertRemoteIncomingServers convertRemoteIncomingServers =
        ConvertRemoteIncomingServers.getInstance();
      // Never null once options exists. A missing servers element or list yields an empty
      // collection.
      remoteIncomingServers =
        convertRemoteIncomingServers.getMailServers(options);
      boolean ok = false;
      if (remoteIncomingServers != null) {
        ok = true;
      }
      log.println("loaded remoteIncomingServers: " + ok);
    }
  } 

  /**
   * Get the remoteOutgoingServers data.
   * @throws OptionsException if any option is faulty
   */
  private final void loadRemoteOutgoingServers() 
                     throws OptionsException {
    if (options == null) {
      log.println(
        "unable to load remoteOutgoingServers because options == null");
    } else {
      ConvertRemoteOutgoingServers convertRemoteOutgoingServers =
        ConvertRemoteOutgoingServers.getInstance();
      // Never null once options exists, for the same reason as the incoming servers.
      remoteOutgoingServers =
        convertRemoteOutgoingServers.getMailServers(options);
     
      boolean ok = false;
      if (remoteOutgoingServers != null) {
        ok = true;
      }
      log.println("loaded remoteOutgoingServers: " + ok);
    }
  } 

  /**
   * Get the tigerIncomingServers data.
   * @throws OptionsException if any option is faulty
   */
  private final void loadTigerIncomingServers() 
                     throws OptionsException {
    if (options == null) {
      log.println(
        "unable to load tigerIncomingServers because options == null");
    } else {
      ConvertTigerIncomingServers convertTigerIncomingServers =
        ConvertTigerIncomingServers.getInstance();
      // Never null once options exists. A missing element yields an empty TigerIncomingServers.
      tigerIncomingServers =
        convertTigerIncomingServers.getMailServers(options);
     
      boolean ok = false;
      if (tigerIncomingServers != null) {
        ok = true;
      }
      log.println("loaded tigerIncomingServers: " + ok);
    }
  } 

  /**
   * Get the tigerOutgoingServers data.
   * @throws OptionsException if any option is faulty
   */
  private final void loadTigerOutgoingServers() 
                     throws OptionsException {
    if (options == null) {
      log.println(
        "unable to load tigerOutgoingServers because options == null");
    } else {
      ConvertTigerOutgoingServers convertTigerOutgoingServers =
        ConvertTigerOutgoingServers.getInstance();
      // Never null once options exists. A missing element yields an empty TigerOutgoingServers.
      tigerOutgoingServers =
        convertTigerOutgoingServers.getMailServers(options);
     
      boolean ok = false;
      if (tigerOutgoingServers != null) {
        ok = true;
      }
      log.println("loaded tigerOutgoingServers: " + ok);
    }
  } 

  /**
   * Read the options file. 
   * @param optionsPathname the fully qualified path to the options file
   * @return the read options
   */
  private final XML read(String optionsPathname) {
    XML newOptions = null;
    try {
      File optionsPath = new File(optionsPathname);
      // A missing file is not treated as an error. Null is returned and the load steps only log.
      if (optionsPath.exists()) {
        reader = new FileReader(optionsPathname);
        newOptions = new XML(reader);
        if (newOptions == null) {
          log.println("error reading options from file");
        } else {
          log.println("finished reading options from file");
        }
      } else {
        log.println(optionsPathname + " does not exist.");
      }
    } catch (Exception e) {
      log.println("Unable to read " + optionsPathname);
      log.print(e);
    }
    // Runs on both the success and the failure path, so the reader is closed whether or not
    // parsing succeeded.
    try {
      if (reader != null) {
        reader.close();
      }
    } catch (IOException ioe) {
      // A failed close is reported but does not change the returned options.
      IgnoredLog.getLog().print(ioe);
    }
    return newOptions;
  }

 /**
  * Clean up any resources.
  */
  protected final void finalize() throws Throwable {
    // A failure while closing is logged, not rethrown, so super.finalize still runs.
    try {
      if (reader != null) {
        reader.close();
      }
    } catch (Exception e) {
      log.print(e);
    }
    super.finalize();
  }
    
  /**
   * Initialize all class fields.
   */
  private final void initFields() {
    // Every component starts null, so the getters return null until loadOptions has filled them.
    options = null;
    reader = null;

    headerInfo = null;
    generalInfo = null;
    orbCommand = null;
    emailAccounts = null;
    emailClients = null;
    addressBook = null;
    cryptoServices = null;
    remoteIncomingServers = null;
    remoteOutgoingServers = null;
    tigerIncomingServers = null;
    tigerOutgoingServers = null;
    testInfo = null;
  }

  /**
   * Constructor.
   */
  ConvertOptions() {
     initFields();
  }
    
} // end class
