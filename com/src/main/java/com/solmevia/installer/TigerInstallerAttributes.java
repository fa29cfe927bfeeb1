package com.solmevia.installer;

/**
 * The installer attributes Tiger's panels share through the installer's PropertyList.
 */
public interface TigerInstallerAttributes
{
}
