/*
 * Binds draft articles with exactly three covers. After the shared article card setup it wires the
 * menu, the cover grid, the hot comment card and the hot saying, and for view type 3 it makes each
 * cover square. The data step fills the covers, hot comment data and counts through
 * ArticleItemBindings, then reports an exposure.
 */
package com.draratro.android.module.user.item;

import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.draratro.android.R;
import com.draratro.android.module.home.binding.ArticleItemBindings;
import com.draratro.android.module.home.viewmodel.ArticleListViewModel;
import com.draratro.android.pojo.ArticleContentItem;
import com.draratro.android.stat.ContentStat;

public class ThreeCoverArticleItemAdapter extends ArticleListItemAdapter {
    public ThreeCoverArticleItemAdapter(ArticleListViewModel viewModel, int viewType) {
        super(viewModel, viewType);
    }

    @Override
    protected void bindItemView(RecyclerView container, RecyclerViewBinding.ItemViewBinding viewBinding) {
        super.bindItemView(container, viewBinding);
        ArticleItemBindings.bindMenu(viewBinding, viewModel);
        ArticleItemBindings.bindCoverGrid(viewBinding);
        ArticleItemBindings.bindHotCommentCard(viewBinding, viewModel, viewType);
        ArticleItemBindings.bindHotSaying(viewBinding, (ListItemViewEventHandler) viewModel, viewType);

        // Only view type 3 gets square covers; other view types keep the ratio set in
        // item_user_article_three_pic.
        if (viewType == 3) {
            setSquareRatio(viewBinding, R.id.iv_cover_1);
            setSquareRatio(viewBinding, R.id.iv_cover_2);
            setSquareRatio(viewBinding, R.id.iv_cover_3);
        }
    }

    @Override
    protected void bindItemData(RecyclerView container, RecyclerViewBinding.ItemDataBinding binding,
                                ArticleContentItem item, int position) {
        super.bindItemData(container, binding, item, position);

        ArticleItemBindings.setCoverData(binding, item, position);
        ArticleItemBindings.setHotCommentCardData(binding, item, position);
        ArticleItemBindings.setCountTexts(binding, item, position);

        ContentStat.sendExposure(item, binding.getItemView(), viewModel.pageName(), position);
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return o -> isArticleItem(o);
    }

    private boolean isArticleItem(Object o) {
        if (o instanceof ArticleContentItem) {
            // Only drafts with exactly three cover URLs match; isThreeCovers is false for
            // published articles.
            return isThreeCovers((ArticleContentItem) o);
        }
        return false;
    }

    /**
     * Requires the view to sit in a ConstraintLayout, since its layout params are cast to
     * ConstraintLayout.LayoutParams. Setting the params again applies the 1:1 ratio, which
     * ConstraintLayout uses to size a side left to the constraint system.
     */
    protected void setSquareRatio(RecyclerViewBinding.ItemViewBinding viewBinding, @IdRes int id) {
        View view = viewBinding.getView(id);
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        lp.dimensionRatio = "1:1";
        view.setLayoutParams(lp);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.item_user_article_three_pic;
    }
}
