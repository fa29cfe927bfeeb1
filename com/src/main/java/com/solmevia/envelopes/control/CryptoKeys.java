/*
 * Static helpers that manage user keys across named crypto services: they list and sort user IDs,
 * match an ID to an email address, create, delete, import and export keys, read fingerprints, and
 * test a passphrase with a sample sign-and-encrypt. Each operation resolves its service by name
 * through the CryptoServiceManager singleton, either as a KeyService from getServiceInterface or
 * as a service built by ControlServiceFactory from the configured key classname. The variants that
 * take a list fall back to getKnownCryptoNames when given null, and they loop over the per-name
 * variants. Caught failures are logged and reported as null or false rather than rethrown.
 */
package com.solmevia.envelopes.control;

import com.valbeza.util.Sort;
import com.valbeza.util.StringArrayString;
import com.solmevia.crypto.CryptoException;
import com.solmevia.crypto.CryptoService;
import com.solmevia.crypto.OpenPGP;
import com.solmevia.crypto.key.KeyService;
import com.solmevia.envelopes.io.CryptoServices;
import com.solmevia.io.ExceptionLog;
import com.solmevia.io.IgnoredLog;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.net.Messages;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class CryptoKeys
{
  /**
   * Shared by every method here; some paths send exceptions to IgnoredLog or ExceptionLog instead
   * of this log.
   */
  private final static Log log = new LogFile();

  /**
   * Converts the sorted IDs from getUserIds into a List. It returns null, never an empty list,
   * when the service is missing or unconfigured or has no IDs; CryptoServiceManager.hasKeys relies
   * on this result being either null or non-empty.
   */
  public final static List getUserIdsList( com.solmevia.envelopes.io.CryptoServices cryptoServicesList, String cryptoName )
  {
    List userIDsList = null;

    StringArrayString userIDs = getUserIds(cryptoServicesList, cryptoName);

    if ((userIDs != null) && (userIDs.getCount() > 0))
    {
      // Cloning gives the caller its own Vector, so adding or removing entries in the returned
      // list does not alter the vector handed out by getVector.
      userIDsList = (List)((Vector)userIDs.getVector()).clone();
    }

    return userIDsList;
  }

  /**
   *  Gets a list of user IDs.
   *
   *  @return The user ID list, or null if there is no user id configured.
   */
  public final static StringArrayString getUserIds(com.solmevia.envelopes.io.CryptoServices cryptoServicesList, String cryptoName)
  {
    StringArrayString sortedUserIds = null;
    try
    {
      // If no plugin resolves, null is passed on; the overload's call on it throws, and its catch
      // logs the exception and returns null.
      CryptoService cryptoService = CryptoServiceManager.getInstance().getInterface(cryptoServicesList, cryptoName);

      sortedUserIds = getUserIds( cryptoService, cryptoName );
    }
    catch( Exception e )
    {
      log.print( e );
    }

    return sortedUserIds;
  }

  /**
   * Reads the IDs straight from an already resolved service and returns them sorted in a new
   * StringArrayString. The result is null when there are no IDs, when a CryptoException reports
   * the service unconfigured, or on any other exception.
   */
  public final static StringArrayString getUserIds( CryptoService cryptoService, String cryptoName )
  {
    StringArrayString sortedUserIds = null;

      try
      {
        String[] userIds = cryptoService.getUserIDs();

        if ( userIds != null && userIds.length > 0 )
        {
          String s = String.valueOf(userIds.length);
          
          log.println( cryptoName + " has " + s + " user id(s) configured" );

          StringArrayString tempIds = new StringArrayString();
          tempIds.setStrings( userIds );

          // The IDs pass through a temporary holder and are sorted with Sort.strings before being
          // stored, so a non-null result always holds them in sorted order.
          String[] strings = tempIds.getStrings();
          Sort.strings( strings );

          sortedUserIds = new StringArrayString();
          sortedUserIds.setStrings( strings );
        }
      }
      catch (CryptoException ce)
      {
        log.println( cryptoName + " is not configured" );
        log.print(ce);
      }
      catch (Exception e)
      {
        log.print(e);
      }

    return sortedUserIds;
  }

  /**
   * Builds a service from the key classname configured for cryptoName and lets Messages pick the
   * user ID matching emailAddress. The result is null when no classname is configured, the factory
   * returns no service, the service has no IDs, the address is null or empty, or an exception
   * occurs; exceptions go to IgnoredLog.
   */
  public final static String getUserIdMatchingEmailAddress( String emailAddress, String cryptoName )
  {
    String userId = null;

    log.println( "get user id that matches the email address" );

    String cryptoClassname = CryptoServiceManager.getInstance().getCryptoKeyClassname( cryptoName );

    if ( cryptoClassname != null )
    {
      try
      {
        String[] userIds = null;

        CryptoService crypto = ControlServiceFactory.getService( cryptoClassname );
        if ( crypto == null )
        {
          log.println( "unable to get crypto service factory service" );
        }
        else
        {
          userIds = crypto.getUserIDs();
        }

        // The check comes after the service call, so a null service from the factory also ends
        // here, with userIds still null.
        if ( userIds == null || emailAddress == null || emailAddress.length() <= 0 )
        {
          log.println( "no user ids definied" );
        }
        else
        {
          userId = Messages.getUserIdMatchingEmailAddress( emailAddress, userIds );

          log.println( "uer id: " + userId );
        }
      }
      catch ( Exception e )
      {
        log.println( "Exception while getting matching user id: " + emailAddress );

        IgnoredLog.getLog().print( e );
      }
    }

    return userId;
  }

  /**
   * Treats userId as an email address and looks for an existing key ID that matches it. The result
   * is false only when a match exists whose text differs from userId, ignoring case. For example,
   * match "A@X" against userId "a@x" gives true, and no match at all also gives true.
   */
  public final static boolean isUserIdOk( String userId, String cryptoName )
  {
    boolean ok = true;

    log.println( "checking if userID ok for " + cryptoName + ": " + userId );

    String matchingUserId = getUserIdMatchingEmailAddress( userId, cryptoName );

    if ( matchingUserId == null )
    {
      ok = true;

      log.println( "no matching crypto userID; userID ok" );
    }
    else if (  userId.equalsIgnoreCase( matchingUserId ) )
    {
      ok = true;

      log.println( "userID matches existing id" );
    }
    else
    {
      ok = false;

      log.println( "id (" + matchingUserId + ")has matching email address, but different user name" );
    }

    return ok;
  }

  /**
   * Asks the KeyService for cryptoName whether cryptoUserId has a valid key. The result is false
   * when no service resolves or the check throws.
   */
  public final static boolean isUserIdValid( String cryptoUserId, String cryptoName )
  {
    boolean valid = false;

    KeyService keyService = CryptoServiceManager.getInstance().getServiceInterface( cryptoName );

    if ( keyService != null )
    {
      try
      {
        valid = keyService.isValid( cryptoUserId );
      }
      catch ( Exception e )
      {
        log.println( "Unable to get userID from crypto service" );

        IgnoredLog.getLog().print( e );
      }
    }

    log.println( cryptoName + " userID (" + cryptoUserId + ") is valid: " + valid );

    return valid;
  }

  /**
   * Tries to create the key in each named service, or in every known name when cryptoNames is
   * null. It returns true if at least one service created it. The loop does not stop at the first
   * success, so every service is attempted.
   */
  public final static boolean addKey( String userId, String passphrase, List cryptoNames )
  {
    boolean created = false;

    List services;

    if ( cryptoNames == null )
    {
      services = CryptoServiceManager.getInstance().getKnownCryptoNames();
    }
    else
    {
      services = cryptoNames;
    }

    Iterator i = services.iterator();

    log.println( "adding userID to all known cryptoServices" );

    while ( i.hasNext() )
    {
      String cryptoService = (String)i.next();

      if ( addKey( userId, passphrase, cryptoService ) )
      {
        created = true;

        log.println( "added " + userId + " to " + cryptoService );
      }
    }

    return created;
  }

  public final static boolean addKey( String userId, String passphrase, String cryptoService )
  {
    // createNewKey refuses when the service already holds a valid key for userId, so this returns
    // false for an existing key.
    boolean added = createNewKey( userId, passphrase, cryptoService );

    return added;
  }

  /**
   * Removes userId's key from each listed service, or from every known service when the list is
   * null. It returns true if any service deleted the key, and false if none did or an exception
   * escaped the loop.
   */
  public final static boolean deleteKey( String userId, List cryptoServices )
  {
    boolean deleted = true;

    try
    {
      log.println( "trying to delete a key for" + userId );

      deleted = deleteCryptoKey( userId, cryptoServices );
    }
    catch (Exception e)
    {
      deleted = false;

      IgnoredLog.getLog().print(e);
    }

    log.println( "deleted key " + deleted );

    return deleted;
  }

  public final static boolean deleteKey( String userId, String crypto )
  {
    boolean deleted = true;

    try
    {
      log.println( "trying to delete key for " + userId + " from " + crypto );

      deleted = deleteCryptoKey( userId, crypto );
      log.println( "deletedCryptoKey" );
    }
    catch (Exception e)
    {
      deleted = false;

      IgnoredLog.getLog().print( e );
    }

    log.println( "deleted key " + deleted );

    return deleted;
  }

  /**
   * Imports only when the service reports support for the importPublic function. An unresolved or
   * unsupporting service gives false, and so does a CryptoException, which is logged to
   * ExceptionLog.
   */
  public final static boolean importPublicKey( byte[] keyData, String cryptoName )
  {
    boolean imported = false;

    log.println( "trying to import a key into " + cryptoName );

    KeyService cryptoService = CryptoServiceManager.getInstance().getServiceInterface( cryptoName );

    if ( cryptoService != null && cryptoService.isFunctionSupported( CryptoServiceManager.ImportKey ) )
    {
      try
      {
        cryptoService.importPublic( keyData );

        imported = true;

        log.println( "Successfully imported public key" );
      }
      catch ( CryptoException ce )
      {
        imported = false;

        log.println( "Unable to import public key for : " + cryptoName );

        ExceptionLog.getLog().print( ce );
      }
    }
    else
    {
      imported = false;

      log.println( CryptoServiceManager.ImportKey + " is not supported by " + cryptoName );
    }

    return imported;
  }

  /**
   * Returns the public key text for userId from a service that supports exportPublic; otherwise,
   * or on CryptoException, it returns null.
   */
  public final static String getPublicKey( String userId, String cryptoName )
  {
    String keyData = null;

    log.println( "trying to get " + cryptoName + " public key for " + userId );

    KeyService cryptoService = CryptoServiceManager.getInstance().getServiceInterface( cryptoName );

    if ( cryptoService != null && cryptoService.isFunctionSupported( CryptoServiceManager.ExportKey ) )
    {
      try
      {
        keyData = cryptoService.exportPublic( userId );

        log.println( "Successfully got public key" );
      }
      catch ( CryptoException ce )
      {
        log.println( "Unable to get public key for " + userId );

        ExceptionLog.getLog().print( ce );
      }
    }
    else
    {
      log.println( " is not supported in " + cryptoName );
    }

    return keyData;
  }

  /**
   * Unlike import and export, this does not check isFunctionSupported first. It returns null when
   * no service resolves or a CryptoException occurs.
   */
  public final static String getFingerprint( String userId, String cryptoName )
  {
    String fingerprint = null;

    log.println( "Getting " + cryptoName + " fingerprint for " + userId );

    KeyService cryptoService = CryptoServiceManager.getInstance().getServiceInterface( cryptoName );

    if ( cryptoService != null )
    {
      try
      {
        fingerprint = cryptoService.getFingerprint( userId );

        log.println( "Fingerprint " + fingerprint );
      }
      catch ( CryptoException ce )
      {
        log.println( "Unable to get fingerprint for " + userId );

        ExceptionLog.getLog().print( ce );
      }
    }

    return fingerprint;
  }

  public final static String getPrintableFingerprint( String userId, String cryptoName )
  {
    // A failed lookup yields null, and that null is handed to the OpenPGP formatter as is.
    String fingerprint = getFingerprint( userId, cryptoName );

    return OpenPGP.getPrintableFingerprint( fingerprint );
  }

  /**
   *  Tests the passphrase by trying to sign and encrypt something with it
   *  using all known crypto plugins.
   */
  public final static boolean testPassphrase(String userId, String passphrase)
  {
    List crypto = CryptoServiceManager.getInstance().getKnownCryptoNames();

    // Passing the known list gives the same result as passing null to the list overload.
    boolean verified = testPassphrase( userId, passphrase, crypto );

    return verified;
  }

  /**
   * Stops at the first service whose test sign-and-encrypt succeeds. For example, with the known
   * list BC, GPG, PGP, if BC fails and GPG succeeds, PGP is never tried.
   */
  public final static boolean testPassphrase( String userId, String passphrase, List cryptoNames )
  {
    boolean verified = false;

    List services;

    if ( cryptoNames == null )
    {
      services = CryptoServiceManager.getInstance().getKnownCryptoNames();
    }
    else
    {
      services = cryptoNames;
    }

    Iterator i = services.iterator();

    log.println("testing passphrase");

    while ( i.hasNext() && ! verified )
    {
      String serviceName = (String)i.next();

      log.println( "serviceName: " + serviceName );

      verified = testPassphrase( userId, passphrase, serviceName );
    }

    return verified;
  }

  /**
   * Success means only that signEncryptAndArmor returned non-empty bytes for a short sample
   * string. A missing classname, an exception during construction, or a CryptoException all give
   * false.
   */
  public final static boolean testPassphrase( String userId, String passphrase, String cryptoName )
  {
    boolean successfullyValidated = false;

    String cryptoClassname = CryptoServiceManager.getInstance().getCryptoKeyClassname( cryptoName );

    if ( cryptoClassname == null )
    {
      log.println( "Unable to find crypto service interfaces classname for " + cryptoName );
    }
    else
    {
      try
      {
        // A null service is passed on; the call in getEncryptedData then throws, and the catch
        // below reports false.
        CryptoService crypto = ControlServiceFactory.getService( cryptoClassname );

        byte[] encryptedData = getEncryptedData( crypto, userId, passphrase );

        if ( encryptedData == null || encryptedData.length <= 0 )
        {
          log.println( "Unsuccessful with test encryption for " + userId + " using " + cryptoName );
        }
        else
        {
          successfullyValidated = true;

          log.println( "Successfully tested encryption for " + userId + " using " + cryptoName );
        }
      }
      catch ( Exception e )
      {
        log.println( "Exception while testing encryption for : " + userId );

        IgnoredLog.getLog().print( e );
      }
    }

    return successfullyValidated;
  }

  /**
   * Creates a key only when the service supports create and isValid reports no existing key for
   * userId. An existing key returns false, so repeating the call for the same ID does not add a
   * second key.
   */
  private final static boolean createNewKey(String userId, String passphrase, String cryptoName)
  {
    boolean created = false;

    KeyService cryptoService = CryptoServiceManager.getInstance().getServiceInterface( cryptoName );

    if ( cryptoService != null && cryptoService.isFunctionSupported( CryptoServiceManager.CreateKey ) )
    {
      try
      {
        if (cryptoService.isValid(userId))
        {
          log.println("key already exists for: " + userId);

          created = false;
        }
        else
        {
          log.println("About to add a new " + cryptoName + " key for: " + userId);

          cryptoService.create(userId, passphrase);

          created = true;

          log.println("Successfulled added a key for " + userId);
        }
      }
      catch (CryptoException ce)
      {
        created = false;

        log.println("Exception while creating key for : " + cryptoName);

        log.print(ce);
      }
    }
    else
    {
      created = false;

      log.println(CryptoServiceManager.CreateKey + " isn't supported by " + cryptoName);
    }

    return created;
  }

  /**
   *  Tries to delete a key in all known crypto plugins.
   */
  private final static boolean deleteCryptoKey(String userId, List cryptoServices)
  {
    boolean deleted = false;

    List services;

    if ( cryptoServices == null )
    {
      services = CryptoServiceManager.getInstance().getKnownCryptoNames();
    }
    else
    {
      services = cryptoServices;
    }

    log.println( "deleting key from all known cryptoServices" );

    Iterator i = services.iterator();

    while ( i.hasNext() )
    {
      String serviceName = (String)i.next();

      log.println( "serviceName: " + serviceName );

      // There is no early exit: each service is visited, so the key is removed everywhere it
      // exists, and one success is enough for true.
      if ( deleteCryptoKey( userId, serviceName ) )
      {
        deleted = true;
      }
    }

    return deleted;
  }

  /**
   * Deletes only when the service supports delete and isValid confirms a key. A missing key
   * returns false without raising an error.
   */
  private final static boolean deleteCryptoKey( String userId, String cryptoName )
  {
    boolean deleted = false;

    KeyService cryptoService = CryptoServiceManager.getInstance().getServiceInterface( cryptoName );

    if ( cryptoService != null && cryptoService.isFunctionSupported( CryptoServiceManager.DeleteKey ) )
    {
      try
      {
        if (cryptoService.isValid( userId ) )
        {
          log.println("About to delete a key for: " + userId);

          cryptoService.delete(userId);

          deleted = true;

          log.println("Successfully deleted key for " + userId);
        }
        else
        {
          log.println( userId + " doesn't have a key" );
        }
      }
      catch (CryptoException ce)
      {
        log.println("Exception while deleting key for : " + cryptoName);
        log.println(ce.toString());
        log.print(ce);
      }
    }
    else
    {
      deleted = false;

      log.println(CryptoServiceManager.DeleteKey + " isn't supported in " + cryptoName);
    }

    return deleted;
  }

  /**
   * Passes userId in both user ID positions together with the passphrase, so the passphrase is
   * exercised against that user's key. A CryptoException yields null.
   */
  private final static byte[] getEncryptedData( CryptoService cryptoService, String userId, String passphrase )
  {
    String TestDataString = "This is a test.";

    byte[] encryptedData = null;

    try
    {
      // getBytes uses the platform default charset; only a non-empty result matters to the caller,
      // not the exact bytes.
      encryptedData = cryptoService.signEncryptAndArmor(TestDataString.getBytes(), userId, userId, passphrase);
    }
    catch (CryptoException ce)
    {
      log.println("Unable to encrypt data");

      log.print(ce);
    }

    return encryptedData;
  }

  /**
   * Reduces userId to its email address, fetches the public key text, and writes it followed by a
   * line separator to exportFilename. Append is false, so any existing file is replaced. A null
   * key writes nothing and returns false.
   */
  public final static boolean exportPublicKey(String userId, String cryptoName, String exportFilename)
  {
    boolean success = false;

    try
    {
      String emailAddress = getEmailAddress(userId);

      String keyData = getPublicKey(emailAddress, cryptoName);

      if (keyData == null)
      {
        log.println("no public " + cryptoName + " key for " + userId);
      }
      else
      {
        FileOutputStream fout = new FileOutputStream(exportFilename, false);
        PrintWriter pw = new PrintWriter(fout);

        pw.println(keyData);

        pw.close();
        fout.close();
      }

      // True only when key text was found and the writes and closes finished without an exception.
      success = (keyData != null);
    }
    catch (Exception e)
    {
      success = false;

      log.print(e);
    }

    log.println("exported public key for " + userId + ": " + success);

    return success;
  }

  /**
   * Falls back to the whole userId when EmailUtil finds no address in it, so a bare address passes
   * through unchanged.
   */
  private final static String getEmailAddress(String userId)
  {
    String emailAddress = EmailUtil.getInstance().getAddress(userId);

    if (emailAddress == null)
    {
      emailAddress = userId;
    }

    return emailAddress;
  }
}
