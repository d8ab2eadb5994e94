/*
 * Article card with at most one cover image beside the title and abstract. The same cover list is
 * pushed under two keys: R.id.iv_cover drives the image, and the string key PRO_ABSTRACT_LINES
 * drives a second binding on the abstract view that limits its line count. Its teller accepts
 * every ArticleContentItem that fails hasThreeImages, which includes items with no covers at all.
 */
package com.draratro.android.module.home.binding;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;

import com.au.beldelix.collection.CollectionUtil;
import com.draratro.android.R;
import com.draratro.android.module.home.viewmodel.ArticleListViewModel;
import com.draratro.android.pojo.ArticleContentItem;
import com.draratro.android.stat.ContentStat;
import com.draratro.android.utils.ImageLoader;

import java.util.List;

public class OneImageArticleCard extends ArticleCard {

    public OneImageArticleCard(ArticleListViewModel viewModel) {
        super(viewModel);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.item_article_one_pic;
    }

    @Override
    protected void bindItemView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding binding) {
        super.bindItemView(recyclerView, binding);
        binding.bind(R.id.iv_cover, new ValueBinding<>(
                binding.getView(R.id.iv_cover),
                this::bindCover
        ));
        // A string key lets a second binding target the abstract view, whose text is already bound
        // under its view id.
        binding.bind("PRO_ABSTRACT_LINES", new ValueBinding<>(
                binding.getView(R.id.tv_abstract_content),
                OneImageArticleCard::setAbstractLines
        ));
    }

    private void bindCover(ImageView iv, List<String> coverUrls) {
        // Only the first URL is shown, even when a second one is present.
        String coverUrl = CollectionUtil.first(coverUrls);
        // An empty first URL hides the view so no blank space is kept for a missing cover.
        if (TextUtils.isEmpty(coverUrl)) {
            iv.setVisibility(View.GONE);
        } else if (!TextUtils.isEmpty(coverUrl)) {
            iv.setVisibility(View.VISIBLE);
            ImageLoader.loadImageWithRadius(iv, coverUrl, itemSpacing);
        }
    }

    private static void setAbstractLines(TextView tvAbstract, List<String> coverUrls) {
        // One cover URL gives 2 abstract lines next to the image, and an empty list gives 3.
        if (!CollectionUtil.isEmpty(coverUrls)) {
            tvAbstract.setMaxLines(2);
        } else {
            tvAbstract.setMaxLines(3);
        }
    }

    @Override
    protected void bindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding binding,
                                ArticleContentItem item, int position) {
        super.bindItemData(recyclerView, binding, item, position);
        binding.setData(R.id.iv_cover, item.articleInfo.coverURLList);
        binding.setData("PRO_ABSTRACT_LINES", item.articleInfo.coverURLList);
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
                    // Accepts cover lists with fewer than three entries, items lacking articleInfo
                    // and items whose itemType is not 0, since hasThreeImages is false for all of
                    // them; this also overlaps BigCoverArticleCard's test.
                    return !hasThreeImages(item);
                } else {
                    return false;
                }
            }
        };
    }

}
