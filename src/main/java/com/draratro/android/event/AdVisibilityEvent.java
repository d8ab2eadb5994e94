/*
 * Holds one public enabled flag, given when the event is created.
 */
package com.draratro.android.event;

public class AdVisibilityEvent {
  public boolean enabled;

  public AdVisibilityEvent(boolean enabled) {
    this.enabled = enabled;
  }
}
