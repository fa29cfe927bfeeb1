/*
 * Describes one crypto engine setting: a scheme name, an active flag held as the text "true" or
 * "false", an implementation class name and an engine path. isOk requires a non-empty name, an
 * active value of either state text ignoring case, and a non-empty class name. These are checked
 * in that order and stop at the first failure. getClassname can fill in a class name from the
 * scheme name, and getKeyClassname derives a sibling class name from it.
 */
package com.solmevia.envelopes.io;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

public final
class CryptoService implements Constants {
	
    /**
     * Text stored by setActive(boolean); isActive and isActiveOk compare against these ignoring
     * case.
     */
    private static final String ActiveState    = "true";
    private static final String NotActiveState = "false";
    
    private static final Log log = new LogFile();
    
    /** encryption scheme - BC, GPG, or PGP */
    private String name;
    /** String version of active boolean */
    private String active;
    /** fully qualified class name of the implementation */
    private String classname;
    /** path to the crypto engine */
    private String executable;
    
    public final
    boolean isOk() {
        
        // Each later check runs only if the earlier ones passed, so the logs show only the first
        // failing part.
        boolean result = isNameOk();
        
        if( result == true ) {
            result = isActiveOk();
        }
        
        if( result == true ) {
            result = isClassnameOk();
        }
        
        if( name == null ) {
            log.println( "ok: " + result );
        }
        else {
            log.println( name + " is ok: " + result );
        }
        
        return result;
    }
    
    public final
    String getName() {
        
        return name;
    }
    
    public final
    void setName( String newName ) {
        
        name = newName;
        
        if( name == null ) {
            log.println( "set name to null" );
        }
        else {
            log.println( "set name: " + name );
        }
    }
    
    public final
    boolean isActive() {
        
        boolean result = false;
        
        // active must be non-null here; "TRUE" and "true" both count as active, and any other
        // text, including "", counts as not active.
        if( active.equalsIgnoreCase( ActiveState ) == true ) {
            result = true;
        }
        
        return result;
    }
    
    public final
    String getActive() {
        
        return active;
    }
    
    /**
     * Stores the text unchecked; only isOk tells whether it is one of the two state strings.
     */
    public final
    void setActive( String state ) {
        
        active = state;
        
        if( active == null ) {
            log.println( "set active to null" );
        }
        else {
            log.println( "set active: " + active );
        }
    }
    
    public final
    void setActive( boolean state ) {
        
        if( state == true ) {
            active = ActiveState;
        }
        else {
            active = NotActiveState;
        }
        
        log.println( "set " + name + " active: " + active );
    }
    
    public final
    String getClassname() {
        
        // Fills a default only when the field is null, so a service built with the default
        // constructor, whose classname is "", keeps "" until setClassname(null). The chosen name
        // is stored in the field for later calls; scheme names other than BC, GPG and PGP leave it
        // null.
        if( classname == null && name != null ) {
            log.println( "using default classname..." );
            if( name.equalsIgnoreCase( "BC" ) ) {
                classname = "com.solmevia.crypto.BCPlugin";
                log.println( name + ": " + classname );
            }
            else if( name.equalsIgnoreCase( "GPG" ) ) {
                classname = "com.solmevia.crypto.GPGPlugin";
                log.println( name + ": " + classname );
            }
            else if( name.equalsIgnoreCase( "PGP" ) ) {
                classname = "com.solmevia.crypto.PGPPlugin";
                log.println( name + ": " + classname );
            }
        }
        
        return classname;
    }
    
    public final
    void setClassname( String className ) {
        
        classname = className;
        
        if( classname == null ) {
            log.println( "set classname to null" );
        }
        else {
            log.println( "set classname: "+ classname );
        }
    }
    
    public final
    String getKeyClassname() {
    	
        String result = null;
        
        String classname = getClassname();
        
        // Inserts a "key" package before the simple class name: "com.solmevia.crypto.BCPlugin"
        // splits at the last dot into "com.solmevia.crypto" and ".BCPlugin", giving
        // "com.solmevia.crypto.key.BCPlugin". A name without a dot yields null, and getClassname
        // must not return null here.
        int dotPtr = classname.lastIndexOf( '.' );
        if( dotPtr != -1 ) {
            result = classname.substring( 0, dotPtr )+ "."+ "key"+ classname.substring( dotPtr );
            log.println( "keyClassname: "+ result );
        }
        
        return result;
    }
    
    public final
    String getExecutable() {
        
        return executable;
    }
    
    public final
    void setExecutable( String program ) {
        
        executable = program;
        
        if( executable == null ) {
            log.println( "set executable to null" );
        }
        else {
            log.println( "set executable: " + executable );
        }
    }
    
    private final
    boolean isNameOk() {
        
        boolean result = true;
        
        if( name != null && name.length() > 0 ) {
            result = true;
        }
        else {
            result = false;
        }
        
        log.println( name + " is ok: " + result );
        
        return result;
    }
    
    private final
    boolean isActiveOk() {
        
        boolean result = true;
        
        if( active != null && (active.equalsIgnoreCase( ActiveState ) == true || active.equalsIgnoreCase( NotActiveState ) == true) ) {
            result = true;
        }
        else {
            result = false;
        }
        
        log.println( active + " is ok: " + result );
        
        return result;
    }
    
    private final
    boolean isClassnameOk() {
        
        boolean result = true;
        
        // Reads the field, not getClassname, so a default counts only if getClassname was called
        // before isOk.
        if( classname != null && classname.length() > 0 ) {
            result = true;
        }
        else {
            result = false;
        }
        
        log.println( classname + " is ok: " + result );
        
        return result;
    }
    
    private final
    void initFields() {
        
        name     = null;
        active   = null;
        classname = null;
        executable = null;
    }
    
    public
    CryptoService() {
        
        initFields();
        
        // Empty strings rather than nulls, so a fresh service fails isOk until a name, state and
        // class name are set.
        name   = "";
        active = "";
        classname = "";
        executable = "";
    }
    
    public
    CryptoService( CryptoService service ) {
        
        initFields();
        
        name   	  = service.getName();
        active 	  = service.getActive();
        // Reading through getClassname also stores a default class name in the source service when
        // its own field is null.
        classname = service.getClassname();
        executable = service.getExecutable();
    }
}
