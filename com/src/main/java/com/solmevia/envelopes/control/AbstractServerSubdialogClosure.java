/*
 * Holds a fixed reference to one AbstractServerSubdialog, set once at construction.
 */
package com.solmevia.envelopes.control;

final class AbstractServerSubdialogClosure {

  final AbstractServerSubdialog subdialog;

  AbstractServerSubdialogClosure(AbstractServerSubdialog subdialog) {
    this.subdialog = subdialog;
  }
}
