package com.solmevia.envelopes.server;

/**
 * Constants shared by the Envelopes server, its options and its mail
 * client classes.
 *
 * No constant is read through this interface. Its implementers read
 * names unqualified from their other interfaces (MailClientConstants,
 * ControlConstants, the installer's interfaces, ...), so it declares
 * none that could make those names ambiguous.
 */
public interface Constants {
}
