/*
 * Binds an advertisement banner into a recycler item for any list item type. Subclasses say how to
 * pull the AD out of their item through getAd, and the shared layout shows its background image
 * with rounded corners. View setup registers the banner binding once, and each data bind pushes
 * the AD under the same view id.
 */
package com.draratro.android.module.home.binding;

import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;

import com.weltezo.android.polo.AD;
import com.weltezo.android.util.ScreenUtils;
import com.draratro.android.R;
import com.draratro.android.utils.ImageLoader;

public abstract class AdCard<ItemData> extends RecyclerItemBinder<ItemData> {

    @Override
    public int getLayoutResId() {
        return R.layout.item_ad;
    }

    @Override
    protected void bindItemView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding binding) {
        // Keyed by R.id.iv_banner, so the AD that bindItemData sets under that id reaches
        // bindBannerImage.
        binding.bind(R.id.iv_banner, new ValueBinding<ImageView, AD>(binding.getView(R.id.iv_banner), AdCard::bindBannerImage));
    }

    private static void bindBannerImage(ImageView ivBanner, AD ad) {
        ImageLoader.loadImageWithRadius(ivBanner, ad.bgImgUrl, ScreenUtils.dpToPx(8.0F));
    }

    @Override
    protected void bindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding binding, ItemData item, int position) {
        binding.setData(R.id.iv_banner, getAd(item));
    }

    /**
     * Called on every data bind; its result is what bindBannerImage receives.
     */
    protected abstract AD getAd(ItemData item);
}
