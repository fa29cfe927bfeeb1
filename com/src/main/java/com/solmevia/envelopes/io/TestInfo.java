/*
 * Holds the command that starts a server and reports whether it was edited after setup. Before
 * setInited(true), setCommand stores values without marking a change; afterwards each call sets
 * the flag that changed() reports.
 */
package com.solmevia.envelopes.io;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

public final class TestInfo {


    // class global variables:
    private static final Log log = new LogFile();




    // instance variables:
    private String startServerCommand;
    private boolean inited;
    private boolean dataChanged;




    // instance methods:

    public final String getCommand() {
    return startServerCommand;
    }

    public final void setCommand(String newStartServerCommand) {
    log.println("startServerCommand: " + newStartServerCommand);

    startServerCommand = newStartServerCommand;
    // Only calls made while inited is true mark a change, and setInited never clears an existing
    // flag.
    if (inited) dataChanged = true;
    }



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
    startServerCommand = null;
    inited = false;
    dataChanged = false;
    }

    public TestInfo() {
    this_();
    }

} // end TestInfo
