/*
 * Keeps a list of Addressee objects and finds them by internet address, optionally only those
 * whose crypto personas list a given service. A lookup parses the given string with JavaMail's
 * InternetAddress to get the bare email address, then compares it exactly with each addressee's
 * stored email address. Listing works the other way and formats each addressee as a
 * name-and-address string. The isOk checks use both paths: they list the addresses, look each one
 * up again and ask that Addressee whether it is complete. The changed flag is raised by set and by
 * a delete that removes an entry.
 */
package com.solmevia.envelopes.io;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.mail.internet.InternetAddress;

/**
 * This class gives access to the address book.  The
 * address book stores addressee objects.  Addressee
 * objects store email addresses, user names and
 * crypto personas.<br>
 * <br>
 * If the user name is Jane Doe and the email address
 * is jane@mail.example, the internet address for
 * the addressee is "Jane Doe" &#60;jane@mail.example>.<br>
 * <br>
 * Each addressee can use many crypto services.
 */
public final class AddressBook
  implements com.solmevia.envelopes.server.Constants
{
  /**
   * A single static log shared by every instance.
   */
  private static final Log log=new LogFile();
  
	/**
	 * Null only when the List constructor receives null.
	 */
	private final List addressees;

	private boolean dataChanged;
	
	/**
	 * Returns false when cryptoName or the list is null. Returns false when no addressee uses the
	 * service, because addresseesOk rejects an empty list.
	 */
	public final boolean isOk(String cryptoName)
	{
		boolean ok=true;
		
		if (cryptoName!=null && addressees!=null)
		{
			List addressList=getAddressList(cryptoName);
			
			if (addressList==null)
			{
				ok=false;
				
				log.println("no addressees defined for "+cryptoName);
			}
			else
			{
				ok=addresseesOk(addressList);
			}
		}
  	else
  	{
    	ok=false;
    	
    	log.println("no addressees defined");
  	}

		return ok;
	}
	
	/**
	 * False when the book is empty, because getAddressList then returns null, and false when any
	 * entry is incomplete.
	 */
	public final boolean isOk()
	{
		boolean ok=true;

		List addressList=getAddressList();
		
		if (addressList==null)
		{
			ok=false;
			
			log.println("no addressees defined");
		}
		else
		{
			ok=addresseesOk(addressList);
		}
		
		return ok;
	}

	public final boolean exists(String internetAddress)
  {
		boolean found=findAddressee(internetAddress);
		
		log.println(internetAddress+" addressee exists: "+found);

		return found;
  }
	
	public final boolean exists(String internetAddress, String cryptoService)
  {
		boolean found=findAddressee(internetAddress,cryptoService);

		log.println(internetAddress+" addressee exists for "+cryptoService+": "+found);

		return found;
  }
	
	public final Addressee get(String internetAddress)
  {
  	Addressee addressee=getEntry(internetAddress);
  	
  	boolean ok=(addressee!=null);
  	
  	log.println("got "+internetAddress+": "+ok);

  	return addressee;
  }
  
	/**
	 * Replaces by email address: any addressee with the same email is removed, then the new one is
	 * appended at the end. Returns false and logs when the addressee or the list is null.
	 */
	public final boolean set(Addressee addressee)
  {
		boolean ok=true;

		if (addressee!=null && addressees!=null)
		{
			String emailAddress=addressee.getEmailAddress();
			
			delete(addressee);
			
			addressees.add(addressee);

  		if (addressees.contains(addressee))
  		{
  			ok=true;
				
  			dataChanged=true;
  			
    		log.println("addressees after set: "+addressees); 
  		}
  		else
  		{
  			ok=false;
  			
      	log.println("Unable to set addressee for "+emailAddress);
  		}
		}
		else
		{
			ok=false;
			
			log.println("Unable to set addressee because addressee or addressees is undefined");
		}
		
		return ok;
  }
  
	/**
	 * Removes only the first addressee with exactly the same email. Always returns true, even when
	 * nothing matched or an argument is null; the flag is set only when something was removed.
	 */
	public final boolean delete(Addressee addressee)
  {
    boolean ok=true;
    
    if (addressee!=null && addressees!=null)
    {
      String emailAddress=addressee.getEmailAddress();
      
      boolean done=false;
      Iterator iterator=addressees.iterator();
      
      while (!done && iterator.hasNext())
      {
        Addressee newAddressee=(Addressee)iterator.next();
        
        String address=newAddressee.getEmailAddress();
        
        if (emailAddress.equals(address))
        {
          done=true;
          
          addressees.remove(newAddressee);
          
          dataChanged=true;
          
          log.println("deleted "+emailAddress);
        }
      }
    }
    
		return ok;
  }

	/**
	 * Returns null, not an empty list, when the book is empty or null. Otherwise it returns the
	 * formatted address strings in list order.
	 */
	public final List getAddressList()
  {
		List addressList=null;

		if (addressees!=null)
		{
  		addressList=getList();
		}
		
		if (addressList==null)
		{
			log.println("no addressees");
		}
		else
		{
			log.println("total addressees: "+addressList.size());
		}
		
		return addressList;
  }
	
	public final List getAddressList(String cryptoName)
  {
		List addressList=new Vector();

		List allAddressBook=getAddressList();

		if (allAddressBook!=null && cryptoName!=null)
		{
			log.println("active addressees using "+cryptoName+"...");

	    Iterator addressee=allAddressBook.iterator();
	
	    while (addressee!=null && addressee.hasNext())
  		{
        String internetAddress=(String)addressee.next();
        
        if (findAddressee(internetAddress,cryptoName))
      	{
          addressList.add(internetAddress);
          
          log.println("    "+internetAddress);
        }
  		}
		}

    log.println("total addressees for "+cryptoName+": "+addressList.size());
    
		return addressList;
  }
	
	public final boolean changed()
	{
    log.println("changed: "+dataChanged);
		
		return dataChanged;
	}

  /**
   * Returns the backing list itself, so callers see the live entries and can change them.
   */
  protected final List getAddressBook()
  {
    log.println("addressees: "+addressees);
    
    return addressees;
  }
  
	/**
	 * The Vector is created only when at least one addressee exists, so an empty book gives null.
	 * If an exception occurs during the loop, it is logged and the partial list is returned.
	 */
	private final List getList()
  {
		List addressList=null;

		try
    {
      Iterator emailIterator=addressees.iterator();

      if (emailIterator.hasNext())
    	{
    		addressList=new Vector();
  
    		log.println("all active addressees...");
    	}
  		
    	while (emailIterator.hasNext())
    	{
    		Addressee addressee=(Addressee)emailIterator.next();
    		
    		String emailAddress=addressee.getEmailAddress();
    		String userName=addressee.getUserName();
    		
    		String internetAddress=getInternetAddress(emailAddress,userName);
  
    		if (internetAddress!=null)
    		{
    			addressList.add(internetAddress);
  
      		log.println("    "+internetAddress);
    		}
    	}
    }
    catch (Exception e)
    {
      log.print(e);
    }
    
    return addressList;
	}
	
	/**
	 * Reduces a formatted address to its bare email; when parsing fails, the input is returned
	 * unchanged and compared as it is.
	 */
	private final String getAddress(String internetAddress)
	{
	  String emailAddress=internetAddress;
	  InternetAddress address;

  	try
  	{
    	address=new InternetAddress(internetAddress);
    	
    	emailAddress=address.getAddress();
  	}
  	catch (Exception e)
  	{
  	  log.println("bad internet address: "+internetAddress);
  	}

  	return emailAddress;
	}

	/**
	 * When formatting fails, the bare email is returned instead of dropping the entry, so the list
	 * can mix formatted strings and bare addresses.
	 */
	private final String getInternetAddress(String emailAddress, String userName)
	{
  	String internetAddress=null;
  	InternetAddress address;
  	
  	try
  	{
    	address=new InternetAddress(emailAddress,userName);
    	internetAddress=address.toString();
  	}
  	catch (Exception e)
  	{
    	internetAddress=emailAddress;
    	
      log.print(e);
  	}

  	return internetAddress;
	}

  private final boolean addresseesOk(List addressList)
  {
    boolean ok=true;

    Iterator iterator=addressList.iterator();
    
    // An empty list makes the result false. Every entry is checked even after a failure, so each
    // incomplete one is logged.
    ok=iterator.hasNext();

    while (iterator.hasNext())
		{
      String internetAddress=(String)iterator.next();

      // get parses the string back to its bare email before searching, using the same path as any
      // outside lookup.
      Addressee addressee=get(internetAddress);

      if (addressee==null || !addressee.isOk())
      {
        ok=false;

        log.println(internetAddress+" is missing required email data");
      }
		}
    
		return ok;
  }
  
	private final boolean findAddressee(String internetAddress)
	{
  	Addressee addressee=getEntry(internetAddress);

    boolean found=(addressee!=null);

		return found;
  }

	private final boolean findAddressee(String internetAddress, String cryptoService)
	{
  	Addressee addressee=getEntry(internetAddress,cryptoService);

    boolean found=(addressee!=null);

		return found;
  }

	private final Addressee getEntry(String internetAddress)
	{
		return getEntry(internetAddress,null);
	}

	/**
	 * Returns the first addressee whose email matches and, when a service is given, whose personas
	 * list that service. A null internetAddress or a null list gives null.
	 */
	private final Addressee getEntry(String internetAddress, String cryptoService)
  {
		Addressee addressee=null;

		if (addressees!=null && internetAddress!=null)
		{
      String emailAddress=getAddress(internetAddress);
	
      boolean found=false;
      Iterator iterator=addressees.iterator();
	
      while (iterator!=null && iterator.hasNext() && !found)
  		{
        Addressee addr=(Addressee)iterator.next();
	
        if (addresseeMatches(addr,emailAddress,cryptoService))
      	{
          found=true;
          addressee=addr;
        }
  		}
		}
		
  	return addressee;
  }

  /**
   * A null or empty service means the email match alone decides. With a service given, an
   * addressee that has no personas never matches.
   */
  private final boolean addresseeMatches(Addressee addressee, String emailAddress, String cryptoService)
  {
    boolean found=false;

    String address=addressee.getEmailAddress();

    if (emailAddress.equals(address))
  	{
      if (cryptoService!=null && cryptoService.length()>0)
      {
      	CryptoPersonas personas=addressee.getCryptoPersonas();

      	if (personas!=null)
      	{
        	found=serviceMatches(personas,cryptoService);
      	}
      }
      else
      {
      	found=true;
      }
  	}
    
  	return found;
  }
  
  /**
   * Uses List.contains, so the service name must equal an element exactly; a null or empty
   * services list never matches.
   */
  private final boolean serviceMatches(CryptoPersonas personas, String cryptoService)
  {
  	boolean found=false;
  	
  	List servicesList=personas.getServicesList();

    if (servicesList!=null && !servicesList.isEmpty())
  	{
      found=servicesList.contains(cryptoService);
  	}
    
  	return found;
  }
  
  private final void resetChanged()
  {
    /**
     * This is set to true by set or delete.
     */
    
  	dataChanged=false;
  }

  /**
   * Starts with an empty Vector and the changed flag false.
   */
  public AddressBook()
  {
  	super();
  	
  	resetChanged();
  	
  	addressees=new Vector();	
  }

  /**
   * Keeps the given reference itself, so later set and delete calls change the caller's list.
   */
  public AddressBook(List newAddresseesList)
  {
  	super();
  	
  	resetChanged();
  	
  	addressees=newAddresseesList;
  }
}
