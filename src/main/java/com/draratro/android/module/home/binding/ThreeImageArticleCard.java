/*
 * Article card for items with three or more cover images. It adds a cover grid to ArticleCard's
 * sections and fills it through ArticleItemBindings.setCoverData on each data bind. It then
 * reports an exposure with the page name and position.
 */
package com.draratro.android.module.home.binding;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;

import com.draratro.android.R;
import com.draratro.android.module.home.viewmodel.ArticleListViewModel;
import com.draratro.android.pojo.ArticleContentItem;
import com.draratro.android.stat.ContentStat;

public class ThreeImageArticleCard extends ArticleCard {

    public ThreeImageArticleCard(ArticleListViewModel viewModel) {
        super(viewModel);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.item_article_three_pics;
    }

    @Override
    protected void bindItemView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding binding) {
        super.bindItemView(recyclerView, binding);
        ArticleItemBindings.bindCoverGrid(binding);
    }

    @Override
    protected void bindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding binding, ArticleContentItem item, int position) {
        super.bindItemData(recyclerView, binding, item, position);
        ArticleItemBindings.setCoverData(binding, item, position);
        ContentStat.sendExposure(item, binding.getItemView(), viewModel.pageName(), position);
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return new RecyclerViewBinding.ItemDataTypeTeller() {
            @Override
            public boolean isDataForCurrentItem(Object data) {
                if (data instanceof ArticleContentItem) {
                    ArticleContentItem item = (ArticleContentItem) data;
                    // Exact complement of OneImageArticleCard's test among ArticleContentItems: a
                    // plain article with 3 or more cover URLs lands here, and one with 2 goes to
                    // the one-image card.
                    return hasThreeImages(item);
                } else {
                    return false;
                }
            }
        };
    }

}
