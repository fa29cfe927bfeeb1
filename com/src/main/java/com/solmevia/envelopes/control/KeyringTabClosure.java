/*
 * Holds one KeyringTab in a final field set at construction.
 */
package com.solmevia.envelopes.control;

final class KeyringTabClosure {
	final KeyringTab keyringTab;

	KeyringTabClosure(KeyringTab tab) {
		keyringTab = tab;
	}
}
