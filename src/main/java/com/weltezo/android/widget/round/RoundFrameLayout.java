package com.weltezo.android.widget.round;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout whose background and children are clipped to rounded corners.
 */
public class RoundFrameLayout extends FrameLayout {
    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();
    /** Eight values, x and y radius for top-left, top-right, bottom-right, bottom-left. */
    private final float[] radii = new float[8];

    public RoundFrameLayout(Context context) {
        this(context, null);
    }

    public RoundFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Without this a layout with no background skips draw(), and with it the clip.
        setWillNotDraw(false);
    }

    /**
     * One value rounds every corner alike; four give top-left, top-right, bottom-right and
     * bottom-left; eight give an x and a y radius for each of those corners.
     */
    public void setCornerRadii(float[] cornerRadii) {
        for (int i = 0; i < 8; i++) {
            if (cornerRadii.length >= 8) {
                radii[i] = cornerRadii[i];
            } else if (cornerRadii.length >= 4) {
                radii[i] = cornerRadii[i / 2];
            } else {
                radii[i] = cornerRadii.length > 0 ? cornerRadii[0] : 0f;
            }
        }
        updatePath(getWidth(), getHeight());
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updatePath(w, h);
    }

    private void updatePath(int w, int h) {
        clipPath.reset();
        bounds.set(0, 0, w, h);
        clipPath.addRoundRect(bounds, radii, Path.Direction.CW);
    }

    @Override
    public void draw(Canvas canvas) {
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.draw(canvas);
        canvas.restoreToCount(save);
    }
}
