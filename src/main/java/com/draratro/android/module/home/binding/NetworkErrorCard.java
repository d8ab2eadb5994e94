/*
 * Fixed row for items whose itemType() returns 2. It gives the item view a white background with
 * 12dp rounded corners once at view setup and binds no data per item.
 */
package com.draratro.android.module.home.binding;

import android.graphics.Color;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;

import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.ScreenUtils;
import com.draratro.android.R;
import com.draratro.android.pojo.IItemType;

public class NetworkErrorCard extends RecyclerItemBinder<Object> {

    @Override
    public int getLayoutResId() {
        return R.layout.item_content_network_error_placeholder;
    }

    @Override
    protected void bindItemView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding binding) {
        int radius = ScreenUtils.dpToPx(12.0F);
        // Same white, 12dp-rounded background as ContentPlaceholderCard uses for its row.
        binding.getItemView().setBackground(DrawableUtils.createSolidDrawable(Color.WHITE, radius));
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return o -> isNetworkErrorItem(o);
    }

    private static boolean isNetworkErrorItem(Object o) {
        // An item returning 1 goes to ContentPlaceholderCard instead.
        return (o instanceof IItemType) && ((IItemType) o).itemType() == 2;
    }


    @Override
    protected void bindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding binding, Object item, int position) {
        // do nothing
    }

}
