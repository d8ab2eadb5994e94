package com.draratro.android.question.view;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;

import com.draratro.android.R;
import com.draratro.android.pojo.AnswerInfo;

/**
 * Section label row. The hot label shows "精选回答" and any other label shows "最新回答".
 */
public class AnswerLabelItem extends RecyclerItemBinder<AnswerInfo> {
    @Override
    protected void bindItemData(RecyclerView rv, RecyclerViewBinding.ItemDataBinding itemDataBinding, AnswerInfo data, int positionInAdapter) {
        itemDataBinding.setData(R.id.tv_label, data.presentType == AnswerInfo.TYPE_HOT_LABEL ? "精选回答" : "最新回答");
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
     * Only label rows use this binder. Plain answers (TYPE_NORMAL) are left to other binders.
     */
    private static boolean isPresentedAnswer(Object o) {
        return o instanceof AnswerInfo && ((AnswerInfo) o).presentType != AnswerInfo.TYPE_NORMAL;
    }
}
