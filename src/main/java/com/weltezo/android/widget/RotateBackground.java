/*
 * Shows two gradient circles that rotate forever while start is active, as an animated background.
 * Their radii come from two styled attributes read in the constructor, and each size change posts
 * a task that sizes the circles and gives them gradients.
 */
package com.weltezo.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.weltezo.android.AppStyleables.Styleable;
import com.weltezo.android.util.DrawableUtils;

public class RotateBackground extends FrameLayout {

  private static final int FRONT_DURATION = 3000;
  private static final int BEHIND_DURATION = 2000;
  private ImageView mFirstRound;
  private ImageView mSecondRound;
  private RotateAnimation mFrontRotateAnimation;
  private RotateAnimation mBehindRotateAnimation;

  private int mFirstRadius;
  private int mSecondRadius;

  public RotateBackground(@NonNull Context context) {
    this(context, null);
  }

  public RotateBackground(@NonNull Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public RotateBackground(@NonNull Context context, @Nullable AttributeSet attrs,
      int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    init();
    TypedArray attrArray = getContext().getTheme()
        .obtainStyledAttributes(attrs, Styleable.RotateBackground, 0, 0);
    // Index 0 is the first radius and index 1 the second, in pixels; a missing attribute gives 0,
    // and so a zero-sized circle.
    mFirstRadius = attrArray.getDimensionPixelOffset(0, 0);
    mSecondRadius = attrArray.getDimensionPixelOffset(1, 0);
    attrArray.recycle();
  }

  private void init() {
    // Lets the circles draw outside this layout while they rotate.
    setClipChildren(false);
    mFirstRound = new ImageView(getContext());
    mSecondRound = new ImageView(getContext());
    addView(mFirstRound);
    LayoutParams secondParam = new LayoutParams(LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT);
    // The second circle sits in the bottom-end corner; the first keeps FrameLayout's default
    // top-start spot.
    secondParam.gravity = Gravity.END | Gravity.BOTTOM;
    addView(mSecondRound, secondParam);
    initAnimation();
  }

  private void initAnimation() {
    // The pivot is half the parent's width and height, measured from each circle's own top-left,
    // so a circle swings around a point away from its own centre; stopping at 359 avoids repeating
    // angle 0 at each restart.
    mFrontRotateAnimation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_PARENT, 0.5f,
        Animation.RELATIVE_TO_PARENT, 0.5f);
    mFrontRotateAnimation.setDuration(FRONT_DURATION);
    mFrontRotateAnimation.setRepeatCount(Animation.INFINITE);
    mFrontRotateAnimation.setInterpolator(new LinearInterpolator());

    mBehindRotateAnimation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_PARENT, 0.5f,
        Animation.RELATIVE_TO_PARENT, 0.5f);
    mBehindRotateAnimation.setDuration(BEHIND_DURATION);
    mBehindRotateAnimation.setRepeatCount(Animation.INFINITE);
    mBehindRotateAnimation.setInterpolator(new LinearInterpolator());
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // Posted so the layout param changes run after the current layout pass, not inside it.
    this.post(() -> {
      LayoutParams firstLayoutParam = (LayoutParams) mFirstRound.getLayoutParams();
      firstLayoutParam.width = mFirstRadius * 2;
      firstLayoutParam.height = firstLayoutParam.width;
      mFirstRound.setLayoutParams(firstLayoutParam);

      LayoutParams secondLayoutParam = (LayoutParams) mSecondRound.getLayoutParams();
      secondLayoutParam.width = mSecondRadius * 2;
      secondLayoutParam.height = secondLayoutParam.width;
      mSecondRound.setLayoutParams(secondLayoutParam);

      mFirstRound.setBackground(
          DrawableUtils.createThemeGradient((int) (mFirstRadius * 1.2), 25));
      mSecondRound.setBackground(
          DrawableUtils.createThemeGradient((int) (mSecondRadius * 1.2), 15));
    });
  }

  /**
   * The front circle turns once every 3 s and the back one every 2 s.
   */
  public void start() {
    setVisibility(VISIBLE);
    mFirstRound.startAnimation(mFrontRotateAnimation);
    mSecondRound.startAnimation(mBehindRotateAnimation);
  }

  public void stop() {
    // INVISIBLE keeps the layout space while the cleared animations stop the rotation.
    setVisibility(INVISIBLE);
    mFirstRound.clearAnimation();
    mSecondRound.clearAnimation();
  }
}
