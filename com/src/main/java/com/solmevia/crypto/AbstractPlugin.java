package com.solmevia.crypto;

import com.valbeza.runtime.OS;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;

/**
 * The parts all crypto plugins share: the name, the plugin version,
 * and the crypto program's executable.
 * <p>
 * The executable is kept per crypto program (BC, GPG, PGP), so the
 * crypto service and the key service of one program use the same one.
 */
public abstract class AbstractPlugin
    implements CryptoService, Constants
{
    private static final String PluginSuffix = "Plugin";

    private static Log log = new LogFile();

    /** The executables set, by short service name. */
    private static Map executables = new HashMap();


    //  ----------------------------------------------------------
    public String getName() throws CryptoException {
        return getClass().getName();
    }


    //  ----------------------------------------------------------
    public String getPluginVersion() throws CryptoException {
        return PluginVersion;
    }


    //  ----------------------------------------------------------
    /**
     *  Set the crypto program to run. An empty name or null
     *  restores the default executable.
     */
    public void setExecutable( String executable ) {
        synchronized ( executables ) {
            if ( executable == null || executable.trim().length() <= 0 ) {
                executables.remove( getServiceName() );
            }
            else {
                executables.put( getServiceName(), executable.trim() );
            }
        }
        log.println( getServiceName() + " executable: " + getExecutable() );
    }


    //  ----------------------------------------------------------
    /**
     *  Return the crypto program to run: the one set, or the default.
     */
    public String getExecutable() {
        String executable;

        synchronized ( executables ) {
            executable = (String) executables.get( getServiceName() );
        }
        if ( executable == null ) {
            executable = getDefaultExecutable();
        }

        return executable;
    }


    //  ----------------------------------------------------------
    /**
     *  Return the crypto program run when none is set, or null
     *  if the service runs no program.
     */
    public abstract String getDefaultExecutable();


    //  ----------------------------------------------------------
    /**
     *  Return the public key rings of the service.
     */
    abstract PGPPublicKeyRingCollection getPublicKeyRings() throws CryptoException;


    //  ----------------------------------------------------------
    /**
     *  Return the secret key rings of the service that can be had
     *  with the passphrase. A service that keeps its secret keys to
     *  its program has none to give.
     */
    PGPSecretKeyRingCollection getSecretKeyRings( String passphrase ) throws CryptoException {
        throw new CryptoException( getServiceName() + " does not give out its secret keys" );
    }


    //  ----------------------------------------------------------
    /**
     *  Return whether the encrypted data holds a signature, opening
     *  it with the service's secret keys and the passphrase.
     */
    boolean isSignedInside( byte[] data, String passphrase ) throws CryptoException {
        return OpenPGP.read( new OpenPGP( this ).unwrap( data, passphrase ) ).isSigned();
    }


    //  ----------------------------------------------------------
    /**
     *  Return the IDs of the keys whose secret keys the service holds.
     *
     *  @return a Set of Long
     */
    Set getSecretKeyIDs() throws CryptoException {
        return OpenPGP.getKeyIDs( getSecretKeyRings( null ) );
    }


    //  ----------------------------------------------------------
    /**
     *  Return the short name of the crypto program, such as "GPG":
     *  the class name without its package and "Plugin".
     */
    protected String getServiceName() {
        return getServiceName( getClass().getName() );
    }


    //  ----------------------------------------------------------
    /**
     *  Return the path of a folder in the user's home, making it
     *  (readable by the user only) if needed.
     */
    protected static String getUserDirname( String dirname ) {
        File dir = new File( System.getProperty( "user.home" ), dirname );
        if ( !dir.exists() ) {
            OS.mkdirs( dir, "700" );
        }

        return dir.getPath();
    }


    //  ----------------------------------------------------------
    /**
     *  Return the short name of the service of the named class.
     */
    public static String getServiceName( String className ) {
        String name = className.substring( className.lastIndexOf( '.' ) + 1 );
        if ( name.endsWith( PluginSuffix ) ) {
            name = name.substring( 0, name.length() - PluginSuffix.length() );
        }

        return name;
    }

} // End AbstractPlugin
