/*
 * Static placeholder row for items whose itemType() returns 1; it shapes its views once at view
 * setup and binds no data. The avatar gets the default corner radius, the cover and both content
 * blocks get 8dp rounded corners, and the whole row sits on a white background with 12dp corners.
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

public class ContentPlaceholderCard extends RecyclerItemBinder<Object> {

    @Override
    public int getLayoutResId() {
        return R.layout.item_content_placeholder;
    }

    @Override
    protected void bindItemView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding binding) {
        DrawableUtils.applyDefaultCornerRadius(binding.getView(R.id.iv_placeholder_avatar));
        int coverRadius = ScreenUtils.dpToPx(8.0F);
        // Four values, one per corner, all equal.
        DrawableUtils.applyCornerRadii(binding.getView(R.id.iv_placeholder_cover),
                new float[]{coverRadius, coverRadius, coverRadius, coverRadius});
        int content1Radius = ScreenUtils.dpToPx(8.0F);
        DrawableUtils.applyCornerRadii(binding.getView(R.id.iv_placeholder_content1),
                new float[]{content1Radius, content1Radius, content1Radius, content1Radius});
        // Reuses the 8dp radius computed for the first content block.
        DrawableUtils.applyCornerRadii(binding.getView(R.id.iv_placeholder_content2),
                new float[]{content1Radius, content1Radius, content1Radius, content1Radius});
        int radius = ScreenUtils.dpToPx(12.0F);
        binding.getItemView().setBackground(DrawableUtils.createSolidDrawable(Color.WHITE, radius));
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return o -> isPlaceholderItem(o);
    }

    private static boolean isPlaceholderItem(Object o) {
        // Items that do not implement IItemType, or that return any other type such as 2, are not
        // matched here.
        return (o instanceof IItemType) && ((IItemType) o).itemType() == 1;
    }

    /**
     * All shaping happens once in bindItemView, since nothing depends on the item.
     */
    @Override
    protected void bindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding binding, Object item, int position) {
        // do nothing
    }

}
