/*
 * Shows a role label on each comment row of an answer's comment list, on top of what CommentItem
 * already binds. The label view is bound once per view holder in bindItemView; bindItemData then
 * pushes the whole Comment into it, and renderLabel compares the commenter's user id with the
 * question and answer author ids held by AnswerCommentListViewModel.
 */
package com.draratro.android.question.view;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;

import com.draratro.android.R;
import com.draratro.android.article.model.CommentModel;
import com.draratro.android.article.pojo.Comment;
import com.draratro.android.article.view.CommentItem;
import com.draratro.android.question.viewmodel.AnswerCommentListViewModel;

public class AnswerCommentLabelItem extends CommentItem {

    private AnswerCommentListViewModel viewModel;

    public AnswerCommentLabelItem(AnswerCommentListViewModel viewModel, CommentModel model, boolean followed, LoginDelayAction action) {
        super(model, followed, action);
        this.viewModel = viewModel;
    }

    @Override
    protected void bindItemView(RecyclerView rv, RecyclerViewBinding.ItemViewBinding itemViewBinding) {
        super.bindItemView(rv, itemViewBinding);
        final AnswerCommentLabelItem self = this;
        // The binding is keyed by the view id, so the setData call in bindItemData with the same
        // id is what triggers renderLabel for each row.
        itemViewBinding.bind(R.id.tv_label, new ValueBinding<>(itemViewBinding.getItemView().findViewById(R.id.tv_label),
                (TextView view, Comment comment) -> self.renderLabel(view, comment)));
    }

    private void renderLabel(TextView view, Comment comment) {
        // The question author's check runs first, so a user who both asked and answered gets the
        // question author's label and colors. Anyone else gets GONE, which also hides a label left
        // over on a recycled row.
        if (viewModel.getQuestionUserId() == comment.fromUserInfo.userId) {
            view.setBackgroundResource(R.drawable.bg_answer_item_label_questioner);
            view.setTextColor(view.getResources().getColor(R.color.primarytheme1));
            view.setText("题主");
            view.setVisibility(View.VISIBLE);
        } else if (viewModel.getAnswerUserId() == comment.fromUserInfo.userId) {
            view.setBackgroundResource(R.drawable.bg_answer_item_label_answer);
            view.setTextColor(view.getResources().getColor(R.color.secondary1));
            view.setText("答主");
            view.setVisibility(View.VISIBLE);
        } else  {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    protected void bindItemData(RecyclerView rv, RecyclerViewBinding.ItemDataBinding itemDataBinding, Comment data, int position) {
        super.bindItemData(rv, itemDataBinding, data, position);
        // Passes the Comment itself rather than a string, because renderLabel needs the
        // commenter's user id.
        itemDataBinding.setData(R.id.tv_label, data);
    }

}
