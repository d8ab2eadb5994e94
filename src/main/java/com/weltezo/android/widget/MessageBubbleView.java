/*
 * Draws a chat bubble as a rounded rectangle plus a small quarter-circle tail that pokes out at a
 * top corner, mirrored by direction: outgoing bubbles sit left with a gradient and the tail at top
 * right, and incoming bubbles sit right in white with the tail at top left. init reads the
 * direction once from attributes. onLayout rebuilds both paths for the new size, and onDraw fills
 * them with the shared paint, so nothing shows before the first layout.
 */
package com.weltezo.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.AttrRes;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;

import com.draratro.android.R;

public class MessageBubbleView extends View {

    /**
     * Field initializers run after super() returns and before init(), so the dp sizes and the
     * paint exist by the time init uses them.
     */
    public MessageBubbleView(Context context) {
        super(context);
        init(null, 0, 0);
    }


    public MessageBubbleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0, 0);
    }

    public MessageBubbleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr, 0);
    }

    public MessageBubbleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs, defStyleAttr, defStyleRes);

    }

    /**
     * 圆角矩形的圆角大小
     */
    private final float mRoundRectCornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
    /**
     * 四分之一圆的半径
     */
    private final float mQuarterCircleRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
    /**
     * 四分之一圆在控件内的可见宽度
     */
    private final float mQuarterCircleVisibleWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());

    /**
     * 圆角矩形四个角的半径（每个角x、y各一个）
     */
    private final float[] mRadiusArr = {mRoundRectCornerRadius, mRoundRectCornerRadius, mRoundRectCornerRadius, mRoundRectCornerRadius, mRoundRectCornerRadius, mRoundRectCornerRadius, mRoundRectCornerRadius, mRoundRectCornerRadius};

    /**
     * 画笔
     */
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 圆角矩形的路径
     */
    private Path mRoundRectPath = new Path();
    /**
     * 四分之一圆的路径
     */
    private Path mQuarterCirclePath = new Path();
    /**
     * 圆角矩形
     */
    private RectF mRoundRect = new RectF();
    /**
     * 四分之一圆的外接矩形 retangle of quarter circle
     */
    private RectF mQuarterCircle = new RectF();

    /**
     * Set once in init and never changed afterwards; it picks which branch onLayout builds.
     */
    private Type mType;

    public enum Type {
        /**
         * 来信
         */
        INCOMING(0),
        /**
         * 发信
         */
        OUTGOING(1);

        Type(int type) {
            this.type = type;
        }

        final int type;
    }

    private void init(@Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        mPaint.setStyle(Paint.Style.FILL);

        if (attrs != null) {
            final TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.MessageBubbleView,
                    defStyleAttr, defStyleRes);
            // Index 0 is the first attribute of the styleable. An absent attribute defaults to 1
            // and so to OUTGOING, and any value other than 1 becomes INCOMING.
            mType = Type.OUTGOING.type == a.getInt(0, Type.OUTGOING.type) ? Type.OUTGOING : Type.INCOMING;
            a.recycle();
        } else {
            // Without attributes, as in views created from code, the bubble is outgoing.
            mType = Type.OUTGOING;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Paths are rebuilt only when the bounds changed; reset() stops a second layout from
        // appending shapes to the old ones.
        if (changed) {
            mRoundRectPath.reset();
            mQuarterCirclePath.reset();
            if (mType == Type.OUTGOING) {
                // The gradient runs diagonally from the top-left to the bottom-right corner of the
                // current size and is created anew on each size change.
                final Shader shader = new LinearGradient(0, 0,
                        right - left, bottom - top,
                        Color.argb(255, 32, 206, 245),
                        Color.argb(255, 0, 224, 233),
                        Shader.TileMode.CLAMP);
                mPaint.setShader(shader);
                // 发信：圆角矩形靠左，右侧留出四分之一圆的可见宽度
                mRoundRect = new RectF(0, 0, getWidth() - mQuarterCircleVisibleWidth, getHeight());
                mRoundRectPath.addRoundRect(mRoundRect, mRadiusArr, Path.Direction.CCW);

                //四分之一圆外接矩形的左边界
                float width = (getWidth() - mQuarterCircleRadius * 2);
                // The tail's bounding square is right-aligned. With density 2 (r = 32px, visible
                // width 8px) and width 200px, the square spans x 136..200 while the rectangle ends
                // at 192, so the tail reaches 8px past it.
                mQuarterCircle.set(width, 0, width + mQuarterCircleRadius * 2, mQuarterCircleRadius * 2);
                //右上角的四分之一圆弧（270度起，扫过90度）
                mQuarterCirclePath.arcTo(mQuarterCircle, 270, 90, true);

                // Closing the arc to the circle's centre makes a filled wedge: from (168,0) along
                // the arc to (200,32), then to (168,32), covering the rectangle's rounded
                // top-right corner.
                mQuarterCirclePath.lineTo(width + mQuarterCircleRadius, mQuarterCircleRadius);

            } else {
                //画笔着色
                mPaint.setColor(Color.WHITE);
                // Mirror of the outgoing case: the rectangle is shifted right by the visible width
                // so the tail can show on the left.
                mRoundRect = new RectF(mQuarterCircleVisibleWidth, 0, getWidth(), getHeight());
                mRoundRectPath.addRoundRect(mRoundRect, mRadiusArr, Path.Direction.CCW);

                //四分之一圆的外接矩形，左上角的四分之一圆弧
                mQuarterCircle.set(0, 0, mQuarterCircleRadius * 2, mQuarterCircleRadius * 2);
                // The arc runs from the circle's leftmost point (180°) to its top (270°); the line
                // to the centre closes it into the top-left wedge.
                mQuarterCirclePath.arcTo(mQuarterCircle, 180, 90, true);
                mQuarterCirclePath.lineTo(mQuarterCircleRadius, mQuarterCircleRadius);
            }
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // The rectangle is filled first and the tail over it with the same paint, so both share
        // the gradient or the white fill.
        canvas.drawPath(mRoundRectPath, mPaint);
        canvas.drawPath(mQuarterCirclePath, mPaint);
    }
}
