package com.solmevia.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copy streams.
 */
public class Streamer
{
    private static final int BufferSize = 8192;


    //  ----------------------------------------------------------
    /**
     *  Copy the input stream to the output stream until the end of
     *  the input, flushing the output after each block so a pipe
     *  passes data on as it comes. Neither stream is closed.
     */
    public static void copy( InputStream in, OutputStream out ) throws IOException {
        byte [] buffer = new byte[ BufferSize ];
        int count = in.read( buffer );

        while ( count >= 0 ) {
            out.write( buffer, 0, count );
            out.flush();
            count = in.read( buffer );
        }
    }

} // End Streamer
