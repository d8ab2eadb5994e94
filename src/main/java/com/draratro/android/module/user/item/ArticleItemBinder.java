/*
 * Binds user article cards that carry publish info, reusing the one-cover article card and adding
 * an upload-state view to it. View setup and data binding each run the parent step first and then
 * the upload-specific step, so the base card is filled before upload state is applied.
 */
package com.draratro.android.module.user.item;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;

import com.draratro.android.R;
import com.draratro.android.module.home.binding.ArticleItemBindings;
import com.draratro.android.module.home.viewmodel.ArticleListViewModel;
import com.draratro.android.pojo.ArticleContentItem;

/**
 * 用户上传中的文章卡片，只处理带发布信息的文章
 */
public class ArticleItemBinder extends OneCoverArticleItemAdapter {

    public ArticleItemBinder(ArticleListViewModel viewModel) {
        // The card type is the literal 2, the same value UserArticleListFragment.cardType()
        // returns for the other binders.
        super(viewModel, 2);
    }

    @Override
    protected void bindItemView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding binding) {
        // Base card views are bound first; the upload state view then uses the viewModel inherited
        // from the base class.
        super.bindItemView(recyclerView, binding);
        ArticleItemBindings.bindUploadState(binding, viewModel);
    }

    @Override
    protected void bindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding binding, ArticleContentItem data, int position) {
        super.bindItemData(recyclerView, binding, data, position);
        ArticleItemBindings.setUploadData(binding, data, position);
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return ArticleItemBinder::isArticleItem;
    }

    /**
     * An ArticleContentItem whose publishInfo is null yields false, so this binder never claims
     * it.
     */
    private static boolean isArticleItem(Object data) {
        return data instanceof ArticleContentItem
                && ((ArticleContentItem) data).publishInfo != null;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.item_user_uploading_article;
    }
}
