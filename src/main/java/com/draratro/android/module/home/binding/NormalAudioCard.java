/*
 * Binds audio articles that have no publishInfo into the normal audio layout. View setup registers
 * user info, menu, audio player, a tag list using the audio tag item layout, and a card header
 * styled by the constructor's tagStyle. Each data bind fills counts, tags, audio, creation time
 * and the audio title, then reports an exposure. Items without data are skipped entirely.
 */
package com.draratro.android.module.home.binding;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;

import com.draratro.android.R;
import com.draratro.android.module.home.viewmodel.ArticleListViewModel;
import com.draratro.android.pojo.AudioArticleContentItem;
import com.draratro.android.stat.ContentStat;

public class NormalAudioCard extends RecyclerItemBinder<AudioArticleContentItem> {

    /**
     * Fixed per card instance and only handed to bindCardHeader.
     */
    private int tagStyle;

    protected ArticleListViewModel viewModel;

    public NormalAudioCard(ArticleListViewModel viewModel, int tagStyle) {
        this.tagStyle = tagStyle;
        this.viewModel = viewModel;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.item_nomal_audio_article;
    }

    @Override
    protected void bindItemView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding binding) {
        ArticleItemBindings.bindUserInfoViews(binding, viewModel);
        ArticleItemBindings.bindMenu(binding, viewModel);
        ArticleItemBindings.bindAudioPlayer(binding, viewModel);
        ArticleItemBindings.bindTagRecycler(binding, viewModel, R.layout.item_audio_tag);
        ArticleItemBindings.bindCardHeader(binding, viewModel,tagStyle);
    }

    @Override
    protected void bindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding binding, AudioArticleContentItem item, int position) {
        // Returns before any setter runs, so no partial data or exposure is sent for an item
        // lacking data.
        if (item == null || null == item.getData()) {
            return;
        }
        ArticleItemBindings.setUserData(binding, item, position);
        // Counts come from setCountTexts here, rather than the setInteractionData that the other
        // article and audio cards call.
        ArticleItemBindings.setCountTexts(binding, item, position);
        ArticleItemBindings.setTagData(binding, item, position);
        ArticleItemBindings.setAudioData(binding, item, position);
        ArticleItemBindings.setCreateTimeData(binding, item, position);

        binding.setData(R.id.tv_audio_title, item.getData().title);
        ContentStat.sendExposure(item, binding.getItemView(), viewModel.pageName(), position);
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return o -> isNormalAudio(o);
    }

    private static boolean isNormalAudio(Object o) {
        // An audio item with publishInfo set fails here, though AudioArticleCard's teller still
        // accepts it.
        return o instanceof AudioArticleContentItem
                && ((AudioArticleContentItem) o).publishInfo == null;
    }
}
