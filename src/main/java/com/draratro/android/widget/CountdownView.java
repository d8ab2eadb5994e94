/*
 * Shows a countdown where each number grows from mFromTextSize to mToTextSize while fading in,
 * then fades out before the next lower number starts. startCountDown resets the text and runs
 * startAnimations, whose end listener decrements mCurrentNumber and calls startAnimations again
 * until mToNumber is reached, then reports onCountdownOver. isCountDown gates both starting and
 * this chaining. stopCountdown clears it before cancelling, so the chain stops and
 * onCountdownInterrupt is reported.
 */
package com.draratro.android.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.weltezo.android.AppStyleables;
import com.weltezo.android.widget.ease.EaseInterpolators;

public class CountdownView extends AppCompatTextView {

    private static final String TAG = "CountdownView";

    private static final float DEFAULT_FROM_ALPHA = 0F;
    private static final float DEFAULT_TO_ALPHA = 0.5F;

    private static final int DEFAULT_FROM_NUMBER = 3;
    private static final int DEFAULT_TO_NUMBER = 1;

    private static final int DEFAULT_FROM_TEXT_SIZE = 200;

    // 默认 500 ms.
    private static final int DEFAULT_SCALE_DURATION = 500;

    // 默认 250 ms.
    private static final int DEFAULT_ALPHA_DURATION = 250;

    private int mCurrentNumber = DEFAULT_FROM_NUMBER;

    /**
     * True from startCountDown until the last number ends or stopCountdown runs; a start while it
     * is true is ignored.
     */
    private volatile boolean isCountDown = false;

    private int mFromTextSize = DEFAULT_FROM_TEXT_SIZE;
    private int mToTextSize = 120;

    private float mFromAlpha = DEFAULT_FROM_ALPHA;
    private float mToAlpha = DEFAULT_TO_ALPHA;

    //动画过程的执行时间
    private int mScaleDuration = DEFAULT_SCALE_DURATION;
    private int mAlphaDuration = DEFAULT_ALPHA_DURATION;

    //起始、终止的倒数秒数
    private int mFromNumber = DEFAULT_FROM_NUMBER;
    private int mToNumber = DEFAULT_TO_NUMBER;

    private AnimatorSet mAnimatorSet;

    /**
     * constructor will call initView(AttributeSet, int) to init view
     */
    public CountdownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs, defStyleAttr);
    }


    public CountdownView(Context context) {
        this(context, null);
    }

    public CountdownView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initView(AttributeSet attrs, int defStyleAttr) {

        if (null != attrs) {
            int defaultToTextSize = 120;
            float scaledDensity = getResources().getDisplayMetrics().scaledDensity;

            TypedArray ta = null;

            try {
                // Attributes are read by index within the CountdownView styleable; the finally
                // block recycles the array even if a read throws.
                ta = getContext()
                    .obtainStyledAttributes(attrs, AppStyleables.Styleable.CountdownView,
                        defStyleAttr, 0);
                // Dimensions come back in pixels; dividing by scaledDensity gives the sp units
                // setTextSize(int) expects. Example: at scaledDensity 3 the default 200 becomes
                // 600 px and then 200 again.
                mFromTextSize = Math.round(ta
                    .getDimension(2, DEFAULT_FROM_TEXT_SIZE * scaledDensity) / scaledDensity);

                mToTextSize = Math.round(
                    ta.getDimension(5, defaultToTextSize * scaledDensity) / scaledDensity);

                mFromAlpha = ta
                    .getFloat(0, DEFAULT_FROM_ALPHA);

                mToAlpha = ta.getFloat(3, DEFAULT_TO_ALPHA);

                mFromNumber = ta
                    .getInt(1, DEFAULT_FROM_NUMBER);

                mToNumber = ta.getInt(4, DEFAULT_TO_NUMBER);

            } finally {
                if (null != ta) {
                    ta.recycle();
                }
            }
        }

        // The view shows the first number at its start size and alpha before any countdown runs.
        mCurrentNumber = mFromNumber;

        resetView();
    }

    private void resetView() {
        setText(String.valueOf(mFromNumber));
        setTextSize(mFromTextSize);
        setAlpha(mFromAlpha);
    }

    /**
     * Only the start number changes; the shown text stays until startCountDown calls resetView.
     */
    public void setMaxCountNumber(int numberFrom) {
        this.mFromNumber = numberFrom;
        this.mCurrentNumber = this.mFromNumber;
    }

    public void startCountDown() {
        if (isCountDown) {
            return;
        }
        isCountDown = true;

        resetView();
        mCurrentNumber = mFromNumber;

        startAnimations();
    }

    public void stopCountdown() {
        if (isCountDown) {
            // Clearing the flag before cancelling makes the end callback that follows the cancel
            // return without starting the next number.
            isCountDown = false;
            setText("");
            if (mAnimatorSet != null && mAnimatorSet.isRunning()) {
                mAnimatorSet.cancel();
                mAnimatorSet = null;
            }
        }
    }

    public boolean isCountDown() {
        return isCountDown;
    }

    private void startAnimations() {
        setText(String.valueOf(mCurrentNumber));

        // Text size steps through whole sp values from the start size to the end size.
        ValueAnimator scaleAnimator = ValueAnimator.ofInt(mFromTextSize, mToTextSize);
        scaleAnimator.setDuration(mScaleDuration);
        scaleAnimator.setInterpolator(EaseInterpolators.SCALE_EASE);

        scaleAnimator
            .addUpdateListener(
                animation -> CountdownView.this
                    .setTextSize((int) animation.getAnimatedValue()));

        ObjectAnimator alphaInAnimator = ObjectAnimator
            .ofFloat(CountdownView.this, View.ALPHA, mFromAlpha, mToAlpha);

        // The fade-in shares mScaleDuration with the scale, and mAlphaDuration applies only to the
        // fade-out. With the defaults each number takes 500 + 250 = 750 ms, so counting 3 down to
        // 1 takes 2250 ms.
        alphaInAnimator.setDuration(mScaleDuration);

        AnimatorSet inAnimatorSet = new AnimatorSet();

        inAnimatorSet.playTogether(scaleAnimator, alphaInAnimator);

        ObjectAnimator alphaOutAnimator = ObjectAnimator
            .ofFloat(CountdownView.this, View.ALPHA, mToAlpha, 0F);

        alphaOutAnimator.setDuration(mAlphaDuration);

        mAnimatorSet = new AnimatorSet();
        // Scale and fade-in run together, then the view fades from mToAlpha to fully transparent.
        mAnimatorSet.play(inAnimatorSet).before(alphaOutAnimator);

        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                if (mCallback != null) {
                    mCallback.onCountdownInterrupt();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (!isCountDown) {
                    return;
                }
                // Stops once the number just shown is at or below mToNumber; from 3 to 1 the
                // numbers 3, 2 and 1 are shown.
                if (mCurrentNumber <= mToNumber) {
                    isCountDown = false;
                    if (mCallback != null) {
                        mCallback.onCountdownOver();
                    }
                } else {
                    mCurrentNumber--;
                    if (isCountDown) {
                        // Each number gets a new AnimatorSet that replaces mAnimatorSet, so
                        // stopCountdown always cancels the current one.
                        startAnimations();
                    }
                }
            }
        });

        mAnimatorSet.start();
    }

    private OnCountdownOverCallback mCallback;

    public void setCountdownOverCallback(OnCountdownOverCallback callback) {
        this.mCallback = callback;
    }

    public interface OnCountdownOverCallback {

        void onCountdownOver();

        void onCountdownInterrupt();
    }
}
