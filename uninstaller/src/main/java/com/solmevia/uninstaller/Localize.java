package com.solmevia.uninstaller;

import com.valbeza.ui.LocaleTranslator;

/**
 * Internationalize the uninstaller.
 */
public final class Localize {
  private static final String UninstallerResources = ".uninstaller.res"; // UNTRANSLATABLE STRING

  private static LocaleTranslator localeTranslator;

  /**
   * Get the translator for the strings in .uninstaller.res
   *
   * @return  the translator, created on first use.
   */
  public final static synchronized LocaleTranslator strings() {
    if (localeTranslator == null) {
      localeTranslator = new LocaleTranslator(UninstallerResources);
    }
    return localeTranslator;
  }

  private Localize() {
  }
}
