/*
 * Constructing the class runs restoreKMail, which logs a start message and the working directory
 * to a new LogFile and leaves ok false; main turns that flag into the exit code, 0 for true and -1
 * otherwise.
 */
package com.solmevia.uninstaller;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

/**
 * Restore KMail's configuration.
 * Currently this only logs and reports failure.
 */
class RestoreKMail {

  public boolean isOk() {
    return ok;
  }

  private final void restoreKMail() {
    final Log log = new LogFile();
    log.println("Restoring KMail's configuration...");

    String applicationDirectory = System.getProperty("user.dir");
    log.println("applicationDirectory " + applicationDirectory);

    ok = false;
  }

  public static void main(String[] args) {
    RestoreKMail test = new RestoreKMail();
    int exitCode = -1;
    if (test.isOk()) {
      exitCode = 0;
    }
    System.exit(exitCode);
  }

  private boolean ok;

  public RestoreKMail() {
    restoreKMail();
  }
}
