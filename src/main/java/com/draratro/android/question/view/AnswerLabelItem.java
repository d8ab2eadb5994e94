package com.draratro.android.question.view;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;

import com.draratro.android.R;
import com.draratro.android.pojo.AnswerInfo;

/**
 * Section label row. presentType 1 shows "精选回答" and any other nonzero value shows "最新回答".
 */
public class AnswerLabelItem extends RecyclerItemBinder<AnswerInfo> {
    @Override
    protected void bindItemData(RecyclerView rv, RecyclerViewBinding.ItemDataBinding itemDataBinding, AnswerInfo data, int positionInAdapter) {
        itemDataBinding.setData(R.id.tv_label, data.presentType == 1 ? "精选回答" : "最新回答");
    }

    @Override
    protected void bindItemView(RecyclerView rv, RecyclerViewBinding.ItemViewBinding itemViewBinding) {

    }

    @Override
    public int getLayoutResId() {
        return R.layout.qx_layout_answer_label_item;
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return o -> isPresentedAnswer(o);
    }

    /**
     * Only AnswerInfo with a nonzero presentType uses this binder. Type 0 answers are left to
     * other binders.
     */
    private static boolean isPresentedAnswer(Object o) {
        return o instanceof AnswerInfo && ((AnswerInfo) o).presentType != 0;
    }
}
