/*
 * Holds a single ControlPanel reference, fixed when constructed.
 */
package com.solmevia.envelopes.control;

final class ControlPanelClosure {
    final ControlPanel owner;

    ControlPanelClosure( ControlPanel panel ) {
        owner = panel;
    }
}
