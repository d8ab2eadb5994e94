/*
 * Draws a thick, round-capped gradient bar along the bottom right of the view before the normal
 * text drawing, so the text paints over it; a styled boolean attribute or isShowBottomBg turns the
 * bar on or off.
 */
package com.weltezo.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.weltezo.android.AppStyleables;
import com.weltezo.android.util.ScreenUtils;
import com.draratro.android.R;

public class BottomBgTextView extends AppCompatTextView {

    private int mBgHeight;
    private float mBgXOffset;
    private float mBgYOffset;
    private float mTextWidth;
    private Paint mBgPaint;
    private boolean mShowBottomBg;

    public BottomBgTextView(Context context) {
        this(context, null);
    }

    public BottomBgTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomBgTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = null;
        try {
            a = getContext().obtainStyledAttributes(
                    attrs, AppStyleables.Styleable.ResizeSrcImageView,
                    defStyleAttr, 0);
            // Index 0 of the styled attribute set enables the bar, and it defaults to true when
            // the attribute is absent.
            mShowBottomBg = a.getBoolean(0, true);
        } finally {
            if (a != null) {
                a.recycle();
            }
        }
        mBgHeight = ScreenUtils.dpToPx(8f);
        mBgXOffset = ScreenUtils.dpToPx(3f);
        mBgYOffset = ScreenUtils.dpToPx(1f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(mShowBottomBg) {
            mTextWidth = getPaint().measureText(getText().toString());
            // The paint and its gradient are built on the first pass that draws the bar, so the
            // gradient spans the view size at that moment and is not rebuilt on later resizes.
            if (mBgPaint == null) {
                mBgPaint = new Paint();
                mBgPaint.setAntiAlias(true);
                mBgPaint.setStrokeWidth(mBgHeight);
                mBgPaint.setStrokeCap(Paint.Cap.ROUND);
                LinearGradient linearGradient = new LinearGradient(0, 0, getWidth(), getHeight(), ContextCompat.getColor(getContext(), R.color.colorPrimaryStart), ContextCompat.getColor(getContext(), R.color.colorPrimaryEnd), Shader.TileMode.MIRROR);
                mBgPaint.setShader(linearGradient);
            }
            // The line covers the rightmost mTextWidth pixels, inset by mBgXOffset at both ends,
            // with its centre half a stroke above the bottom edge and then moved down by
            // mBgYOffset; mBgHeight / 2 is integer division, so a 9px stroke gives 4.
            canvas.drawLine(getWidth() - mTextWidth + mBgXOffset, getHeight() - mBgHeight / 2 + mBgYOffset, getWidth() - mBgXOffset, getHeight() - mBgHeight / 2 + mBgYOffset, mBgPaint);
        }
        super.onDraw(canvas);
    }

    public void isShowBottomBg(boolean show){
        this.mShowBottomBg = show;
        invalidate();
    }
}
