/*
 * Spreads all adapter items over at most mMaxLines rows of roughly equal width and scrolls the
 * block horizontally. onLayoutChildren first adds and measures each item, storing its decorated
 * width in mViewMeasuredWidthMap in adapter order and working out how many rows the total width
 * needs. A second pass places the items left to right and starts a new row once the running width
 * reaches the average row width; the last row takes whatever is left. The right edges of finished
 * rows and of the last row feed mContentWidth, which scrollHorizontallyBy uses to clamp mOffset,
 * and the next layout reapplies the clamped offset.
 */
package com.draratro.android.widget.recycler;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 横向滚动的LayoutManager, 最大行数为maxLines
 *
 */
public class MaxLinesLinearLayoutManager extends RecyclerView.LayoutManager {

    /**
     * RecyclerView实例
     */
    private RecyclerView mRecyclerView;

    /**
     * 最大行数
     */
    private int mMaxLines;
    /**
     * 水平的分割线宽度
     */
    private int mHorizontalDividerWidth;
    /**
     * 垂直的分割线高度
     */
    private int mVerticalDividerHeight;


    /**
     * view宽度的集合，临时数据，每次布局结束后需要清除
     */
    private Map<View, Integer> mViewMeasuredWidthMap = new LinkedHashMap<>();

    /**
     * 内容最后一列的尾部坐标--是内容的实际宽度，而非RecyclerView宽度
     */
    private int mContentWidth;
    /**
     * 当前显示区域，已滑动的距离
     */
    private int mOffset;

    /**
     * maxLine caps the number of rows; with 0 or less the row search loop never runs, so lines
     * stays 1.
     */
    public MaxLinesLinearLayoutManager(RecyclerView recyclerView, int maxLine, int horizontalDividerWidth, int verticalDividerHeight) {
        mRecyclerView = recyclerView;
        mMaxLines = maxLine;
        mHorizontalDividerWidth = horizontalDividerWidth;
        mVerticalDividerHeight = verticalDividerHeight;
    }

    /**
     * 返回子item的默认LayoutParams
     */
    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        //对所有的view进行detach保存。
        detachAndScrapAttachedViews(recycler);

        //先将所有的子Item的宽度记录，并求出平均每行的宽度
        mViewMeasuredWidthMap.clear();

        /*
         * 第一步，通过getItemCount()获取适配器的item数量，
         * 循环遍历所有view，记录每个view的宽度到mViewMeasuredWidthMap，并累加所有view的宽度，
         * 结合recycler的宽度和最大行数，计算实际最大行数
         */
        if (getItemCount() == 0) {
            // With no items the method returns right after scrapping, so mContentWidth and mOffset
            // keep their values from the previous layout.
            return;
        }
        //录制所有子View的宽度
        int availableWidth = getWidth() - getPaddingLeft() - getPaddingEnd();
        int viewAllWidth = 0;
        int lines = 1;
        for (int index = 0; index < getItemCount(); index++) {
            View view = recycler.getViewForPosition(index);
            addView(view);
            measureChildWithMargins(view, 0, 0);

            //对每个view的宽度进行累加
            int viewDecoratedWidth = getDecoratedMeasuredWidth(view);
            //将每个view的宽度临时记录
            mViewMeasuredWidthMap.put(view, viewDecoratedWidth);

            // Each item adds its width plus one divider, so the total also counts a divider after
            // the last item.
            viewAllWidth = viewAllWidth + viewDecoratedWidth + mHorizontalDividerWidth;

            // lines becomes the smallest count j+1, up to mMaxLines, whose combined row capacity
            // is larger than the running total. If no count fits, lines keeps its previous value.
            // Example: available 300, mMaxLines 3, total 650: 650 is not below 300 or 600 but is
            // below 900, so lines is 3.
            for (int j = 0; j < mMaxLines; j++) {
                if (viewAllWidth < availableWidth * (j + 1)) {
                    lines = j + 1;
                    break;
                }
            }

        }

        /*
         * 第二步，求出每行的平均宽度，低于recycler宽度则等于recycler宽度
         */
        float averageWidth = viewAllWidth / lines;
        // The average never drops below the available width, so a list that fits in one row stays
        // one row. Example: total 650 over 3 lines gives 216, which is raised to 300.
        if (averageWidth < availableWidth) {
            averageWidth = availableWidth;
        }

        /*
         * 第三步，循环遍历所有view，并分配到lines行中
         * 在宽度满足平均宽度时换行
         */

        //当前行的宽度，即当前行最后一个view的右边坐标
        int currentRowWidth = 0;
        // 当前view布局的起始left
        int left = 0;
        // 换行后，view从上至下布局的起始top
        int top = 0;
        // Height of the tallest item in the current row.
        int currentRowHeight = 0;
        // 当前是行
        int currentLines = 0;
        // 是否是行的第一列
        boolean isFirstColumn = true;
        //所有行的最后一列中，取最大的宽度为所有的宽度，用于解决不能滚动的问题
        int maxOfEveryLastColumnWidth = 0;

        // The LinkedHashMap returns views in insertion order, which is adapter position order, so
        // items keep their sequence across rows.
        for (Map.Entry<View, Integer> entry : mViewMeasuredWidthMap.entrySet()) {
            View view = entry.getKey();
            int viewMeasuredWidth = entry.getValue();
            int viewDecoratedHeight = getDecoratedMeasuredHeight(view);

            // 加上即将要布局的宽度超过平均宽度，并且还未到最后一行时换行
            // 最后一行放下剩余的所有view
            boolean needNewRow = !(currentRowWidth + viewMeasuredWidth + mHorizontalDividerWidth < averageWidth)
                    && (currentLines != lines - 1) && !isFirstColumn;

            // A new row starts only when this item plus a divider would reach averageWidth, the
            // current row is not the last allowed one, and this is not the very first item.
            // Example: average 300, divider 10, row ending at 220, item 80: 220 + 80 + 10 = 310 is
            // not below 300, so the item wraps.
            if (!needNewRow) {
                if (isFirstColumn) {
                    left = 0;
                } else {
                    left = currentRowWidth + mHorizontalDividerWidth;
                }
                currentRowWidth = left + viewMeasuredWidth;
                currentRowHeight = Math.max(currentRowHeight, viewDecoratedHeight);
                //布局当前view(currentRowWidth-viewMeasuredWidth)==left
                layoutDecorated(view, left, top, currentRowWidth, top + viewDecoratedHeight);
            } else {
                //当宽度超过平均宽度时，重置行top和左列的left
                currentLines++;
                // The finished row's right edge is folded into the content width before the row is
                // reset.
                maxOfEveryLastColumnWidth = Math.max(currentRowWidth, maxOfEveryLastColumnWidth);
                currentRowWidth = viewMeasuredWidth;
                // The step down uses the height of the tallest item in the finished row.
                top = top + currentRowHeight + mVerticalDividerHeight; //从下一个Y开始布局
                currentRowHeight = viewDecoratedHeight;

                //换行后的第一个view左边不需要留间隔
                layoutDecorated(view, 0, top, viewMeasuredWidth, top + viewDecoratedHeight);
                // Skipping isFirstColumn = false loses nothing here, because a wrap can only
                // happen once an item has already been placed.
                continue;
            }

            //记录最后一列的宽度
            if (currentLines == lines - 1) {
                // On the last row the right edge is combined with the earlier rows' maximum.
                maxOfEveryLastColumnWidth = Math.max(currentRowWidth, maxOfEveryLastColumnWidth);
            }

            //后续的view不再是行的第一列
            isFirstColumn = false;
        }

        //记录内容的实际宽度，用于横向滑动
        mContentWidth = maxOfEveryLastColumnWidth;
        // The map holds views only during one layout pass, so it is emptied once placement is
        // done.
        mViewMeasuredWidthMap.clear();
        // Same clamping as in scrolling. Example: content 900, RecyclerView 400, old offset 600
        // gives 500, and the children are shifted left by 500.
        mOffset = Math.min(mOffset, Math.max(0, mContentWidth - mRecyclerView.getMeasuredWidth()));
        if (mOffset > 0) {
            offsetChildrenHorizontal(-mOffset);
        }
    }

    /**
     * 判断是否横向滑动
     */
    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    /**
     * 判断是否垂直滑动
     */
    @Override
    public boolean canScrollVertically() {
        return false;
    }

    /**
     * 横向滑动
     */
    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {

        int consumed = 0;
        int viewWidth = mRecyclerView.getMeasuredWidth();


        // Example: content 900, view 400, mOffset 450, dx 100: the target 550 is clamped to 500,
        // so 50 is consumed and the children move left by 50.
        if (mContentWidth - viewWidth > 0) {
            int offset = mOffset + dx;
            if (offset < 0) {
                offset = 0;
            } else if (offset > mContentWidth - viewWidth) {
                offset = mContentWidth - viewWidth;
            }
            consumed = offset - mOffset;
            offsetChildrenHorizontal(-consumed);
            mOffset = offset;
        }

        return consumed;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // canScrollVertically returns false, so this only reports dy as consumed.
        return dy;
    }
}
