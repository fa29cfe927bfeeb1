/*
 * Converts between plain strings and the hex text form of UTF-16LE registry values, and writes
 * such values back through WindowsRegistry binary replacement. ascii2Data and data2Ascii are
 * inverses apart from the added terminator, which the decoder trims away; main runs that round
 * trip.
 */
package com.solmevia.envelopes.client;

import com.valbeza.runtime.WindowsRegistry;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.io.File;
import java.io.UnsupportedEncodingException;

final class OutlookPost2KUtil extends AbstractOutlookUtil {
    
    final protected boolean replaceSpecialData(String primaryKey, String secondaryKey, String data) {
        return WindowsRegistry.replaceBinaryData(primaryKey, secondaryKey, data);
    }

    /**
     * Reads the hex text two digits at a time into bytes and decodes them as UTF-16LE, so
     * "610062000000" becomes "ab" once trim drops the null terminator. Null or empty input is
     * returned as is. An odd length makes substring throw, and a non-hex pair throws
     * NumberFormatException; neither of these is caught.
     */
    final protected String data2Ascii( String data ) {
        String ascii = data;
        if (data != null && data.length() > 0) {
            try {
                byte[] output = new byte[data.length()/2];
                int j = 0;
                for (int i = 0; i < data.length(); i+=2) {
                    String b = data.substring(i, i + 2);
                    output[j++] = (byte) (Integer.parseInt(b, 16));
                }
                ascii = new String(output, "UTF-16LE").trim();
            } catch (UnsupportedEncodingException e) {
                getLog().print(e);
            }
        }
        getLog().println("output: \"" + ascii + '"');
        return ascii;
    }
    
    /**
     * Encodes the string as UTF-16LE and writes each byte as two lowercase hex digits, so "ab"
     * becomes "61006200" plus the "0000" null terminator; on null, empty or a failed conversion
     * the input is returned unchanged.
     */
    final protected String ascii2Data( String s ) {
        String data = s;
        if( s != null && s.length() > 0 ) {
            getLog().println( "input: \"" + s + '"' );
            try {
                byte[] bytes = s.getBytes( "UTF-16LE" );
                StringBuffer output = new StringBuffer();
                
                for( int i=0; i < bytes.length; i++ ) {
                    String hex = Integer.toHexString( bytes[i] & 0xff );
                    while( hex.length() < 2 ) {
                        hex = "0" + hex;
                    }
                    output.append( hex );
                }
                output.append( "0000" ); // terminator
                data = output.toString();
            }
            catch( Exception ex ) {
                log.print(ex);
            }
        }
        return data;
    }

    // override

    final protected Log getLog() { return log; }
    
    private final static Log log = new LogFile();
    
    //
    // main
    public final static void main( String[] args ) {
        setupLogs();
        
        OutlookPost2KUtil util = new OutlookPost2KUtil();

        String hex = util.ascii2Data( "samplename" );
        util.getLog().println( "hex: " + hex );

        String ascii = util.data2Ascii( hex );
        util.getLog().println( "ascii: " + ascii );
    }

    private static final void setupLogs() {
        // log files
        File logDir = new File(EnvelopesOptions.getEnvelopesDataDir(), "logs");
        File controlLogDir = new File(logDir, "control");
        String dirname = controlLogDir.getPath();
        LogFile.setLogsDirectory(dirname);
    }
}
