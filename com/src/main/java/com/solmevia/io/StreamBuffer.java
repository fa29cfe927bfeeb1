/*
 * An in-memory pipe used in two phases: bytes written to the output stream collect in a
 * ByteArrayOutputStream, and closeOutput snapshots them into a ByteArrayInputStream for the input
 * stream and sets outputClosed. Both inner streams keep a reference to the enclosing StreamBuffer
 * and check that one flag, so before closeOutput reads and available throw IOException, and after
 * it writes throw IOException. The flag is never cleared, so each StreamBuffer carries one batch
 * of data.
 */
package com.solmevia.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Input and Output streams.
 * <p>
 * Data written to the output stream becomes readable
 * from the input stream once the output is closed.
 */
public class StreamBuffer
{
    private static final boolean Debugging = false;

    /**
     * Output must be closed before any of it can be read.
     */
    private static final String  OutputClosedMessage = "Output is closed";
    /**
     * Thrown by the input side's read and available calls while outputClosed is still false.
     */
    private static final String  OutputOpenMessage   = "Output must be closed first";

    //  ----------------------------------------------------------
    private static Log log = new LogFile();

    /**
     * The input stream, for clients to retrieve.
     * <p>
     * The input stream is connected to the output stream.
     */
    private StreamBufferInputStream  in;

    /**
     * The output stream which data is written to.
     */
    private StreamBufferOutputStream out;

    /**
     * Set to true to flush stream to input.
     */
    private boolean                  outputClosed;


    //  ==========================================================
    //  Methods
    //  ==========================================================
    
    //  ----------------------------------------------------------
    public StreamBufferInputStream getIn() {
        return in;
    }


    //  ----------------------------------------------------------
    public StreamBufferOutputStream getOut() {
        return out;
    }


    //  ----------------------------------------------------------
    public boolean isOutputClosed() {
        return outputClosed;
    }


    //  ----------------------------------------------------------
    /**
     * After calling this method, the input stream reads
     * everything that was written to the output stream.
     * <p>
     * Further writes to the output stream fail.
     */
    public void closeOutput() {
        // Guard makes a second call a no-op; without it the fresh empty buffer installed below
        // would replace the input with zero bytes.
        if ( !outputClosed ) {
            outputClosed = true;
            // Copies everything written so far; after writing 5 bytes and calling this,
            // getIn().available() returns 5.
            byte[] buffer = out.out.toByteArray();
            // Until this assignment the input's stream is null, which is why the read and
            // available methods test outputClosed before using it.
            in.in = new ByteArrayInputStream( buffer );
            // Writes are already refused by the flag; the new empty buffer makes getOut().size()
            // report 0 from now on.
            out.out = new ByteArrayOutputStream();
        }
    }


	//  ----------------------------------------------------------
    private final void init() {
        in           = new StreamBufferInputStream();
        // Both inner streams capture this StreamBuffer as owner when built, so they read the
        // outputClosed flag set here.
        out          = new StreamBufferOutputStream();
        outputClosed = false;
    }


    //  ==========================================================
    //  Inner Classes
    //  ==========================================================

    //  ----------------------------------------------------------
	public class StreamBufferInputStream extends InputStream
	{
	    ByteArrayInputStream in;

	    final StreamBuffer owner;


		//  ----------------------------------------------------------
		public int available() throws IOException {
			// Before closeOutput this throws instead of returning 0, so unclosed output can't be
			// mistaken for an empty stream.
			if ( owner.outputClosed ) {
				return in.available();
			}
	        else {
				throw new IOException( OutputOpenMessage );
	        }
		}


		//  ----------------------------------------------------------
		public int read() throws IOException {
            if ( owner.outputClosed ) {
				return in.read();
            }
            else {
                throw new IOException( OutputOpenMessage );
            }
		}
	
		
		//  ----------------------------------------------------------
		public int read( byte[] b ) throws IOException {
			// Delegates so the outputClosed check lives only in the three-argument read; like
			// ByteArrayInputStream, it returns -1 at the end of the data.
			return read( b, 0, b.length );
		}
	
		
		//  ----------------------------------------------------------
		public int read( byte[] b, int off, int len ) throws IOException {
            if ( owner.outputClosed ) {
				return in.read( b, off, len );
            }
            else {
                throw new IOException( OutputOpenMessage );
            }
		}
	
		
		//  ----------------------------------------------------------
		public void reset() {
			// Rewinds to the mark, which starts at offset zero, so the data can be read again; it
			// does not check outputClosed.
			in.reset();
		}

	
		//  ----------------------------------------------------------
		//  Constructors
		//  ----------------------------------------------------------
		
		public StreamBufferInputStream() {
			owner = StreamBuffer.this;
		}
	}


    //  ----------------------------------------------------------
	public class StreamBufferOutputStream extends OutputStream
	{
	    ByteArrayOutputStream out;

	    final StreamBuffer owner;


		//  ----------------------------------------------------------
		public int size() {
			// Counts bytes written so far; after closeOutput it is 0 because the buffer was
			// swapped.
			return out.size();
		}


		//  ----------------------------------------------------------
		public void write( int b ) throws IOException {
	        if ( owner.outputClosed ) {
	            throw new IOException( OutputClosedMessage );
	        }
			out.write( b );
		}

		
		//  ----------------------------------------------------------
		public void write( byte[] b ) throws IOException {
			write( b, 0, b.length );
		}
		
		
		//  ----------------------------------------------------------
		public void write( byte[] b, int off, int len ) throws IOException {
            if ( owner.outputClosed ) {
                throw new IOException( OutputClosedMessage );
            }

			// The ByteArrayOutputStream grows as needed, so all written data stays in memory until
			// closeOutput.
			out.write( b, off, len );
		}
		

		//  ----------------------------------------------------------
		private final void init() {
			out = new ByteArrayOutputStream();
		}


		//  ----------------------------------------------------------
		//  Constructors
		//  ----------------------------------------------------------
		
		public StreamBufferOutputStream() {
			owner = StreamBuffer.this;
			init();
		}
	}


	//  ----------------------------------------------------------
	//  Constructors
	//  ----------------------------------------------------------
	
	public StreamBuffer()
	{
	    init();
	}
}
