package com.solmevia.envelopes.io;

import com.solmevia.util.XML;

/**
 *  Converts test information to and from an Options DOM document. 
 */
final class ConvertTestInfo implements com.solmevia.envelopes.server.Constants {
    
  private static ConvertTestInfo instance = null;

  /**
   * Constructor.
   * Hidden by singleton pattern.
   */
  private ConvertTestInfo() {
    super();
  }

  /**
   * Get the one instance of ConvertTestInfo.
   * @return the singleton
   */
  public static final synchronized ConvertTestInfo getInstance() {
    // Created on first use. The method is synchronized, so concurrent first calls still create
    // only one instance.
    if (instance == null) {
      instance = new ConvertTestInfo();
    }
    return instance;
  }

  /**
   * Get the TestInfo from the supplied options. 
   * @param options the XML doc
   * @return the TestInfo
   * @throws OptionsException if the options are inaccurate
   */
  public final TestInfo getTestInfo(XML options)
                          throws OptionsException {
    // Null unless a TESTMAILSERVER element exists. Unlike the orb command, there is no empty
    // default.
    TestInfo info = null;
    if (options != null) {
      XML child = options.getChild("TESTMAILSERVER");
      if (child != null) {
        info = getInfo(child);
      }
    }
    return info;
  }

  /**
   * Set the TestInfo.
   * @param info the TestInfo
   * @param options the XML document to set
   * @return the supplied XML document
   */
  public final XML setXml(TestInfo info, XML options) {
    // The old element is always removed, so passing a null info clears the test settings.
    XML child = options.getChild("TESTMAILSERVER");
    if (child != null) {
      options.deleteChild(child);
    }
    if (info != null) {
      XML newChild = getTestXml(info);
      if (newChild != null) {
        options.addChild(newChild);
      }
    }
    return options;
  }

  // PRIVATE OPERATIONS

  /**
   * Get the test information from the supplied options. 
   * @param optionsChild the XML doc
   * @return the TestInfo
   * @throws OptionsException if the options are inaccurate
   */
  private final TestInfo getInfo(XML optionsChild)
              throws OptionsException {
    TestInfo info = new TestInfo();
    String command = optionsChild.getValue("STARTSERVERCOMMAND");
    ValidateOptions validate = ValidateOptions.getInstance();
    // Validation runs on the raw value, even when it is null or empty.
    boolean ok = validate.isStartCommandValid(command);
    if (ok) {
      // A null or empty command is not stored. The TestInfo is still marked inited and keeps its
      // default command.
      if ((command != null) && (command.length() > 0)) {
        info.setCommand(command);
      }
      info.setInited(true);
      return info;
    } else {
      throw new OptionsException("STARTSERVERCOMMAND=\""
                                 + command + '"');
    } 
  }

  /**
   * Get the XML document of the test information from the supplied options. 
   * @param info the TestInfo to set
   * @return the updated XML doc
   */
  private final XML getTestXml(TestInfo info) {
    XML xml = new XML("TESTMAILSERVER");
    if (xml != null) {
      String command = info.getCommand();
      // A null command is written as an empty value. getInfo does not store a null or empty
      // command, so it reads back as unset.
      if (command == null) {
        command = "";
      }
      xml.setValue("STARTSERVERCOMMAND", command);
    }
    return xml;
  }

  
} // end class
