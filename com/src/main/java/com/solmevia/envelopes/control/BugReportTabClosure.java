/*
 * Keeps a reference to the bug report tab given at construction.
 */
package com.solmevia.envelopes.control;

final class BugReportTabClosure 
	{
	final BugReportTab owner;              
		
	BugReportTabClosure(BugReportTab tab)
		{
		owner = tab;
		}
	}
