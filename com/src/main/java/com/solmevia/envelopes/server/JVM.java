/*
 * Decides whether the running Java runtime is acceptable from its vendor and version prefix, and
 * reports the minimum acceptable version, which is cached after the first call.
 */
package com.solmevia.envelopes.server;

import com.solmevia.io.LogFile;

public class JVM extends com.solmevia.util.JVM
{
	private static LogFile log = new LogFile();
	private static String minVersion = null;


	/**
	 * Sun runtimes whose version starts with 1.0 through 1.4, and Apple runtimes starting with 1.0
	 * through 1.3, are rejected; any other vendor always passes.
	 */
	public static boolean isOk()
	{
		String ver = getRuntimeVersion();
		boolean ok = true;
		if (getCurrentVendor().equals("Sun"))
		{
			if (getRuntimeVersion().startsWith("1.0")
				|| getRuntimeVersion().startsWith("1.1")
				|| getRuntimeVersion().startsWith("1.2")
				|| getRuntimeVersion().startsWith("1.3")
					|| getRuntimeVersion().startsWith("1.4"))
			{
				ok = false;
			}
		}
		else if (getCurrentVendor().equals("Apple"))
		{
			if (getRuntimeVersion().startsWith("1.0")
				|| getRuntimeVersion().startsWith("1.1")
				|| getRuntimeVersion().startsWith("1.2")
				|| getRuntimeVersion().startsWith("1.3"))
			{
				ok = false;
			}
		}
		else ok = true;

		log.println(new StringBuffer().append("jvm ok: ").append(ok).toString());
		return ok;
	}


	/**
	 * Synchronized so the cache is filled only once; for a vendor other than Sun or Apple, the
	 * current runtime version itself becomes the minimum.
	 */
	public static synchronized String getMinOkVersion()
	{
		if (minVersion == null)
		{
			final String SunMinVersion = "1.5";
			final String AppleMinVersion = "1.4";

			if (getCurrentVendor().equals("Sun"))
				minVersion = SunMinVersion;
			else if (getCurrentVendor().equals("Apple"))
				minVersion = AppleMinVersion;
			else minVersion = getRuntimeVersion();
			log.println(new StringBuffer()
				.append("minVersion: ")
				.append(minVersion).toString());
		}
		return minVersion;
	}
}
