package com.solmevia.envelopes.control;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.io.File;

/**
 * Adapt the installed build.xml to the install directory: the values
 * of its directory properties become the directories of this install,
 * and with Kaffe found its compiler is used.
 */
public final class ConfigTigerBuild
  extends AbstractConfigBuildXml
{
  private static final String BuildXmlFilename = "build.xml";
  private static final String LibDirname = "lib";
  private static final String KaffeCompiler = "kjc";
  private static final Log log = new LogFile();

  private final String appDir;
  private final String jexpressDir;
  private final boolean kaffeFound;

  /**
   * Adapt build.xml in the install directory.
   *
   * @return True if everything went ok
   */
  public boolean configBuildXml()
  {
    boolean ok = false;
    File buildXml = new File( appDir, BuildXmlFilename );
    if ( buildXml.exists() )
    {
      ok = adjustBuildXml( buildXml.getPath() );
    }
    else
    {
      log.println( buildXml.getPath() + " does not exist" );
    }
    log.println( "configured " + buildXml.getPath() + ": " + ok );
    return ok;
  }

  protected String adaptLine( String line )
  {
    String newLine = line;
    int valueIndex = line.indexOf( "value=" );
    if ( ( line.indexOf( "<property " ) != -1 )
    && ( valueIndex != -1 ) )
    {
      String libDir = new File( appDir, LibDirname ).getPath();
      if ( isProperty( line, "tiger.envelopes.dir" ) )
      {
        newLine = getNewLine( line, appDir, "tiger.envelopes.dir", valueIndex );
      }
      else if ( isProperty( line, "jexpress.dir" ) )
      {
        newLine = getNewLine( line, jexpressDir, "jexpress.dir", valueIndex );
      }
      else if ( isProperty( line, "sun.activation.dir" ) )
      {
        newLine = getNewLine( line, libDir, "sun.activation.dir", valueIndex );
      }
      else if ( isProperty( line, "sun.javamail.dir" ) )
      {
        newLine = getNewLine( line, libDir, "sun.javamail.dir", valueIndex );
      }
      else if ( kaffeFound
      && isProperty( line, "build.compiler" ) )
      {
        newLine = getNewLine( line, KaffeCompiler, "build.compiler", valueIndex );
      }
    }
    return newLine;
  }

  protected Log getLog()
  {
    return log;
  }

  private boolean isProperty( String line, String propertyName )
  {
    return line.indexOf( "name=\"" + propertyName + '"' ) != -1;
  }

  public ConfigTigerBuild( String appDir, String jexpressDir, boolean kaffeFound )
  {
    this.appDir = appDir;
    this.jexpressDir = jexpressDir;
    this.kaffeFound = kaffeFound;
  }
}
