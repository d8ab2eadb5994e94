package cn.uc.android.lib.valuebinding.binding;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * Triggers onLoadMore when the last visible item comes within a threshold of the end of the list.
 * Works with linear, grid and staggered grid layout managers.
 */
abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    private boolean mLoading = false;
    private boolean mLoadingMoreEnabled = true;
    private static final int PAGE_START_INDEX = 1;
    // Sets the current index of page to start
    private int mPageIndex = PAGE_START_INDEX;
    private int mPreviousTotalItemCount = 0;
    private int mLoadMoreThreshold;

    private RecyclerView.LayoutManager mLayoutManager;
    private boolean mIsHorizontal = false;

    /**
     * Orientation decides which scroll delta counts in onScrolled. GridLayoutManager is covered by
     * the LinearLayoutManager branch. Any other manager is treated as vertical.
     */
    EndlessRecyclerViewScrollListener(RecyclerView.LayoutManager layoutManager) {
        this.mLayoutManager = layoutManager;
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            mIsHorizontal = ((StaggeredGridLayoutManager) mLayoutManager).getOrientation() == StaggeredGridLayoutManager.HORIZONTAL;
        } else if (layoutManager instanceof LinearLayoutManager) {
            mIsHorizontal = ((LinearLayoutManager) mLayoutManager).getOrientation() == LinearLayoutManager.HORIZONTAL;
        }
        setLoadMoreThreshold(5);
    }

    boolean isLoading() {
        return mLoading;
    }

    /**
     * The page index advances only when loading ends and the item count has grown since the last
     * call. For example, going from 20 to 40 items moves page 1 to page 2. A load that adds
     * nothing keeps the same page, so it is requested again.
     */
    void setLoading(boolean isLoading) {
        int totalItemCount = mLayoutManager.getItemCount();
        if (!isLoading && totalItemCount > mPreviousTotalItemCount) {
            mPageIndex++;
        }
        mPreviousTotalItemCount = totalItemCount;
        this.mLoading = isLoading;
    }

    void setLoadingMoreEnabled(boolean loadingMoreEnabled) {
        this.mLoadingMoreEnabled = loadingMoreEnabled;
    }

    /**
     * Does not touch mLoadingMoreEnabled or the threshold.
     */
    void resetState() {
        mPageIndex = PAGE_START_INDEX;
        mPreviousTotalItemCount = 0;
        mLoading = false;
    }

    /**
     * Layout managers other than these three always report position 0.
     */
    private int getLastVisibleItemPosition() {
        int lastVisibleItemPosition = 0;
        if (mLayoutManager instanceof StaggeredGridLayoutManager) {
            int[] lastVisibleItemPositions = ((StaggeredGridLayoutManager) mLayoutManager).findLastVisibleItemPositions(null);
            lastVisibleItemPosition = getLastVisibleItem(lastVisibleItemPositions);
        } else if (mLayoutManager instanceof GridLayoutManager) {
            lastVisibleItemPosition = ((GridLayoutManager) mLayoutManager).findLastVisibleItemPosition();
        } else if (mLayoutManager instanceof LinearLayoutManager) {
            lastVisibleItemPosition = ((LinearLayoutManager) mLayoutManager).findLastVisibleItemPosition();
        }
        return lastVisibleItemPosition;
    }

    /**
     * Starts from 0, so an empty array or only negative positions (no visible item) yields 0.
     */
    private int getLastVisibleItem(int[] lastVisibleItemPositions) {
        int maxSize = 0;
        for (int i = 0; i < lastVisibleItemPositions.length; i++) {
            if (lastVisibleItemPositions[i] > maxSize) {
                maxSize = lastVisibleItemPositions[i];
            }
        }
        return maxSize;
    }

    /**
     * Sets the loading item number ,if you would still need load more when last item is visible.
     * Default is 5, if the item number for showing loadMore view bigger than Max visible Item,
     * loadMore may not run. Use setLoadMoreThreshold to deal with such problem
     *
     * @param loadMoreThreshold when how much item from last to load more.
     *                          If you' re using list as the list has one item per row, this value equals the item number prefetched;
     *                          If you're using grid, the formula contains one more step: loadMoreThreshold * grid column number.
     */
    private void setLoadMoreThreshold(int loadMoreThreshold) {
        // With a grid, the threshold counts rows rather than items. For example, 5 with 3 spans
        // becomes 15 items.
        mLoadMoreThreshold = loadMoreThreshold;
        // handle grid view.
        if (mLayoutManager instanceof GridLayoutManager) {
            mLoadMoreThreshold = mLoadMoreThreshold * ((GridLayoutManager) mLayoutManager).getSpanCount();
        } else if (mLayoutManager instanceof StaggeredGridLayoutManager) {
            mLoadMoreThreshold = mLoadMoreThreshold * ((StaggeredGridLayoutManager) mLayoutManager).getSpanCount();
        }
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        // Only movement along the list's own axis counts, so cross-axis scrolling never triggers a
        // load.
        boolean dealWith = mIsHorizontal ? dx != 0 : dy != 0;
        // Returns early when mLoadingMoreEnabled is not set, when a load is already pending, or when
        // there was no movement along the axis.
        if (!mLoadingMoreEnabled || mLoading || !dealWith) {
            return;
        }
        // The total number of realItems in the dataset after the last load
        int totalItemCount = mLayoutManager.getItemCount();
        if (totalItemCount == 0) {
            // no data
            return;
        } else if ((getLastVisibleItemPosition() + mLoadMoreThreshold) >= totalItemCount) {
            // Marked as loading before the callback, so scroll events during the load do not
            // request the same page again. This also records the current item count as the
            // baseline for the next page.
            setLoading(true);
            onLoadMore(mPageIndex);
        }
    }

    public abstract void onLoadMore(int pageIndex);
}
