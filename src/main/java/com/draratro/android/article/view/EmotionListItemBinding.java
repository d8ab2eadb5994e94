/*
 * Binds each emotion entry of a recycler list to an image view. The item layout's gif view gets a
 * value binding whose setter loads the URL with Glide, and each data bind pushes the entry's
 * imgUrl into that binding.
 */
package com.draratro.android.article.view;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.draratro.android.R;
import com.draratro.android.article.pojo.EmotionInfo;
import com.draratro.android.article.viewmodel.EmotionListViewModel;

public class EmotionListItemBinding extends RecyclerItemBinder<EmotionInfo> {

    private EmotionListViewModel mEmotionListViewModel;

    public EmotionListItemBinding(EmotionListViewModel emotionListViewModel) {
        mEmotionListViewModel = emotionListViewModel;
    }

    @Override
    protected void bindItemView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding itemViewBinding) {
        // The binder runs once per item view. Later data binds for R.id.gif land in this setter,
        // which receives the new value as a String URL.
        itemViewBinding.bind(R.id.gif, new ValueBinding(itemViewBinding.getView(R.id.gif), (v, newValue) -> {
            loadImage((ImageView) v, (String) newValue);
        }));
    }

    private static void loadImage(ImageView imageView, String imgUrl) {
        RequestBuilder<Drawable> requestBuilder = Glide.with(imageView).load(imgUrl);
        // Any URL containing ".gif" anywhere, such as "a.gif?w=1", decodes as ARGB_8888. All other
        // URLs prefer the lighter RGB_565.
        if (imgUrl.lastIndexOf(".gif") != -1) {
            requestBuilder.format(DecodeFormat.PREFER_ARGB_8888);
        } else {
            requestBuilder.format(DecodeFormat.PREFER_RGB_565);
        }
        requestBuilder.into(imageView);
    }

    @Override
    protected void bindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding itemDataBinding, EmotionInfo emotionInfo, int i) {
        // Called for each position; only imgUrl is read from the entry.
        itemDataBinding.setData(R.id.gif, emotionInfo.imgUrl);
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return null;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.item_emotion_list;
    }

}
