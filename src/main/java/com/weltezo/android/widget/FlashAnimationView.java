/*
 * Draws a stroked ring centered in the view that grows from a minimum to a maximum diameter while
 * fading from alpha 128 to 0, then replays after a 300 ms pause. start resets the pass count and
 * builds a fresh ValueAnimator. Its update listener sets the radius and paint alpha and redraws,
 * and its end listener restarts the same animator until mRepeatTimes replays have run.
 * isAnimRunning gates drawing and is cleared by a cancel, by stop or after the last pass.
 */
package com.weltezo.android.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import com.weltezo.android.AppStyleables;
import com.weltezo.android.util.ScreenUtils;

public class FlashAnimationView extends View {
    /**
     * Ring diameters in px at the start and end of a pass; the drawn radius is half of these.
     */
    private int mMinWidth = 0;
    private int mMaxWidth = 0;
    private int mAnimDuration = DEFAULT_ANIM_DURATION;
    private TimeInterpolator mInterpolator;
    /**
     * Replays after the first pass, so a run has mRepeatTimes + 1 passes; the default of 1 gives
     * two.
     */
    private int mRepeatTimes = DEFAULT_REPEAT_TIMES;
    private int mStrokeColor = DEFAULT_STROKE_COLOR;
    private int mStrokeWidth = DEFAULT_STROKE_WIDTH;
    private int mAlphaStart = DEFAULT_ALPHA_START;
    private int mAlphaEnd = DEFAULT_ALPHA_END;

    private Paint mPaint;
    private ValueAnimator mFlashAnimator;
    /**
     * Set when the animator starts and cleared on cancel, stop or the last pass. onDraw draws only
     * while it is true, and the end listener uses it to tell a cancel from a normal end.
     */
    private boolean isAnimRunning;
    /**
     * Replays done since start(), compared with mRepeatTimes in the end listener.
     */
    private int mRunningCount = 0;
    private float mRingRadius;

    private static final int DEFAULT_ANIM_DURATION = 400;
    private static final int DEFAULT_REPEAT_TIMES = 1;
    private static final int DEFAULT_REPEAT_DELAY = 300;

    private static final int DEFAULT_STROKE_COLOR = Color.WHITE;
    private static final int DEFAULT_STROKE_WIDTH = ScreenUtils.dpToPx(1);
    private static final int DEFAULT_ALPHA_START = 128;
    private static final int DEFAULT_ALPHA_END = 0;

    public FlashAnimationView(Context context) {
        super(context);
        init(null, 0);
    }

    public FlashAnimationView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public FlashAnimationView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr);
    }

    private void init(AttributeSet attrs, int defStyleAttr) {
        // Values are read and validated only when XML attributes are given. Each check throws
        // IllegalArgumentException, so a layout without positive min and max widths fails to
        // inflate, while code-created views keep 0 widths.
        if (attrs != null) {
            TypedArray ta = null;
            try {
                ta = getContext().obtainStyledAttributes(attrs, AppStyleables.Styleable.FlashAnimationView,
                        defStyleAttr, 0);

                // Min width is read before max width because checkMaxWidth compares against
                // mMinWidth.
                mMinWidth = ta.getDimensionPixelOffset(2, 0);
                checkMinWidth(mMinWidth);
                mMaxWidth = ta.getDimensionPixelOffset(1, 0);
                checkMaxWidth(mMaxWidth);
                mAnimDuration = ta.getInt(0, DEFAULT_ANIM_DURATION);
                checkDuration(mAnimDuration);
                mRepeatTimes = ta.getInt(3, DEFAULT_REPEAT_TIMES);
                checkRepeatTimes(mRepeatTimes);
                mStrokeColor = ta.getColor(4, DEFAULT_STROKE_COLOR);
                mStrokeWidth = ta.getDimensionPixelOffset(5, DEFAULT_STROKE_WIDTH);
                checkRingWidth(mStrokeWidth);
            } finally {
                // The TypedArray is recycled even when a check throws.
                if (ta != null) {
                    ta.recycle();
                }
            }
        }

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setColor(mStrokeColor);
        mPaint.setAlpha(mAlphaStart);

        // Rest radius; each pass ends by returning to it.
        mRingRadius = mMinWidth / 2f;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isAnimRunning) {
            // Centered on the view; with a max width of 100 px the stroke's center reaches 50 px
            // from the middle at the end of a pass.
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, mRingRadius, mPaint);
        }
    }

    private void checkMinWidth(int minWidth) {
        if (minWidth <= 0) {
            throw new IllegalArgumentException("MinWidth must be greater than 0");
        }
    }

    private void checkMaxWidth(int maxWidth) {
        if (maxWidth <= 0) {
            throw new IllegalArgumentException("MaxWidth must be greater than 0");
        }

        if (maxWidth < mMinWidth) {
            throw new IllegalArgumentException("MaxWidth must be greater than MinWidth");
        }
    }

    private void checkDuration(int duration) {
        if (duration <= 0) {
            throw new IllegalArgumentException("Duration must be greater than 0");
        }
    }

    private void checkRepeatTimes(int repeatTimes) {
        if (repeatTimes <= 0) {
            throw new IllegalArgumentException("RepeatTimes must be greater than 0");
        }
    }

    private void checkRingWidth(int ringWidth) {
        if (ringWidth <= 0) {
            throw new IllegalArgumentException("RingWidth must be greater than 0");
        }
    }

    /**
     * The animator captures min and max when it is built, so this takes effect on the next
     * start().
     */
    public void setMinWidth(int minWidth) {
        checkMinWidth(minWidth);
        this.mMinWidth = minWidth;
    }

    public void setMaxWidth(int maxWidth) {
        checkMaxWidth(maxWidth);
        this.mMaxWidth = maxWidth;
    }

    public void setDuration(int duration) {
        checkDuration(duration);
        this.mAnimDuration = duration;
    }

    /**
     * Null leaves the animator's default interpolator in place.
     */
    public void setInterpolator(TimeInterpolator interpolator) {
        this.mInterpolator = interpolator;
    }

    public void setRepeatTimes(int repeatTimes) {
        checkRepeatTimes(repeatTimes);
        this.mRepeatTimes = repeatTimes;
    }

    public void setRingColor(@ColorInt int color) {
        this.mStrokeColor = color;
        // 保留当前透明度，只更换颜色
        int alpha = mPaint.getAlpha();
        // Paint.setColor also replaces the alpha with the color's own alpha byte, so the saved
        // fade alpha is put back next.
        mPaint.setColor(color);
        mPaint.setAlpha(alpha);
        invalidate();
    }

    public void setRingWidth(int width) {
        checkRingWidth(width);
        this.mStrokeWidth = width;
        mPaint.setStrokeWidth(width);
        invalidate();
    }

    private void startFlashAnimation() {
        stopFlashAnimation();
        // Each pass animates the diameter; 20 to 100 px gives radius 10 to 50.
        mFlashAnimator = ValueAnimator.ofFloat(mMinWidth, mMaxWidth);
        mFlashAnimator.setDuration(mAnimDuration);
        if (mInterpolator != null) {
            mFlashAnimator.setInterpolator(mInterpolator);
        }
        mFlashAnimator.addUpdateListener(animation -> {
            mRingRadius = ((float) animation.getAnimatedValue()) / 2f;
            // Alpha falls linearly with the animated fraction; from 128 to 0, halfway gives 64.
            int alpha = (int) (mAlphaStart - (mAlphaStart - mAlphaEnd) * animation.getAnimatedFraction());
            mPaint.setAlpha(alpha);
            invalidate();
        });
        mFlashAnimator.setRepeatMode(ValueAnimator.RESTART);
        mFlashAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                isAnimRunning = true;
                mPaint.setAlpha(mAlphaStart);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Cancel runs this before the end callback, so clearing the flag here stops that
                // callback from replaying.
                super.onAnimationCancel(animation);
                isAnimRunning = false;
                mRingRadius = mMinWidth / 2f;
                invalidate();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mRingRadius = mMinWidth / 2f;
                invalidate();
                // Returns after a cancel (flag cleared) or once stopFlashAnimation has dropped the
                // animator.
                if (!isAnimRunning || mFlashAnimator == null) {
                    return;
                }

                // With mRepeatTimes 1, the first end sees 0 < 1 and replays; the second sees 1 < 1
                // false and finishes.
                if (mRunningCount < mRepeatTimes) {
                    // The same animator is restarted, so the 300 ms delay applies to each replay
                    // but not to the first pass.
                    mFlashAnimator.setStartDelay(DEFAULT_REPEAT_DELAY);
                    mFlashAnimator.start();
                    mRunningCount++;
                } else {
                    isAnimRunning = false;
                }
            }
        });
        mFlashAnimator.start();
    }

    /**
     * Cancelling runs the cancel and end callbacks; dropping the reference means no later end
     * callback can restart it.
     */
    private void stopFlashAnimation() {
        if (mFlashAnimator != null) {
            mFlashAnimator.cancel();
            mFlashAnimator = null;
        }
    }

    public void start() {
        // Restarts from the first pass, cancelling any running animation.
        mRunningCount = 0;
        startFlashAnimation();
    }

    public void stop() {
        // The flag is cleared before cancelling so the end callback returns early; radius and
        // alpha then go back to their rest values for the next start.
        isAnimRunning = false;
        mRingRadius = mMinWidth / 2f;
        stopFlashAnimation();
        mRunningCount = 0;
        mPaint.setAlpha(mAlphaStart);
        invalidate();
    }
}
