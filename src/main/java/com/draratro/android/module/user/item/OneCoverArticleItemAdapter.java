/*
 * Binds draft articles that have no cover, one cover or two covers, showing at most the first
 * cover in iv_cover_1; drafts with exactly three covers match ThreeCoverArticleItemAdapter
 * instead. The view setup wires the menu, the cover slot, the hot comment card and the hot saying,
 * and for view type 3 it sizes the cover. The data step fills the cover URL, hot comment data and
 * counts, then reports an exposure.
 */
package com.draratro.android.module.user.item;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.weltezo.android.util.ScreenUtils;
import com.draratro.android.R;
import com.draratro.android.module.home.binding.ArticleItemBindings;
import com.draratro.android.module.home.viewmodel.ArticleListViewModel;
import com.draratro.android.pojo.ArticleContentItem;
import com.draratro.android.stat.ContentStat;

public class OneCoverArticleItemAdapter extends ArticleListItemAdapter {
    public OneCoverArticleItemAdapter(ArticleListViewModel viewModel, int viewType) {
        super(viewModel, viewType);
    }

    @Override
    protected void bindItemView(RecyclerView container, RecyclerViewBinding.ItemViewBinding viewBinding) {
        super.bindItemView(container, viewBinding);
        ArticleItemBindings.bindMenu(viewBinding, viewModel);
        // Values under the "cover_1_url" key go through setCoverImage, so a null URL hides
        // iv_cover_1 instead of loading.
        viewBinding.bind("cover_1_url", new ValueBinding<>(
                viewBinding.getView(R.id.iv_cover_1), this::setCoverImage
        ));
        ArticleItemBindings.bindHotCommentCard(viewBinding, viewModel, viewType);
        ArticleItemBindings.bindHotSaying(viewBinding, (ListItemViewEventHandler) viewModel, viewType);
        if (viewType == 3) {
            View view = viewBinding.getView(R.id.iv_cover_1);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
            // Width is two thirds of the screen width minus 36dp, in integer math, and height is
            // three quarters of that width. Example: on a 1080px screen where 36dp is 108px, 972 /
            // 3 * 2 gives 648 wide and 486 high. The cast requires a LinearLayout parent.
            lp.width = (ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(36.0f)) / 3 * 2;
            lp.height = (int) ((float) lp.width * 1.0f / 4 * 3);
            view.setLayoutParams(lp);
        }
    }

    @Override
    protected void bindItemData(RecyclerView container, RecyclerViewBinding.ItemDataBinding binding,
                                ArticleContentItem item, int position) {
        super.bindItemData(container, binding, item, position);
        // For a draft with no cover, getCoverUrl gives null and the cover is hidden; with one or
        // two covers it gives the first URL.
        binding.setData("cover_1_url", getCoverUrl(item, 0));
        ArticleItemBindings.setHotCommentCardData(binding, item, position);
        ArticleItemBindings.setCountTexts(binding, item, position);

        ContentStat.sendExposure(item, binding.getItemView(), viewModel.pageName(), position);
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return o -> isArticleItem(o);
    }

    /**
     * Published articles are not drafts, so all three checks fail for them and this binder does
     * not claim them. Drafts with more than three covers are not claimed either.
     */
    private boolean isArticleItem(Object o) {
        if (o instanceof ArticleContentItem) {
            ArticleContentItem contentItem = (ArticleContentItem) o;
            return hasNoCovers(contentItem) || isSingleCover(contentItem) || isTwoCovers(contentItem);
        }
        return false;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.item_user_article_one_pic;
    }
}
