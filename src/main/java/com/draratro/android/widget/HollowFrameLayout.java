/*
 * Draws its children, then covers the whole canvas with a translucent color except for an optional
 * transparent rectangle, giving a dimmed overlay with a hole. The hole is punched in an offscreen
 * layer with a CLEAR transfer mode, so the children show through it.
 */
package com.draratro.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.draratro.android.R;

public class HollowFrameLayout extends FrameLayout {
    protected Paint mPaint = new Paint();
    protected int mColor;
    protected RectF mHollowRect;
    protected PorterDuffXfermode mPorterDuffXferMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

    public HollowFrameLayout(@NonNull Context context) {
        this(context, null);
    }

    public HollowFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HollowFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public HollowFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Without this the framework skips this layout's draw() and goes straight to drawing the
        // children, so the overlay would never appear.
        setWillNotDraw(false);
        mColor = getResources().getColor(R.color.black_40_p);
    }

    public void setColor(int color) {
        this.mColor = color;
    }

    public void setHollowRect(RectF rectF) {
        this.mHollowRect = rectF;
        // When the view is not attached yet, the first draw uses the rect anyway. The RectF is
        // kept by reference and is in canvas coordinates.
        if (isAttachedToWindow()) {
            invalidate();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = canvas.getWidth();
        final int hei = canvas.getHeight();
        // The layer isolates the CLEAR mode, so it erases only overlay pixels while the children
        // drawn by super.draw stay visible under the hole.
        int saved = canvas.saveLayer(0, 0, width, hei, null, Canvas.ALL_SAVE_FLAG);
        mPaint.setColor(mColor); // 挖空区域外部颜色
        canvas.drawRect(0, 0, width, hei, mPaint); // 外部区域
        if (mHollowRect != null) {
            // 可以选择自己的PorterDuffXfermode
            mPaint.setXfermode(mPorterDuffXferMode); // 让擦除的区域变为镂空
            canvas.drawRect(mHollowRect, mPaint);  // 画出透明区域
            mPaint.setXfermode(null);
        }
        canvas.restoreToCount(saved); // 回到最原始的区域
    }
}
