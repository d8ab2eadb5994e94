/*
 * Lays out every adapter item in rows that wrap when the next item would pass the padded width,
 * and scrolls the result vertically. onLayoutChildren scraps the attached views and places items
 * left to right, starting at x 0 and top 0; padding only narrows the wrap width. Each new row
 * moves down by the tallest item of the finished row plus the vertical divider, and the bottom of
 * the last row is kept in mContentHeight. scrollVerticallyBy shifts the children between zero and
 * mContentHeight minus the RecyclerView height and keeps that shift in mOffset, which the next
 * layout clamps and reapplies.
 */
package com.draratro.android.widget.recycler;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.draratro.android.log.AppLogger;

/**
 * 相比{@link MaxLinesLinearLayoutManager}，当内部元素宽度不一致，可能达不到RecyclerView的宽度无法填满
 */
public class AutoLineFeedLayoutManager extends RecyclerView.LayoutManager {


    /**
     * RecyclerView实例
     */
    private RecyclerView mRecyclerView;

    /**
     * 水平的分割线宽度
     */
    private int mHorizontalDividerWidth;
    /**
     * 垂直的分割线高度
     */
    private int mVerticalDividerHeight;


    /**
     * 内容的实际高度
     */
    private int mContentHeight;
    /**
     * 当前显示区域，已滑动的距离
     */
    private int mOffset;

    /**
     * The RecyclerView is kept only to read its measured height when the scroll offset is clamped;
     * both divider sizes are added directly to pixel coordinates.
     */
    public AutoLineFeedLayoutManager(RecyclerView recyclerView, int horizontalDividerWidth, int verticalDividerHeight) {
        AppLogger.log("---------AutoLineFeedLayoutManager");
        mRecyclerView = recyclerView;
        mHorizontalDividerWidth = horizontalDividerWidth;
        mVerticalDividerHeight = verticalDividerHeight;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        AppLogger.log("------generateDefaultLayoutParams");
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
    }


    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        AppLogger.log("----------onLayoutChildren");
        //对所有的view进行detach保存。
        detachAndScrapAttachedViews(recycler);
        // Recomputed from scratch on each layout; with zero items it stays 0, so scrolling does
        // nothing and mOffset is clamped back to 0 below.
        mContentHeight = 0;

        //去除掉左右padding后的RecyclerView宽度
        int viewWidth = getWidth() - getPaddingStart() - getPaddingEnd();

        /*
         * 每次换行时，当前行的宽度
         */
        int currentRowWidth = 0;
        /*
         * 每次换行时，当前行的高度；取每行中最高的view的高度
         */
        int currentRowHeight = 0;
        /*
         * 换行后，view从上至下布局的起始top
         */
        int top = 0;

        /*
         * 是否是第一个view，第一个view左边不需要留间隔
         */
        boolean isFirstColumn = true;

        for (int index = 0; index < getItemCount(); index++) {
            View view = recycler.getViewForPosition(index);
            addView(view);
            measureChildWithMargins(view, 0, 0);

            int viewDecoratedWidth = getDecoratedMeasuredWidth(view);
            int viewDecoratedHeight = getDecoratedMeasuredHeight(view);

            // The divider is counted as part of the width of every item after the very first,
            // including the first item of a wrapped row; the wrap branch takes it off again.
            if (!isFirstColumn) {
                viewDecoratedWidth = viewDecoratedWidth + mHorizontalDividerWidth;
            }

            currentRowWidth = currentRowWidth + viewDecoratedWidth;
            // The very first item is placed even if it is wider than the row, so an over-wide item
            // still gets a row. Example: viewWidth 300, divider 10, items 120 and 150: the second
            // counts as 160, the running width becomes 280, which is at most 300, so it stays on
            // the row.
            if (currentRowWidth <= viewWidth || isFirstColumn) {
                if (isFirstColumn) {
                    layoutDecorated(view, currentRowWidth - viewDecoratedWidth, top, currentRowWidth, top + viewDecoratedHeight);
                } else {
                    // The left edge skips the divider. In the example above it is 280 - (160 - 10)
                    // = 130, with the right edge at 280.
                    layoutDecorated(view, currentRowWidth - (viewDecoratedWidth - mHorizontalDividerWidth), top,
                            currentRowWidth, top + viewDecoratedHeight);
                }
                currentRowHeight = Math.max(currentRowHeight, viewDecoratedHeight);
                // Updated for every item, so the content height always reaches the bottom of the
                // tallest item in the current row.
                mContentHeight = top + currentRowHeight;
            } else {
                //当宽度超过最大宽度时，重置当前行
                //当前宽度需要多去掉一个间隔的宽度
                currentRowWidth = viewDecoratedWidth - mHorizontalDividerWidth;
                // The row height is 0 here only if the items placed on the row have no height. The
                // current item's height is then used as the spacing.
                if (currentRowHeight == 0) {
                    currentRowHeight = viewDecoratedHeight;//如果初始的高度为0，将当前view的高度赋值给当前行的高度
                }
                // Example: the finished row's tallest item is 40 and the divider is 8, so the
                // wrapped item's top becomes 0 + 40 + 8 = 48, and its own height starts the new
                // row's maximum.
                top = top + currentRowHeight + mVerticalDividerHeight; //从下一个Y开始布局
                currentRowHeight = viewDecoratedHeight;
                //换行后的第一个view左边不需要留间隔

                layoutDecorated(view, 0, top, currentRowWidth, top + viewDecoratedHeight);
                //记录内容的高度，用于滑动
                mContentHeight = top + viewDecoratedHeight;
            }

            //后续的view都不是第一个
            isFirstColumn = false;

        }

        // Children are laid out as if unscrolled, so a kept offset has to be reapplied by shifting
        // them up. It is first clamped to the new range. Example: content 500, RecyclerView 300,
        // old offset 350 gives 200.
        mOffset = Math.min(mOffset, Math.max(0, mContentHeight - mRecyclerView.getMeasuredHeight()));
        if (mOffset > 0) {
            offsetChildrenVertical(-mOffset);
        }
    }

    @Override
    public boolean canScrollHorizontally() {
        return false;
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // canScrollHorizontally returns false, so this only reports dx as consumed without moving
        // any child.
        return dx;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {

        int consumed = 0;
        int viewHeight = mRecyclerView.getMeasuredHeight();

        // mContentHeight is the bottom of the last row. If all rows fit in the view, no scrolling
        // happens.
        if (mContentHeight - viewHeight > 0) {
            // Example: content 500, view 300, mOffset 180, dy 50: the target 230 is clamped to
            // 200, so 20 is consumed and the children move up by 20.
            int offset = mOffset + dy;
            if (offset < 0) {
                offset = 0;
            } else if (offset > mContentHeight - viewHeight) {
                offset = mContentHeight - viewHeight;
            }
            consumed = offset - mOffset;
            offsetChildrenVertical(-consumed);
            mOffset = offset;
        }

        // Returns 0 when the content fits in the view, or when the offset is already at the edge
        // in the direction of dy.
        return consumed;
    }

}
