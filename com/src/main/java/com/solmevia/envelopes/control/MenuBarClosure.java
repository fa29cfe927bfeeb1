package com.solmevia.envelopes.control;

/**
 * Holds a reference to its menu bar.
 */
final class MenuBarClosure {

    /**
     * Set once by the constructor. It is not checked for null.
     */
    final MenuBar menuBar;

    MenuBarClosure(MenuBar bar) {
	menuBar = bar;
    }
}
