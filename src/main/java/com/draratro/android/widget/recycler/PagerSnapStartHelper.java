/*
 * Snaps a RecyclerView so the child whose start edge is closest to the start of the padded area
 * lines up with that start. findSnapView picks that child along the axis the LayoutManager
 * scrolls, checking vertical first. calculateDistanceToFinalSnap returns the child's distance from
 * the start on each scrolling axis and 0 on the other. OrientationHelper instances are cached per
 * axis and rebuilt when a different LayoutManager is passed.
 */
package com.draratro.android.widget.recycler;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

public class PagerSnapStartHelper extends PagerSnapHelper {
    /**
     * Cached helpers; null until first requested, then reused while the same LayoutManager is
     * passed in.
     */
    @Nullable
    private OrientationHelper mVerticalHelper;
    @Nullable
    private OrientationHelper mHorizontalHelper;


    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        // A manager that scrolls both ways snaps vertically only; one that scrolls neither way
        // gets null, meaning no snap.
        if (layoutManager.canScrollVertically()) {
            return findStartView(layoutManager, getVerticalHelper(layoutManager));
        } else if (layoutManager.canScrollHorizontally()) {
            return findStartView(layoutManager, getHorizontalHelper(layoutManager));
        }
        return null;
    }

    /**
     * 找到对齐layoutManager的最顶部view
     *
     * @param layoutManager 水平或者垂直方向的layoutManager
     * @param helper        水平或者垂直方向的辅助类
     * @return view
     */
    @Nullable
    private View findStartView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
        int childCount = layoutManager.getChildCount();
        if (childCount == 0) {
            return null;
        }

        // 获取可见范围的起始位置
        int containerStart = helper.getStartAfterPadding();

        // 初始化
        View startView = null;
        // The strict less-than below means that on a tie the child with the lower index is kept.
        int startDistance = Integer.MAX_VALUE;

        // 迭代每个子view，找到离起始位置最近的view，作为目标对齐view
        for (int i = 0; i < childCount; i++) {
            // layoutManager方向的View开始坐标
            View child = layoutManager.getChildAt(i);
            int childStart = helper.getDecoratedStart(child);
            // The distance is absolute, so a child partly scrolled past the start can win.
            // Example: start 0, children starting at -30 and 70: the first is chosen.
            int childStartDistance = Math.abs(childStart - containerStart);

            // startDistance 初始为最大值
            // 后续的View距离更小的话就赋值给 startView
            if (childStartDistance < startDistance) {
                startDistance = childStartDistance;
                startView = child;
            }
        }
        return startView;
    }

    @Override
    @Nullable
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
        // Example: a horizontal manager, target decorated start 120, start padding 16: the result
        // is {104, 0}.
        int[] out = new int[2];
        if (layoutManager.canScrollHorizontally()) {
            out[0] = distanceToStart(layoutManager, targetView,
                    getHorizontalHelper(layoutManager));
        } else {
            out[0] = 0;
        }

        if (layoutManager.canScrollVertically()) {
            out[1] = distanceToStart(layoutManager, targetView,
                    getVerticalHelper(layoutManager));
        } else {
            out[1] = 0;
        }
        return out;
    }

    /**
     * 获取view起始位置到可见范围起始位置的偏移量
     */
    private int distanceToStart(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView, OrientationHelper helper) {
        // Positive when the view starts after the padded start and negative when it starts before
        // it.
        return helper.getDecoratedStart(targetView) - helper.getStartAfterPadding();
    }

    /**
     * 获取垂直方向的辅助类
     */
    @NonNull
    private OrientationHelper getVerticalHelper(@NonNull RecyclerView.LayoutManager layoutManager) {
        // Compared by identity, so attaching the helper to a RecyclerView with another
        // LayoutManager builds a new helper instead of reading stale geometry.
        if (mVerticalHelper == null || mVerticalHelper.getLayoutManager() != layoutManager) {
            mVerticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
        }
        return mVerticalHelper;
    }

    /**
     * 获取水平方向的辅助类
     */
    @NonNull
    private OrientationHelper getHorizontalHelper(@NonNull RecyclerView.LayoutManager layoutManager) {
        if (mHorizontalHelper == null || mHorizontalHelper.getLayoutManager() != layoutManager) {
            mHorizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
        }
        return mHorizontalHelper;
    }

}
