/*
 * Article card with a single large rounded cover. The constructor flag gates the card entirely:
 * with bigCoverEnabled false the type teller never matches, so no item is laid out with this card.
 * When the flag is true, it accepts articles that pass hasBigCover.
 */
package com.draratro.android.module.home.binding;

import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;

import com.draratro.android.R;
import com.draratro.android.module.home.viewmodel.ArticleListViewModel;
import com.draratro.android.pojo.ArticleContentItem;
import com.draratro.android.stat.ContentStat;
import com.draratro.android.utils.ImageLoader;

public class BigCoverArticleCard extends ArticleCard {

    private boolean bigCoverEnabled;

    public BigCoverArticleCard(ArticleListViewModel viewModel, boolean bigCoverEnabled) {
        super(viewModel);
        this.bigCoverEnabled = bigCoverEnabled;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.item_article_big_cover;
    }

    @Override
    protected void bindItemView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding binding) {
        super.bindItemView(recyclerView, binding);
        // Registers an image binding that uses itemSpacing (4dp) as corner radius, fed by the URL
        // set under R.id.iv_big_cover.
        binding.bind(R.id.iv_big_cover, ImageLoader.bindImageWithRadius((ImageView) binding.getView(R.id.iv_big_cover), itemSpacing));
    }

    @Override
    protected void bindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding binding,
                                ArticleContentItem item, int position) {
        super.bindItemData(recyclerView, binding, item, position);
        // articleInfo is non-null here because the teller only accepts items for which hasBigCover
        // holds, and that test requires it.
        binding.setData(R.id.iv_big_cover, item.articleInfo.bigCoverURL);
        ContentStat.sendExposure(item, binding.getItemView(), viewModel.pageName(), position);
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return new RecyclerViewBinding.ItemDataTypeTeller() {
            @Override
            public boolean isDataForCurrentItem(Object data) {
                if (!(data instanceof ArticleContentItem)) {
                    return false;
                }
                ArticleContentItem item = (ArticleContentItem) data;
                // A plain article with a bigCoverURL matches only while the flag is true, and an
                // item whose itemType is not 0 never matches.
                return bigCoverEnabled && hasBigCover(item);
            }
        };
    }
}
