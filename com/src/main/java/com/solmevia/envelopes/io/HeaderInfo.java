/*
 * Holds the options header, a version and free comments; as in GeneralInfo, setters mark a change
 * only after setInited(true).
 */
package com.solmevia.envelopes.io;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

/** Encapsulates header information, such as the version number.
 */
public final class HeaderInfo {
  private static final Log log = new LogFile();

  /**
   * Set to CurrentVersion by EnvelopesOptions on each save.
   */
  private String version;
  private String comments;
  private boolean inited;
  private boolean dataChanged;

  // accessors

  public final String getVersion() {
    return this.version;
  }
  public final void setVersion(String newVersion) {
    this.version = newVersion;
    if(this.inited)
      this.dataChanged = true;
  }

  public final String getComments() {
    return this.comments;
  }
  public final void setComments(String newComments) {
    this.comments = newComments;
    if(this.inited)
      this.dataChanged = true;
  }

  // change tracking

  public final boolean changed() {
    log.println("changed: "+this.dataChanged);
    return this.dataChanged;
  }
  /**
   * Unlike GeneralInfo, this leaves the change mark alone, so a change recorded before the call
   * stays reported.
   */
  public final void setInited(boolean init) {
    this.inited = init;
    log.println("inited");
  }

  // constructor

  private final void this_() {
    this.version = null;
    this.comments = null;

    this.inited = false;
    this.dataChanged = false;
  }

  public HeaderInfo() {
    super();
    this_();
  }
}
