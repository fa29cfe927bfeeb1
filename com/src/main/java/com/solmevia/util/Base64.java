package com.solmevia.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.util.encoders.Base64Encoder;

/**
	Call Bouncy Castle class
 */
public class Base64 {
    // Static final BC Encoder/Decoder
    private static final Base64Encoder bcBase64 = new Base64Encoder();

    /**
     Encode the given data into BASE64 format.

     @param data[] byte array to be encoded

     @return encoded data as a byte array
     @exception IOException if error encoding
     */
    public static byte[] encode( byte[] data ) throws IOException {
	// A null array throws NullPointerException here, before the encoder is called.
	return encode( data, 0, data.length );
    }

    /**
     Encode the specified data segment into BASE64 format.

     @param data[] byte array to be encoded
     @param offset offset of data to be encoded
     @param length length of data to be encoded

     @return encoded data as a byte array
     @exception IOException if error encoding
     */
    public static byte[] encode( byte[] data, int offset, int length ) throws IOException {
	// Collects the whole result in memory. Output is 4 bytes per 3 input bytes, padded, so 10
	// input bytes give 16.
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	// offset and length must lie within data; the encoder reads data[offset] through data[offset +
	// length - 1].
	bcBase64.encode( data, offset, length, out );
	return out.toByteArray();
    }

    /**
     Encode the given data into BASE64 format and write the encoded
     data into the output stream.

     @param data[] byte array to be encoded
     @param out the output stream to hold the encoded data

     @return length of encoded data
     @exception IOException if error encoding
     */
    public static int encode( byte[] data, OutputStream out ) throws IOException {
	// Returns the count of bytes written to out, not the input length. This method does not close
	// out.
	return bcBase64.encode( data, 0, data.length, out );
    }

    /**
     Encode the specified data segment into BASE64 format and write
     the encoded data into the output stream.

     @param data[] byte array to be encoded
     @param offset offset of data to be encoded
     @param length length of data to be encoded
     @param out the output stream to hold the encoded data

     @return length of encoded data
     @exception IOException if error encoding
     */
    public static int encode( byte[] data, int offset, int length, OutputStream out ) throws IOException {
	return bcBase64.encode( data, offset, length, out );
    }

    /**
     Decode the given BASE64-encoded data.

     @param data[] byte array to be decoded

     @return decoded data as a byte array
     @exception IOException if error decoding
     */
    public static byte[] decode( byte[] data ) throws IOException {
	// A null array throws NullPointerException here, before the encoder is called.
	return decode( data, 0, data.length );
    }

    /**
     Decode the specified BASE64-encoded data segments.

     @param data[] byte array to be decoded
     @param offset offset of data to be decoded
     @param length length of data to be decoded

     @return decoded data as a byte array
     @exception IOException if error decoding
     */
    public static byte[] decode( byte[] data, int offset, int length) throws IOException {
	// Decoded output is about three quarters of the input, so 16 encoded bytes give at most 12.
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	bcBase64.decode( data, offset, length, out );
	return out.toByteArray();
    }

    /**
     Decode the specified BASE64-encoded data segments.

     @param data String encoded data to be decoded

     @return decoded data as a byte array
     @exception IOException if error decoding
     */
    public static byte[] decode( String data ) throws IOException {
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	bcBase64.decode( data, out );
	return out.toByteArray();
    }

    /**
     Decode the given BASE64-encoded data.

     @param data[] byte array to be decoded
     @param out the output stream to hold the decoded data

     @return length of decoded data
     @exception IOException if error decoding
     */
    public static int decode( byte[] data, OutputStream out ) throws IOException {
	return decode( data, 0, data.length, out );
    }

    /**
     Decode the specified BASE64-encoded data segments and write
     the decoded data into the output stream.

     @param data[] byte array to be decoded
     @param offset offset of data to be decoded
     @param length length of data to be decoded
     @param out the output stream to hold the decoded data

     @return length of decoded data
     @exception IOException if error decoding
     */
    public static int decode( byte[] data, int offset, int length, OutputStream out ) throws IOException {
	// Returns the count of decoded bytes written. The caller still owns out and must close it.
	return bcBase64.decode( data, offset, length, out );
    }

    /**
     Decode the specified BASE64-encoded data segments and write
     the decoded data into the output stream.

     @param data string to be decoded
     @param out the output stream to hold the decoded data

     @return length of decoded data

     @exception IOException if error decoding
     */
    public static int decode( String data, OutputStream out ) throws IOException {
	return bcBase64.decode( data, out );
    }
}
