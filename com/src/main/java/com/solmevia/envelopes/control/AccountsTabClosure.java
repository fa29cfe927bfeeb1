/*
 * Holds one AccountsTab in a final field for package code.
 */
package com.solmevia.envelopes.control;

final class AccountsTabClosure
{
	final AccountsTab accountsTab;	

	AccountsTabClosure(AccountsTab tab)
	{
		super();
		accountsTab = tab;
	}
}
