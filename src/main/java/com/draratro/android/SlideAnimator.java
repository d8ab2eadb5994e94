/*
 * Slides a view vertically while fading it, to show or hide it with a 400 ms eased animation.
 * setVisibleAnimated picks the start and end offsets and alpha, and animateTo runs them only when
 * the target state differs from the tracked shown flag.
 */
package com.draratro.android;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

import com.weltezo.android.widget.ease.EaseInterpolators;

public class SlideAnimator {
  /**
   * Starts true, so a first call to setVisibleAnimated(true) runs no animation.
   */
  private boolean shown = true;
  private View view;

  public SlideAnimator(View view) {
    this.view = view;
  }

  public void setVisibleAnimated(boolean visible) {
    if (visible) {
      animateTo(-0.3f, 0f, 0f, 1f);
    } else {
      animateTo(0f, -0.3f, 1f, 0f);
    }
  }

  private void animateTo(float fromY, float toY, float fromAlpha, float toAlpha) {
    // Showing always moves downward (-0.3 to 0 of the view's own height), so the direction alone
    // gives the target state.
    boolean toShown = fromY < toY;
    if (shown != toShown) {
      shown = toShown;

      AnimationSet set = new AnimationSet(true);
      TranslateAnimation t =
          new TranslateAnimation(
              Animation.RELATIVE_TO_SELF,
              0f,
              Animation.RELATIVE_TO_SELF,
              0f,
              Animation.RELATIVE_TO_SELF,
              fromY,
              Animation.RELATIVE_TO_SELF,
              toY);

      AlphaAnimation alphaAnimation = new AlphaAnimation(fromAlpha, toAlpha);
      set.addAnimation(t);
      set.addAnimation(alphaAnimation);
      // Keeps the end offset and alpha once the animation ends, since a view animation leaves the
      // view's real layout unchanged.
      set.setFillAfter(true);
      set.setDuration(400);
      set.setInterpolator(
          input -> ease(input)
      );

      view.startAnimation(set);
    }
  }

  private static float ease(float input) {
    return EaseInterpolators.SLIDE.getInterpolation(input);
  }
}
