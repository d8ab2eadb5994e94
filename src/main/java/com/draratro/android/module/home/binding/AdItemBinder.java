/*
 * Binds advertising rows in a list. The parent AdCard works from the AD that getAd returns. After
 * the parent binding runs, an exposure stat is sent with the view model's page name and the row
 * position. Rows are routed to this binder by the type check that getDataTypeTeller returns.
 */
package com.draratro.android.module.home.binding;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;

import com.weltezo.android.polo.AD;
import com.draratro.android.module.home.viewmodel.ArticleListViewModel;
import com.draratro.android.pojo.AdContentItem;
import com.draratro.android.stat.ContentStat;

public class AdItemBinder extends AdCard<AdContentItem> {

    /**
     * Used only to supply the page name for the exposure stat.
     */
    protected ArticleListViewModel viewModel;

    public AdItemBinder(ArticleListViewModel viewModel) {
        this.viewModel = viewModel;
    }


    @Override
    protected void bindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding itemDataBinding, AdContentItem data, int position) {
        super.bindItemData(recyclerView, itemDataBinding, data, position);
        // stat
        ContentStat.sendExposure(data, itemDataBinding.getItemView(), viewModel.pageName(), position);
    }

    @Override
    protected AD getAd(AdContentItem data) {
        return data.advertisingInfo;
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        // Every AdContentItem is claimed by this binder, with no further condition.
        return AdItemBinder::isAdItem;
    }

    private static boolean isAdItem(Object data) {
        return data instanceof AdContentItem;
    }
}
