/*
 * Shows a number that counts down from mFromNumber to mToNumber. Each number gets one animation
 * cycle: the text shrinks from mFromTextSize to mToTextSize while fading from mFromAlpha to
 * mToAlpha, then fades out to transparent. startCountDown resets the view and launches the first
 * cycle, and the end listener of each cycle lowers mCurrentNumber and launches the next, so the
 * chain of AnimatorSets carries the count. isCountDown is shared between the public calls and that
 * listener: clearing it, as stopCountdown does, ends the chain. OnCountdownOverCallback hears
 * either a normal finish or an interrupt.
 */
package com.weltezo.android.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import com.weltezo.android.R;
import com.weltezo.android.widget.ease.EaseInterpolators;

public class CountdownView extends AppCompatTextView {

    private static final String TAG = "CountdownView";

    /**
     * Number shown by the running cycle; the end listener lowers it by one per cycle until it
     * reaches mToNumber.
     */
    private int mCurrentNumber = DEFAULT_FROM_NUMBER;

    /**
     * True from startCountDown until the last cycle ends or stopCountdown runs; it blocks a second
     * start and tells the end listener whether to keep chaining cycles.
     */
    private volatile boolean isCountDown = false;

    /**
     * Set of the cycle now running; a new set replaces it at the start of every cycle.
     */
    private AnimatorSet mAnimatorSet;
    private OnCountdownOverCallback mCallback;

    // 从多大的字号开始
    private int mFromTextSize = DEFAULT_FROM_TEXT_SIZE;
    // 到多大的字号结束
    private int mToTextSize = 120;
    // 从多大的透明度开始
    private float mFromAlpha = DEFAULT_FROM_ALPHA;
    // 到多大的透明度结束
    private float mToAlpha = DEFAULT_TO_ALPHA;
    // 缩放的动画时间（从mFromTextSize到mToTextSize的时间）
    private int mScaleDuration = DEFAULT_SCALE_DURATION;
    // 透明度动画的动画时间
    private static final int DEFAULT_ALPHA_DURATION = 250;
    private int mAlphaDuration = DEFAULT_ALPHA_DURATION;

    // 倒计时的最大数
    private int mFromNumber = DEFAULT_FROM_NUMBER;
    // 倒计时的最小数（一般都倒计数到1就结束的，也可以到0）
    private int mToNumber = DEFAULT_TO_NUMBER;

    /**
     * Text sizes here are sp values; initView converts them to pixels once, and attribute values,
     * already in pixels, replace them.
     */
    private static final int DEFAULT_FROM_TEXT_SIZE = 200;
    private static final float DEFAULT_FROM_ALPHA = 0f;
    private static final float DEFAULT_TO_ALPHA = 0.5f;
    /**
     * With these defaults one number lasts 500 ms of shrink and fade-in plus 250 ms of fade-out,
     * so counting 3, 2, 1 takes 2250 ms.
     */
    private static final int DEFAULT_SCALE_DURATION = 500;
    private static final int DEFAULT_FROM_NUMBER = 3;
    private static final int DEFAULT_TO_NUMBER = 1;

    public CountdownView(Context context) {
        this(context, null);
    }

    public CountdownView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountdownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs, defStyleAttr);
    }

    private void initView(AttributeSet attrs, int defStyleAttr) {
        // Default sizes are in sp; convert them to pixels like the attribute values.
        mFromTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, mFromTextSize, getResources().getDisplayMetrics());
        mToTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, mToTextSize, getResources().getDisplayMetrics());
        if (attrs != null) {
            TypedArray ta = null;
            try {
                // Any attribute missing from the layout keeps the value already held: the
                // converted pixel sizes for the text sizes and the DEFAULT_ constants for alpha
                // and numbers.
                ta = getContext().obtainStyledAttributes(attrs, R.styleable.CountdownView, defStyleAttr, 0);
                mFromTextSize = ta.getDimensionPixelSize(R.styleable.CountdownView_countdown_fromTextSize, mFromTextSize);
                mToTextSize = ta.getDimensionPixelSize(R.styleable.CountdownView_countdown_toTextSize, mToTextSize);
                mFromAlpha = ta.getFloat(R.styleable.CountdownView_countdown_fromAlpha, DEFAULT_FROM_ALPHA);
                mToAlpha = ta.getFloat(R.styleable.CountdownView_countdown_toAlpha, DEFAULT_TO_ALPHA);
                mFromNumber = ta.getInt(R.styleable.CountdownView_countdown_fromNumber, DEFAULT_FROM_NUMBER);
                mToNumber = ta.getInt(R.styleable.CountdownView_countdown_toNumber, DEFAULT_TO_NUMBER);            } finally {
                if (ta != null) {
                    // Recycled in finally so the TypedArray is released even when reading an
                    // attribute throws.
                    ta.recycle();
                }
            }
        }

        // The view starts showing mFromNumber at the starting size and alpha, which is 0 by
        // default, so nothing is visible until a countdown runs.
        mCurrentNumber = mFromNumber;
        resetView();

    }

    private void resetView() {
        // Always shows mFromNumber, not mCurrentNumber, matching the first frame of a new
        // countdown.
        setText(String.valueOf(mFromNumber));
        setTextSize(TypedValue.COMPLEX_UNIT_PX, mFromTextSize);
        setAlpha(mFromAlpha);
    }

    /**
     * 设置最大的倒计时数
     */
    public void setMaxCountNumber(int maxCountNumber) {
        // Only stores the numbers; the shown text changes when startCountDown next calls
        // resetView. A running countdown keeps going from the new mCurrentNumber at its next
        // cycle.
        mFromNumber = maxCountNumber;
        mCurrentNumber = maxCountNumber;
    }

    /**
     * 开始倒计时
     */
    public void startCountDown() {
        // A second call while running is ignored, so two chains of cycles never run at once.
        if(isCountDown) {
            return;
        }
        isCountDown = true;
        resetView();
        // Restarts from the top even if an earlier countdown was stopped part way.
        mCurrentNumber = mFromNumber;
        startAnimations();
    }

    /**
     * 强行停止倒计时（即中断倒计时）
     */
    public void stopCountdown() {
        if(isCountDown) {
            // The flag is cleared before cancel because Animator.cancel also calls onAnimationEnd;
            // with the flag already false that listener returns at once instead of starting the
            // next number.
            isCountDown = false;
            setText("");
            // If the set is not running, nothing is cancelled and onCountdownInterrupt is not
            // called; only the text is cleared.
            if(mAnimatorSet != null && mAnimatorSet.isRunning()) {
                mAnimatorSet.cancel();
                mAnimatorSet = null;
            }
        }
    }

    public boolean isCountDown() {
        return isCountDown;
    }

    private void startAnimations() {
        // One call shows one number; the end listener below calls this method again for the next.
        setText(String.valueOf(mCurrentNumber));
        // 使用ValueAnimator动画，这个动画有监听器
        ValueAnimator scaleAnimator = ValueAnimator.ofInt(mFromTextSize, mToTextSize);
        scaleAnimator.setDuration(mScaleDuration);
        scaleAnimator.setInterpolator(EaseInterpolators.decelerate);
        scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // ofInt yields Integer values, so the cast unboxes the current pixel size, applied
                // as pixels each frame.
                CountdownView.this.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) animation.getAnimatedValue());
            }
        });

        // 透明度变化动画和尺寸大小变化动画
        ObjectAnimator toAlphaAnimator = ObjectAnimator.ofFloat(this, ALPHA, mFromAlpha, mToAlpha);
        toAlphaAnimator.setDuration(mScaleDuration);

        AnimatorSet toAnimatorSet = new AnimatorSet();
        toAnimatorSet.playTogether(scaleAnimator, toAlphaAnimator);

        // 消失的动画
        ObjectAnimator disappearAnimator = ObjectAnimator.ofFloat(this, ALPHA, mToAlpha, 0f);
        disappearAnimator.setDuration(mAlphaDuration);

        mAnimatorSet = new AnimatorSet();
        // The shrink and fade-in pair runs first; the fade-out starts only after both finish.
        mAnimatorSet.play(toAnimatorSet).before(disappearAnimator);

        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                if(mCallback != null) {
                    mCallback.onCountdownInterrupt();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Returns when stopCountdown already cleared the flag, so a cancelled set neither
                // reports completion nor starts the next number.
                if(!isCountDown) {
                    return;
                }
                // Uses <= so a range where mFromNumber is already at or below mToNumber shows one
                // number and ends; e.g. from 3 to 1 the cycles show 3, 2 and 1, and the end after
                // 1 reports completion.
                if(mCurrentNumber <= mToNumber) {
                    isCountDown = false;
                    if(mCallback != null) {
                        mCallback.onCountdownOver();
                    }
                }
                else {
                    mCurrentNumber--;
                    if(isCountDown) {
                        startAnimations();
                    }
                }
            }
        });
        mAnimatorSet.start();
    }

    /**
     * 倒计时结束的回调接口
     */
    public void setCountdownOverCallback(OnCountdownOverCallback callback) {
        // May be null; both listener paths check it before calling.
        mCallback = callback;
    }

    /**
     * onCountdownOver fires once after the cycle for the last number ends; onCountdownInterrupt
     * fires when stopCountdown cancels a running set.
     */
    public interface OnCountdownOverCallback {
        void onCountdownOver();

        void onCountdownInterrupt();
    }

}
