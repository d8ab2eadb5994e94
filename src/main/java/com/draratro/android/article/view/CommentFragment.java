/*
 * Fragment that lists an article's comments and opens a dialog for writing a comment or a reply.
 * The list and its click events are bound to CommentListViewModel. Clicks on a comment go through
 * a login check and ask the view model to prepare a reply. The view model then raises
 * "vme_reply_comment", which loads any saved draft and shows PublishCommentDialog; cancelling that
 * dialog stores the typed text back as a draft. The article id and the comment to jump to live in
 * the fragment arguments, so resetArticleId can change them later.
 */
package com.draratro.android.article.view;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.weltezo.android.component.SmartRefreshComponent;
import com.weltezo.android.util.LoginGuard;
import com.draratro.android.R;
import com.draratro.android.article.pojo.Comment;
import com.draratro.android.article.viewmodel.CommentListViewModel;
import com.draratro.android.article.viewmodel.PublishCommentViewModel;
import com.draratro.android.base.WeltezoBaseFragment;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import io.reactivex.Observable;

import java.util.Collections;

public class CommentFragment extends WeltezoBaseFragment<CommentListViewModel> {
    public static final String EXTRA_JUMP_COMMENT_ID = "extra_jump_comment_id";
    private static final String EXTRA_ARTICLE_ID = "extra_article_id";

    /**
     * commentId names the comment to jump to; resetArticleId writes 0 in this slot when the
     * article changes.
     */
    public static CommentFragment createCommentFragment(long articleId, long commentId) {
        CommentFragment commentFragment = new CommentFragment();
        Bundle bundle = new Bundle();
        bundle.putLong(EXTRA_ARTICLE_ID, articleId);
        bundle.putLong(EXTRA_JUMP_COMMENT_ID, commentId);
        commentFragment.setArguments(bundle);
        return commentFragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout's root view must be a SmartRefreshLayout, or this cast throws.
        SmartRefreshLayout refreshLayout = (SmartRefreshLayout) view;
        // Pull-to-refresh is switched off; the component only follows the view model's loading
        // state.
        refreshLayout.setEnableRefresh(false);
        new SmartRefreshComponent(refreshLayout, getViewDelegate(), vm()).observeLoadingState();

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        RecyclerView recyclerView = view.findViewById(R.id.rv_comment_list);

        // Both the item's own action and the item-click handler are wrapped in
        // LoginGuard.withLoginCheck and handed to setDelayAction. An item click asks for a reply
        // to that comment at its list index, with -1 as the third argument.
        RecyclerViewBinding recyclerViewBinding = new RecyclerViewBinding.Builder()
                .setRecyclerView(recyclerView)
                .layoutManager(layoutManager)
                .addItem(new CommentItem(vm(), false, tn -> setDelayAction(LoginGuard.withLoginCheck(
                        getContext(), delayedAction -> tn.run(delayedAction)))))
                .addItemViewEventHandler("ve_item_click",
                        (ListItemViewEventHandler<Comment>) (itemView, index, item, oldData, delayedAction) ->
                        setDelayAction(LoginGuard.withLoginCheck(getContext(), delayedAction1 -> vm()
                                .prepareToReplyToComment(item, index, -1))))
                .build();
        // The list starts empty until the view model publishes "dataList".
        vm().bind("dataList", Collections.emptyList(), recyclerViewBinding);

        // The view model raises this event with reply params, or with null for a plain comment on
        // the article.
        vm().bindVmEventHandler("vme_reply_comment",
                (VmEventHandler<PublishCommentViewModel.PublishCommentParams>) this::showPublishCommentDialog);
        vm().bindVmEventHandler("vme_pub_comment_finished", pubCommentParams -> {
            Toast.makeText(getContext(), "发表评论成功", Toast.LENGTH_SHORT).show();
        });
        vm().bindVmEventHandler("vme_pub_comment_failed", pubCommentParams -> {
            Toast.makeText(getContext(), "发表评论失败", Toast.LENGTH_SHORT).show();
        });

        // The ids are handed over only after all bindings and event handlers above are registered.
        vm().setArticleIdAndCommentId(getArgumentsSafe().getLong(EXTRA_ARTICLE_ID), getArgumentsSafe().getLong(EXTRA_JUMP_COMMENT_ID));
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.qx_layout_comment_list;
    }

    /**
     * Example: if the arguments hold article 5 with jump comment 42, resetArticleId(5) keeps 42,
     * but resetArticleId(7) stores and passes 0. The arguments are updated too, so later reads see
     * the new ids.
     */
    public void resetArticleId(long articleId) {
        Bundle bundle = getArgumentsSafe();
        long oldArticleId = bundle.getLong(CommentFragment.EXTRA_ARTICLE_ID);
        bundle.putLong(CommentFragment.EXTRA_ARTICLE_ID, articleId);

        // the jump comment only belongs to the article it was set for
        long commentId;
        if (oldArticleId == articleId) {
            commentId = bundle.getLong(CommentFragment.EXTRA_JUMP_COMMENT_ID);
        } else {
            bundle.putLong(CommentFragment.EXTRA_JUMP_COMMENT_ID, 0);
            commentId = 0;
        }

        vm().setArticleIdAndCommentId(articleId, commentId);
    }

    /**
     * The flag is set first, so the refresh that follows renders the list with the jump comment
     * highlighted.
     */
    public void highlightJumpComment() {
        vm().setShouldHighlightJumpComment(true);
        vm().refreshWithOriginalDataList();
    }

    /**
     * Null params mean a top-level comment: the article draft is loaded and no hint is shown.
     * Otherwise the reply draft for that comment is loaded, and the hint is "回复" followed by the
     * replied-to nickname.
     */
    public void showPublishCommentDialog(PublishCommentViewModel.PublishCommentParams publishCommentParams) {
        Observable<String> ev;
        if (publishCommentParams == null) {
            ev = vm().loadDraftOfArticle();
        } else {
            ev = vm().loadDraftOfCommentReply(publishCommentParams.commentId);
        }

        String hint;
        if (publishCommentParams != null) {
            hint = "回复" + publishCommentParams.nickname;
        } else {
            hint = null;
        }

        // If the draft cannot be loaded, the dialog still opens, just with a null draft.
        ev.subscribe(s -> showPublishCommentDialog(publishCommentParams, hint, s), throwable -> {
            showPublishCommentDialog(publishCommentParams, hint, null);
        });
    }

    /**
     * The data provider reads the article id only when it is called, so a plain comment goes to
     * the view model's current article even if resetArticleId ran after the dialog opened.
     */
    private void showPublishCommentDialog(PublishCommentViewModel.PublishCommentParams publishCommentParams, String hint, String draft) {
        PublishCommentDialog publishCommentDialog = PublishCommentDialog.newInstance(draft, hint);
        publishCommentDialog.setPublishCommentDataProvider(() -> {
            if (publishCommentParams == null) {
                return new PublishCommentViewModel.PublishCommentParams(vm().getArticleId());
            } else {
                return publishCommentParams;
            }
        });
        // Cancelling keeps whatever was typed as a draft, under the same params (null meaning the
        // article), so the next dialog for the same target can load it again.
        publishCommentDialog.setOnCancelListener(dialogFragment -> {
            PublishCommentDialog commentDialog = (PublishCommentDialog) dialogFragment;
            String editContent = commentDialog.getEditContent();
            vm().saveCommentDraft(publishCommentParams, editContent);
        });
        publishCommentDialog.setCallbackProvider(() -> vm());
        publishCommentDialog.showFragment(getFragmentManager());
    }

    public void setCommentCallback(CommentListViewModel.Callback callback) {
        vm().setCallback(callback);
    }
}
