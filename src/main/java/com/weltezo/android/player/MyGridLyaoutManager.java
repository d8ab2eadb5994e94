/*
 * A GridLayoutManager that measures its RecyclerView tall enough to hold every item, so the list
 * does not scroll within itself.
 */
package com.weltezo.android.player;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class MyGridLyaoutManager extends GridLayoutManager {
    public MyGridLyaoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public MyGridLyaoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        super.onMeasure(recycler, state, widthSpec, heightSpec);
        int height = 0;
        int childCount = getItemCount();
        // Every item is fetched from the recycler and measured, including those off screen.
        for (int i = 0; i < childCount; i++) {
            View child = recycler.getViewForPosition(i);
            measureChild(child, 0, 0);
            // Only the first item of each row adds height. With 3 spans and 7 items, items 0, 3
            // and 6 add height, giving three rows, each as tall as its first item.
            if (i % getSpanCount() == 0) {
                height += getDecoratedMeasuredHeight(child);
            }
        }
        // Width comes from the parent's spec; height is the summed row heights with no padding
        // added.
        setMeasuredDimension(View.MeasureSpec.getSize(widthSpec), height);
    }
}
