/*
 * Custom View that draws seven vertical rounded bars, scaled by a volume level between 0 and 1, as
 * a simple audio level meter. Bar sizes, spacing and colour are fixed in the constructor from dp
 * and colour-resource defaults. Each bar has a weight from a symmetric table peaking in the
 * middle. setVolumeLevel clamps the level and invalidates, and onDraw then redraws every bar
 * centred on the view's vertical middle.
 */
package com.weltezo.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.weltezo.android.util.ScreenUtils;
import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;

public class SimpleColumnarWaveformView extends View {
    private static final int DEFAULT_COLUMNAR_MAX_HEIGHT = ScreenUtils.dpToPx(16f);
    private static final int DEFAULT_COLUMNAR_MIN_HEIGHT = ScreenUtils.dpToPx(4f);
    private static final int DEFAULT_COLUMNAR_WIDTH = ScreenUtils.dpToPx(1.5f);
    private static final int DEFAULT_COLUMNAR_GAP = ScreenUtils.dpToPx(4.5f);
    private static final int DEFAULT_COLUMNAR_COLOR = ContextCompat.getColor(AppGlobals.getAppContext(), R.color.themecolor_blue);
    /**
     * Must equal the length of mZoomFactor, which drawColumnar indexes once per bar.
     */
    private static final int COLUMNAR_COUNT = 7;

    private int mMaxColumnarHeight;
    private int mMinColumnarHeight;
    private int mColumnarWidth;
    private int mColumnarGap;
    private int mColumnarColor;
    private float mVolumeLevel;
    /**
     * The largest value in mZoomFactor; dividing by it makes the tallest bar reach exactly
     * mMaxColumnarHeight at full volume.
     */
    private float mMaxZoomFactor;
    private float[] mZoomFactor;

    private Paint mColumnarPaint;

    public SimpleColumnarWaveformView(Context context) {
        this(context, null);
    }

    public SimpleColumnarWaveformView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleColumnarWaveformView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mMaxColumnarHeight = DEFAULT_COLUMNAR_MAX_HEIGHT;
        mMinColumnarHeight = DEFAULT_COLUMNAR_MIN_HEIGHT;
        mColumnarWidth = DEFAULT_COLUMNAR_WIDTH;
        mColumnarGap = DEFAULT_COLUMNAR_GAP;
        mColumnarColor = DEFAULT_COLUMNAR_COLOR;
        mVolumeLevel = 0;
        mMaxZoomFactor = 3;
        // Weights are symmetric around the centre bar, which uses mMaxZoomFactor.
        mZoomFactor = new float[]{ 1, 2, 1.3f, mMaxZoomFactor, 1.3f, 2, 1 };

        init();
    }

    private void init() {
        mColumnarPaint = new Paint();
        mColumnarPaint.setStyle(Paint.Style.FILL);
        // Bars are drawn as lines, so the stroke width sets the bar width, and the round caps add
        // half that width beyond each end.
        mColumnarPaint.setStrokeWidth(mColumnarWidth);
        mColumnarPaint.setAntiAlias(true);
        mColumnarPaint.setStrokeCap(Paint.Cap.ROUND);
        mColumnarPaint.setColor(mColumnarColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawColumnar(canvas);
    }

    private void drawColumnar(Canvas canvas) {
        float centralV = (float) getHeight() / 2;

        for (int i = 0; i < COLUMNAR_COUNT; i++) {
            // Horizontal centre of bar i, measured from the left edge; for example, bar 2 sits at
            // 2·width + width/2 + 2·gap.
            float localCentralH = mColumnarWidth * i + mColumnarWidth / 2f + mColumnarGap * i;
            // Extra half-height on each side of the bar. With the defaults in dp, (16 − 4) / 2 / 3
            // = 2 per unit of weight; at volume 1 the centre bar (weight 3) grows 6 each way to 16
            // in total, and the end bars (weight 1) reach 8.
            float zoomHeight = (mMaxColumnarHeight - mMinColumnarHeight) / 2f / mMaxZoomFactor * mVolumeLevel * mZoomFactor[i];

            float localTopV = centralV - mMinColumnarHeight / 2f - zoomHeight;
            float localBottomV = centralV + mMinColumnarHeight / 2f + zoomHeight;

            canvas.drawLine(localCentralH, localTopV, localCentralH, localBottomV, mColumnarPaint);
        }
    }

    /**
     * Values outside [0, 1] are clamped to the nearest bound, and invalidate schedules a redraw
     * with the new level.
     */
    public void setVolumeLevel(float volumeLevel) {
        mVolumeLevel = volumeLevel;
        if (mVolumeLevel < 0) {
            mVolumeLevel = 0;
        } else if (mVolumeLevel > 1) {
            mVolumeLevel = 1;
        }
        invalidate();
    }
}
