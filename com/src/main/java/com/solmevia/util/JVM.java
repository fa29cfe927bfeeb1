/*
 * Static helpers that read JVM system properties and write diagnostics about the runtime to a
 * LogFile. The vendor and runtime version are read once under the class lock and then cached. The
 * logging methods report the system properties and walk the class loader chains, listing the
 * packages each loader can see.
 */
package com.solmevia.util;

import com.solmevia.io.LogFile;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.Properties;

/**
    Static methods specific to the JVM that may be of
    general use to other classes.
 */
public class JVM {
    /**
     * These are the substrings searched for in java.vendor, and also the reduced values
     * getCurrentVendor returns.
     */
    protected static final String Sun = "Sun";
    protected static final String Apple = "Apple";

    private static final String Indent = "    ";

    static LogFile log = new LogFile();
 
    private static String runtimeVersion = null;
    private static String jvmVendor = null;

    /**
     * A vendor string containing "Sun" or "Apple" is reduced to that word, and any other string is
     * kept as is. A missing property becomes an empty string.
     */
    public static synchronized String getCurrentVendor() {
	// get the current vendor only once
	if ( jvmVendor == null ) {
	    final String JavaVendorPropertyName = "java.vendor";
	    String vendor = System.getProperty( JavaVendorPropertyName );

	    if ( vendor == null ) {
		jvmVendor = "";
	    } else if( vendor.indexOf( Sun ) >= 0 ) {
		jvmVendor = Sun;
	    } else if( vendor.indexOf( Apple ) >= 0 ) {
		jvmVendor = Apple;
	    } else {
		jvmVendor = vendor;
	    }

	    log.println( "jvmVendor: " + jvmVendor );
	}

	return jvmVendor;
    } 

    /**
        Log all the JVM system properties.
     */
    public static void logSystemProperties() {
	Properties props = System.getProperties();
	Enumeration e = props.propertyNames();

	log.println( "System properties" );

	while ( e.hasMoreElements() ) {
	    String name = (String)e.nextElement();
	    log.println( Indent + name + " = " + props.getProperty( name ) );
	}
    }

    /**
     * Logs the application loader and its ancestors until the chain ends, repeats or reaches the
     * system loader, so that loader is not logged twice. It then logs the system loader and its
     * ancestors.
     */
    public static void logClassLoaders() {
        // log all class loaders
        Class c = JVM.class;
        ClassLoader appClassLoader = c.getClassLoader();
        ClassLoader systemClassLoader = ClassLoader.getSystemClassLoader();

        // log the application class loader
        if ( appClassLoader == null ) {
            log.println( "Warning: no application classloader" );
        } else {
            logClassLoader( "application classloader", appClassLoader );

            // get the parents of the application class loader
            ClassLoader previousParent = null;
            ClassLoader parent = appClassLoader.getParent();
            while ( parent != null  &&  parent != previousParent  &&  parent != systemClassLoader ) {
                logClassLoader( "intermediate application classloader", parent );
                previousParent = parent;
		parent = parent.getParent();
            }
        }

        // log the system class loader
        logClassLoader( "system classloader", systemClassLoader );
        ClassLoader parent = systemClassLoader.getParent();

        // get the parents of the system class loader, which should include the bootstrap class loader
        ClassLoader previousParent = null;
        while ( parent != null  &&  parent != previousParent  &&  parent != systemClassLoader ) {
            // The last loader in the chain, whose parent is null or itself, is labelled bootstrap,
            // and every earlier one is labelled intermediate.
            ClassLoader nextParent = parent.getParent();
            if ( nextParent == null  ||  nextParent == parent ) {
                logClassLoader( "bootstrap classloader", parent );
            } else {
                logClassLoader( "intermediate system classloader", parent );
            }
            parent = nextParent;
        }
    }

    /**
     * A null name becomes "unspecified classloader", and a null loader is reported as not found
     * without listing packages.
     */
    public static void logClassLoader( String name, ClassLoader loader ) {
        String classLoaderName = name;
        if ( classLoaderName == null ) classLoaderName = "unspecified classloader";
        if ( loader == null ) {
            log.println( classLoaderName + ": not found" );
        } else {
            log.println( classLoaderName + ": " + loader.getClass().getName() );

            // gives access to the packages known to the given loader
            class LocalLoader extends ClassLoader {
                public void logPackages() {
                    Package[] packages = getPackages();
                    if ( packages.length > 0 ) {
                        log.println( Indent + "packages:" );
                        for ( int i = 0; i < packages.length; i++ ) {
                            log.println( Indent + Indent + packages[i].toString() );
                        }
                    }
                }

                public LocalLoader( ClassLoader parent ) {
                    super( parent );
                }
            }

            // the class loader should have access to at least its own class
            final class LocalPrivilegedAction implements PrivilegedAction {
                private ClassLoader loader;
                public Object run() {
                    (new LocalLoader( loader )).logPackages();
                    return null;
                }
                public LocalPrivilegedAction( ClassLoader loader ) {
                    this.loader = loader;
                }
            };

            // An installed security manager can refuse the construction of a ClassLoader subclass,
            // so the construction runs inside doPrivileged with this class's own permissions.
            AccessController.doPrivileged( new LocalPrivilegedAction( loader ) );
        }
    }

    /**
     * Read once under the class lock and cached, and a missing property becomes an empty string.
     */
    public static synchronized String getRuntimeVersion() {
	// get the version only once
	if ( runtimeVersion == null ) {
	    final String JavaRuntimePropertyName = "java.runtime.version";
	    runtimeVersion = System.getProperty( JavaRuntimePropertyName );
	    if ( runtimeVersion == null ) runtimeVersion = "";

            log.println( "runtime version: " + runtimeVersion );
	}

	return runtimeVersion;
    } 
}
