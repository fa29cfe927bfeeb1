package com.solmevia.envelopes.control;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import javax.swing.JTextArea;

/**
 * Upload a file to a report server's script: an HTTP POST of the file as
 * multipart/form-data, the way a browser sends a form's file field.
 *
 * The JVM property envelopes.upload.host (host:port) sends the upload to
 * that host over plain HTTP instead of to the host named in the URL; the
 * URL's path stays the same.
 */

public final class UploadFile
                    implements ControlConstants
{
   /** JVM property naming the host:port that receives the uploads. */
   public static final String UploadHostProperty = "envelopes.upload.host";

   private static final String LineSeparator = System.getProperty( "line.separator" );
   private static final String CrLf = "\r\n";
   private static final String FileField = "file";
   private static final int    Timeout = 60000;
   private static final Log    log = new LogFile();

   private final JTextArea statusArea;

   /**
    * Send the file to the URL.
    *
    * @param pathname the file to upload
    * @param toUrl the URL of the script that receives the file
    * @return true if the server accepted the file
    */
   public final boolean send( String pathname, String toUrl )
   {
      boolean ok = false;

      File file = new File( pathname );
      HttpURLConnection connection = null;

      try
      {
         URL url = getUrl( toUrl );
         log.println( "uploading " + file.getPath() + " to " + url );
         addNewLineText( Localize.strings().getString("UploadingFile", file.getName()) );

         String boundary = "----TigerEnvelopes" + System.currentTimeMillis();
         byte[] head = ( "--" + boundary + CrLf
                         + "Content-Disposition: form-data; name=\"" + FileField
                         + "\"; filename=\"" + file.getName() + '"' + CrLf
                         + "Content-Type: application/octet-stream" + CrLf
                         + CrLf ).getBytes( "US-ASCII" );
         byte[] tail = ( CrLf + "--" + boundary + "--" + CrLf ).getBytes( "US-ASCII" );

         connection = (HttpURLConnection) url.openConnection();
         connection.setConnectTimeout( Timeout );
         connection.setReadTimeout( Timeout );
         connection.setDoOutput( true );
         connection.setRequestMethod( "POST" );
         connection.setRequestProperty( "Content-Type",
                                        "multipart/form-data; boundary=" + boundary );
         connection.setFixedLengthStreamingMode( head.length + file.length() + tail.length );

         OutputStream out = connection.getOutputStream();
         try
         {
            out.write( head );
            Files.copy( file.toPath(), out );
            out.write( tail );
         }
         finally
         {
            out.close();
         }

         int code = connection.getResponseCode();
         log.println( "server answered " + code + " " + connection.getResponseMessage() );
         ok = ( code == HttpURLConnection.HTTP_OK );
         if ( ok )
         {
            addNewLineText( Localize.strings().getString("UploadDone") );
         }
         else
         {
            addNewLineText( Localize.strings().getString("UploadError",
                                                          code + " " + connection.getResponseMessage() ) );
         }
      }
      catch ( IOException e )
      {
         log.print( e );
         addNewLineText( Localize.strings().getString("UploadError", e.toString()) );
      }
      finally
      {
         if ( connection != null )
         {
            connection.disconnect();
         }
      }

      return ok;
   } // send


   /**
    * The URL to post to: the given one, or its path on the host named by
    * the envelopes.upload.host property.
    */
   private final URL getUrl( String toUrl ) throws IOException
   {
      URL url = new URL( toUrl );

      String uploadHost = System.getProperty( UploadHostProperty );
      if ( uploadHost != null && uploadHost.trim().length() > 0 )
      {
         url = new URL( "http://" + uploadHost.trim() + url.getFile() );
      }

      return url;
   }


   private final void addNewLineText( String text )
   {
      if ( statusArea != null )
      {
         statusArea.append( text + LineSeparator );
         statusArea.setCaretPosition( statusArea.getDocument().getLength() );
      }
   }


   public UploadFile()
   {
      this.statusArea = null;
   }

   public UploadFile( JTextArea status )
   {
      this.statusArea = status;
   }

} // class UploadFile
