package com.solmevia.envelopes.control;

/**
 * Holds a reference to its options tab.
 */
final class OptionsTabClosure {

    /**
     * Set once by the constructor. It is not checked for null.
     */
    final OptionsTab optionsTab;

    OptionsTabClosure(OptionsTab tab) {
        optionsTab = tab;
    }
}
