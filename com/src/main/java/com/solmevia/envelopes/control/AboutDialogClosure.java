/*
 * Keeps a fixed reference to one AboutDialog given at construction.
 */
package com.solmevia.envelopes.control;

final class AboutDialogClosure
{
    final AboutDialog dialog;

    AboutDialogClosure(AboutDialog dialog)
    {
        this.dialog = dialog;
    }

}
