/*
 * Draws the same bottom-anchored animated bar meter, but feeds it from an
 * android.media.audiofx.Visualizer bound to an audio session. setAudioSessionId creates and
 * enables the capture; each waveform frame, throttled to one per mRefreshDataDuration, becomes
 * mSamples, then computeColumns takes 20 key points straight from the bytes, expands them into
 * groups of 5 and sets target y values that startDrawLineAnim animates mCurrentY toward. onDraw
 * strokes one line per entry of mCurrentY. start and stop only toggle capture, while
 * onDetachedFromWindow releases the Visualizer, after which a new setAudioSessionId is needed.
 */
package com.weltezo.android.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.widget.ease.EaseInterpolators;

public class ColumnarWaveformView2 extends View {
    private static final int DEFAULT_COLUMNAR_COUNT = 100;
    private static final int DEFAULT_COLUMNAR_WIDTH = ScreenUtils.dpToPx(2F);
    private static final int DEFAULT_GAP_WIDTH = ScreenUtils.dpToPx(1F);
    private static final int DEFAULT_COLUMNAR_INITIAL_HEIGHT = ScreenUtils.dpToPx(2F);
    private int mColumnarCount = DEFAULT_COLUMNAR_COUNT;
    private int mColumnarColor = Color.WHITE;
    private float mColumnarWidth = DEFAULT_COLUMNAR_WIDTH;
    private float mColumnarGap = DEFAULT_GAP_WIDTH;
    private Paint mColumnarPaint;
    private byte[] mSamples;
    private Rect mClipBounds = new Rect();
    private int mColumnarInitialHeight = DEFAULT_COLUMNAR_INITIAL_HEIGHT;
    private boolean isDrawBgColumnar = true;
    private int mBgColumnarColor = Color.parseColor("#00800000");
    private int mWidth;
    /**
     * 20 key points × 5 per group = 100 bars drawn.
     */
    private int mKeyPointCount = 20;
    private int mEachGroupCount = 5;
    private int mAnimatorDuration = 400;
    private int mRefreshDataDuration = 100;
    private ValueAnimator mValueAnimator;
    /**
     * Group weights: 40% and 15% toward the previous key point, the key point itself, then 15% and
     * 40% toward the next.
     */
    private float[] factor = new float[]{.4f, 0.15f, 1f, 0.15f, .4f};
    /**
     * Per-bar start, target and current y, allocated on the first captured frame.
     */
    private float[] mSrcY;
    private float[] mDestY;
    private float[] mCurrentY;
    private int mDrawPointLength;
    /**
     * Wall-clock time of the last accepted capture frame; 0 until the first.
     */
    private long mPreRefreshTime;
    private Visualizer mVisualizer;
    private byte[] mTempData;
    private Handler mHandler = new Handler();

    public ColumnarWaveformView2(Context context) {
        super(context);
        init();
    }

    public ColumnarWaveformView2(Context context,
                                 @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColumnarWaveformView2(Context context,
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
        // Content width shared by 100 bars and 101 gaps; for example 1080 px with a 2 px gap gives
        // (1080 - 202) / 100 = 8.78 px per bar, applied as the stroke width.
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
        // Before any frame mSamples is null; after only setSamples, mDrawPointLength is still 0
        // and the loop draws nothing.
        if (mSamples == null) {
            return;
        }
        canvas.getClipBounds(mClipBounds);
        for (int i = 0; i < mDrawPointLength; i++) {
            float xPoint = (mColumnarWidth + mColumnarGap) * (i + 1);
            float startPointY = getHeight();
            float stopPointY = mCurrentY[i];
            canvas.drawLine(xPoint, startPointY, xPoint, stopPointY, mColumnarPaint);
        }
    }

    /**
     * Restarts from the current positions; the previous animator is cancelled so two updaters
     * never interleave writes to mCurrentY.
     */
    private void startDrawLineAnim() {
        cancelDrawLineAnim();
        mValueAnimator = ValueAnimator.ofFloat(0, 1);
        mValueAnimator.setDuration(mAnimatorDuration);
        mValueAnimator.setInterpolator(EaseInterpolators.INTERPOLATOR);
        mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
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

    /**
     * Picks raw bytes at ceil(i × length / 20); with a 1024-byte capture itemCount is 51.2 and the
     * last index is ceil(972.8) = 973.
     */
    private byte[] getKeyPoint() {
        byte[] keyPoint = new byte[mKeyPointCount];
        float itemCount = (float) mSamples.length / keyPoint.length;
        for (int i = 0; i < mKeyPointCount; i++) {
            int index = (int) Math.ceil(i * itemCount);
            keyPoint[i] = mSamples[index];
        }
        return keyPoint;
    }

    /**
     * Same grouping as the 16-bit view but in byte arithmetic: the edge neighbour getHeight() is
     * narrowed to its low 8 bits, so a height of 300 acts as 44, and differences and weighted
     * values wrap when cast back to byte.
     */
    private byte[] getDrawPoint(byte[] keyPoint) {
        byte[] drawPoint = new byte[mKeyPointCount * mEachGroupCount];
        for (int i = 0; i < keyPoint.length; i++) {
            byte frontPoint = (byte) getHeight();
            if (i > 0) {
                frontPoint = keyPoint[i - 1];
            }
            byte currentPoint = keyPoint[i];
            byte backPoint = (byte) getHeight();
            if (i < keyPoint.length - 1) {
                backPoint = keyPoint[i + 1];
            }
            byte backDifferent = (byte) (backPoint - currentPoint);
            byte frontDifferent = (byte) (currentPoint - frontPoint);
            drawPoint[i * mEachGroupCount] = (byte) (currentPoint - frontDifferent * factor[0]);
            drawPoint[i * mEachGroupCount + 1] =
                    (byte) (currentPoint - frontDifferent * factor[1]);
            drawPoint[i * mEachGroupCount + 2] = currentPoint;
            drawPoint[i * mEachGroupCount + 3] = (byte) (currentPoint + backDifferent * factor[3]);
            drawPoint[i * mEachGroupCount + 4] = (byte) (currentPoint + backDifferent * factor[4]);
        }
        return drawPoint;
    }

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
     * Spacing is read at the next draw; bar width is recomputed only in onSizeChanged, and no
     * redraw is requested here.
     */
    public void setGapWidth(float gapWidth) {
        if (gapWidth <= 0) {
            throw new IllegalArgumentException("GapWidth must be greater than 0");
        }
        mColumnarGap = gapWidth;
    }

    /**
     * Only stores the array and redraws; bar heights come from mCurrentY, which only the capture
     * callback recomputes.
     */
    public void setSamples(byte[] samples) {
        if (samples != null && samples.length != 0) {
            mSamples = samples;
            invalidate();
        } else {
            throw new IllegalArgumentException("Invalid Data");
        }
    }

    /**
     * Any previous Visualizer is released before a new one is bound to sessionId; the capture size
     * is set to the largest supported value, and only waveform callbacks are requested, at half
     * the maximum capture rate.
     */
    public void setAudioSessionId(int sessionId) {
        if (mVisualizer != null) {
            mVisualizer.release();
        }
        mVisualizer = new Visualizer(sessionId);
        mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
        mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer,
                                              byte[] waveform,
                                              int samplingRate) {
                // Frames within mRefreshDataDuration of the last accepted one are discarded; the
                // first always passes because mPreRefreshTime starts at 0.
                if (mPreRefreshTime != 0
                        && System.currentTimeMillis() - mPreRefreshTime < mRefreshDataDuration) {
                    return;
                }
                mPreRefreshTime = System.currentTimeMillis();
                mSamples = waveform;
                computeColumns();
                startDrawLineAnim();
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer,
                                         byte[] bytes,
                                         int i) {
            }
        }, Visualizer.getMaxCaptureRate() / 2, true, false);
        mVisualizer.setEnabled(true);
    }

    private void computeColumns() {
        byte[] keyPoints = getKeyPoint();
        byte[] drawPoints = getDrawPoint(keyPoints);
        mDrawPointLength = drawPoints.length;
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
            // Folds each signed byte into a bar top: |v| + 128 narrowed to byte lands in -128..0,
            // so with height 256, v = 0 gives y 0 (full bar), v = 64 gives y 128, v = 127 gives
            // 254 and v = -128 gives 256, and the clamp keeps at least mColumnarInitialHeight of
            // bar.
            byte ratio = (byte) (Math.abs((int) drawPoints[i]) + 128);
            int height = getHeight() + (ratio * getHeight() / 128);
            if (height > getHeight() - mColumnarInitialHeight) {
                height = getHeight() - mColumnarInitialHeight;
            }
            // The new move starts from the current on-screen position, not from the previous
            // target.
            mSrcY[i] = mCurrentY[i];
            mDestY[i] = height;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Frees the audio effect when the view leaves the window; start does nothing afterward
        // until setAudioSessionId is called again.
        if (mVisualizer != null) {
            mVisualizer.release();
            mVisualizer = null;
        }
    }

    /**
     * Pauses capture without releasing it, so start can resume the same session; both do nothing
     * before setAudioSessionId.
     */
    public void stop() {
        if (mVisualizer != null) {
            mVisualizer.setEnabled(false);
        }
    }

    public void start() {
        if (mVisualizer != null) {
            mVisualizer.setEnabled(true);
        }
    }

    /**
     * Quadratic ease-in-out over 0..1: the first half is 0.5 × (2x)² and the second half mirrors
     * it, so 0.25 gives 0.125, 0.5 gives 0.5, 0.75 gives 0.875 and 1 gives 1.
     */
    private float getFactorValue(float value) {
        value = value / 0.5f;
        if (value < 1) {
            return 0.5f * value * value;
        }

        value = value - 1;
        return -0.5f * ((value) * (value - 2) - 1);
    }
}
