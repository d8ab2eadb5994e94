/*
 * Draws a two-layer bar spectrum that animates from the previous set of values to the latest one.
 * Callers push arrays through updatePoints or clear, which post to the UI thread, keep the old
 * targets in mPrevPoints, smooth the new values in place and restart one shared animator. Each
 * animator frame invalidates the view, and onDraw blends old and new values by the eased progress.
 * Values act as fractions of the view height, and the bar width is derived on the first draw after
 * the point count changes.
 */
package com.draratro.android.widget;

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

/**
 * 具有动画效果的频谱图
 */
public class AnimatedSpectrumView extends View {

    private Paint mPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mPaint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Targets of the current animation, already scaled and smoothed; while null, onDraw draws
     * nothing.
     */
    private double[] mPoints;
    private double[] mPrevPoints;
    private float mBarWidth;
    private float mGapWidth;

    private int mSmoothFactor = 2;
    private boolean isBarHeightCoefficientEnable;
    private double mBarHeightCoefficient;

    public void init() {
        // The null check stops repeated init calls from adding a second animator and listener.
        if (mValueAnimator == null) {
            mValueAnimator = ValueAnimator.ofFloat(0.1f, 1);
            mValueAnimator.setDuration(1000);
            mValueAnimator
                .setInterpolator(new DecelerateInterpolator(10f));
            mValueAnimator
                .addUpdateListener(animation -> invalidate());
        }
        mPaint3.setColor(Color.RED);
        mPaint1.setStyle(Paint.Style.FILL);
        mPaint1.setDither(true);
        mPaint2.setStyle(Paint.Style.FILL);
        mPaint2.setDither(true);
        mGapWidth = ScreenUtils.dpToPx(1);
    }

    public AnimatedSpectrumView(Context context) {
        super(context);
        init();
    }

    public AnimatedSpectrumView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AnimatedSpectrumView(Context context, @Nullable AttributeSet attrs,
        int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public AnimatedSpectrumView(Context context, @Nullable AttributeSet attrs,
        int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mPoints == null) {
            return;
        }
        float height = getHeight();
        float width = getWidth();

        // Zero marks a bar layout that needs recomputing. Example: width 1000 with 401 points
        // gives a pitch of 2.5; with a gap of 3 the bar would be -0.5, so the gap becomes 3 - 0.5
        // - 1 = 1.5 and the bar 1, which keeps the pitch at 2.5.
        if (mBarWidth == 0) {
            mGapWidth = ScreenUtils.dpToPx(1);
            mBarWidth = width / (mPoints.length - 1) - mGapWidth;
            if (mBarWidth <= 0) {
                mGapWidth += mBarWidth;
                mGapWidth -= 1;
                mBarWidth = 1;
            }
            mPaint1.setStrokeWidth(mBarWidth);
            mPaint2.setStrokeWidth(mBarWidth);

            mPaint1.setColor(0xccffffff);
            mPaint2.setColor(0x66ffffff);

        }
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.OVERLAY);

        // The eased fraction from 0 to 1, not the animator's 0.1 to 1 values;
        // DecelerateInterpolator(10) makes bars cover most of the distance early.
        float ratio = mValueAnimator.getAnimatedFraction();
        for (int i = 0; i < mPoints.length - 1; i++) {
            double delta = mPoints[i + 1] - mPrevPoints[i + 1];
            // Top y of the front bar, interpolated from the old to the new value of point i + 1
            // and raised by mMinBarHeight. Example: height 200, old 0.2, new 0.6, ratio 0.5 gives
            // 200 - 80 - mMinBarHeight.
            float barHeight = height - (int) (mPrevPoints[i + 1] * height + delta * height * ratio)
                - mMinBarHeight;

            float x = i * (mBarWidth + mGapWidth) + mBarWidth * 0.5f;

            canvas.drawLine(x, barHeight, x, height, mPaint1);

            // The back layer reads the points in reverse, mirroring the front layer at 60% height
            // with the fainter paint; index 0 is drawn by neither layer.
            int j = mPoints.length - 1 - i;
            delta = ((mPoints[j] - mPrevPoints[j]) * height * ratio);
            barHeight = height - (int) (0.6f * (mPrevPoints[j] * height + delta)) - mMinBarHeight;
            canvas.drawLine(x, barHeight, x, height, mPaint2);
        }

    }


    private ValueAnimator mValueAnimator;

    /**
     * 更新最新的频谱值
     */
    public void updatePoints(double[] points) {
        // Scaling happens on the caller's array before the post, so the caller's values change
        // too.
        if (isBarHeightCoefficientEnable) {
            for (int i = 0; i < points.length; i++) {
                points[i] *= mBarHeightCoefficient;
            }
        }
        post(() -> { //在UI线程里面更新view
            // A new point count reallocates the array and zeroes mBarWidth so onDraw recomputes
            // the layout; that first update animates up from zeros.
            if (mPoints == null || mPoints.length != points.length) {
                mPoints = new double[points.length];
                mBarWidth = 0;
            }
            if (mPrevPoints == null || mPrevPoints.length != mPoints.length) {
                mPrevPoints = new double[mPoints.length];
            }
            // The saved start values are the previous targets, not the mid-animation positions if
            // an animation was still running.
            System.arraycopy(mPoints, 0, mPrevPoints, 0, mPoints.length);
            System.arraycopy(points, 0, mPoints, 0, points.length);

            // 对频谱图进行抗锯齿处理
            for (int i = 0; i < mSmoothFactor; i++) {
                doAntiAliasing();
            }

            mValueAnimator.cancel();
            mValueAnimator.start();

        });
    }

    /**
     * Animates every bar down to zero; does nothing before updatePoints has filled both arrays.
     */
    public void clear() {
        if (mPoints == null || mPrevPoints == null) {
            return;
        }
        post(() -> {
            System.arraycopy(mPoints, 0, mPrevPoints, 0, mPoints.length);
            Arrays.fill(mPoints, 0);
            mValueAnimator.cancel();
            mValueAnimator.start();
        });
    }

    /**
     * 对原点进行平滑化
     */
    private void doAntiAliasing() {
        // Seven-wide moving average clipped at the ends, e.g. i = 0 averages indices 0 to 3 with n
        // = 4. It writes in place, so each average already uses the smoothed values of the points
        // before it.
        for (int i = 0; i < mPoints.length; i++) {
            int start = Math.max(i - 3, 0);
            int end = Math.min(mPoints.length - 1, i + 3);
            double sum = 0;
            int n = end - start + 1;

            for (int j = start; j <= end; j++) {
                sum += mPoints[j];
            }

            mPoints[i] = sum / n;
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

    private int mMinBarHeight;

    /**
     * Pixels added to every bar's length, so a zero value still shows a bar this tall.
     */
    public void setMinBarHeight(int height) {
        mMinBarHeight = height;
    }


    public void setBarHeightCoefficient(double coefficient) {
        mBarHeightCoefficient = coefficient;
    }

    public void enableBarHeightCoefficient(boolean enable) {
        isBarHeightCoefficientEnable = enable;
    }
}
