/*
 * A FrameLayout that reports each touch event it is offered to a listener and never consumes one.
 */
package com.draratro.android.guide;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class TouchThroughFrameLayout extends FrameLayout {

  private ClickListener mClickListener;

  public TouchThroughFrameLayout(@NonNull Context context) {
    this(context, null);
  }

  public TouchThroughFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public TouchThroughFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs,
      int defStyleAttr) {
    this(context, attrs, defStyleAttr, 0);
  }

  public TouchThroughFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs,
      int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  public void setClickListener(ClickListener clickListener) {
    mClickListener = clickListener;
  }

  /**
   * super is never called, so children get no touch events. Returning false on ACTION_DOWN also
   * sends the rest of that gesture to views underneath, so the listener normally fires once per
   * gesture.
   */
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    if (mClickListener != null) {
      mClickListener.onClick();
    }

    return false;
  }

  public static interface ClickListener {
    void onClick();
  }
}
