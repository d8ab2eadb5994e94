/*
 * Binds each PlatformInfo in the share sheet's horizontal list to the item_share row layout. Only
 * one item binder is registered in ShareActivity, so every row uses this layout.
 */
package com.weltezo.android.module.share;

import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;

import com.draratro.android.R;

public class PlatformItemBinder extends RecyclerItemBinder<PlatformInfo> {

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        // Returning null gives no data-type teller, so the list has one item type, served by this
        // binder alone.
        return null;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.item_share;
    }

    /**
     * Empty because rows need no one-time view setup; clicks are routed by the RecyclerViewBinding
     * builder in ShareActivity, not here.
     */
    @Override
    protected void bindItemView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding itemViewBinding) {

    }

    @Override
    protected void bindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding dataBinding, PlatformInfo data, int position) {
        ((ImageView)dataBinding.getView(R.id.iv_platform)).setImageResource(data.iconResId);
        // The icon is set straight on the view, while the title goes through the binding's setData
        // under the tv_platform id.
        dataBinding.setData(R.id.tv_platform, data.title);
    }
}
