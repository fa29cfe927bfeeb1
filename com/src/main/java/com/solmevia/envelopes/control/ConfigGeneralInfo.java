package com.solmevia.envelopes.control;

import com.valbeza.util.PropertyList;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.envelopes.io.GeneralInfo;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.io.File;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Configures the general options: the install and data directories,
 * the command line that starts the Envelopes server, and the version.
 * <p>
 * The restarter runs the command line in the install directory.
 */
public final class ConfigGeneralInfo implements ControlConstants {

    private static final String ServerMain = "com.solmevia.envelopes.server.Main";

    private static final Log log = new LogFile();

    /**
     * Configures the general options for Envelopes installed in the given directory.
     * @param generalInfo the general options to configure
     * @param appDir the directory Envelopes is installed in
     * @param args the command line that starts the server; null or empty
     *             for a command line that runs it with this program's Java
     */
    public static final void configure( GeneralInfo generalInfo, String appDir, List args ) {
        if ( generalInfo == null ) {
            log.println( "no general info to configure" );
        } else {
            generalInfo.setInstallationDirname( appDir );
            generalInfo.setDataDirname( EnvelopesOptions.getEnvelopesDataDir().getPath() );
            configureArgs( generalInfo, args );
            configureVersion( generalInfo );
            log.println( "configured general info for " + appDir );
        }
    }

    /**
     * Sets the command line that starts the Envelopes server.
     * Without arguments, the server runs with the Java and home folder of
     * this program, and the jars in the install directory's lib folder
     * (else this program's class path).
     */
    public static final void configureArgs( GeneralInfo generalInfo, List args ) {
        List commandLine = new Vector();
        if ( args != null && !args.isEmpty() ) {
            commandLine.addAll( args );
        } else {
            File javaBin = new File( System.getProperty( "java.home" ), "bin" );
            commandLine.add( new File( javaBin, "java" ).getPath() );
            commandLine.add( "-Duser.home=" + new File( System.getProperty( "user.home" ) ).getAbsolutePath() );
            commandLine.add( "-cp" );
            commandLine.add( getClassPath( generalInfo.getInstallationDirname() ) );
            commandLine.add( ServerMain );
        }
        generalInfo.setCommandLine( commandLine );
        log.println( "command line: " + commandLine );
    }

    /**
     * Sets the version from the install directory's JExpress/version.txt,
     * if it is there.
     */
    public static final void configureVersion( GeneralInfo generalInfo ) {
        String installDirname = generalInfo.getInstallationDirname();
        if ( installDirname != null && installDirname.length() > 0 ) {
            File versionFile = new File( new File( installDirname, "JExpress" ), "version.txt" );
            if ( versionFile.exists() ) {
                PropertyList properties = new PropertyList();
                properties.load( versionFile );
                String version = properties.getProperty( "packageVersion", "" ).trim();
                if ( version.length() > 0 ) {
                    generalInfo.setVersion( version );
                }
            }
        }
        log.println( "version: " + generalInfo.getVersion() );
    }

    /**
     * Get the jars in the install directory's lib folder, or else this
     * program's class path with each entry made absolute, as the server
     * runs in the install directory.
     */
    private static final String getClassPath( String installDirname ) {
        if ( installDirname != null && installDirname.length() > 0 ) {
            File libDir = new File( installDirname, "lib" );
            if ( libDir.isDirectory() ) {
                return new File( libDir, "*" ).getPath();
            }
        }
        StringBuffer classPath = new StringBuffer();
        StringTokenizer entries = new StringTokenizer(
                System.getProperty( "java.class.path", "" ), File.pathSeparator );
        while ( entries.hasMoreTokens() ) {
            if ( classPath.length() > 0 ) {
                classPath.append( File.pathSeparatorChar );
            }
            classPath.append( new File( entries.nextToken() ).getAbsolutePath() );
        }
        return classPath.toString();
    }

    private ConfigGeneralInfo() {
    }
}
