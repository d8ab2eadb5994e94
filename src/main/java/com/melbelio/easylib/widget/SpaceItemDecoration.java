/*
 * Adds spacing around RecyclerView items and can paint that spacing with a drawable. A bitmask of
 * sides chooses where space goes, and for each chosen side getItemOffsets asks the provider for a
 * size from the side, adapter position and span index. When the default locale is right-to-left
 * and the item belongs to a GridLayoutManager, START and END swap to the right and left edges.
 * onDraw fills the gaps of each visible child with the drawable, shrunk by the draw padding, and
 * draws nothing when no drawable was given. isStartPos and isEndPos let a provider tell whether a
 * span is at the start or end edge for the current layout direction.
 */
package com.melbelio.easylib.widget;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.Locale;

/**
 * 功能
 * border 绘制
 * 分割线绘制
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    public interface ItemDecorationProvider {
        /**
         * @param direction 方向 (TOP, START, END, BOTTOM)
         * @param position  adapter position
         * @param spanIndex span index
         * @return decoration size
         */
        int itemDecorationSize(int direction, int position, int spanIndex);
    }

    /**
     * Each side is its own bit (TOP 1, START 2, END 4, BOTTOM 8), so sides combine with OR and ALL
     * is 15.
     */
    private static final int BASE = 0x01;
    public static final int TOP = BASE;
    public static final int START = BASE << 1;
    public static final int END = BASE << 2;
    public static final int BOTTOM = BASE << 3;

    public static final int ALL = TOP | START | END | BOTTOM;

    private int mDirection;

    private ItemDecorationProvider mItemDecorationProvider;

    private Drawable drawable;
    private Rect drawPadding = new Rect();

    private boolean mDecorateLastOne;

    /**
     * Read once when the decoration is built; a later change of default locale is not picked up.
     */
    private boolean isRTL = isRtl();

    public SpaceItemDecoration(int direction, ItemDecorationProvider itemDecorationProvider) {
        mItemDecorationProvider = itemDecorationProvider;
        mDirection = direction;
    }

    public SpaceItemDecoration(@ColorInt int color, int direction, ItemDecorationProvider itemDecorationProvider) {
        mItemDecorationProvider = itemDecorationProvider;
        mDirection = direction;
        drawable = new ColorDrawable(color);
    }

    public SpaceItemDecoration(Drawable drawable, int direction, ItemDecorationProvider itemDecorationProvider) {
        mItemDecorationProvider = itemDecorationProvider;
        mDirection = direction;
        this.drawable = drawable;
    }

    public void setColor(int color) {
        // An existing ColorDrawable is recoloured in place; any other drawable, or none, is
        // replaced by a new ColorDrawable.
        if (drawable instanceof ColorDrawable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ((ColorDrawable) drawable).setColor(color);
        } else {
            drawable = new ColorDrawable(color);
        }
    }

    public void setPadding(int left, int top, int right, int bottom) {
        // Insets only the painted area; the space reserved by getItemOffsets is unchanged.
        drawPadding.set(left, top, right, bottom);
    }

    /**
     * When false, the last adapter item gets no BOTTOM space.
     */
    public void decorateLastOne(boolean decorateLastOne) {
        this.mDecorateLastOne = decorateLastOne;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
        int position = layoutParams.getViewAdapterPosition();
        int spanIndex = getSpanIndex(layoutParams);
        // Only grid items get left and right mirrored under RTL; linear and staggered items keep
        // START on the left.
        boolean isSupportRTL = isSupportRTLSpanIndex(layoutParams);

        if (isDirection(SpaceItemDecoration.START)) {
            if (isRTL && isSupportRTL) {
                outRect.right = mItemDecorationProvider.itemDecorationSize(START, position, spanIndex);
            } else {
                outRect.left = mItemDecorationProvider.itemDecorationSize(START, position, spanIndex);
            }
        }

        if (isDirection(SpaceItemDecoration.TOP)) {
            // setEmpty zeroes all four sides, so the first item loses any START offset set just
            // above; END and BOTTOM below may still set theirs.
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.setEmpty();
            } else {
                outRect.top = mItemDecorationProvider.itemDecorationSize(TOP, position, spanIndex);
            }
        }

        if (isDirection(SpaceItemDecoration.END)) {
            if (isRTL && isSupportRTL) {
                outRect.left = mItemDecorationProvider.itemDecorationSize(END, position, spanIndex);
            } else {
                outRect.right = mItemDecorationProvider.itemDecorationSize(END, position, spanIndex);
            }
        }

        if (isDirection(SpaceItemDecoration.BOTTOM)) {
            // For the last item, unless decorateLastOne is set, setEmpty clears every side set
            // above as well as the bottom. The adapter must be attached here.
            if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1 && !mDecorateLastOne) {
                outRect.setEmpty();
            } else {
                outRect.bottom = mItemDecorationProvider.itemDecorationSize(BOTTOM, position, spanIndex);
            }
        }
    }

    private boolean isDirection(int direction) {
        // Every bit of the argument must be set: with mDirection TOP|START (3), isDirection(START)
        // is 3&2==2, true, while isDirection(ALL) is 3&15=3, not 15, false.
        return (mDirection & direction) == direction;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        if (drawable == null) {
            return;
        }
        // drawVertical runs once even when both TOP and BOTTOM are set.
        if (isDirection(TOP) || isDirection(BOTTOM)) {
            drawVertical(c, parent);
        }
        if (isDirection(START) || isDirection(END)) {
            drawHorizontal(c, parent);
        }
    }

    private void drawVertical(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();
        final int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = parent.getChildAt(i);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            int spanIndex = getSpanIndex(layoutParams);
            int position = layoutParams.getViewAdapterPosition();
            // The provider gets the masked bits, not always a single side: with ALL it receives
            // TOP|BOTTOM, which is 9.
            int decorationSize = mItemDecorationProvider.itemDecorationSize(mDirection & (TOP | BOTTOM), position, spanIndex);
            if (decorationSize > 0) {
                int top;
                int bottom;
                // With TOP set the band is drawn above the child only, even if BOTTOM is also set.
                if (isDirection(SpaceItemDecoration.TOP)) {
                    bottom = child.getTop();
                    top = bottom - decorationSize;
                } else {
                    top = child.getBottom();
                    bottom = top + decorationSize;
                }
                if (top < bottom) {
                    drawable.setBounds(left + drawPadding.left, top + drawPadding.top, right - drawPadding.right, bottom - drawPadding.bottom);
                    drawable.draw(c);
                }
            }
        }
    }

    private void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getMeasuredHeight() - parent.getPaddingBottom();
        final int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = parent.getChildAt(i);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            int spanIndex = getSpanIndex((RecyclerView.LayoutParams) child.getLayoutParams());
            int position = layoutParams.getViewAdapterPosition();
            int decorationSize = mItemDecorationProvider.itemDecorationSize(mDirection & (START | END), position, spanIndex);
            if (decorationSize > 0) {
                int left;
                int right;
                // The band goes on the child's left edge when START is set, otherwise on its right
                // edge; layout direction is not consulted here.
                if (isDirection(SpaceItemDecoration.START)) {
                    right = child.getLeft();
                    left = right - decorationSize;
                } else {
                    left = child.getRight();
                    right = left + decorationSize;
                }
                drawable.setBounds(left + drawPadding.left, top + drawPadding.top, right - drawPadding.right, bottom - drawPadding.bottom);
                drawable.draw(c);
            }
        }
    }

    /**
     * Only grid and staggered grid params carry a span; any other layout reports span 0.
     */
    private int getSpanIndex(RecyclerView.LayoutParams layoutParams) {
        if (layoutParams instanceof StaggeredGridLayoutManager.LayoutParams) {
            return ((StaggeredGridLayoutManager.LayoutParams) layoutParams).getSpanIndex();
        } else if (layoutParams instanceof GridLayoutManager.LayoutParams) {
            return ((GridLayoutManager.LayoutParams) layoutParams).getSpanIndex();
        } else {
            return 0;
        }
    }

    private boolean isSupportRTLSpanIndex(RecyclerView.LayoutParams layoutParams) {
        // Staggered grid params are not mirrored even though they report a span index.
        return layoutParams instanceof GridLayoutManager.LayoutParams;
    }

    public static boolean isStartPos(int index, int direction, int spanCount) {
        if (isRtl()) {
            // Under RTL the start side is END at the last span index. Under LTR it is START
            // at index 0.
            return index == spanCount - 1 && direction == END;
        } else {
            // With spanCount 3 under LTR, only index 0 asked about START counts as the start;
            // under RTL it is index 2 asked about END.
            return index == 0 && direction == START;
        }
    }

    /**
     * The mirror of isStartPos: with spanCount 3, LTR gives index 2 with END, and RTL gives index
     * 0 with START.
     */
    public static boolean isEndPos(int index, int direction, int spanCount) {
        if (isRtl()) {
            return index == 0 && direction == START;
        } else {
            return index == spanCount - 1 && direction == END;
        }
    }

    private static boolean isRtl() {
        boolean isRtl = false;
        // Below API 17 the layout direction is taken as left-to-right.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            isRtl = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
        }
        return isRtl;
    }


}
