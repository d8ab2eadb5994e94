/*
 * Binds audio articles into the recommended audio layout. View setup registers user info, menu,
 * audio player and tag sections through ArticleItemBindings. Each data bind fills those sections
 * from the item, sets the title and reports an exposure. Its type teller claims every
 * AudioArticleContentItem, so it overlaps the narrower test in NormalAudioCard.
 */
package com.draratro.android.module.home.binding;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;

import com.au.beldelix.scheduling.Asserts;
import com.draratro.android.R;
import com.draratro.android.module.home.viewmodel.ArticleListViewModel;
import com.draratro.android.pojo.AudioArticleContentItem;
import com.draratro.android.stat.ContentStat;

public class AudioArticleCard extends RecyclerItemBinder<AudioArticleContentItem> {

    public ArticleListViewModel viewModel;

    public AudioArticleCard(ArticleListViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.item_recommend_audio_article;
    }

    @Override
    protected void bindItemView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding binding) {
        ArticleItemBindings.bindUserInfoViews(binding, viewModel);
        ArticleItemBindings.bindMenuButton(binding, viewModel);
        ArticleItemBindings.bindAudioPlayer(binding, viewModel);
        ArticleItemBindings.bindTagList(binding, viewModel);
    }

    @Override
    protected void bindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding binding, AudioArticleContentItem item, int position) {
        // The assertion flags items without data, and the check below still skips binding them, so
        // no setter or exposure runs for such an item.
        Asserts.assertTrue(item.getData() != null, "音频卡片信息为null");
        if (item == null || null == item.getData()) {
            return;
        }
        ArticleItemBindings.setUserData(binding, item, position);
        ArticleItemBindings.setInteractionData(binding, item, position);
        ArticleItemBindings.setTagData(binding, item, position);
        ArticleItemBindings.setAudioData(binding, item, position);
        if (item.getData() != null) {
            binding.setData(R.id.tv_title, item.getData().title);
        }
        // Sent on each data bind with the view model's page name and the adapter position.
        ContentStat.sendExposure(item, binding.getItemView(), viewModel.pageName(), position);
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        // Matches by type alone; publishInfo and other fields are not consulted.
        return o -> AudioArticleCard.isAudioArticle(o);
    }

    private static boolean isAudioArticle(Object o) {
        return o instanceof AudioArticleContentItem;
    }
}
