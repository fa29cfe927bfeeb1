package com.solmevia.envelopes.control;

import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.envelopes.io.GeneralInfo;
import com.solmevia.envelopes.io.PreconfigOptions;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.util.List;

/**
 * Puts the test options in the data directory and configures them like
 * the options. When Kaffe was found, the test options run the server with it.
 */
public final class ConfigTestOptions implements ControlConstants {

    private static final String TestOptionsFilename = "options.test.xml";

    private static final Log log = new LogFile();

    private String kaffeFullpath;

    /**
     * Get the name of the test options file in the data directory.
     */
    public static final String getFilename() {
        return TestOptionsFilename;
    }

    /**
     * Copy the test options template from the install directory into the data directory.
     */
    public final boolean copyTemplate( String appDir ) {
        boolean ok = PreconfigOptions.getInstance().copyTemplate( appDir, getFilename() );
        log.println( "copied test options template: " + ok );
        return ok;
    }

    /**
     * Set the Kaffe program the test options run the server with; null or empty for none.
     */
    public final void setKaffeFullpath( String fullpath ) {
        kaffeFullpath = fullpath;
        log.println( "kaffe: " + kaffeFullpath );
    }

    /**
     * Configure the general options of the test options and save them.
     * @param appDir the directory Envelopes is installed in
     * @param args the command line that starts the server, or null
     */
    public final boolean configure( String appDir, List args ) {
        boolean ok = false;
        try {
            EnvelopesOptions testOptions = new EnvelopesOptions( getFilename() );
            GeneralInfo generalInfo = testOptions.getGeneralInfo();
            ConfigGeneralInfo.configure( generalInfo, appDir, args );
            List commandLine = generalInfo.getCommandLine();
            if ( kaffeFullpath != null && kaffeFullpath.length() > 0
                    && commandLine != null && !commandLine.isEmpty() ) {
                commandLine.set( 0, kaffeFullpath );
                generalInfo.setCommandLine( commandLine );
            }
            ok = testOptions.setOptions();
            testOptions.closeOptions();
        } catch ( Exception e ) {
            log.print( e );
        }
        log.println( "configured test options: " + ok );
        return ok;
    }

    public ConfigTestOptions() {
        kaffeFullpath = null;
    }
}
