/*
 * Holds a reference to an ImportPublicKeyDialog in one final field.
 */
package com.solmevia.envelopes.control;

final class ImportPublicKeyDialogClosure
{

    final ImportPublicKeyDialog dialog;

    ImportPublicKeyDialogClosure(ImportPublicKeyDialog dialog)
    {
        super();
        this.dialog = dialog;
    }
}
