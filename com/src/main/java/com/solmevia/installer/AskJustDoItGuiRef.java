/*
 * Holds a fixed reference to a single AskJustDoItGui, set at construction.
 */
package com.solmevia.installer;

final class AskJustDoItGuiRef {
    final AskJustDoItGui gui;


    AskJustDoItGuiRef(AskJustDoItGui panel) {
        gui = panel;
    }
}
