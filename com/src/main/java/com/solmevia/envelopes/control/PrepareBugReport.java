/*
 * Builds a zip of anonymized options and logs for a bug report. The constructor creates the report
 * directory under the data directory. saveReport can add a details.txt to it, and it must run
 * before prepareLogs for that file to reach the zip, because prepareLogs deletes the report
 * directory at the end. prepareLogs stops the server if it is running, anonymizes the options into
 * a map, scrubs every .log file into the report directory using that map, and restarts the server.
 * It then copies the anonymized options in, zips the report directory into the data directory, and
 * deletes the scratch and log directories.
 */
package com.solmevia.envelopes.control;

import com.valbeza.io.FileSystem;
import com.valbeza.io.Zipper;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.util.Timestamp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.swing.JTextArea;

/**
 * Create an anonymized zip for the bug report.
 */

public final class PrepareBugReport
                          implements ControlConstants
{
   /**
    * Appended after each status line written to the text area.
    */
   private static final String LineSeparator = System.getProperty( "line.separator" );
   private static final Log log = new LogFile();

   private final JTextArea  statusArea;
   private final File       dataDir;
   private final File       logsDir;
   private final File       reportDir;
   /**
    * Filled by prepOptions only when anonymizing the options succeeds; stays null otherwise, and
    * prepareLogs then skips the logs.
    */
   private       Map        optionsMap;
   /**
    * A plain name resolved against dataDir; initialize sets a default until setZipFilename
    * replaces it.
    */
   private       String     zipFilename;

   public final void setZipFilename( String zipName )
   {
      this.zipFilename = zipName;
      log.println( "zipfilename: " + this.zipFilename );
   }

   public final String getZipPathname()
   {
      return getZipFile().getPath();
   }

   public final File getZipFile()
   {
      // A new File is built on each call, so a later setZipFilename changes what this and
      // getZipPathname return.
      return new File( dataDir, zipFilename );
   }

   public final boolean saveReport( final String name,
                                    final String subject,
                                    final String message )
   {
      // The details file is written only when at least one of the three fields has non-whitespace
      // text; all-blank input adds nothing to the report.
      boolean ok = true;

      // Include details if the user entered some info.
      if ( ( name != null && name.trim().length() > 0 ) ||
           ( subject != null && subject.trim().length() > 0 ) ||
           ( message != null && message.trim().length() > 0 ) )
      {
         // The file goes into reportDir, which compressFiles later zips whole.
         writeReport( name, subject, message );
      }

      return ok;
   }

   public final boolean prepareLogs()
   {
      boolean ok = false;

      addNewLineText( "\n" );
      addNewLineText( Localize.strings().getString( "AnonymizingOptionsStatus" ) );

      // Stop the server while the options and logs are anonymized.
      boolean wasUp = EnvelopesServer.isUp();
      if ( wasUp )
      {
         EnvelopesServer.stop();
      }

      ok = prepOptions();
      if ( ok )
      {
         // The map built from the anonymized options drives how each log file is scrubbed.
         AnonymizeLog anonymizeLog = new AnonymizeLog( optionsMap );
         ok = anonymizeLogs( logsDir, reportDir, anonymizeLog );
      }

      // Restart the server if it was up.
      if ( wasUp )
      {
         // The restart comes before zipping, so the server is down only while options and logs are
         // anonymized.
         EnvelopesServer.start();
      }

      if ( ok )
      {
         ok = prepZipDir();
      }

      if ( ok )
      {
         addNewLineText( Localize.strings().getString( "CompressingLogsStatus" ) );

         ok = compressFiles();

         // Clean up even if compressing failed.
         cleanup();
      }

      // Each step runs only if every earlier one succeeded, so the first failure decides the false
      // result.
      return ok;
   } // prepareLogs


   private final boolean compressFiles()
   {
      boolean ok = true;

      try
      {
         File zipFile = getZipFile();
         // Removes a zip left from an earlier run so the archive is built fresh; a missing file is
         // not an error here.
         zipFile.delete();

         // The archive holds everything under reportDir: details.txt if written, the mirrored log
         // subdirectories and the options copy.
         Zipper.zipFilesFromDirectory( zipFile.getPath(), reportDir );
      }
      catch ( Exception ex )
      {
         ok = false;
         log.print( ex );
      }

      return ok;
   }

   private final boolean prepZipDir()
   {
      boolean ok = true;

      try
      {
         // Copy the anonymized options into the report dir.
         File oldOptionsFile = new File( dataDir, "anonymized-options.xml" );
         File newOptionsFile = new File( reportDir, "anonymized-options.xml" );
         // Clears a copy left over from an earlier run before copying.
         newOptionsFile.delete();
         FileSystem.copyFile( oldOptionsFile, newOptionsFile );

         // We don't actually want to keep this file around.
         oldOptionsFile.delete();
      }
      catch ( Exception ex )
      {
         ok = false;
         log.print( ex );
      }

      return ok;
   } // prepZipDir


   private final void cleanup()
   {
      try
      {
         // Delete the log dirs, except the control logs.
         String[] filenames = logsDir.list();

         for ( int i=0; i < filenames.length; i++ )
         {
            // Get the next file.
            String filename = filenames[ i ];
            File   f        = new File( logsDir, filename );

            // Only subdirectories of the logs directory are removed; plain files directly inside
            // it are left alone.
            if ( f.isDirectory() )
            {
               if ( filename.equalsIgnoreCase( "server" ) )
               {
                  removeServerLogs( f );
                  // The directory is emptied first because File.delete removes only empty
                  // directories.
                  f.delete();
               }
               else if ( ! filename.equalsIgnoreCase( "control" ) )
               {
                  FileSystem.removeDirectoryContents( f );
                  f.delete();
               }
            }
         }

         // Delete the report dir
         FileSystem.removeDirectoryContents( reportDir );
         reportDir.delete();
      }

      catch ( Exception ex )
      {
         // Cleanup errors are only logged and do not change the result of prepareLogs.
         log.print( ex );
      }

   } // cleanup

   /**
    * Uses the same stop-and-restart pattern as prepareLogs; the caller deletes the emptied
    * directory itself.
    */
   private final void removeServerLogs( File serverDir )
   {
      // Can't delete the server logs while the server is running.
      boolean wasUp = EnvelopesServer.isUp();
      if ( wasUp )
      {
         EnvelopesServer.stop();
      }

      // Get rid of the server logs.
      FileSystem.removeDirectoryContents( serverDir );

      if ( wasUp )
      {
         EnvelopesServer.start();
      }
   } // removeServerLogs

   /**
    * Recursively mirrors the directory tree of fromDir under toDir and passes each .log file to
    * anonymizeLog, which writes into the matching target directory. Files without that suffix are
    * skipped. The loop stops at the first failure, so for logs/server/a.log the target is
    * anonymized-report/server.
    */
   private final boolean anonymizeLogs( final File        fromDir,
                                        final File        toDir,
                                        AnonymizeLog anonymizeLog )
   {
      boolean ok = true;

      // Scrub all the files in the source dir
      final String[] filenames = fromDir.list();

      for ( int i=0; i < filenames.length && ok; i++ )
      {
         final String filename = filenames[ i ];
         final File   f        = new File( fromDir, filename );

         if ( f.isDirectory() )
         {
            String status = Localize.strings().getString( "AnonymizingLogDirStatus", filename );
            addNewLineText( status );

            File newDir = new File( toDir, filename );
            // The target directory must exist before recursing, since the files below it are
            // written there.
            newDir.mkdirs();

            if ( ! anonymizeLogs( f, newDir, anonymizeLog ) )
            {
               ok = false;
            }
         }

         else if ( filename.endsWith( ".log" ) )
         {
            // It's a log file.
            if ( ! anonymizeLog.anonymize( f, toDir ) )
            {
               ok = false;
            }
         }
      }

      return ok;
   } // anonymizeLogs

   private final boolean prepOptions()
   {
      // Unsaved option changes are saved first so the anonymized copy matches the settings now in
      // use.
      if ( ControlOptions.get().optionsChanged() )
      {
         // Save in case user changed options but didn't save them.
         boolean saveOk = ControlOptions.get().setOptions();
         log.println( "saved configuration: " + saveOk );
      }

      AnonymizeOptions anon = new AnonymizeOptions( ControlOptions.get().getOptionsFilename() );
      if ( anon.getOk() )
      {
         optionsMap = anon.getOptionsMap();
      }

      return anon.getOk();
   }

   private final void addNewLineText( String text )
   {
      // The no-argument constructor leaves this null, and status lines are then silently dropped.
      if ( statusArea != null )
      {
         statusArea.append( text + LineSeparator );
         // Moving the caret to the end scrolls the newest status line into view.
         statusArea.setCaretPosition( statusArea.getDocument().getLength() );
      }
   }


   /**
    * Overwrites any earlier details.txt. The date line is always written, and each other field
    * only when it is non-blank. The message is trimmed, but the name and subject are written as
    * given.
    */
   private final boolean writeReport( final String name,
                                      final String subject,
                                      final String message )
   {
      boolean ok = true;

      FileOutputStream fOut    = null;
      PrintWriter      pWriter = null;

      try
      {
         File toFile = new File( reportDir, "details.txt" );

         fOut    = new FileOutputStream( toFile );
         pWriter = new PrintWriter( fOut );

         pWriter.println( "Date: " + Timestamp.getTimestamp() );
         pWriter.println();

         if ( name != null && name.trim().length() > 0 )
         {
            pWriter.println( "From: " + name );
            pWriter.println();
         }

         if ( subject != null && subject.trim().length() > 0 )
         {
            pWriter.println( "Subject: " + subject );
            pWriter.println();
         }

         if ( message != null && message.trim().length() > 0 )
         {
            pWriter.println( "Message: " + message.trim() );
         }
      }

      catch ( Exception ex )
      {
         ok = false;
         log.print( ex );
      }

      finally
      {
         try
         {
            if ( pWriter != null )
            {
               // Closing the PrintWriter also closes the stream under it, so the second close has
               // nothing left to do.
               pWriter.close();
            }

            if ( fOut != null )
            {
               fOut.close();
            }
         }

         catch ( IOException ex )
         {
            log.print( ex );
         }
      }

      return ok;
   } // writeReport


   private final void initialize()
   {
      optionsMap  = null;
      zipFilename = "tiger.report.zip";
   }


   /**
    * Identical to the other constructor except that it has no status area. The report directory is
    * created at once so saveReport can write into it before prepareLogs runs.
    */
   public PrepareBugReport()
   {
      initialize();

      this.statusArea = null;
      this.dataDir    = EnvelopesOptions.getEnvelopesDataDir();
      this.logsDir    = new File( dataDir, "logs" );
      this.reportDir  = new File( dataDir, "anonymized-report" );

      this.reportDir.mkdirs();
   }

   public PrepareBugReport( JTextArea area )
   {
      initialize();

      this.statusArea = area;
      this.dataDir    = EnvelopesOptions.getEnvelopesDataDir();
      this.logsDir    = new File( dataDir, "logs" );
      this.reportDir  = new File( dataDir, "anonymized-report" );

      this.reportDir.mkdirs();
   }

} // class PrepareBugReport
