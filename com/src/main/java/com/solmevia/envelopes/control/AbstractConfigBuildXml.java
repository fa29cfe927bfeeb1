package com.solmevia.envelopes.control;

import com.valbeza.lang.TimeSharer;
import com.solmevia.io.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public abstract class AbstractConfigBuildXml
  implements ControlConstants
{
  /**
   * Read the XML file, adapt each line of text as needed,
   * and write the XML file again.
   *
   * @param xmlFilename the name of the XML file to modify
   * @return True if everything went ok
   */
  public boolean adjustBuildXml( String xmlFilename )
  {
    boolean ok = true;
    InputStream fIn = null;
    BufferedReader in = null;
    FileOutputStream fOut = null;
    PrintWriter pWriter = null;
    
    try
    {
      File fromFile = new File( xmlFilename );
      
      fIn = new FileInputStream( fromFile );
      in = new BufferedReader( new InputStreamReader( fIn ) );
      
      File toFile =
        new File( fromFile.getParent(),
          ( fromFile.getName() + ".new" ) );
      fOut = new FileOutputStream( toFile );
      pWriter = new PrintWriter( fOut );
      
      String line = in.readLine();
      while ( line != null )
      {
        line = adaptLine( line );
        
        pWriter.println( line );
        
        line = in.readLine();
        TimeSharer.yield();
      }
      
      if ( in != null )
      {
        in.close();
      }
      
      if ( fIn != null )
      {
        fIn.close();
      }
      
      if ( pWriter != null )
      {
        pWriter.close();
        if ( pWriter.checkError() )
        {
          throw new IOException( "Error writing " + toFile );
        }
      }
      
      if ( fOut != null )
      {
        fOut.close();
      }
      
      fromFile.delete();
      ok = toFile.renameTo( fromFile );
    }
    catch ( IOException e )
    {
      ok = false;
      getLog().print( e );
    }
    finally
    {
      try
      {
        if ( in != null )
        {
          in.close();
        }
      }
      catch ( IOException ioe1 )
      {
        getLog().print( ioe1 );
      }
      
      try
      {
        if ( fIn != null )
        {
          fIn.close();
        }
      }
      catch ( IOException ioe2 )
      {
        getLog().print( ioe2 );
      }
      
      try
      {
        if ( pWriter != null )
        {
          pWriter.close();
        }
      }
      catch ( Exception ioe3 )
      {
        getLog().print( ioe3 );
      }
      
      try
      {
        if ( fOut != null )
        {
          fOut.close();
        }
      }
      catch ( IOException ioe4 )
      {
        getLog().print( ioe4 );
      }
    }
    
    return ok;
  }
  
  /**
   * Adapt a line of text from the XML file.
   *
   * @param line the line of text from the XML file
   * @return the adaptation of the line
   */
  protected abstract String adaptLine( String line );
  
  /**
   * Get the logging system.
   *
   * @return the logging system
   */
  protected abstract Log getLog();
  
  /**
   * Change the line's value with new directory string.
   *
   * @param line the line of text from the XML file
   * @param directory the new directory to use
   * @param oldString the string that we are replacing
   * @param valueIndex the location of the value= string
   * @return an adapted line
   */
  protected String getNewLine( String line, String directory, String oldString, int valueIndex )
  {
    String newLine = line;
    if ( ( directory != null )
    && ( directory.length() > 0 ) )
    {
      newLine =
        line.substring( 0, valueIndex + "value=".length() )
        + '"' + directory + "\"/>";
        getLog().println( "changed " + oldString + " to " + directory );
    }
    return newLine;
  }
}
