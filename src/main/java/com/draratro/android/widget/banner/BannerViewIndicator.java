/*
 * Draws a row of dots, one per banner item, and paints the dot at the current position white.
 * setCount re-measures the view and setPosition redraws it. With zero or one item nothing is drawn
 * and the default measuring applies. The view sizes itself to fit the dots exactly.
 */
package com.draratro.android.widget.banner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.weltezo.android.util.ScreenUtils;

public class BannerViewIndicator extends View {

    Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    int mRadius;
    int mSpace;
    int position;
    int mCount;

    public BannerViewIndicator(Context context) {
        super(context);
        init();
    }

    public BannerViewIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mRadius = ScreenUtils.dpToPx(2.5f);
        // Step from one dot center to the next: a 6dp gap plus one diameter.
        mSpace = ScreenUtils.dpToPx(6f) + 2 * mRadius;
    }

    public void setCount(int count) {
        mCount = count;
        // The measured width depends on the count, so a new layout pass is requested.
        requestLayout();
    }

    public void setPosition(int position) {
        this.position = position;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A single page needs no indicator.
        if (mCount <= 1) {
            return;
        }
        // Each dot is drawn at the same local coordinates, and the canvas shifts one step after
        // it. A position outside 0..mCount-1 leaves every dot in the dimmer color.
        for (int i = 0; i < mCount; i++) {
            if (position == i) {
                mPaint.setColor(Color.WHITE);
                canvas.drawCircle(mRadius, mRadius, mRadius, mPaint);
                canvas.translate(mSpace, 0f);
            } else {
                mPaint.setColor(Color.parseColor("#80ffffff"));
                canvas.drawCircle(mRadius, mRadius, mRadius, mPaint);
                canvas.translate(mSpace, 0);
            }

        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mCount <= 1) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // For 3 dots with a 2.5dp radius and an 11dp step: 2·11 + 5 = 27dp wide and 5dp
            // tall.
            setMeasuredDimension(
                    mSpace * (mCount - 1) + 2 * mRadius,
                    2 * mRadius
            );
        }

    }
}
