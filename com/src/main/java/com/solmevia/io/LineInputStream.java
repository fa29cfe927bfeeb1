package com.solmevia.io;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Read an input stream line by line, as Strings or as raw bytes.
 * <p>
 * A line ends with LF; a CR just before the LF is part of the line
 * ending too. Bytes are read one at a time, so nothing past the end
 * of a line is taken from the underlying stream (a protocol may
 * change the stream, for example to TLS, after any line).
 */
public class LineInputStream extends FilterInputStream
{
    private static final int CR = '\r';
    private static final int LF = '\n';


    //  ----------------------------------------------------------
    /**
     *  Read the next line.
     *
     *  @return The line without its line ending, or null at the end
     *          of the stream.
     */
    public String readLine() throws IOException {
        byte [] bytes = readLineBytes();
        return ( bytes == null ) ? null : new String( bytes );
    }


    //  ----------------------------------------------------------
    /**
     *  Read the next line as bytes.
     *
     *  @return The line's bytes without its line ending, or null at
     *          the end of the stream.
     */
    public byte [] readLineBytes() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b = in.read();

        if ( b < 0 ) {
            lineBytes = null;
        }
        else {
            while ( b >= 0 && b != LF ) {
                line.write( b );
                b = in.read();
            }

            lineBytes = line.toByteArray();
            int length = lineBytes.length;
            if ( length > 0 && lineBytes[ length - 1 ] == CR ) {
                byte [] shorter = new byte[ length - 1 ];
                System.arraycopy( lineBytes, 0, shorter, 0, length - 1 );
                lineBytes = shorter;
            }
        }

        return lineBytes;
    }


    //  ----------------------------------------------------------
    /**
     *  Return the raw bytes of the last line read, without its line
     *  ending, or null if no line has been read.
     */
    public byte [] getLineBytes() {
        return lineBytes;
    }


    //  ==========================================================
    //  Members
    //  ==========================================================

    private byte [] lineBytes;


    //  ==========================================================
    //  Constructors
    //  ==========================================================

    //  ----------------------------------------------------------
    public LineInputStream( InputStream in ) {
        super( in );
    }

} // End LineInputStream
