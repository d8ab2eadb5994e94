/*
 * Draws an audio level meter as a row of vertical bars that rise from the bottom edge and glide
 * between successive sample frames. setSamples is the entry point: it throttles input, then
 * computeColumns converts the bytes to 16-bit values, reduces them to mColumnarCount bucket
 * amplitudes, picks 20 key points, spreads each into a group of 5 smoothed values and turns those
 * into target y coordinates. startDrawLineAnim then moves mCurrentY from the old positions to
 * those targets, invalidating on every frame, and onDraw strokes one line per value using the
 * width set in onSizeChanged. mSrcY, mDestY and mCurrentY are shared by computeColumns, the
 * animator and drawing, and stay null until the first accepted setSamples.
 */
package com.weltezo.android.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import com.weltezo.android.util.FileUtils;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.widget.ease.EaseInterpolators;

import java.util.Arrays;

/**
 * 音频波形动画绘制器
 */
public class ColumnarWaveformView extends View {

    private static final int DEFAULT_COLUMNAR_COUNT = 100;
    private static final int DEFAULT_COLUMNAR_WIDTH = ScreenUtils.dpToPx(3F);
    private static final int DEFAULT_GAP_WIDTH = ScreenUtils.dpToPx(1F);
    private static final int DEFAULT_COLUMNAR_INITIAL_HEIGHT = ScreenUtils.dpToPx(2F);
    private int mColumnarCount = DEFAULT_COLUMNAR_COUNT;
    private int mColumnarColor = Color.WHITE;
    private float mColumnarWidth = DEFAULT_COLUMNAR_WIDTH;
    private float mColumnarGap = DEFAULT_GAP_WIDTH;
    private Paint mColumnarPaint;
    private byte[] mSamples;
    private Rect mClipBounds = new Rect();
    /**
     * Minimum visible bar height: computeColumns never places a bar top closer than this to the
     * bottom edge, so silent input still shows a stub.
     */
    private int mColumnarInitialHeight = DEFAULT_COLUMNAR_INITIAL_HEIGHT;
    private boolean isDrawBgColumnar = true;
    private int mBgColumnarColor = Color.parseColor("#00800000");
    private int mWidth;
    /**
     * Each of the mKeyPointCount key points is expanded into mEachGroupCount drawn bars, so 20 × 5
     * = 100 bars are drawn regardless of mColumnarCount.
     */
    private int mKeyPointCount = 20;
    private int mEachGroupCount = 5;
    private ValueAnimator mValueAnimator;
    private int mAnimatorDuration = 400;
    /**
     * Per-bar animation state, all of length mDrawPointLength: start y, target y and the y drawn
     * now, in view coordinates where a smaller y means a taller bar.
     */
    private float[] mSrcY;
    private float[] mDestY;
    private float[] mCurrentY;
    private int mDrawPointLength;
    /**
     * Weights for the five slots of a group: slots 0 and 1 move toward the previous key point by
     * 40% and 15% of the difference, slots 3 and 4 toward the next by 15% and 40%, and slot 2
     * keeps the key point itself.
     */
    private float[] factor = new float[]{.4f, 0.15f, 1f, 0.15f, .4f};
    /**
     * Minimum spacing in ms between accepted frames; mPreRefreshTime holds the wall-clock time of
     * the last accepted one, with 0 meaning none yet.
     */
    private int mRefreshDataDuration = 100;
    private long mPreRefreshTime;
    private long time;

    public ColumnarWaveformView(Context context) {
        super(context);
        init();
    }

    public ColumnarWaveformView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColumnarWaveformView(Context context,
                                @Nullable AttributeSet attrs,
                                int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mColumnarPaint = new Paint();
        mColumnarPaint.setColor(mColumnarColor);
        mColumnarPaint.setStyle(Paint.Style.FILL);
        mColumnarPaint.setAntiAlias(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w - getPaddingStart() - getPaddingEnd();
        // Splits the content width among 100 bars and 101 gaps; for example 1080 px with a 3 px
        // gap gives (1080 - 303) / 100 = 7.77 px per bar, used as the stroke width so each line
        // renders as a bar.
        mColumnarWidth = (mWidth - (mKeyPointCount * mEachGroupCount + 1) * mColumnarGap)
                / (mKeyPointCount * mEachGroupCount);
        mColumnarPaint.setStrokeWidth(mColumnarWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawColumnar(canvas);
    }

    private void drawColumnar(Canvas canvas) {
        // Nothing has been computed before the first accepted setSamples, and mCurrentY is still
        // null at that point.
        if (mSamples == null) {
            return;
        }

        for (int i = 0; i < mDrawPointLength; i++) {
            // x is the bar's centre line, stepping by one bar plus one gap and starting one step
            // in from the left.
            float xPoint = (mColumnarWidth + mColumnarGap) * (i + 1);
            float startPointY = getHeight();
            float stopPointY = mCurrentY[i];
            canvas.drawLine(xPoint, startPointY, xPoint, stopPointY, mColumnarPaint);
        }
    }

    /**
     * Splits the 16-bit samples into mColumnarCount buckets and returns half of each bucket's
     * peak-to-peak range; the subtraction runs in int, so even 32767 - (-32768) halves to 32767
     * and fits a short.
     */
    private short[] getAverages(byte[] samples) {
        short[] shorts = FileUtils.bytesToShorts(samples);
        short[] averages = new short[mColumnarCount];
        // An empty conversion leaves every average at 0.
        if (shorts.length > 0) {
            // With at least one sample per bucket, buckets are step long and the remainder is
            // dropped: 1024 samples over 100 columns give step 10, bucket i covers [10i, 10i + 10)
            // and the last 24 are ignored.
            int step = shorts.length / mColumnarCount;
            for (int i = 0; i < mColumnarCount; i++) {
                // With fewer samples than columns, step is 0 and each bucket becomes an
                // overlapping window of up to two samples; for example 50 samples and i = 10 give
                // from 5 and to 7, and a single sample gives the window [0, 1) for every bucket.
                int from = step > 0 ? i * step : Math.min(i * shorts.length / mColumnarCount,
                                                          Math.max(shorts.length - 2, 0));
                int to = step > 0 ? Math.min((i + 1) * step, shorts.length)
                                  : Math.min(from + 2, shorts.length);
                short[] bar = Arrays.copyOfRange(shorts, from, to);
                short min = Short.MAX_VALUE;
                short max = Short.MIN_VALUE;
                for (short b : bar) {
                    min = (short) Math.min(min, b);
                    max = (short) Math.max(max, b);
                }
                averages[i] = (short) ((max - min) / 2);
            }
        }
        return averages;
    }

    /**
     * Changes only the bucket count in getAverages; the number of bars drawn stays mKeyPointCount
     * × mEachGroupCount.
     */
    public void setColumnarCount(int columnarCount) {
        if (columnarCount <= 0) {
            throw new IllegalArgumentException("ColumnarCount must be greater than 0");
        }
        mColumnarCount = columnarCount;
        invalidate();
    }

    public void setColumnarColor(@ColorInt int columnarColor) {
        mColumnarColor = columnarColor;
        mColumnarPaint.setColor(columnarColor);
        invalidate();
    }

    /**
     * Only the x spacing picks this up, at the next draw; the bar width is recomputed only in
     * onSizeChanged, and no redraw is requested here.
     */
    public void setGapWidth(float gapWidth) {
        if (gapWidth <= 0) {
            throw new IllegalArgumentException("GapWidth must be greater than 0");
        }
        mColumnarGap = gapWidth;
    }

    public void setSamples(byte[] samples) {
        if (samples != null && samples.length != 0) {
            // Frames arriving within mRefreshDataDuration of the last accepted one are dropped,
            // not queued; the first call always passes because mPreRefreshTime starts at 0.
            if (mPreRefreshTime != 0
                    && System.currentTimeMillis() - mPreRefreshTime < mRefreshDataDuration) {
                return;
            }
            mPreRefreshTime = System.currentTimeMillis();
            mSamples = samples;
            computeColumns();
            startDrawLineAnim();
        } else {
            throw new IllegalArgumentException("Invalid Data");
        }
    }

    /**
     * Takes mKeyPointCount bucket averages at evenly spread indices: 100 averages and 20 key
     * points give itemCount 5 and indices 0, 5, …, 95; the clamp keeps ceil from running past the
     * end when itemCount is fractional.
     */
    private short[] getKeyPoint() {
        short[] shorts = getAverages(mSamples);
        short[] keyPoint = new short[mKeyPointCount];
        float itemCount = (float) shorts.length / keyPoint.length;
        for (int i = 0; i < mKeyPointCount; i++) {
            keyPoint[i] = shorts[Math.min((int) Math.ceil(i * itemCount), shorts.length - 1)];
        }
        return keyPoint;
    }

    /**
     * Expands each key point into a group shaded toward its neighbours with factor, using the view
     * height as the missing neighbour of the first and last groups; for example neighbours 1000
     * and 1500 around 2000 give 1600, 1850, 2000, 1925, 1800.
     */
    private short[] getDrawPoint(short[] keyPoint) {
        short[] drawPoint = new short[mKeyPointCount * mEachGroupCount];

        for (int i = 0; i < keyPoint.length; i++) {
            short frontPoint = (short) getHeight();
            if (i > 0) {
                frontPoint = keyPoint[i - 1];
            }
            short currentPoint = keyPoint[i];
            short backPoint = (short) getHeight();
            if (i < keyPoint.length - 1) {
                backPoint = keyPoint[i + 1];
            }
            short backDifferent = (short) (backPoint - currentPoint);
            short frontDifferent = (short) (currentPoint - frontPoint);
            drawPoint[i * mEachGroupCount] = (short) (currentPoint - frontDifferent * factor[0]);
            drawPoint[i * mEachGroupCount + 1] =
                    (short) (currentPoint - frontDifferent * factor[1]);
            drawPoint[i * mEachGroupCount + 2] = currentPoint;
            drawPoint[i * mEachGroupCount + 3] = (short) (currentPoint + backDifferent * factor[3]);
            drawPoint[i * mEachGroupCount + 4] = (short) (currentPoint + backDifferent * factor[4]);
        }

        return drawPoint;
    }

    /**
     * Cancels any running animation first so only one updater writes mCurrentY; because mSrcY was
     * copied from mCurrentY, an interrupted move continues from where the bars are now.
     */
    private void startDrawLineAnim() {
        cancelDrawLineAnim();
        mValueAnimator = ValueAnimator.ofFloat(0, 1);
        mValueAnimator.setDuration(mAnimatorDuration);
        mValueAnimator.setInterpolator(EaseInterpolators.INTERPOLATOR);
        mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Linear blend from start to target by the interpolated fraction, followed by a
                // redraw.
                for (int j = 0; j < mDrawPointLength; j++) {
                    mCurrentY[j] =
                            mSrcY[j] + (mDestY[j] - mSrcY[j]) * (float) animation.getAnimatedValue();
                }
                invalidate();
            }
        });
        mValueAnimator.start();
    }

    private void cancelDrawLineAnim() {
        if (mValueAnimator != null) {
            mValueAnimator.cancel();
            mValueAnimator = null;
        }
    }

    private void computeColumns() {
        short[] keyPoint = getKeyPoint();
        short[] drawPoint = getDrawPoint(keyPoint);
        mDrawPointLength = drawPoint.length;
        // Arrays are allocated once, on the first frame, with mCurrentY at the bottom edge so the
        // first animation grows the bars upward.
        if (mCurrentY == null) {
            mCurrentY = new float[mDrawPointLength];
            for (int i = 0; i < mDrawPointLength; i++) {
                mCurrentY[i] = getHeight();
            }
        }
        if (mSrcY == null) {
            mSrcY = new float[mDrawPointLength];
        }
        if (mDestY == null) {
            mDestY = new float[mDrawPointLength];
        }
        for (int i = 0; i < mDrawPointLength; i++) {
            // Maps amplitude to a y coordinate: with height 300, an amplitude of 16383 gives a
            // ratio just under 0.5 and y 151, while 0 gives y 300, which the clamp lifts to 300 -
            // mColumnarInitialHeight.
            float ratio = drawPoint[i] / (float) 0x7FFF;
            int height = getHeight() - (int) (ratio * (float) getHeight());
            if (height > getHeight() - mColumnarInitialHeight) {
                height = getHeight() - mColumnarInitialHeight;
            }

            // The new move starts from the current on-screen position, not from the previous
            // target.
            mSrcY[i] = mCurrentY[i];
            mDestY[i] = height;
        }
    }
}
