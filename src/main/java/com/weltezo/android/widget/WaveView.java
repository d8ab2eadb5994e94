/*
 * Draws one or two filled sine-wave shapes, clipped to a circle or to the padded rectangle, each
 * filled with a vertical gradient. Setters store a value and invalidate. The colour setters and
 * size changes also rebuild the gradient shaders, since those hold the padded top and bottom in
 * pixels. onDraw computes the padded box, sets the clip and calls drawWave once per wave. Motion
 * is an ObjectAnimator on the waveShiftRatio property, created once and then reused.
 */
package com.weltezo.android.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Water with a sine-wave surface, drawn inside the padding. The water fills the part below
 * waterLevelRatio of the height, the wave's amplitude is amplitudeRatio of the height, and
 * waveShiftRatio moves it sideways by that fraction of one wavelength. A behind wave, a quarter
 * wavelength ahead, is drawn under the front one unless only a single wave is shown.
 * {@link #startMotion()} keeps the wave moving until {@link #cancelMotion()}.
 */
public class WaveView extends View {

    public enum ShapeType {
        CIRCLE,
        SQUARE
    }

    private static final long MOTION_DURATION_MS = 1000;

    private final Paint frontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint behindPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path wavePath = new Path();
    private final Path clipPath = new Path();

    private int frontStartColor = 0x88FFFFFF;
    private int frontEndColor = 0x88FFFFFF;
    private int behindStartColor = 0x44FFFFFF;
    private int behindEndColor = 0x44FFFFFF;
    private float waterLevelRatio = 0.5f;
    private float amplitudeRatio = 0.05f;
    private float waveShiftRatio = 0f;
    private ShapeType shapeType = ShapeType.CIRCLE;
    /**
     * False by default, so nothing is drawn until setShowWave(true).
     */
    private boolean showWave;
    private boolean showSingle;
    /**
     * Created by the first startMotion and kept after a cancel, so a later start reuses it and
     * begins again from shift 0.
     */
    private ObjectAnimator motion;

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        frontPaint.setStyle(Paint.Style.FILL);
        behindPaint.setStyle(Paint.Style.FILL);
    }

    /** Colour of the front wave, from its top (startColor) to the bottom (endColor). */
    public void setFrontWaveColor(int startColor, int endColor) {
        frontStartColor = startColor;
        frontEndColor = endColor;
        updateShaders();
        invalidate();
    }

    /** Colour of the behind wave, from its top (startColor) to the bottom (endColor). */
    public void setBehindWaveColor(int startColor, int endColor) {
        behindStartColor = startColor;
        behindEndColor = endColor;
        updateShaders();
        invalidate();
    }

    public void setWaterLevelRatio(float waterLevelRatio) {
        this.waterLevelRatio = waterLevelRatio;
        invalidate();
    }

    public void setAmplitudeRatio(float amplitudeRatio) {
        this.amplitudeRatio = amplitudeRatio;
        invalidate();
    }

    /** Also the property the motion animates, from 0 to 1 over and over. */
    public void setWaveShiftRatio(float waveShiftRatio) {
        this.waveShiftRatio = waveShiftRatio;
        invalidate();
    }

    public float getWaveShiftRatio() {
        return waveShiftRatio;
    }

    public void setShapeType(ShapeType shapeType) {
        this.shapeType = shapeType;
        invalidate();
    }

    public void setShowWave(boolean showWave) {
        this.showWave = showWave;
        invalidate();
    }

    /** true draws only the front wave. */
    public void setShowSingle(boolean showSingle) {
        this.showSingle = showSingle;
        invalidate();
    }

    public void startMotion() {
        if (motion == null) {
            // ObjectAnimator finds setWaveShiftRatio and getWaveShiftRatio by reflection from this
            // property name, so those two methods must keep their names.
            motion = ObjectAnimator.ofFloat(this, "waveShiftRatio", 0f, 1f);
            motion.setRepeatCount(ValueAnimator.INFINITE);
            motion.setDuration(MOTION_DURATION_MS);
            motion.setInterpolator(new LinearInterpolator());
        }
        // Starting a running animator again would make the wave jump back to shift 0, so only a
        // stopped one is started.
        if (!motion.isStarted()) {
            motion.start();
        }
    }

    public void cancelMotion() {
        if (motion != null) {
            motion.cancel();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the endless animator, which would otherwise keep calling the setter on a view that
        // is no longer shown.
        cancelMotion();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The gradients are placed at pixel positions taken from the height, so they are rebuilt
        // once the size is known or changes.
        updateShaders();
    }

    private void updateShaders() {
        float top = getPaddingTop();
        // The height is 0 before layout; keeping bottom at least one pixel below top gives the
        // gradient a non-zero length. The gradient spans the whole padded height, not just the
        // water.
        float bottom = Math.max(top + 1, getHeight() - getPaddingBottom());
        frontPaint.setShader(new LinearGradient(0, top, 0, bottom, frontStartColor, frontEndColor,
                Shader.TileMode.CLAMP));
        behindPaint.setShader(new LinearGradient(0, top, 0, bottom, behindStartColor, behindEndColor,
                Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Nothing is drawn while the wave is hidden or before layout gives a positive padded box.
        if (!showWave || width <= 0 || height <= 0) {
            return;
        }
        canvas.save();
        clipPath.reset();
        if (shapeType == ShapeType.CIRCLE) {
            // The circle is centred in the padded box and its diameter is the shorter side, so a
            // 200x100 box gets a circle 100 across.
            clipPath.addCircle(left + width / 2, top + height / 2, Math.min(width, height) / 2,
                    Path.Direction.CW);
        } else {
            clipPath.addRect(left, top, left + width, top + height, Path.Direction.CW);
        }
        // The save before and the restore after keep this clip from affecting later drawing on the
        // same canvas.
        canvas.clipPath(clipPath);
        if (!showSingle) {
            // 0.25 of a period is a quarter wavelength. sin has period 1 in the shift, so shifts
            // past 1 wrap around and the 0-to-1 motion loops without a jump.
            drawWave(canvas, behindPaint, left, top, width, height, waveShiftRatio + 0.25f);
        }
        drawWave(canvas, frontPaint, left, top, width, height, waveShiftRatio);
        canvas.restore();
    }

    private void drawWave(Canvas canvas, Paint paint, float left, float top, float width,
            float height, float shift) {
        // With top 10, height 200, waterLevelRatio 0.5 and amplitudeRatio 0.05, the level is 110
        // and the amplitude is 10, so the surface runs between y 100 and 120; the ratios are not
        // clamped.
        float level = top + height * (1f - waterLevelRatio);
        float amplitude = height * amplitudeRatio;
        wavePath.reset();
        wavePath.moveTo(left, top + height);
        // Adds one point per pixel and fits one full wavelength across the width; x is compared
        // with the float width, so a width of 100.5 stops at x 100.
        for (int x = 0; x <= width; x++) {
            double angle = 2 * Math.PI * (x / width + shift);
            wavePath.lineTo(left + x, (float) (level + amplitude * Math.sin(angle)));
        }
        // Going down the right side and closing along the bottom makes the fill cover the whole
        // area under the surface.
        wavePath.lineTo(left + width, top + height);
        wavePath.close();
        canvas.drawPath(wavePath, paint);
    }
}
