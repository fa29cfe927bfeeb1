/*
 * Shared by client and server: control file name, XML tag and attributes, and protocol lines.
 */
package com.solmevia.envelopes.server;

public interface RestarterConstants {
	String ControlFilename = "restarter.xml";
	String ControlTag = "RESTARTER";
	String HostAttribute = "HOST";
	String PortAttribute = "PORT";
	String Ready = "Ready";
	String Ok = "Ok";
	String Bye = "Bye";
	String Stop = "Stop";
}
