/*
 * A hollow frame layout that lets a press inside the inherited hollow rectangle pass to views
 * beneath and consumes presses outside it. Each press is reported to a listener, with whether it
 * landed inside the hollow.
 */
package com.draratro.android.guide;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.draratro.android.widget.HollowFrameLayout;

public class TouchThroughHollowFrameLayout extends HollowFrameLayout {

  private ClickListener mClickListener;

  public TouchThroughHollowFrameLayout(@NonNull Context context) {
    this(context, null);
  }

  public TouchThroughHollowFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public TouchThroughHollowFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    this(context, attrs, defStyleAttr, 0);
  }

  public TouchThroughHollowFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr,
      int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  public void setClickListener(
      ClickListener clickListener) {
    mClickListener = clickListener;
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // Raw screen coordinates are compared with mHollowRect.
    float x = ev.getRawX();
    float y = ev.getRawY();

    switch (ev.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        // Inside the hollow, it reports true, breaks and returns false, so the gesture goes to the
        // views below. Outside it, or with no hollow set, it reports false and returns true, which
        // keeps the gesture here.
        if (mHollowRect != null && mHollowRect.contains(x, y)) {
          if (mClickListener != null) {
            mClickListener.onClick(true);
          }
        } else {
          if (mClickListener != null) {
            mClickListener.onClick(false);
          }

          return true;
        }

        break;

      case MotionEvent.ACTION_UP:
        // Consumes the up event unless it falls inside the hollow.
        return mHollowRect == null || !mHollowRect.contains(x, y);
    }

    return false;
  }

  public interface ClickListener {
    void onClick(boolean insideHollow);
  }
}
