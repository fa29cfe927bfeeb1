/*
 * Stand-in for com.valbeza.JExpress.Uninstaller.UninstallConstants (the JExpress uninstaller, a
 * host program that is not to be had). The panels implement it; none of them reads a constant of it.
 */
package com.valbeza.JExpress.Uninstaller;

public interface UninstallConstants {
}
