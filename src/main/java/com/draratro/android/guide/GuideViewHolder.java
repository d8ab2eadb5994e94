/*
 * Wraps one view in a public, reassignable field.
 */
package com.draratro.android.guide;

import android.view.View;

public class GuideViewHolder {
  public View view;

  public GuideViewHolder(View view) {
    this.view = view;
  }
}
