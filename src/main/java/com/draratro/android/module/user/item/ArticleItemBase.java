/*
 * Shared base for article cards in user lists. On top of ArticleTextCard it sets a 22dp line
 * height on the abstract text and fills the count texts, and it offers predicates that sort
 * articles by draft status and cover count. A draft here is an item whose publishInfo is null, and
 * every cover predicate requires it, so published items never report covers or no covers.
 * getCoverUrl and setCoverImage let subclasses feed cover slots from those predicates.
 */
package com.draratro.android.module.user.item;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;

import com.au.beldelix.collection.CollectionUtil;
import com.weltezo.android.util.ScreenUtils;
import com.draratro.android.R;
import com.draratro.android.module.home.binding.ArticleItemBindings;
import com.draratro.android.module.home.binding.ArticleTextCard;
import com.draratro.android.pojo.ArticleContentItem;
import com.draratro.android.utils.ImageLoader;

public abstract class ArticleItemBase extends ArticleTextCard {
    /**
     * Computed once when the binder is built, 4dp converted to pixels, and passed to
     * ImageLoader.loadImageWithRadius as its third argument.
     */
    protected int coverSpacing = ScreenUtils.dpToPx(4.0f);

    @Override
    protected void bindItemView(RecyclerView container, RecyclerViewBinding.ItemViewBinding viewBinding) {
        super.bindItemView(container, viewBinding);
        ArticleItemBindings.applyLineHeight(
                (TextView) viewBinding.getView(R.id.tv_abstract_content),
                ScreenUtils.dpToPx(22.0f));

    }

    @Override
    protected void bindItemData(RecyclerView container, RecyclerViewBinding.ItemDataBinding dataBinding,
                                ArticleContentItem item, int position) {
        super.bindItemData(container, dataBinding, item, position);
        ArticleItemBindings.setCountTexts(dataBinding, item, position);
    }

    protected boolean isSingleCover(ArticleContentItem item) {
        return isDraft(item) && hasCovers(item)
                && item.articleInfo.coverURLList.size() == 1;
    }

    protected boolean isTwoCovers(ArticleContentItem item) {
        return isDraft(item) && hasCovers(item)
                && item.articleInfo.coverURLList.size() == 2;
    }

    protected boolean isThreeCovers(ArticleContentItem item) {
        return isDraft(item) && hasCovers(item)
                && item.articleInfo.coverURLList.size() == 3;
    }

    /**
     * hasCovers and hasNoCovers are not complements: both are false for a non-draft, and for a
     * draft whose articleInfo is null.
     */
    protected boolean hasCovers(ArticleContentItem item) {
        return isDraft(item) && item.articleInfo != null && !CollectionUtil.isEmpty(item.articleInfo.coverURLList);
    }

    protected boolean hasNoCovers(ArticleContentItem item) {
        return isDraft(item) && item.articleInfo != null && CollectionUtil.isEmpty(item.articleInfo.coverURLList);
    }

    protected boolean isDraft(ArticleContentItem item) {
        return item != null && item.publishInfo == null;
    }

    /**
     * Returns a URL only when the exact cover count covers the index. Example: a draft with two
     * covers gives the second URL for index 1 and null for index 2. A draft with four covers
     * matches none of the exact-count checks, so only index 0 returns a URL. Any other index
     * returns null.
     */
    protected String getCoverUrl(ArticleContentItem item, int index) {
        if (index == 0 && hasCovers(item)) {
            return item.articleInfo.coverURLList.get(index);
        } else if (index == 1 && (isTwoCovers(item) || isThreeCovers(item))) {
            return item.articleInfo.coverURLList.get(index);
        } else if (index == 2 && isThreeCovers(item)) {
            return item.articleInfo.coverURLList.get(index);
        } else {
            return null;
        }
    }

    /**
     * An empty or null URL hides the image instead of loading it, so a slot with no cover takes no
     * space.
     */
    protected void setCoverImage(ImageView imageView, String url) {
        if (TextUtils.isEmpty(url)) {
            imageView.setVisibility(View.GONE);
        } else if (!TextUtils.isEmpty(url)) {
            imageView.setVisibility(View.VISIBLE);
            ImageLoader.loadImageWithRadius(imageView, url, coverSpacing);
        }
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return null;
    }

    @Override
    public int getLayoutResId() {
        return 0;
    }
}
