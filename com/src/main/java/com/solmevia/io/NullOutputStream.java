package com.solmevia.io;

import java.io.IOException;
import java.io.OutputStream;

public class NullOutputStream extends OutputStream
{
    /**
     * Only one NullOutputStream will be used, 
     * since this class doesn't actually do anything.
     */
    private static NullOutputStream nos = new NullOutputStream();
    
    /**
     * OutputStream's array writes call this method byte by byte, so they are discarded too.
     */
    public void write( int b ) throws IOException {
    }

    public static NullOutputStream getStream() {
        return nos;
    }
}
