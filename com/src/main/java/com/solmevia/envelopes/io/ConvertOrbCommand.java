package com.solmevia.envelopes.io;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.util.XML;

/**
 * Reads and writes orb commands.
 */
final class ConvertOrbCommand implements com.solmevia.envelopes.server.Constants {

  /** Logging support. */
  private static final Log log = new LogFile();
  
  private static ConvertOrbCommand instance = null;

  // PUBLIC ACCESS

  /**
   * Get the singleton instance of ConvertOrbCommand.
   * @return the singleton
   */
  public static final synchronized ConvertOrbCommand getInstance() {
    // Created on first use. The method is synchronized, so concurrent first calls still create
    // only one instance.
    if (instance == null) {
      instance = new ConvertOrbCommand();
    }
    return instance;
  }

  /**
   * Get the OrbCommand data from the options XML document.
   * @param options the options
   * @return the converted orb command or an empty one if none exists
   * @throws OptionsException if the orb command is invalid
   */
  public final OrbCommand getOrbCommand(XML options)
                          throws OptionsException {
    // Returned as is when options or the ORB element is absent. Only getCommand marks the result
    // inited.
    OrbCommand orb = new OrbCommand();
    if (options != null) {
      XML orbOptions = options.getChild("ORB");
      if (orbOptions != null) {
        orb = getCommand(orbOptions);
      }
    }
    return orb;
  }
   
  /**
   * Set the OrbCommand.
   * @param orb the OrbCommand
   * @param optionsXml the options XML document to be updated
   */
  public final void setXml(OrbCommand orb, XML optionsXml) {
    XML orbXml = null;
    // Any existing ORB element is removed first. At most one is kept, and passing a null orb
    // clears it.
    XML orbOptions = optionsXml.getChild("ORB");
    if (orbOptions != null) {
      optionsXml.deleteChild(orbOptions);
    }
    if (orb != null) {
      // do not add an orb comand with a null command
      orbXml = getOrbXml(orb);
      // Null when the command is null. The options then end up with no ORB element at all.
      if (orbXml != null) {
        optionsXml.addChild(orbXml);
      }
    }
  }
  
  // PRIVATE OPERATIONS

  /**
   * Get the command.
   * @param orbOptions the XML document of orb options
   * @return an instance of OrbCommand
   * @throws OptionsException if any option is invalid
   */
  private final OrbCommand getCommand(XML orbOptions)
                             throws OptionsException {
    OrbCommand orb = new OrbCommand();
    // The command and ARG pass the same start-command check. The first invalid value throws, and
    // no OrbCommand is returned.
    String command = orbOptions.getValue("STARTSERVERCOMMAND");
    ValidateOptions validate = ValidateOptions.getInstance();
    boolean ok = validate.isStartCommandValid(command);
    if (ok) {
      orb.setCommand(command);
      log.println("get command: " + command);
    } else {
      log.println("start command corrupt: " + command);
      throw new OptionsException("STARTSERVERCOMMAND=\"" + command + "\"");
    }
    String arg = orbOptions.getValue("ARG");
    ok = validate.isStartCommandValid(arg);
    if (ok) {
      orb.setArg(arg);
      log.println("get arg: " + arg);
    } else {
      log.println("orb arg corrupt: " + arg);
      throw new OptionsException("ARG=\"" + arg + "\"");
    }
    // Reached only when both values passed validation.
    orb.setInited(true);
    return orb;
  }


  /**
   * Get the XML orb options user data.
   * @param orb encapsulates orb options
   * @return the orb XML element, or null if the command is null
   */
  private final XML getOrbXml(OrbCommand orb) {
    XML orbXml = null;
    String command = orb.getCommand();
    if (command != null) { // command is minimum data of interest
      // do not write the orb command if command is null
      orbXml = new XML("ORB");
      orbXml.setValue("STARTSERVERCOMMAND", command);
      log.println("set command: " + command);
      
      // last argument to the command
      String arg = orb.getArg();
      // ARG is optional on write. Only STARTSERVERCOMMAND is required to produce an ORB element.
      if (arg != null) {
        orbXml.setValue("ARG", arg);
        log.println("set arg: " + arg);
      }
    }
    return orbXml;
  }
    
  /**
   * Constructor.
   * Hidden by singleton pattern.
   */
  private ConvertOrbCommand() {
    super();
  }
    
} // end class
