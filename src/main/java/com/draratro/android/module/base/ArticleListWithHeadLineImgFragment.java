/*
 * Adds two scroll callbacks to the list page for subclasses: onRecyclerViewScrollYUpdate receives
 * the summed vertical scroll of the list, and onSmartRefreshScrollYUpdate receives the negated
 * pull offset reported by DraraTroRefreshHeader. initView installs that header and the scroll
 * listener; onPageShow then hands the header the subclass's progress bar and a moving listener.
 * Subclasses supply inflateBottomHeader, and the list uses the normal card set.
 */
package com.draratro.android.module.base;

import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;

import com.draratro.android.R;
import com.draratro.android.module.home.viewmodel.ArticleListViewModel;
import com.draratro.android.widget.DraraTroRefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshHeader;

public abstract class ArticleListWithHeadLineImgFragment<T extends ArticleListViewModel>
        extends ArticleListFragment<T> {

    /*
     * 记录 RecyclerView 的内容滚动到了哪儿, 累加每次滚动的 dy
     * y = 0 的时候是原始位置
     */
    protected int mRecyclerViewScrollY = 0;

    @Override
    protected void initView(View pageView) {
        super.initView(pageView);
        // Called after super.initView, so mRecyclerView and mSmartRefreshLayout are already found.
        inflateBottomHeader(pageView);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A running sum of deltas, not a value read back from the list: scrolling down 30
                // then up 10 gives 20.
                mRecyclerViewScrollY += dy;
                onRecyclerViewScrollYUpdate(mRecyclerViewScrollY);
            }
        });

        // onPageShow wires the progress bar and moving listener only while the header is still a
        // DraraTroRefreshHeader.
        mSmartRefreshLayout.setRefreshHeader(new DraraTroRefreshHeader(pageView.getContext()));
    }

    @Override
    protected void doRecyclerViewBinding(RecyclerViewBinding.Builder builder) {
        super.doRecyclerViewBinding(builder);
        // Adds the normal card set after the base hook, which is empty.
        bindNormalRecyclerViewBinding(builder);

    }
    protected abstract void inflateBottomHeader(View pageView);

    protected void onRecyclerViewScrollYUpdate(int updateY) {

    }

    protected void onSmartRefreshScrollYUpdate(int updateY) {

    }

    /**
     * Overwrites the running sum and notifies at once; passing 0 reports the original position.
     */
    public void setRecyclerViewScrollY(int mRecyclerViewScrollY) {
        this.mRecyclerViewScrollY = mRecyclerViewScrollY;
        onRecyclerViewScrollYUpdate(this.mRecyclerViewScrollY);
    }

    /**
     * With no override the header is given null.
     */
    protected ProgressBar getProgressBar() {
        return null;
    }

    @Override
    public void onPageShow() {
        super.onPageShow();
        // Read back on every show, so if the header was replaced by another type nothing is
        // attached; the offset is negated, so a pull of 50 reports -50.
        RefreshHeader refreshHeader = mSmartRefreshLayout.getRefreshHeader();
        // 给 RefreshHeader 设置进度条和下拉移动监听
        if (refreshHeader instanceof DraraTroRefreshHeader) {
            ((DraraTroRefreshHeader) refreshHeader)
                    .setProgressBar(getProgressBar());

            ((DraraTroRefreshHeader) refreshHeader)
                    .setMovingListener((offset, percent) -> {
                        // 回调时对偏移量取反
                        onSmartRefreshScrollYUpdate(-offset);
                    });
        }
    }

    @Override
    public void onErrorClick(View v) {
        super.onErrorClick(v);
        vm().refresh();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_article_list;
    }
}
