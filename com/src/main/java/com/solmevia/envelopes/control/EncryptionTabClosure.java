/*
 * Holds a fixed reference to one EncryptionTab, set at construction.
 */
package com.solmevia.envelopes.control;

final class EncryptionTabClosure {
    final EncryptionTab tab;

    EncryptionTabClosure( EncryptionTab tab ) {
        this.tab = tab;
    }
}
