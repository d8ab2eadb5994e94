/*
 * Binds comment rows on the vote detail screen and adds a side tag to each one. The view step
 * registers a value binding under the key voted_tag, the data step feeds each Comment to it, and
 * the consumer reads the current VoteInfo from the view model on every bind. For a two-option
 * vote, a VoteComment is tagged by the option its author picked, or with a neutral tag when none
 * was picked. For more than two options, or an empty option list, the tag is hidden. Sub-comments
 * use a separate layout.
 */
package com.draratro.android.module.vote.binding;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;

import com.au.beldelix.collection.CollectionUtil;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.ScreenUtils;
import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.article.model.CommentModel;
import com.draratro.android.article.pojo.Comment;
import com.draratro.android.article.view.CommentItem;
import com.draratro.android.module.vote.pojo.VoteComment;
import com.draratro.android.module.vote.pojo.VoteInfo;
import com.draratro.android.module.vote.viewmodel.VoteDetailViewModel;

import java.util.List;

/**
 * 投票评论绑定器
 */
public class VoteCommentBinding extends CommentItem{
    private VoteDetailViewModel viewModel;
    /**
     * Recomputed on every bind from the current vote info; one flag is shared by all rows this
     * binder draws.
     */
    private boolean hasMultipleOptions = false;

    public VoteCommentBinding(VoteDetailViewModel viewModel, CommentModel model, boolean isSubComment, LoginDelayAction loginDelayAction) {
        super(model, isSubComment, loginDelayAction);
        this.viewModel = viewModel;
    }

    @Override
    protected void bindItemView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding binding) {
        super.bindItemView(recyclerView, binding);
        // The string key links this binding to the setData call in bindItemData, so both must use
        // the same key.
        binding.bind("voted_tag",
                new ValueBinding(binding.getView(R.id.vote_tag),
                        new ValueBinding.ValueConsumer() {
                            @Override
                            public void consume(Object target, Object value) {
                                updateVoteTag((View) target, (Comment) value);
                            }

                            public void updateVoteTag(android.view.View target, Comment comment) {
                                //投票评论
                                if (comment instanceof VoteComment) {
                                    // Returns without touching the tag, so the row keeps its
                                    // earlier text and visibility until vote info is available;
                                    // non-VoteComment items skip the whole block the same way.
                                    if (viewModel.getVoteInfo() == null) return;
                                    // Read per item, as the vote info may arrive after the view is
                                    // created.
                                    hasMultipleOptions = viewModel.getVoteInfo().optionList.size() > 2;
                                    final TextView voteTag = binding.getView(R.id.vote_tag);
                                    if (voteTag == null) return;
                                    if (hasMultipleOptions) {
                                        voteTag.setVisibility(android.view.View.GONE);
                                        return;
                                    } else {
                                        final long optionId = ((VoteComment) comment).votedOptionId;
                                        // Any id of zero or below is treated as no vote and gets
                                        // the neutral 路人 label in the default text colour.
                                        if (optionId<=0){
                                            voteTag.setText("路人");
                                            voteTag.setBackgroundColor(ContextCompat.getColor(AppGlobals.getAppContext(), R.color.default_text1));
                                            voteTag.setVisibility(android.view.View.VISIBLE);
                                        }else {
                                            final List<VoteInfo.OptionInfo> optionList = viewModel.getVoteInfo().optionList;
                                            if (CollectionUtil.isEmpty(optionList)) {
                                                voteTag.setVisibility(android.view.View.GONE);
                                                return;
                                            } else {
                                                // Only the first option is compared. With options
                                                // [11, 12], an id of 11 gets 正方 in the theme colour,
                                                // while 12, or any other positive id such as 99,
                                                // gets 反方.
                                                if (optionId == optionList.get(0).optionId) {
                                                    voteTag.setText("正方");
                                                    voteTag.setBackgroundColor(ContextCompat.getColor(AppGlobals.getAppContext(), R.color.primarytheme1));
                                                    voteTag.setVisibility(android.view.View.VISIBLE);
                                                } else {
                                                    voteTag.setText("反方");
                                                    voteTag.setBackgroundColor(Color.parseColor("#6852ff"));
                                                    voteTag.setVisibility(android.view.View.VISIBLE);
                                                }
                                            }
                                        }
                                    }
                                    // Reached only through the three labelled branches, since the
                                    // hidden cases return early; the rounding and the final
                                    // VISIBLE therefore apply only to shown tags.
                                    DrawableUtils.applyCornerRadius(voteTag, ScreenUtils.dpToPx(7.0F));
                                    voteTag.setVisibility(android.view.View.VISIBLE);
                                }
                            }
                        }));
    }

    @Override
    protected void bindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding binding, Comment item, int position) {
        super.bindItemData(recyclerView, binding, item, position);
        // Passes the whole Comment rather than an id, because the consumer needs both its type and
        // votedOptionId.
        binding.setData("voted_tag", item);
    }


    @Override
    public int getLayoutResId() {
        return isSubComment ? R.layout.qx_layout_sub_coment_item : R.layout.qx_layout_vote_comment_item ;
    }
}
