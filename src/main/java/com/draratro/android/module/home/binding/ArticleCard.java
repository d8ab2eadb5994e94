/*
 * Shared base for the feed's article cards. It adds user info, tags, menu, hot comment and hot
 * saying sections on top of the title and abstract bound by ArticleTextCard. Every bind step calls
 * the superclass first, then hands each section to ArticleItemBindings together with the shared
 * view model. It also supplies the cover tests that subclasses use in their type tellers to choose
 * a layout for an item.
 */
package com.draratro.android.module.home.binding;

import android.text.TextUtils;

import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;

import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.util.ScreenUtils;
import com.draratro.android.R;
import com.draratro.android.guide.GuideViewHolder;
import com.draratro.android.module.home.viewmodel.ArticleListViewModel;
import com.draratro.android.pojo.ArticleContentItem;
import com.draratro.android.pojo.ContentItem;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public abstract class ArticleCard extends ArticleTextCard {

    protected ArticleListViewModel viewModel;
    /**
     * Four dp in pixels; subclasses pass it as the corner radius when loading cover images.
     */
    protected int itemSpacing = ScreenUtils.dpToPx(4.0F);

    public ArticleCard(ArticleListViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    protected void bindItemView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding binding) {
        super.bindItemView(recyclerView, binding);
        ArticleItemBindings.bindUserInfoViews(binding, viewModel);
        ArticleItemBindings.bindTagList(binding, viewModel);
        ArticleItemBindings.bindMenuButton(binding, viewModel);
        ArticleItemBindings.bindHotComment(binding, viewModel);
        ArticleItemBindings.bindHotSaying(binding, viewModel, 1);
    }

    @Override
    protected void bindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding binding,
                                ArticleContentItem item, int position) {
        super.bindItemData(recyclerView, binding, item, position);
        ArticleItemBindings.setUserData(binding, item, position);
        // The tag row is bound from formatTagListOf's result, and item.tagList is then put back to
        // the list held before that call, so whatever the formatter leaves in that field does not
        // outlast this bind.
        List<HashTagInfo> rawTagList = item.tagList;
        ArticleItemBindings.setTagData(binding, formatTagList(item), position);
        item.tagList = rawTagList;
        ArticleItemBindings.setInteractionData(binding, item, position);
        // The menu button's data is the author's userInfo.
        binding.setData(R.id.iv_menu, item.userInfo);
        ArticleItemBindings.setHotCommentData(binding, item, position);
        ArticleItemBindings.setHotSayingData(binding, item, position);
        // Only the item the view model reports as the first article posts a GuideViewHolder
        // wrapping this row's view on the default EventBus, and it does so on every bind of that
        // item, rebinds included.
        if (viewModel.isFirstArticle(item)) {
            EventBus.getDefault().post(new GuideViewHolder(binding.getItemView()));
        }
    }

    protected ContentItem formatTagList(ContentItem item) {
        return viewModel.formatTagListOf(item);
    }

    protected boolean hasBigCover(ArticleContentItem item) {
        // True only for plain articles (itemType 0) that have articleInfo and a non-empty
        // bigCoverURL.
        return isArticleItem(item) && item.articleInfo != null && !TextUtils.isEmpty(item.articleInfo.bigCoverURL);
    }

    protected boolean hasThreeImages(ArticleContentItem item) {
        return isArticleItem(item) && item.articleInfo != null && isCoverListValid(item.articleInfo.coverURLList);
    }

    private boolean isCoverListValid(List<String> coverURLList) {
        // Three or more URLs count: a list of 4 passes, while a list of 2 fails, as does null.
        return coverURLList != null && coverURLList.size() >= 3;
    }
}
