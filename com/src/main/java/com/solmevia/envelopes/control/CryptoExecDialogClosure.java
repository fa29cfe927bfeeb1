/*
 * Holds one CryptoExecDialog reference, set once by the constructor and never changed.
 */
package com.solmevia.envelopes.control;

final class CryptoExecDialogClosure
{
    final CryptoExecDialog dialog;

    CryptoExecDialogClosure (CryptoExecDialog dialog)
    {
        // The dialog is stored as passed, with no null check.
        this.dialog = dialog;
    }
}
