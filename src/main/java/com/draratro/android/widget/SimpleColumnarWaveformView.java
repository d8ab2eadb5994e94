/*
 * Draws seven vertical rounded bars centered on the view's vertical midline. Their heights grow
 * with a volume level set through setVolumeLevel. Each bar has a fixed minimum height plus an
 * extension scaled by the level and by that bar's own factor, so the middle bar grows most and the
 * outer bars least. setVolumeLevel clamps the level and triggers a redraw.
 */
package com.draratro.android.widget;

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

    private static final int COLUMNAR_COUNT = 7;

    private static final int DEFAULT_COLUMNAR_MAX_HEIGHT = ScreenUtils.dpToPx(16f);
    private static final int DEFAULT_COLUMNAR_MIN_HEIGHT = ScreenUtils.dpToPx(4f);
    private static final int DEFAULT_COLUMNAR_WIDTH = ScreenUtils.dpToPx(1.5f);
    private static final int DEFAULT_COLUMNAR_GAP = ScreenUtils.dpToPx(4.5f);
    private static final int DEFAULT_COLUMNAR_COLOR = ContextCompat.getColor(AppGlobals.getAppContext(), R.color.default_text3);

    private int mMaxColumnarHeight = DEFAULT_COLUMNAR_MAX_HEIGHT;
    private int mMinColumnarHeight = DEFAULT_COLUMNAR_MIN_HEIGHT;
    private int mColumnarWidth = DEFAULT_COLUMNAR_WIDTH;
    private int mColumnarGap = DEFAULT_COLUMNAR_GAP;
    private int mColumnarColor = DEFAULT_COLUMNAR_COLOR;
    private float mVolumeLevel = 0.0f; //音量大小
    /**
     * Largest value in mZoomFactor. Dividing by it makes the bar with factor 3 reach exactly the
     * maximum height at full volume.
     */
    private float mMaxZoomFactor = 3;  //音量缩放系数最大值
    /**
     * One factor per bar, so the array needs at least COLUMNAR_COUNT entries.
     */
    private float[] mZoomFactor = new float[]{
            1f,
            2f,
            1.3f,
            3f,
            1.3f,
            2f,
            1f
    };

    private Paint mColumnarPaint;

    public SimpleColumnarWaveformView(Context context) {
        this(context, null);
    }

    public SimpleColumnarWaveformView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleColumnarWaveformView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mColumnarPaint = new Paint();
        mColumnarPaint.setStyle(Paint.Style.FILL);
        // Bars are drawn as lines, so the stroke width is the bar width, and the round cap adds
        // half a width at each end.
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
        float centerY = getHeight() / 2f;
        for (int i = 0; i < COLUMNAR_COUNT; i++) {
            // x is the bar's center, with the first bar starting half a width in. For example,
            // width 3 px and gap 9 px give centers at 1.5, 13.5, 25.5 and so on.
            float x = mColumnarWidth / 2f + i * (mColumnarWidth + mColumnarGap);
            // Extra half-height above the minimum. With max 32 px, min 8 px, level 0.5 and factor
            // 3: (32-8)/2/3*0.5*3 = 6, so the bar spans centerY±10, 20 px tall. With factor 1 the
            // extra is 2, giving 12 px.
            float zoomGap = (mMaxColumnarHeight - mMinColumnarHeight) / 2f / mMaxZoomFactor * mVolumeLevel * mZoomFactor[i];
            canvas.drawLine(x, centerY - mMinColumnarHeight / 2f - zoomGap, x, centerY + mMinColumnarHeight / 2f + zoomGap, mColumnarPaint);
        }
    }

    public void setVolumeLevel(float volumeLevel) {
        mVolumeLevel = volumeLevel;
        // Clamped to 0..1 so that no bar grows past the maximum height.
        if (mVolumeLevel < 0) {
            mVolumeLevel = 0;
        } else if (mVolumeLevel > 1) {
            mVolumeLevel = 1;
        }
        invalidate();
    }

}
