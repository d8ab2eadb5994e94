/*
 * A view that shows audio playback progress by stretching itself horizontally from its left edge,
 * where scaleX 0..1 stands for progress 0..100. Setters store the duration or progress and cancel
 * any animator, so the next one is built from the current values. An animator, once built, runs
 * scaleX from a start value to 1 over the audio time that is left. On each frame it turns the
 * scale back into a percentage and passes it to the listener.
 */
package com.weltezo.android.widget.audio;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AudioProgressBar extends View {

  /**
   * Upper end of the progress range; dividing by it maps a percentage to a scale factor.
   */
  private static final float MAX_PROGRESS = 100;

  private ObjectAnimator animator;
  private float mProgress;
  private long mAudioDurationMills;
  /**
   * Time left to animate, derived by calcAnimationDuration from the audio length and the share of
   * progress remaining.
   */
  private long mAnimationDuration;
  private ProgressChangedListener mListener;

  public AudioProgressBar(Context context) {
    this(context, null);
  }

  public AudioProgressBar(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AudioProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void init() {
    mProgress = 0;
    // A pivot at x=0 makes the bar grow from its left edge, and scaleX 0 shows nothing, matching
    // progress 0.
    setPivotX(0);
    setScaleX(0);
  }

  private void cancelAnimation() {
    if (null != animator) {
      animator.cancel();
      // Dropping the reference makes ensureAnimation build a new animator with the new duration
      // and progress.
      animator = null;
    }
  }

  private void ensureAnimation(float start) {
    if (null == animator) {
      // Built only when no animator exists, so the duration is worked out once per animator.
      calcAnimationDuration();
      // 音频已经播放完了，不需要再播放动画
      if (mAnimationDuration <= 0) {
        return;
      }
      // Drives the view's scaleX property by name, from start up to full width.
      animator = ObjectAnimator.ofFloat(this, "scaleX", start, 1);
      animator.setDuration(mAnimationDuration);
      animator.addListener(new Animator.AnimatorListener() {
        @Override public void onAnimationStart(Animator animation) {

        }

        @Override public void onAnimationEnd(Animator animation) {

        }

        @Override public void onAnimationCancel(Animator animation) {

        }

        @Override public void onAnimationRepeat(Animator animation) {
        }
      });
      animator.addUpdateListener(animation -> {
        // Scale back to percent, e.g. an animated value of 0.25 gives progress 25.
        this.mProgress = (float) animation.getAnimatedValue() * MAX_PROGRESS;
        if (null != mListener) {
          mListener.onProgressChanged(mProgress);
        }
      });
    }
  }

  private void start(float start) {
    ensureAnimation(start);
    if (null != animator) {
      // A fresh animator is started, while a paused one is resumed so it keeps its position.
      if (!animator.isStarted()) {
        animator.start();
      } else if (animator.isPaused()) {
        animator.resume();
      }
    }
  }

  private void calcAnimationDuration() {
    // Audio length times the fraction left: 60000 ms at progress 25 gives 60000 * 75 / 100 = 45000
    // ms, and progress 100 gives 0.
    this.mAnimationDuration = (long) (mAudioDurationMills * (MAX_PROGRESS - mProgress) / MAX_PROGRESS);
  }

  private void onParamsUpdate() {
    float start = mProgress;
    cancelAnimation();
  }

  public void setState(int state) {
    onParamsUpdate();
  }

  public void setDurationInMills(long mills) {
    this.mAudioDurationMills = mills;
    onParamsUpdate();
  }

  public void setProgress(float progress) {
    // Clamped into 0..100, so 150 becomes 100 and -5 becomes 0.
    this.mProgress = Math.max(0, Math.min(MAX_PROGRESS, progress));
    onParamsUpdate();
  }

  public float getProgress() {
    return mProgress;
  }

  public long getAudioDurationInMills() {
    return mAudioDurationMills;
  }

  public void setOnProgressChanged(ProgressChangedListener listener) {
    this.mListener = listener;
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The only wanted size is the padding, so with wrap_content the bar measures to its padding
    // and the parent's spec sets the real size.
    final int resolveWidth = resolveSizeAndState(getPaddingStart() + getPaddingEnd(),
        widthMeasureSpec, 0);
    final int resolveHeight = resolveSizeAndState(getPaddingTop() + getPaddingBottom(),
        heightMeasureSpec, 0);
    setMeasuredDimension(resolveWidth, resolveHeight);
  }

  public interface ProgressChangedListener {

    void onProgressChanged(float progress);
  }
}
