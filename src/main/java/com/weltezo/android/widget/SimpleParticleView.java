/*
 * Floats bound item views up from the bottom edge, cycling through a data list. A background
 * thread posts a particle task to the UI thread and then waits on mSync; setDataList, resume, stop
 * and each finished particle wake it. Each task binds the next item to a recycled or new view,
 * places it after a random delay away from the previous particle, scales and lifts it, then fades
 * it, removes it and recycles it. pause stops tasks from rescheduling and from waking the thread,
 * and stop ends the thread loop.
 */
package com.weltezo.android.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class SimpleParticleView extends FrameLayout {
  private static final int DEFAULT_HIDE_DURATION = 3000;
  private SecureRandom mRandom = new SecureRandom();
  private AnimationCoordinatingThread mAnimationCoordinatingThread;
  private boolean mPaused;
  private boolean mRunning;
  private LinkedList<View> mRecycledItemViewList = new LinkedList<>();
  private int mLastItemViewMarginLeft;
  private int mLastItemViewWidth;
  private List mDataList = Collections.emptyList();
  private int mDataIndex;
  private ParticleItemViewBinder mParticleItemViewBinder;
  /**
   * getChildCount includes particles still waiting out their delay, so those count toward this
   * limit.
   */
  private int mMaxConcurrentAnimatingItem = 3;
  private AnimatingParticleConfigCreator mAnimatingParticleConfigCreator;
  private final Object mSync = new Object();

  public interface AnimatingParticleConfigCreator {
    ParticleConfig createNextAnimatingParticleConfig();
  }

  public SimpleParticleView(Context context) {
    super(context);
  }

  public SimpleParticleView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SimpleParticleView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public SimpleParticleView(Context context, AttributeSet attrs, int defStyleAttr,
      int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  public void setMaxConcurrentAnimatingItem(int maxConcurrentAnimatingItem) {
    mMaxConcurrentAnimatingItem = maxConcurrentAnimatingItem;
  }

  public void setParticleItemViewBinder(ParticleItemViewBinder particleItemViewBinder) {
    mParticleItemViewBinder = particleItemViewBinder;
  }

  /**
   * Wakes the thread for a new task chain, because paused tasks stopped rescheduling themselves.
   */
  public void resume() {
    mPaused = false;
    synchronized (mSync) {
      mSync.notify();
    }
  }

  public void pause() {
    mPaused = true;
  }

  public void stop() {
    mRunning = false;
    // Clearing the reference makes the thread's loop test fail once the notify below wakes it.
    mAnimationCoordinatingThread = null;
    synchronized (mSync) {
      mSync.notify();
    }
  }

  public void setDataList(List list) {
    mDataList = list;

    // start the coordinating thread if it has never been started
    if (mAnimationCoordinatingThread == null) {
      // Also runs after stop, since stop nulls the field.
      mRunning = true;
      mAnimationCoordinatingThread = new AnimationCoordinatingThread();
      mAnimationCoordinatingThread.start();
    }

    // notify the coordinating thread that list data has been set.
    synchronized (mSync) {
      mSync.notify();
    }
  }

  private AnimatorSet createParticleAnimatorSet(final View view, final int durationMills) {
    AnimatorSet animatorSet = new AnimatorSet();
    AnimatorSet particleShowAnimator = showParticleView(view, durationMills);
    AnimatorSet particleHideAnimator = hideParticleView(view);
    animatorSet.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationStart(Animator animation, boolean isReverse) {
        super.onAnimationStart(animation, isReverse);
        // Recycled views come back at alpha 0 from the fade, so alpha is restored in both start
        // overloads.
        view.setAlpha(1f);
      }

      @Override
      public void onAnimationStart(Animator animation) {
        super.onAnimationStart(animation);
        view.setAlpha(1f);
      }

      @Override
      public void onAnimationCancel(Animator animation) {
        // Cancelled particles are removed and recycled the same way as finished ones.
        onAnimationEnd(animation);
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        removeView(view);
        mRecycledItemViewList.add(view);
        if (!mPaused) {
          synchronized (mSync) {
            mSync.notify();
          }
        }
      }
    });

    // A particle lives for the config duration plus 3000 ms of fading.
    animatorSet.play(particleShowAnimator).before(particleHideAnimator);
    return animatorSet;
  }

  private AnimatorSet showParticleView(View view, int durationMills) {
    ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, View.SCALE_X, .5f, 1f);
    scaleX.setDuration(durationMills);

    ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, View.SCALE_Y, .5f, 1f);
    scaleY.setDuration(durationMills);

    // Rises by 60 to 80 percent of this view's height; a height of 500 gives 300 to 400 px.
    ObjectAnimator translationY = ObjectAnimator
        .ofFloat(view, View.TRANSLATION_Y, 0, -(int) (getHeight() * (mRandom.nextDouble() * .2
            + .6)));
    translationY.setDuration(durationMills);
    AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.playTogether(scaleX, scaleY, translationY);
    return animatorSet;
  }

  public static AnimatorSet hideParticleView(View view) {
    ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, .6f);
    scaleX.setDuration(DEFAULT_HIDE_DURATION);

    ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, .6f);
    scaleY.setDuration(DEFAULT_HIDE_DURATION);

    ObjectAnimator alpha = ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0f);
    alpha.setDuration(DEFAULT_HIDE_DURATION);
    AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.playTogether(scaleX, scaleY, alpha);
    return animatorSet;
  }

  public interface ParticleItemViewBinder<T> {
    View onBindParticleView(View recycledView, T data);
  }

  public static class ParticleConfig {
    public int delayMillis;

    public int durationMillis;
  }

  private class AnimationCoordinatingThread extends Thread {
    @Override
    public void run() {
      // The identity check lets an old thread exit once stop or a later setDataList has replaced
      // it.
      while (mRunning && mAnimationCoordinatingThread == this) {
        post(createParticleTask());
        try {
          synchronized (mSync) {
            mSync.wait();
          }
        } catch (InterruptedException ignored) {
          // ignore
        }
      }
      Log.d("SimpleParticleView", "SimpleParticleView stopped");
    }

    private Runnable createParticleTask() {
      return new Runnable() {
        @Override
        public void run() {
          // Converts 40dp to pixels, so density 2.75 gives 110.
          int dpSize = (int) (getResources().getDisplayMetrics().density * 40);
          // can not display over MaxConcurrentAnimatingItem particles concurrently.
          if (getChildCount() >= mMaxConcurrentAnimatingItem) {
            return;
          }

          if (mDataList.isEmpty()) {
            return;
          }

          View recycledView = null;
          if (!mRecycledItemViewList.isEmpty()) {
            // Reuses the oldest recycled view; with none left, the binder gets null.
            recycledView = mRecycledItemViewList.remove();
          }

          // Round robin: with 3 items, indices 0, 1, 2 and 3 pick items 0, 1, 2 and 0.
          Object data = mDataList.get(mDataIndex % mDataList.size());
          ++mDataIndex;

          View particleView = mParticleItemViewBinder.onBindParticleView(recycledView, data);

          addView(particleView);
          // Added hidden so it counts toward the limit during its delay and already has layout
          // params to adjust.
          particleView.setVisibility(INVISIBLE);

          if (mAnimatingParticleConfigCreator == null) {
            mAnimatingParticleConfigCreator = new RandomParticleConfigCreator();
          }

          ParticleConfig particleConfig = mAnimatingParticleConfigCreator
              .createNextAnimatingParticleConfig();

          postDelayed(
              () -> animateParticle(particleView, dpSize, particleConfig),
              particleConfig.delayMillis);

          if (!mPaused) {
            // The task reposts itself, and each wake of the thread starts another chain; the
            // child-count check caps how many particles exist.
            postDelayed(this, particleConfig.delayMillis);
          }
        }

        private void animateParticle(View particleView,
            int dpSize,
            ParticleConfig config) {
          int width = getWidth();
          LayoutParams layoutParams = (LayoutParams) particleView
              .getLayoutParams();
          int thisViewWidth = layoutParams.width;
          layoutParams.gravity = Gravity.BOTTOM;
          // nextInt needs a positive bound, so this view must be wider than layoutParams.width,
          // which is used as the particle width.
          layoutParams.leftMargin = mRandom.nextInt(width - thisViewWidth);
          // Example: width 1000, particle 100, last particle at 500 with width 100, dpSize 110: a
          // random 450 overlaps, so it moves to 710.
          if (layoutParams.leftMargin + mLastItemViewWidth > mLastItemViewMarginLeft
              && layoutParams.leftMargin < mLastItemViewMarginLeft) {
            // move away from last view
            layoutParams.leftMargin = mLastItemViewWidth + mLastItemViewMarginLeft + dpSize;
          }
          // If the particle overflows the right edge, it goes to the left of the last one instead:
          // 1060 overflows, so it lands at 850 - 200 - 110 = 540, never below 0.
          if (layoutParams.leftMargin + thisViewWidth > width) {
            layoutParams.leftMargin = Math.max(0, mLastItemViewMarginLeft - thisViewWidth * 2
                - dpSize);
          }

          mLastItemViewWidth = thisViewWidth;
          mLastItemViewMarginLeft = layoutParams.leftMargin;
          particleView.setVisibility(VISIBLE);
          particleView.requestLayout();
          createParticleAnimatorSet(particleView, config.durationMillis).start();
        }
      };
    }
  }

  private class RandomParticleConfigCreator implements AnimatingParticleConfigCreator {

    @Override
    public ParticleConfig createNextAnimatingParticleConfig() {
      ParticleConfig config = new ParticleConfig();
      // Delays are 500 to 999 ms and show durations are 6000 to 9999 ms.
      config.delayMillis = mRandom.nextInt(500) + 500;
      config.durationMillis = mRandom.nextInt(4000) + 6000;
      return config;
    }
  }
}
