package com.solmevia.util;

import java.util.List;
import java.util.Vector;

/**
    Parser that doesn't parse much.

    Primary use is to pull off tokens from front of string.
 */
public class PicoParser {
    // Default to the space character
    static final String Space = " ";

    private String delimiter;

    // The rest of the string still to be parsed.
    private String s;

    /**
     * Replaces the text still to be parsed; the delimiter is kept.
     */
    public void setString( String s ) {
	this.s = s;
    }

    public boolean matches( String t )
    {
	// Throws NullPointerException if the remaining text is null, as do the other matchers.
	return s.equalsIgnoreCase( t );
    }

    public boolean startMatches( String prefix )
    {
	return s.toLowerCase().startsWith( prefix.toLowerCase() );
    }

    public boolean endMatches( String suffix )
    {
	return s.toLowerCase().endsWith( suffix.toLowerCase() );
    }

    public String nextToken()
    {
	return nextToken( delimiter );
    }

    public String nextToken( String delimiter )
    {
	String t = null;

	// Null or empty remaining text returns null, which is what ends toList.
	if ( s != null  &&  s.length() > 0 ) {
	    int i = s.indexOf( delimiter );
	    if ( i >= 0 ) {
		// A leading delimiter yields an empty first token; " a b" gives "" and then "a".
		t = s.substring( 0, i );
		s = s.substring( i + delimiter.length() );
		// Get rid of extra delimiters in case there is more than one
		// between each token.
		while ( s.indexOf( delimiter ) == 0 ) {
		    s = s.substring( delimiter.length() );
		}
	    } else {
		// No delimiter is left, so the rest is the last token and the text becomes empty.
		t = s;
		s = "";
	    }
	}

	return t;
    }

    public String trim() {
	s = s.trim();
	return s;
    }

    /**
     * Narrows the remaining text in place and returns the new text.
     */
    public String substring( int start, int end ) {
	s = s.substring( start, end );
	return s;
    }

    public int length()
     {
	return s.length();
    }

    public String toString()
     {
	return s;
    }

    /**
     * Consumes the parser; afterwards the remaining text is empty.
     */
    public List toList() {
	List list = new Vector();

	String string = nextToken();
	while( string != null ) {
	    list.add( string );
	    string = nextToken();
	}

	return list;
    }

    public String[] toArray() {
	String[] EmptyStringArray = new String[0];
	List list = toList();

	return (String[])list.toArray( EmptyStringArray );
    }

    public String getDelimiter() {
	return delimiter;
    }

    public void setDelimiter( String delimiter ) {
	this.delimiter = delimiter;
    }

    private final void initFields() {
	delimiter = Space;
    }

    public PicoParser( String s ) {
	initFields();
	this.s = s;
    }

    public PicoParser( String s, String delimiter ) {
	initFields();
	this.s = s;
	this.delimiter = delimiter;
    }
}
