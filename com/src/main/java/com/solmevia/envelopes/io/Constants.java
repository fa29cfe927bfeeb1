package com.solmevia.envelopes.io;

/**
 * Constants shared by the options classes.
 *
 * No constant is read through this interface; the names the implementers
 * use come from Options, OptionsPatterns and their own classes, so this
 * interface declares none that could hide them.
 */
public interface Constants {
}
