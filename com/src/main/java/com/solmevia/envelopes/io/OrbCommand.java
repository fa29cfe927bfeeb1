package com.solmevia.envelopes.io;

import com.valbeza.runtime.OS;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.io.File;

public final class OrbCommand {

    // class global variables:
    private static final Log log = new LogFile();

    // instance variables:
    private String command;
    private String arg;
    private boolean inited;
    private boolean dataChanged;




    // instance methods:

    public final String getCommand() {
    return command;
    }

    public final void setCommand(String newCommand) {
    log.println("command: " + newCommand);

    command = newCommand;
    if (inited) dataChanged = true;
    }

    public final String getArg() {
    return arg;
    }

    public final void setArg(String newArg) {
    log.println("arg: " + newArg);

    arg = newArg;
    if (inited) dataChanged = true;
    }






















    /**
     * Replace the tnameserv program in the command with the
     * full pathname of tnameserv in java's bin directory.
     */

    public final void configCommand() {
        if (command == null || command.length() <= 0) {
            log.println("Nothing to configure; command not defined. ");
        } else {
            String TNameServe = "tnameserv";
            int startIndex = command.indexOf(TNameServe);
            if (startIndex == -1) {
                log.println("Unable to configure command: " + command);
            } else {
                int endIndex = startIndex + TNameServe.length();
                if (OS.isWindows() && command.regionMatches(true, endIndex, ".exe", 0, ".exe".length())) {
                    endIndex += ".exe".length();
                }

                StringBuffer program = new StringBuffer();

                // Manually configure the program pathname.
                // Get Java's bin directory.
                program.append(PreconfigOptions.getInstance().getJavaHomeDirname());
                program.append(File.separator);
                program.append(TNameServe);

                // Add an extension for the platform's program file type.
                if (OS.isWindows()){
                    program.append(".exe");
                }

                String startCommand = program.toString();
                if (startCommand.indexOf(' ') != -1) {
                    startCommand = PreconfigOptions.getInstance().getQuotedFilename(startCommand);
                }

                command = startCommand + command.substring(endIndex);
                if (inited) dataChanged = true;
            } // end if we found tnameserv in the command
        } // end if command not defined
    } // end configCommand




















































    public final boolean changed() {
    log.println("changed: " + dataChanged);

    return dataChanged;
    }

    public final void setInited(boolean init) {
    inited = init;

    log.println("inited");
    }



    // constructors:
    private final void this_() {
    command = null;
    arg = null;
    inited = false;
    dataChanged = false;
    }

    public OrbCommand() {
    this_();
    }

} // end OrbCommand
