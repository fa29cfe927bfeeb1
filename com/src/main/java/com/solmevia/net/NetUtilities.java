/*
 * Static network helpers: the loopback name and address, lookup of the local host with a loopback
 * fallback, and replacement of the JCA security providers with two libraries.
 */
package com.solmevia.net;

import com.solmevia.io.IgnoredLog;

import gnu.crypto.jce.GnuCrypto;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The <CODE>NetUtilities</CODE> class contains miscellaneous
 * Net utility functions.
 *
 **/
public class NetUtilities {
    public static String getLocalHostName() { return LocalHostName; }

    public static InetAddress getLocalHost() {
	InetAddress localHost = null;
	try {
	    localHost = InetAddress.getLocalHost();
	} catch (UnknownHostException uhe) {
	    // If the local host name cannot be resolved, "localhost" is tried; if that also fails, the
	    // error goes to the ignored log and null is returned.
	    try {
		localHost = InetAddress.getByName(LocalHostName);
	    } catch (UnknownHostException uhe2) {
		IgnoredLog.getLog().print(uhe2);
	    }
	}
	return localHost;
    }

    public static String getLocalHostAddress() { return LocalHostAddress; }

    public static String getHostAddress(InetAddress address) {
	String ip = address.getHostAddress();
	while (ip.startsWith("/")) {
	    ip = ip.substring(1);
	}
	return ip;
    }

    public static boolean isLocalHost(InetAddress address) {
	return getLocalHostAddress().equals(getHostAddress(address));
    }

    public static void setDefaultSecurityProviders() {
	Provider[] providers = Security.getProviders();
	for (int i=0; i<providers.length; i++) {
	    Security.removeProvider(providers[i].getName());
	}
	addDefaultSecurityProviders();
    }

    public static void addDefaultSecurityProviders() {
	final boolean RemoveOldProviders = true;

	if (RemoveOldProviders) {
	    Provider[] providers = Security.getProviders();
	    for (int i=0; i<providers.length; i++) {
		Security.removeProvider(providers[i].getName());
	    }
	}

	// addProvider appends to the end of the emptied provider list, so Bouncy Castle takes
	// preference over GNU Crypto.
	Security.addProvider(new BouncyCastleProvider());

	Security.addProvider(new GnuCrypto());
    }

    private static final String LocalHostName = "localhost";
    private static final String LocalHostAddress = "127.0.0.1";
}
