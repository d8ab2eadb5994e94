/*
 * Binds each question card in the QA list. QAItemBinder supplies the shared item views, and the
 * card then gets a gradient background from its stored theme. It also gets an answer marquee that
 * scrolls only when the item asks for it. Binding runs in two phases: bindItemView registers
 * bindings keyed by view id, and bindItemData pushes the item into those keys. bindItemData also
 * logs an exposure and shows or removes the newbie guide depending on the view model.
 */
package com.draratro.android.qa;

import android.view.View;
import android.view.ViewStub;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;

import com.weltezo.android.util.ViewUtils;
import com.draratro.android.R;
import com.draratro.android.guide.NewbieGuideManager;
import com.draratro.android.pojo.QuestionContentItem;
import com.draratro.android.stat.ContentStat;
import com.draratro.android.widget.LinearBarrage;

public class QAListAdapter extends RecyclerItemBinder<QuestionContentItem> {
    private QAListViewModel viewModel;

    public QAListAdapter(QAListViewModel viewModel) {
        this.viewModel = viewModel;
    }


    @Override
    protected void bindItemView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding binding) {
        QAItemBinder.bindItemViews(recyclerView, binding);

        // The background comes from mMainColorTheme, which QAListPresenter sets per item. A theme
        // outside 1 to 4 yields -1 from getBackgroundRes.
        binding.bind(R.id.rl_qa_item, new ValueBinding<>(binding.getView(R.id.rl_qa_item), (View cardView, QuestionContentItem itemData) -> setCardBackground(cardView, itemData)));
        binding.bind(R.id.v_marquee_answers, new ValueBinding<>(binding.getView(R.id.v_marquee_answers), (LinearBarrage marquee, QuestionContentItem itemContent) -> bindMarquee(marquee, itemContent)));
    }

    private static void setCardBackground(View cardView, QuestionContentItem itemData) {
        cardView.setBackgroundResource(CardGradient.getBackgroundRes(itemData.mMainColorTheme));
    }

    private static void bindMarquee(LinearBarrage marquee, QuestionContentItem itemContent) {
        marquee.setData(itemContent.questionInfo.id, itemContent.questionInfo.hotAnswerList);
        if (itemContent.needScrollComment) {
            marquee.start();
        } else {
            marquee.stop();
        }
    }

    @Override
    protected void bindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding binding, QuestionContentItem itemData, int position) {
        QAItemBinder.bindItemData(binding, itemData);
        // Both keys receive the whole item, so the background and marquee bindings registered in
        // bindItemView can read what they need from it.
        binding.setData(R.id.rl_qa_item, itemData);
        binding.setData(R.id.v_marquee_answers, itemData);

        ContentStat.sendExposure(itemData, binding.getItemView(), "qa_list", position);

        // RecyclerView reuses item views, so a row that needs no guide detaches any guide view it
        // may still hold from an earlier position.
        if (viewModel.needShowGuide(position)) {
            showGuide(binding.getItemView());
        } else {
            ViewUtils.detachFromParent(binding.getItemView().findViewById(R.id.qa_item_guide));
        }
    }

    private void showGuide(View itemView) {
        NewbieGuideManager.getInstance().showQaListItemGuide((ViewStub) itemView.findViewById(R.id.stub_qa_item_guide));
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return null;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.layout_qa_item;
    }
}
