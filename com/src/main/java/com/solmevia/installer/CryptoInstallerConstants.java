/*
 * Zip archive names for the crypto tool installer on Windows, macOS and Linux.
 */
package com.solmevia.installer;

public interface CryptoInstallerConstants
{
    public static final String GpgWindowsInstaller = "gnupg-win.zip";
    public static final String GpgMacOsXInstaller = "gnupg-mac.zip";
    public static final String GpgLinuxInstaller = "gnupg-lnx.zip";
	
}
