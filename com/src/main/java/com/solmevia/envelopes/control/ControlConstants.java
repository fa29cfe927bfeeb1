package com.solmevia.envelopes.control;

/**
 * Constants shared by the control panel and the installer.
 *
 * No constant is read through this interface; its implementers also
 * implement the installer's and the JExpress interfaces, so it declares
 * no name that could make theirs ambiguous.
 */
public interface ControlConstants {
}
