/*
 * Minimal article card base: it sets the abstract's line height once per view and binds the
 * trimmed title and abstract from articleInfo on each data bind, and ArticleCard builds on it.
 */
package com.draratro.android.module.home.binding;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;

import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.StringUtils;
import com.draratro.android.R;
import com.draratro.android.pojo.ArticleContentItem;

public abstract class ArticleTextCard extends RecyclerItemBinder<ArticleContentItem> {

    @Override
    protected void bindItemView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding binding) {
        ArticleItemBindings.applyLineHeight(
                (TextView) binding.getView(R.id.tv_abstract_content),
                ScreenUtils.dpToPx(19.0F)
        );
    }

    @Override
    protected void bindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding binding,
                                ArticleContentItem item, int position) {
        // Items without articleInfo get no text bound at all.
        if (item.articleInfo == null) {
            return;
        }
        binding.setData(R.id.tv_title, StringUtils.trim(item.articleInfo.title));
        binding.setData(R.id.tv_abstract_content, StringUtils.trim(item.articleInfo.abstractContent));
    }

    protected boolean isArticleItem(ArticleContentItem data) {
        // itemType 0 marks a plain article; the cover checks in ArticleCard depend on this test.
        return data.itemType == 0;
    }
}
