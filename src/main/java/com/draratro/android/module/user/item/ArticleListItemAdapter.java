/*
 * Adds a view model and a view type to the article card base. Every card gets its header; view
 * type 3 also gets the user info bindings, author data and a trimmed article preview in the
 * abstract text. Subclasses call these through super first, then add their cover bindings.
 */
package com.draratro.android.module.user.item;

import android.text.TextUtils;

import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.weltezo.android.util.StringUtils;
import com.draratro.android.R;
import com.draratro.android.module.home.binding.ArticleItemBindings;
import com.draratro.android.module.home.viewmodel.ArticleListViewModel;
import com.draratro.android.pojo.ArticleContentItem;

public abstract class ArticleListItemAdapter extends ArticleItemBase {
    protected ArticleListViewModel viewModel;
    protected int viewType;

    public ArticleListItemAdapter(ArticleListViewModel viewModel, int viewType) {
        this.viewModel = viewModel;
        this.viewType = viewType;
    }

    @Override
    protected void bindItemView(RecyclerView container, RecyclerViewBinding.ItemViewBinding viewBinding) {
        super.bindItemView(container, viewBinding);
        ArticleItemBindings.bindCardHeader(viewBinding, viewModel, viewType);
        // The cast to ListItemViewEventHandler is made only for view type 3, so other types do not
        // require the view model to implement it.
        if (viewType == 3) {
            ArticleItemBindings.bindUserInfoViews(viewBinding, (ListItemViewEventHandler) viewModel);
        }
    }

    @Override
    protected void bindItemData(RecyclerView container, RecyclerViewBinding.ItemDataBinding binding, ArticleContentItem item, int position) {
        super.bindItemData(container, binding, item, position);
        ArticleItemBindings.setCreateTimeData(binding, item, position);
        if (viewType == 3) {
            // Without articleInfo, the abstract text is not set by this method.
            if (item.articleInfo != null) {
                binding.setData(R.id.tv_abstract_content,
                        truncatePreview(StringUtils.trim(item.articleInfo.previewContent)));
            }
            ArticleItemBindings.setUserData(binding, item, position);
        }
    }

    protected String truncatePreview(String previewContent) {
        // Texts of 10 characters or more keep their length but have their last three characters
        // replaced by "...", so "abcdefghij" becomes "abcdefg...". Shorter, empty or null text is
        // returned as is.
        if (!TextUtils.isEmpty(previewContent) && previewContent.length() >= 10) {
            previewContent = previewContent.substring(0, previewContent.length() - 3)
                    + "...";
        }
        return previewContent;
    }
}
