/*
 * Process-wide registry that maps crypto program names such as BC, GPG and PGP to plugin and
 * key-service objects and picks the default service. Its configuration is a static CryptoServices
 * value, either set by setCryptoServices or loaded lazily from ControlOptions on first use by
 * getAvailableServices or getCryptoKeyClassname. A name is resolved through its service entry to a
 * classname, then to ControlServiceFactory or ControlKeyServiceFactory; getServiceInterface can
 * also instantiate the key classname by reflection. Default selection calls CryptoKeys to prefer
 * an active service that already holds user IDs.
 */
package com.solmevia.envelopes.control;

import com.valbeza.lang.TimeSharer;
import com.solmevia.crypto.AbstractPlugin;
import com.solmevia.crypto.key.KeyService;
import com.solmevia.envelopes.io.Constants;
import com.solmevia.envelopes.io.CryptoService;
import com.solmevia.envelopes.io.CryptoServices;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class CryptoServiceManager
  implements Constants
{
  /**
   * Function names passed to KeyService.isFunctionSupported; CryptoKeys checks these before
   * create, delete, import and export.
   */
  public final static String CreateKey = "create";
  public final static String ChangeKey = "change";
  public final static String DeleteKey = "delete";
  public final static String ImportKey = "importPublic";
  public final static String ExportKey = "exportPublic";

  private final static Log log = new LogFile();

  /**
   * Static, so the value is shared by every caller; it stays null until set or until
   * ControlOptions supplies services.
   */
  private static CryptoServices cryptoServices = null;
  /**
   * Built on the first call to getKnownCryptoNames and reused after that; every caller receives
   * this same List instance.
   */
  private static List knownServices = null;

  private static CryptoServiceManager instance = null;
  /**
   * Synchronized so that concurrent first calls create only one instance.
   */
  public final static synchronized CryptoServiceManager getInstance()
  {
    if ( instance == null )
    {
      instance = new CryptoServiceManager();
    }

    return instance;
  }

  public final void setCryptoServices(CryptoServices cryptoOptions)
  {
    cryptoServices = cryptoOptions;
  }

  /**
   * Returns the fixed names BC, GPG and PGP, in that order.
   */
  public final List getKnownCryptoNames()
  {
    if ( knownServices == null )
    {
      knownServices = new Vector();
      knownServices.add( "BC" );
      knownServices.add( "GPG" );
      knownServices.add( "PGP" );
    }

    log.println( "knownServices: " + knownServices );

    return knownServices;
  }

  /**
   * Returns the configured services, loading them once from ControlOptions when none were set. The
   * result is null if neither source has any.
   */
  public final CryptoServices getAvailableServices()
  {
    CryptoServices result = null;

    if ((cryptoServices == null) && (ControlOptions.get() != null))
    {
      cryptoServices = ControlOptions.get().getCryptoServices();
    }

    if (cryptoServices != null)
    {
      result = cryptoServices;
    }

    return result;
  }

  /**
   * Marks the given names active in the services held by ControlOptions and returns the resulting
   * active names, or null when the options hold no services. It reads ControlOptions directly
   * rather than the cached field.
   */
  public final List configActiveCryptoPrograms(List cryptoProgramVector)
  {
    List activeServiceVector = null;

    CryptoServices cryptoServicesHere = ControlOptions.get().getCryptoServices();

    if (cryptoServicesHere != null)
    {
      cryptoServicesHere.setServicesActive(cryptoProgramVector);

      activeServiceVector = cryptoServicesHere.getActiveNames();
    }

    return activeServiceVector;
  }

  /**
   * Starts from the factory default and keeps it only when it is in the active list and has user
   * IDs; otherwise findDefaultService picks a replacement. For example, default GPG with active
   * list BC, PGP, where only PGP has IDs, gives PGP. With no services or a null active list, the
   * factory default is returned without checks.
   */
  public final String getDefaultCryptoService()
  {
    String cryptoService = ControlServiceFactory.getDefaultCryptoServiceName();

    CryptoServices cryptoServicesList = getAvailableServices();

    if (cryptoServicesList == null)
    {
      log.println("no available crypto services");
    }
    else
    {
      List activeServicesList = cryptoServicesList.getActiveNames();

      if ((activeServicesList != null) && ((!activeServicesList.contains(cryptoService)) || ! hasKeys(cryptoServicesList, cryptoService)))
      {
        cryptoService = findDefaultService(cryptoServicesList);
      }
    }

    log.println("default service " + cryptoService);

    return cryptoService;
  }

  /**
   * Gives false when no key service resolves or anything throws; TimeSharer.yield runs after each
   * query that succeeds.
   */
  public final boolean isActionSupported( String actionName, String cryptoService )
  {
    boolean isActionSupported = false;

    try
    {
      KeyService keyService = CryptoServiceManager.getInstance().getServiceInterface( cryptoService );

      if ( keyService != null )
      {
        isActionSupported = keyService.isFunctionSupported( actionName );
        TimeSharer.yield();
      }
    }
    catch ( Exception t )
    {
      isActionSupported = false;
    }

    log.println( actionName + " is supported by " + cryptoService + ": " + isActionSupported );

    return isActionSupported;
  }

  /**
   * Finds the entry for cryptoProgram in the given list and builds its plugin. It returns null for
   * a null list, an unknown name, or a failed construction.
   */
  public final AbstractPlugin getInterface( CryptoServices cryptoServiceList, String cryptoProgram )
  {
    AbstractPlugin cryptoService = null;

    try
    {
      log.println( "getting interface for " + cryptoProgram );

      CryptoService cs = null;
      if ( cryptoServiceList != null )
      {
        cs = cryptoServiceList.get( cryptoProgram );
      }

      if ( cs == null )
      {
        log.println( "unable to get crypto service for " + cryptoProgram );
      }
      else
      {
        cryptoService = getInterfaceClassname( cs, cryptoProgram );
      }
    }
    catch ( Exception t )
    {
      log.print( t );
    }

    return cryptoService;
  }

  public final KeyService getKeyInterface( CryptoServices cryptoServicesList, String cryptoProgram )
  {
    KeyService cryptoService = null;

    try
    {
      log.println( "getting key interface for " + cryptoProgram );

      // A null list throws here; the catch below logs it and leaves the result null.
      CryptoService cs = cryptoServicesList.get( cryptoProgram );

      if ( cs == null )
      {
        log.println( "unable to get crypto service for " + cryptoProgram );
      }
      else
      {
        cryptoService = getKeyInterfaceClassname( cs, cryptoProgram );
      }
    }
    catch ( Exception t )
    {
      log.print( t );
    }

    return cryptoService;
  }

  /**
   * Returns a plugin instance built from the entry's classname. NoClassDefFoundError is caught
   * separately because it is an Error, not an Exception, and would otherwise escape when the
   * plugin's classes cannot be loaded.
   */
  public final AbstractPlugin getInterfaceClassname( CryptoService cryptoService, String program )
  {
    AbstractPlugin plugin = null;

    try
    {
      log.println( "getting interface classname for " + program );

      String cryptoClassname = cryptoService.getClassname();

      if ( cryptoClassname == null )
      {
        log.println( "unable to find crypto service interface classname for " + program );
      }
      else
      {
        try
        {
          plugin = (AbstractPlugin)ControlServiceFactory.getService( cryptoClassname );
        }
        catch ( NoClassDefFoundError ncdf )
        {
          log.println( program + " crypto service can't be instantiated" );
        }
        catch ( Exception e )
        {
          log.print( e );
        }
      }
    }
    catch ( Exception t )
    {
      log.print( t );
    }

    return plugin;
  }

  /**
   * Shares the lazy load of cryptoServices with getAvailableServices. It returns null when no
   * services are configured or the name has no entry.
   */
  public final String getCryptoKeyClassname( String cryptoProgram )
  {
    String cryptoKeyClassname = null;

    if ( cryptoServices == null )
    {
      if ( ControlOptions.get() != null )
      {
        cryptoServices = ControlOptions.get().getCryptoServices();
      }
    }

    if ( cryptoServices != null )
    {
      CryptoService cs = cryptoServices.get( cryptoProgram );

      if ( cs != null )
      {
        cryptoKeyClassname = cs.getKeyClassname();
      }
    }

    if ( cryptoKeyClassname == null )
    {
      log.println( "unable to get cryptoKeyClassname for " + cryptoProgram );
    }
    else
    {
      log.println( "cryptoKeyClassname: " + cryptoKeyClassname );
    }

    return cryptoKeyClassname;
  }

  /**
   * Asks ControlKeyServiceFactory first. Only if that throws does it load the configured key
   * classname by reflection and call its no-argument constructor. A null classname makes
   * Class.forName throw, which is logged and leaves the result null.
   */
  public final KeyService getServiceInterface( String cryptoProgram )
  {
    KeyService service = null;

    try
    {
      service = ControlKeyServiceFactory.getService( cryptoProgram );
    }
    catch ( Exception e )
    {
      try
      {
        log.println( "trying to get key service for " + cryptoProgram + " through classname" );

        String keyClassname = CryptoServiceManager.getInstance().getCryptoKeyClassname( cryptoProgram );

        log.println( "keyClassname: " + keyClassname );

        Class keyClass = Class.forName( keyClassname );
        service = (KeyService)keyClass.newInstance();
      }
      catch ( Exception fe )
      {
        log.println( "Exception while getting service interface for : " + cryptoProgram );
        log.println( fe.toString() );
        log.print( fe );
      }
    }

    if ( service == null )
    {
      log.println( "Unable to find crypto key service interfaces classname for " + cryptoProgram );
    }

    return service;
  }

  /**
   * The key classname is only checked for presence; the service itself comes from
   * ControlKeyServiceFactory by program name.
   */
  private final KeyService getKeyInterfaceClassname( CryptoService cryptoService, String program )
  {
    KeyService keyService = null;

    try
    {
      log.println( "getting key interface classname for " + program );

      String keyClassname = cryptoService.getKeyClassname();

      if ( keyClassname == null )
      {
        log.println( "unable to find crypto key service interface classname for " + program );
      }
      else
      {
        try
        {
          keyService = ControlKeyServiceFactory.getService( program );
        }
        catch ( NoClassDefFoundError ncdf )
        {
          log.println( program + " crypto service can't be instantiated" );
        }
        catch ( Exception e )
        {
          log.print( e );
        }
      }
    }
    catch ( Exception t )
    {
      log.print( t );
    }

    return keyService;
  }

  /**
   * Walks the active names in order and returns the first one with user IDs, or else the factory
   * default. For example, active list BC, GPG where only GPG has keys returns GPG.
   */
  private final String findDefaultService(CryptoServices cryptoServices)
  {
    String cryptoService = ControlServiceFactory.getDefaultCryptoServiceName();

    List activeServicesList = cryptoServices.getActiveNames();

    if (activeServicesList != null)
    {
      boolean found = false;

      Iterator i = activeServicesList.iterator();

      while (i.hasNext() && !found)
      {
        String candidateCryptoService = (String)i.next();

        if ( hasKeys(cryptoServices, candidateCryptoService) )
        {
          found = true;
          cryptoService = candidateCryptoService;
        }

        TimeSharer.yield();
      }
    }

    return cryptoService;
  }

  /**
   * True only when CryptoKeys returns a non-empty ID list; null covers a missing, unconfigured or
   * empty service.
   */
  private final boolean hasKeys(CryptoServices cryptoServicesList, String cryptoService)
  {
    List userIdsList = CryptoKeys.getUserIdsList(cryptoServicesList, cryptoService);

    boolean hasKeys = (userIdsList != null) && !userIdsList.isEmpty();

    log.println(cryptoService + " has keys: " + hasKeys);

    return hasKeys;
  }

  /**
   * Private so that instances come only from getInstance.
   */
  private CryptoServiceManager()
  {
  }
}
