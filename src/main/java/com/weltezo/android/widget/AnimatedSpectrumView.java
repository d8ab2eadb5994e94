/*
 * Draws a row of vertical bars rising from the bottom edge, one per level in the last array given,
 * with a fainter row over it in reverse index order at 60% height. updatePoints and clear post to
 * the UI thread, move the old levels into mPrevPoints, set the new ones and restart a one-second
 * decelerating animator. Each animator frame invalidates, and onDraw uses the animator's fraction
 * to move every bar from its old height to its new one. Levels are fractions of the view height.
 */
package com.weltezo.android.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.Nullable;

import com.weltezo.android.util.ScreenUtils;

import java.util.Arrays;

public class AnimatedSpectrumView extends View {

    private Paint mPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mPaint3 = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float mBarWidth;
    private float mGapWidth;
    private double[] mPoints;
    private double[] mPrevPoints;
    private ValueAnimator mValueAnimator;
    /**
     * Number of moving-average passes that updatePoints applies; setSmoothFactor accepts only 0 to
     * 5.
     */
    private int mSmoothFactor = 2;
    /**
     * Pixels added to every bar, so a level of 0 still shows a bar this tall.
     */
    private int mMinBarHeight;

    public AnimatedSpectrumView(Context context) {
        super(context);
        init();
    }

    public AnimatedSpectrumView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AnimatedSpectrumView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public AnimatedSpectrumView(Context context, @Nullable AttributeSet attrs, int defStyleAttr,
                                int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public void init() {
        if (mValueAnimator == null) {
            mValueAnimator = ValueAnimator.ofFloat(0.1f, 1.0f);
            mValueAnimator.setDuration(1000);
            mValueAnimator.setInterpolator(new DecelerateInterpolator(10));
            // Frames only trigger a redraw; onDraw reads getAnimatedFraction, not the animated
            // value.
            mValueAnimator.addUpdateListener(animation -> invalidate());
        }
        mPaint3.setColor(0xFFFF0000);
        mPaint1.setStyle(Paint.Style.FILL);
        mPaint1.setDither(true);
        mPaint2.setStyle(Paint.Style.FILL);
        mPaint2.setDither(true);
        mGapWidth = ScreenUtils.dpToPx(1f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mPoints == null) {
            return;
        }

        float height = getHeight();
        float width = getWidth();
        // Zero marks the bar width as stale; updatePoints resets it when the array length changes.
        // With n points the width splits into n-1 slots of bar plus gap, so 300 px and 31 points
        // give 10 px slots.
        if (mBarWidth == 0) {
            mGapWidth = ScreenUtils.dpToPx(1f);
            mBarWidth = width * 1f / (mPoints.length - 1) - mGapWidth;
            // When a slot is narrower than the gap, the bar becomes 1 px and the gap becomes the
            // slot minus 1, so bar plus gap still equals the slot.
            if (mBarWidth <= 0) {
                mGapWidth = mGapWidth + mBarWidth;
                mGapWidth -= 1f;
                mBarWidth = 1f;
            }
            mPaint1.setStrokeWidth(mBarWidth);
            mPaint2.setStrokeWidth(mBarWidth);
            mPaint1.setColor(0xCCFFFFFF);
            mPaint2.setColor(0x66FFFFFF);
        }

        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.OVERLAY);
        float fraction = mValueAnimator.getAnimatedFraction();
        // Index 0 is not drawn: the main row reads indices 1..n-1 left to right and the faint row
        // reads n-1..1, so each row has n-1 bars.
        for (int i = 0; i < mPoints.length - 1; i++) {
            double increment = height * (mPoints[i + 1] - mPrevPoints[i + 1]) * fraction;
            // Example: old 0.2, new 0.6, fraction 0.5 and height 100 give 20 + 20 = 40 px before
            // the minimum is added; the int cast truncates.
            int h = (int) (height * mPrevPoints[i + 1] + increment) + mMinBarHeight;
            float x = (mBarWidth + mGapWidth) * i + mBarWidth * 0.5f;
            canvas.drawLine(x, height - h, x, height, mPaint1);
            // 绘制倒影
            increment = height * (mPoints[mPoints.length - 1 - i] -
                    mPrevPoints[mPoints.length - 1 - i]) * fraction;
            h = (int) (0.6f * (height * mPrevPoints[mPoints.length - 1 - i] +
                    increment)) + mMinBarHeight;
            canvas.drawLine(x, height - h, x, height, mPaint2);
        }
    }

    public void updatePoints(double[] points) {
        // The lambda reads points when it runs, not when posted. A new length reallocates both
        // arrays with zeros, so the bars grow from zero.
        post(() -> {
            if (mPoints == null || mPoints.length != points.length) {
                mPoints = new double[points.length];
                mBarWidth = 0;
            }

            if (mPrevPoints == null || mPrevPoints.length != mPoints.length) {
                mPrevPoints = new double[mPoints.length];
            }
            // Old targets move into mPrevPoints before mPoints is overwritten; heights shown
            // mid-animation are not kept, so a restart begins from the previous target.
            System.arraycopy(mPoints, 0, mPrevPoints, 0, mPoints.length);
            System.arraycopy(points, 0, mPoints, 0, points.length);

            for (int i = 0; i < mSmoothFactor; i++) {
                doAntiAliasing();
            }

            mValueAnimator.cancel();
            mValueAnimator.start();
        });
    }

    /**
     * Does nothing before the first update; otherwise animates every bar down to mMinBarHeight.
     */
    public void clear() {
        if (mPoints == null || mPrevPoints == null) {
            return;
        }
        post(() -> {
            System.arraycopy(mPoints, 0, mPrevPoints, 0, mPoints.length);
            Arrays.fill(mPoints, 0f);
            mValueAnimator.cancel();
            mValueAnimator.start();
        });
    }

    /**
     * Works in place over a window of up to seven values (i-3..i+3, clipped at the ends), so index
     * 0 averages indices 0..3. Because it writes as it goes, later windows include values already
     * smoothed.
     */
    private void doAntiAliasing() {
        for (int i = 0; i < mPoints.length; i++) {
            int begin = Math.max(i - 3, 0);
            int end = Math.min(mPoints.length - 1, i + 3);
            double sum = 0.0f;
            int count = end - begin + 1;
            for (int ii = begin; ii <= end; ii++) {
                sum += mPoints[ii];
            }

            mPoints[i] = sum / count;
        }
    }

    public void setSmoothFactor(int smoothFactor) {
        if (smoothFactor >= 0 && smoothFactor <= 5) {
            mSmoothFactor = smoothFactor;
        }
    }

    public int getSmoothFactor() {
        return mSmoothFactor;
    }

    public void setMinBarHeight(int minBarHeight) {
        mMinBarHeight = minBarHeight;
    }
}
