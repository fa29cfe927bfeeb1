package com.solmevia.envelopes.control;

/**
 * Holds a reference to its enclosing dialog.
 */
final class ExportPublicKeyDialogClosure {
   // required for inner classes
   final ExportPublicKeyDialog dialog;

   /**
    * Inner classes reach the dialog through this holder.
    */
   ExportPublicKeyDialogClosure(ExportPublicKeyDialog dialog) {
      this.dialog = dialog;
   }
}
