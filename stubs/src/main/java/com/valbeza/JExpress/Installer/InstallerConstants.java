/*
 * Stand-in for com.valbeza.JExpress.Installer.InstallerConstants (the JExpress installer framework, a host
 * program that is not to be had). The panels implement it; none of them reads a constant of it.
 */
package com.valbeza.JExpress.Installer;

public interface InstallerConstants {
}
