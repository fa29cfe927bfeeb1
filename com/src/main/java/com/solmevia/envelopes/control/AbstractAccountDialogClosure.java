/*
 * Holds one AbstractAccountDialog reference, set once by the constructor and final afterwards.
 */
package com.solmevia.envelopes.control;

final class AbstractAccountDialogClosure
{
    AbstractAccountDialogClosure(AbstractAccountDialog dialog)
    {
        this.dialog = dialog;
    }
    
    final AbstractAccountDialog dialog;
}
