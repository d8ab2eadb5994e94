/*
 * Binds published audio articles in user lists. It reuses NormalAudioCard with view type 2, adds
 * the audio player binding and the upload data, and uses the item_uploading_audio_article layout.
 */
package com.draratro.android.module.user.item;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;

import com.draratro.android.R;
import com.draratro.android.module.home.binding.ArticleItemBindings;
import com.draratro.android.module.home.binding.NormalAudioCard;
import com.draratro.android.module.home.viewmodel.ArticleListViewModel;
import com.draratro.android.pojo.AudioArticleContentItem;

public class AudioArticleItemAdapter extends NormalAudioCard {
    public AudioArticleItemAdapter(ArticleListViewModel viewModel) {
        // The view type is fixed at 2 for every instance.
        super(viewModel, 2);
    }

    @Override
    protected void bindItemView(RecyclerView container, RecyclerViewBinding.ItemViewBinding viewBinding) {
        super.bindItemView(container, viewBinding);
        ArticleItemBindings.bindAudioPlayer(viewBinding, viewModel);
    }

    @Override
    protected void bindItemData(RecyclerView container, RecyclerViewBinding.ItemDataBinding binding,
                                AudioArticleContentItem contentItem, int position) {
        super.bindItemData(container, binding, contentItem, position);
        ArticleItemBindings.setUploadData(binding, contentItem, position);
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return o -> isNormalAudio(o);
    }

    /**
     * Only AudioArticleContentItem entries with a non-null publishInfo are claimed; unpublished
     * audio items are not matched by this binder.
     */
    private static boolean isNormalAudio(Object o) {
        if (o instanceof AudioArticleContentItem) {
            return ((AudioArticleContentItem) o).publishInfo != null;
        }
        return false;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.item_uploading_audio_article;
    }


}
