package com.solmevia.envelopes.client;

import com.valbeza.runtime.WindowsRegistry;
import com.solmevia.io.Log;

import java.util.List;
import java.util.Vector;

abstract class AbstractOutlookUtil implements OutlookConstants
{
  //
  // protected
  //

  protected abstract Log getLog();

  protected boolean replaceSpecialData(String primaryKey, String secondaryKey, String data)
  {
    return WindowsRegistry.replaceData(primaryKey, secondaryKey, data);
  }

  protected String data2Ascii(String text)
  {
    String data = text;
    return data;
  }

  protected String ascii2Data(String text)
  {
    String data = text;
    return data;
  }

  //
  // public
  //

  public String getAcctNumberKeyName(String primaryKey, String accountNumber)
  {
    return new StringBuffer().append(primaryKey).append('\\').append(accountNumber).toString();
  }
  public List getAccountNumbers(String primaryKey)
  {
    String mainKey = primaryKey;
    String subkey = null;
    int index = mainKey.lastIndexOf(BackSlash);
    if (index != -1) {
      subkey = mainKey.substring(index + 1);
      mainKey = mainKey.substring(0, index);
    }
    List accountNumbers = enumerateRegistry(mainKey, subkey);
    if (accountNumbers != null) {
      getLog().println("enumerated " + mainKey + " accounts: " + accountNumbers);
    }
    if (accountNumbers == null) {
      accountNumbers = queryAccountNumbers(primaryKey);
      getLog().println("found accounts: " + accountNumbers);
    }
    return accountNumbers;
  }


  public String getPlainData(String primaryKey, String secondaryKey)
  {
    getLog().println(PrimaryKeyMsg + primaryKey);
    if (secondaryKey != null) {
      getLog().println(SecondaryKeyMsg + secondaryKey);
    }
    String results = WindowsRegistry.getData(primaryKey, secondaryKey);
    getLog().println(ResultsMsgs + results);
    return results;
  }

  public String getSpecialData(String primaryKey, String secondaryKey)
  {
    getLog().println(PrimaryKeyMsg + primaryKey);
    if (secondaryKey != null) {
      getLog().println(SecondaryKeyMsg + secondaryKey);
    }
    String results = WindowsRegistry.getData(primaryKey, secondaryKey);
    getLog().println(InitialResultsMsgs + results);
    results = data2Ascii(results);
    getLog().println(ResultsMsgs + results);
    return results;
  }

  public boolean setPlainData(String primaryKey, String secondaryKey, String data)
  {
    getLog().println(PrimaryKeyMsg + primaryKey);
    getLog().println(SecondaryKeyMsg + secondaryKey);
    getLog().println(DataMsg + data);
    boolean ok = WindowsRegistry.replaceData(primaryKey, secondaryKey, data);
    getLog().println(ResultsMsgs + ok);
    return ok;
  }

  public boolean setPlainData(String primaryKey, String secondaryKey, int data)
  {
    boolean ok = false;
    getLog().println(PrimaryKeyMsg + primaryKey);
    getLog().println(SecondaryKeyMsg + secondaryKey);
    getLog().println(DataMsg + data);
    Integer d = new Integer(data);
    ok = WindowsRegistry.replaceData(primaryKey, secondaryKey, d);
    getLog().println(ResultsMsgs + ok);
    return ok;
  }

  public boolean setSpecialData(String primaryKey, String secondaryKey, String data)
  {
    getLog().println(PrimaryKeyMsg + primaryKey);
    getLog().println(SecondaryKeyMsg + secondaryKey);
    getLog().println(DataMsg + data);
    String newData = ascii2Data(data);
    getLog().println(NewDataMsg + newData);
    boolean ok = replaceSpecialData(primaryKey, secondaryKey, newData);
    getLog().println(ResultsMsgs + ok);
    return ok;
  }

  public String getLinkSecurity(String typeSecurity, String useSsl)
  {
    String linkSecurity = "none";
    if (useSsl != null) {
      int i = -1;
      try {
        i = Integer.valueOf(useSsl).intValue();
        if (i == 1) {
          linkSecurity = "SSL";
        }
        else if (i == 2) {
          linkSecurity = "TLS";
        }
      }
      catch (Exception e) {
        getLog().println("use ssl not defined");
      }
    }
    if (typeSecurity != null) {
      int i = 0;
      try {
        i = Integer.valueOf(typeSecurity).intValue();
      }
      catch (Exception e) {
        getLog().println("link security not defined");
      }
      if (i == 1) {
        linkSecurity = "SSL";
      }
      else if (i == 2) {
        linkSecurity = "TLS";
      }
    }
    return linkSecurity;
  }

  //
  // private
  //

  private static final String BackSlash = "\\";
  private static final String PrimaryKeyMsg = "  primaryKey: ";
  private static final String SecondaryKeyMsg = "secondaryKey: ";
  private static final String DataMsg = "        data: ";
  private static final String NewDataMsg = "    new data: ";
  private static final String ResultsMsgs = "     results: ";
  private static final String InitialResultsMsgs = "init results: ";


  private final List queryAccountNumbers(String managerKey)
  {
    final int MaxMissing = 100;
    // check for accounts
    List numbers = null;
    int nextNumber = 1;
    int missingCount = 0;
    boolean done = false;
    while (!done) {
      String accountNumber = getNextNumber(nextNumber);
      String primaryKey = getAcctNumberKeyName(managerKey, accountNumber);
      String nextAccountNumber = getPlainData(primaryKey, "");
      if (nextAccountNumber == null) {
        ++missingCount;
      }
      else {
        if (numbers == null) {
          numbers = new Vector();
        }
        numbers.add(accountNumber);
        missingCount = 0;
        getLog().println("got account number: " + accountNumber);
      }
      if (missingCount > MaxMissing) {
        done = true;
        getLog().println("missingCount > MaxMissing: " + missingCount + " > " + MaxMissing);
      }
      else {
        ++nextNumber;
      }
    }
    return numbers;
  }

  private final String getNextNumber(int num)
  {
    final int MaxDigits = 8;
    String accountNumber = Integer.toHexString(num);
    int index = accountNumber.length();
    while (MaxDigits - index > 0) {
      accountNumber = "0".concat(accountNumber);
      ++index;
    }
    getLog().println("nextNumber: " + accountNumber);
    return accountNumber;
  }

  private final List enumerateRegistry(String primaryKey, String secondaryKey)
  {
    List results = null;
    try {
      results = WindowsRegistry.enumerate(primaryKey, secondaryKey);
    }
    catch (Exception t) {
      getLog().print(t);
    }
    return results;
  }
}
