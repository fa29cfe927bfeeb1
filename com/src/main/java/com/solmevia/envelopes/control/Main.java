package com.solmevia.envelopes.control;

import com.solmevia.crypto.FatalError;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.io.LogFile;

import java.io.File;

/**
 * Starts the control panel.
 * <p>
 * usage: Main [options file]
 * <p>
 * Without an options file, the control panel uses options.xml in the data
 * directory. Its logs go to the data directory's logs/control folder.
 * It runs from the directory Envelopes is installed in.
 */
public final class Main {

    public static void main( String[] args ) {
        LogFile.setLogsDirectory( DirFilesUtil.getInstance().getControlLogDirname() );

        // errors the crypto programs can't handle are reported, not fatal
        FatalError.setHandler( new TrapFatalError() );

        String optionsPath;
        if ( args.length > 0 && args[0].length() > 0 ) {
            optionsPath = args[0];
        } else {
            optionsPath = new File( EnvelopesOptions.getEnvelopesDataDir(), "options.xml" ).getPath();
        }

        // the control panel waits and asks questions, so it runs in this
        // thread, not in the Swing event thread
        new ControlPanel( optionsPath ).run();
    }

    private Main() {
    }
}
