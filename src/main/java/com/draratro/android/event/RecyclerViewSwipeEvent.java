/*
 * Holds one public enabled flag, given when the event is created.
 */
package com.draratro.android.event;

public class RecyclerViewSwipeEvent {
  public boolean enabled;

  public RecyclerViewSwipeEvent(boolean enabled) {
    this.enabled = enabled;
  }
}
