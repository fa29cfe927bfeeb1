/*
 * Decides which crypto services the program can use and registers them. setupActiveCryptoServices
 * first tries the names marked active in the saved options, when an options file existed, and
 * falls back to the manager's known service names when that pass yields nothing. A name is kept
 * when its back end reports available and it either supports the create action or has at least one
 * user id. Every other name is recorded as rejected, and that list persists, so the fallback pass
 * skips names already rejected. The accepted names are marked active in the options and handed to
 * the service manager.
 */
package com.solmevia.envelopes.control;

import com.valbeza.util.StringArrayString;
import com.solmevia.crypto.CryptoService;
import com.solmevia.envelopes.io.Constants;
import com.solmevia.envelopes.io.CryptoServices;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class CheckCryptoPrereqs implements Constants
	{
	private static final Log     log = new LogFile();
	private final        boolean optionsFilePreexists;
	/**
	 * Names that failed a check; kept for the object's life so a later pass neither rechecks nor
	 * re-adds them.
	 */
	private		 final List      rejectedCryptoServices;
	/**
	 * Names accepted by the last pass; an empty Vector after construction, and null when a pass
	 * accepted none.
	 */
	private			  	 List      tigerCryptoServices;
	
	public final List getAvailableServices()
		{
		return tigerCryptoServices;
		}
	                             
	public final int getTotalAvailableCryptoServices()
		{
		// Returns 0 when the last pass accepted nothing and left the list null.
		int quantity = 0;
		if (tigerCryptoServices != null)
			quantity = tigerCryptoServices.size();
		return quantity;
		}
	
	/**
	 * Returns true when at least one service passed. If the options hold no service set, the
	 * result is still true but nothing is marked active or registered.
	 */
	public final boolean setupActiveCryptoServices()
		{
		boolean ok = anyCryptoServices();
		if (ok)
			{
			CryptoServices cryptoServices = ControlOptions.get().getCryptoServices();
			if (cryptoServices != null)
				{
				cryptoServices.setServicesActive(tigerCryptoServices);
				CryptoServiceManager.getInstance().setCryptoServices(cryptoServices);
				log.println("set crypto services active: " + tigerCryptoServices);
				}
			}
		else
			{
			log.println("no crypto services ready to use with Tiger");
			}
		return ok;
		}

	private final boolean anyCryptoServices()
		{
		boolean ok = false;
		// Without a pre-existing options file, the saved active list is skipped and only the known
		// names are tried.
		if (optionsFilePreexists)
			{
			log.println("checking if any services are active");
			List activeServices = getActiveServices();
			if (activeServices != null && !activeServices.isEmpty())
				{
				log.println("checking if these services are still available: " + activeServices);
				tigerCryptoServices = getServicesReady(activeServices);
				}
			else
				log.println("no active services defined");
			}
		else
			log.println("options file doesn't pre-exist");
		// Fallback: with active names A and B both rejected, the list is null, so the known names
		// are tried next; A and B are skipped there because they are already rejected.
		if (tigerCryptoServices == null || tigerCryptoServices.isEmpty())
			{
			List knownServices = getKnownServices();
			if (knownServices != null && !knownServices.isEmpty())
				{
				log.println("checking if the standard services are available: " + knownServices);
				tigerCryptoServices = getServicesReady(knownServices);
				}
			}
		if (tigerCryptoServices != null && !tigerCryptoServices.isEmpty())
			{
			ok = true;
			log.println("crypto services ready for Tiger: " + tigerCryptoServices.size());
			}
		return ok;
		}

	private final List getActiveServices()
		{
		List activeServices = null;
		CryptoServices cryptoServices = ControlOptions.get().getCryptoServices();
		if (cryptoServices != null)
			activeServices = cryptoServices.getActiveNames();
		return activeServices;
		}

	private final List getKnownServices()
		{
		List knownServices = CryptoServiceManager.getInstance().getKnownCryptoNames();
		return knownServices;
		}
		
	/**
	 * Checks each name in order and collects those that pass; names that fail are added to the
	 * rejected list.
	 */
	private final List getServicesReady(List serviceNames)
		{
		List servicesReady   = null;
		List programs        = new Vector();
		Iterator names       = serviceNames.iterator();
		while (names.hasNext())
			{
			boolean	addService = false;
			String cryptoName = (String)names.next();
			// Checks run in order (not rejected, back end installed, ready), and each later check
			// is skipped once one fails.
			if (!rejectedCryptoServices.contains(cryptoName))
				if (backendInstalled(cryptoName))
					if (cryptoServiceReady(cryptoName))
						{
						programs.add(cryptoName);
						addService = true;
						log.println("added: " + cryptoName);
						}
			// A name rejected earlier is not added to the rejected list a second time.
			if (!rejectedCryptoServices.contains(cryptoName))
				if (!addService)
					{
					rejectedCryptoServices.add(cryptoName);
					log.println("rejected: " + cryptoName);
					}
			}
		// Returns null rather than an empty list when no name passed, which the callers treat the
		// same as empty.
		if (programs != null && !programs.isEmpty())
			servicesReady = programs;
		return servicesReady;
		}
		
	private final boolean cryptoServiceReady(String cryptoProgram)
		{
		boolean active = false;
		String createAction = "create";
		// areActiveUsers is consulted only when the create action is not supported.
		if (CryptoServiceManager.getInstance().isActionSupported(createAction, cryptoProgram)
						  || areActiveUsers(cryptoProgram))
			{
			active = true;
			log.println(cryptoProgram + " is ready");
			}
		return active;
		}

	private final boolean areActiveUsers(String cryptoProgram)
		{
		boolean ready = false;
		CryptoServices cryptoServices = ControlOptions.get().getCryptoServices();
		CryptoService serviceInterface =
								CryptoServiceManager.getInstance().getInterface(cryptoServices, cryptoProgram);
		if (serviceInterface == null)
			log.println(cryptoProgram + " interface is not installed");
		else
			{
			int activeUsers = 0;
			// A null id list or a count of zero means not ready; for example, 2 ids make the
			// service ready and log "has 2 users defined".
			StringArrayString userIdsArray = CryptoKeys.getUserIds(cryptoServices, cryptoProgram);
			if (userIdsArray != null)
				if (userIdsArray.getCount() > 0)
					{
					ready        = true;
					activeUsers  = userIdsArray.getCount();
					}
			log.println(cryptoProgram + " has " + activeUsers + " users defined");
			}
		return ready;
		}
			
	private final boolean backendInstalled(String cryptoProgram)
		{
		boolean installed = false;
		CryptoServices cryptoServices = ControlOptions.get().getCryptoServices();
		CryptoService cryptoService = 
								CryptoServiceManager.getInstance().getInterface(cryptoServices, cryptoProgram);
		if (cryptoService == null)
			log.println(cryptoProgram + " interface is not installed");
		else
			{
			// An exception from isAvailable counts as not installed and is logged, not thrown.
			try
				{
				installed = cryptoService.isAvailable();
				log.println(cryptoProgram + " back end installed: " + installed);
				}
			catch (Exception e)
				{
				log.println(cryptoProgram + " is not available");
				}
			}
		return installed;
		}

	private final void clearServices()
		{
		tigerCryptoServices = null;
		}
	
	/**
	 * The list is cleared and then set to an empty Vector, so getTotalAvailableCryptoServices
	 * returns 0 until setupActiveCryptoServices runs.
	 */
	public CheckCryptoPrereqs(boolean optionsPreexist)
		{
		clearServices();
		optionsFilePreexists  = optionsPreexist;
		tigerCryptoServices   = new Vector();
		rejectedCryptoServices = new Vector();
		log.println("starting to check crypto prereqs");
		}
	
	}
