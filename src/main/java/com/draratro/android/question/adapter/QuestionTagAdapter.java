/*
 * Shows hashtag rows for question editing by putting each tag's name into the tv_tag_name view of
 * the item_question_edit_tag layout. No view bindings are registered in bindItemView. The view
 * model is stored, though nothing here reads it.
 */
package com.draratro.android.question.adapter;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;

import com.weltezo.android.polo.HashTagInfo;
import com.draratro.android.R;
import com.draratro.android.question.viewmodel.QuestionEditViewModel;

public class QuestionTagAdapter extends RecyclerItemBinder<HashTagInfo> {

    /**
     * Stays null when the adapter is built with the no-argument constructor.
     */
    protected QuestionEditViewModel viewModel;

    public QuestionTagAdapter(){

    }

    public QuestionTagAdapter(QuestionEditViewModel mQuestionEditViewModel) {
        viewModel = mQuestionEditViewModel;
    }

    @Override
    protected void bindItemView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding itemViewBinding) {
    }

    @Override
    protected void bindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding itemDataBinding, HashTagInfo itemData, int i) {
        itemDataBinding.setData(R.id.tv_tag_name, itemData.name);
    }


    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return null;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.item_question_edit_tag;
    }
}
