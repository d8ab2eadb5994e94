/*
 * Shows one answer and its comment thread as a bottom sheet whose list starts with the answer as a
 * header and a reply-count row, followed by the comments. The arguments hold the answer, question,
 * asker, lit-answer and jump-to-comment ids. onViewCreated hands these to the view model, builds
 * the views, binds them, then triggers the first load. Answer details, counts and the comment list
 * reach the views through keyed bindings on the view model. Like, light and reply actions run only
 * after a login check. Replies go through one PublishCommentDialog, and a second one cannot open
 * while the first is showing.
 */
package com.draratro.android.question.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.au.beldelix.debug.Asserts;
import com.weltezo.android.component.SmartRefreshComponent;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.report.PopupHelper;
import com.weltezo.android.util.AvatarLoader;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.EmptyErrorViews;
import com.weltezo.android.util.LoginGuard;
import com.weltezo.android.util.Navigator;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.TimeFormatUtil;
import com.weltezo.android.util.ToastUtil;
import com.weltezo.android.util.ViewUtils;
import com.draratro.android.R;
import com.draratro.android.article.model.CommentModel;
import com.draratro.android.article.pojo.Comment;
import com.draratro.android.article.view.PublishCommentDialog;
import com.draratro.android.article.viewmodel.PublishCommentViewModel;
import com.draratro.android.base.WeltezoBaseDialogFragment;
import com.draratro.android.pojo.AnswerInfo;
import com.draratro.android.popup.MenuDialog;
import com.draratro.android.question.viewmodel.AnswerCommentListViewModel;
import com.draratro.android.widget.NicknameGenderView;
import com.weltezo.android.widget.ease.EaseInterpolators;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.statusbar.util.StatusBarUtils;
import com.melbelio.easylib.base.vm.StateObserver;

import java.util.Collections;

public class CommentsOfAnswerDialogFragment extends WeltezoBaseDialogFragment<AnswerCommentListViewModel> {
    public static final String KEY_ANSWER_ID = "key_answer_id";
    public static final String KEY_QUESTION_USER_ID = "key_question_user_id";
    public static final String KEY_QUESTION_ID = "key_question_id";
    public static final String KEY_LIGHT_ANSWER_ID = "key_light_answer_id";
    public static final String KEY_JUMP_COMMENT_ID = "key_jump_comment_id";
    private RecyclerView mRecyclerView;
    private TextView mCommentCountView;
    private PublishCommentDialog mCommentDialog;
    private View mHeaderView;
    private long mLightAnswerId;

    /**
     * The answer id must be positive. The other ids are stored exactly as given, so callers pass
     * -1 for an unknown question or asker id, and 0 or less for no comment to jump to.
     */
    public static CommentsOfAnswerDialogFragment newInstance(long questionId,
                                                             long questionUserId,
                                                             long answerId,
                                                             long lightAnswerId,
                                                             long jumpCommentId) {
        Asserts.assertTrue(answerId > 0);
        CommentsOfAnswerDialogFragment f = new CommentsOfAnswerDialogFragment();
        Bundle args = new Bundle();
        args.putLong(KEY_QUESTION_ID, questionId);
        args.putLong(KEY_LIGHT_ANSWER_ID, lightAnswerId);
        args.putLong(KEY_QUESTION_USER_ID, questionUserId);
        args.putLong(KEY_ANSWER_ID, answerId);
        args.putLong(KEY_JUMP_COMMENT_ID, jumpCommentId);

        f.setArguments(args);
        return f;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        long answerId = getArgumentsSafe().getLong(KEY_ANSWER_ID, 0);
        Asserts.assertTrue(answerId > 0);
        // Each id is pushed into the view model only when it differs from its "absent" value: a
        // non-positive answer or jump id, or -1 for the question and asker ids. The view model
        // keeps its own defaults for ids that are skipped.
        if (answerId > 0) {
            vm().setAnswerId(answerId);
        }
        long jumpCommentId = getArgumentsSafe().getLong(KEY_JUMP_COMMENT_ID, 0);
        if (jumpCommentId > 0) {
            vm().setJumpId(jumpCommentId);
        }
        long questionUserId = getArgumentsSafe().getLong(KEY_QUESTION_USER_ID, -1L);
        if (-1L != questionUserId) {
            vm().setQuestionUserId(questionUserId);
        }

        long questionId = getArgumentsSafe().getLong(KEY_QUESTION_ID, -1L);
        if (-1L != questionId) {
            vm().setQuestionId(questionId);
        }
        mLightAnswerId = getArgumentsSafe().getLong(KEY_LIGHT_ANSWER_ID, -1L);

        // With an asker id of -1 this only matches if the current user id is also -1. In that case
        // the light controls stay hidden and unwired.
        boolean isMine = questionUserId == UserManager.getInstance().getUserId();
        // The order matters: initViews creates mHeaderView and mCommentCountView, and doBinding
        // adds both to the RecyclerView, so the calls cannot be swapped. The refresh comes last so
        // its results land on views that are already bound.
        initViews(view, isMine);
        doBinding(answerId, jumpCommentId);
        vm().refresh();
    }

    private void initViews(View view, boolean isMinePublishedAnswer) {
        ViewUtils.setDebouncedClickListener(view.findViewById(R.id.iv_close), v -> dismiss());
        ViewUtils.setDebouncedClickListener(view.findViewById(R.id.btn_answer), v -> {
            // Scrolling to the top brings the answer header back into view before the reply editor
            // opens over the list.
            mRecyclerView.scrollToPosition(0);
            showAnswerReplyDialog();
        });
        ViewUtils.setBackgroundKeepPadding(view.findViewById(R.id.btn_answer),
                DrawableUtils.createSolidDrawable(getResources().getColor(R.color.windowBackground),
                        ScreenUtils.dpToPx(18)));
        SmartRefreshLayout refreshLayout = view.findViewById(R.id.refresh_layout);
        SmartRefreshComponent smartRefreshComponent = new SmartRefreshComponent(refreshLayout, getViewDelegate(),
                vm());

        // Maps load states to the loading, error and content views. STATE_ERROR ends both refresh
        // and load-more so the spinners stop. STATE_NO_DATA ends only the animation that is
        // running and then turns off load-more, because nothing further can be paged in.
        smartRefreshComponent.bindLoadingStateHandler(((loadingState, refreshLayout1, viewDelegate) -> {
            switch (loadingState) {
                case STATE_DOWN_REFRESHING:
                case STATE_INIT_REFRESHING:
                    viewDelegate.showLoading();
                    return true;
                case STATE_ERROR:
                    Toast.makeText(getContext(), "加载失败", Toast.LENGTH_SHORT).show();
                    viewDelegate.showError();
                    refreshLayout1.finishLoadMore();
                    refreshLayout1.finishRefresh();
                    return true;
                case STATE_NO_DATA:
                    if (refreshLayout1.getState() == RefreshState.Refreshing) {
                        refreshLayout1.finishRefresh();
                    } else if (refreshLayout1.getState() == RefreshState.Loading) {
                        refreshLayout1.finishLoadMore();
                    }
                    refreshLayout1.setEnableLoadMore(false);
                    viewDelegate.showContent();
                    return true;
                default:
                    return false;
            }
        }));

        refreshLayout.setReboundInterpolator(fraction -> EaseInterpolators.REBOUND.getInterpolation(fraction));
        // Pull-to-refresh is off. The first page comes from vm().refresh() in onViewCreated and
        // from the error view's retry. Later pages come only from load-more at the bottom.
        refreshLayout.setEnableRefresh(false);
        // Load-more does not fire while the list is shorter than the screen, so a short thread
        // does not trigger a page request on open.
        refreshLayout.setEnableLoadMoreWhenContentNotFull(false);

        mRecyclerView = view.findViewById(R.id.rv_list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        ViewUtils.setScrollToTopOnClick(view.findViewById(R.id.header_container), mRecyclerView);
        // The header is inflated against the RecyclerView without attaching it, so it gets that
        // parent's layout params. RecyclerViewBinding adds it later as the first row.
        mHeaderView = getLayoutInflater().inflate(R.layout.qx_layout_answer_detail, mRecyclerView, false);
        Drawable bg = DrawableUtils.createSolidDrawable(0xffe7f4fb, ScreenUtils.dpToPx(12));
        ViewUtils.setBackgroundKeepPadding(mHeaderView.findViewById(R.id.tv_content), bg);
        // Only the question's asker gets working light controls. Everyone else has them removed.
        // The answer binding can still hide them later if the answer's author is the current user.
        if (isMinePublishedAnswer) {
            ImageView lightImg = mHeaderView.findViewById(R.id.iv_light);
            ViewUtils.setDebouncedClickListener(lightImg, v -> onLightAnswerClick());
            ViewUtils.setDebouncedClickListener(mHeaderView.findViewById(R.id.tv_light), v -> onLightAnswerClick());
            DrawableUtils.applyDefaultCornerRadius(lightImg);
        } else {
            mHeaderView.findViewById(R.id.iv_light).setVisibility(View.GONE);
            mHeaderView.findViewById(R.id.tv_light).setVisibility(View.GONE);
        }

        // The checkbox is disabled so taps fall through to the ll_like container's handler. Its
        // checked state is set only from view-model data.
        mHeaderView.findViewById(R.id.cb_like).setEnabled(false);
        ViewUtils.setDebouncedClickListener(mHeaderView.findViewById(R.id.ll_like), v -> onAnswerLikeClick());
        // Built in code rather than in the layout, and added to the list as the second header. Its
        // text and visibility are replaced once the comment count is bound.
        mCommentCountView = new TextView(getContext());
        mCommentCountView.setText("全部回复");
        mCommentCountView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        mCommentCountView.setTextColor(getResources().getColor(R.color.default_text1));
        mCommentCountView.setPadding(ScreenUtils.dpToPx(17), ScreenUtils.dpToPx(16), 0, ScreenUtils.dpToPx(8));
    }

    private void onLightAnswerClick() {
        // The action is handed to setDelayAction wrapped in a login check, so it runs after the
        // user has logged in.
        setDelayAction(LoginGuard.withLoginCheck(getContext(), (o) -> {
            final ImageView lightImg = mHeaderView.findViewById(R.id.iv_light);
            final TextView lightText = mHeaderView.findViewById(R.id.tv_light);
            // Both controls stay disabled while a request or the confirm dialog is open, which
            // blocks repeat taps. They are enabled again by doFinally after the request, or by the
            // dialog's negative button or cancel listener if the user backs out.
            lightImg.setEnabled(false);
            lightText.setEnabled(false);
            Runnable doLight = () -> vm()
                    .light()
                    .doFinally(() -> {
                        lightImg.setEnabled(true);
                        lightText.setEnabled(true);
                    })
                    .subscribe((response) -> {
                        // The new lit state is read from the view model's answer info after the
                        // request, not from the response. The tint, label and toast therefore
                        // follow whatever the view model now holds.
                        final boolean isLighted = vm().getAnswerInfo().isLight == 1;
                        lightImg.setImageTintList(ColorStateList.valueOf(getResources().getColor(isLighted ? R.color.lighting_yellow : R.color.lighting_grey)));
                        lightText.setText(isLighted ? "已点亮" : "点亮");
                        ToastUtil.showShortText(isLighted ? "点亮成功" : "取消点亮成功");
                    }, error -> {
                        ToastUtil.showShortText("请求失败");
                    });

            // Lighting another answer replaces the currently lit one, so ask first
            if (vm().getAnswerInfo().isLight == 1
                    || vm().getAnswerInfo().id == mLightAnswerId
                    || mLightAnswerId <= 0) {
                doLight.run();
            } else {
                new AlertDialog.Builder(getContext())
                        .setTitle("点亮回答")
                        .setIcon(R.mipmap.ic_launcher)
                        .setPositiveButton("确定", (dialog, which) -> doLight.run())
                        .setNegativeButton("取消", (dialog, which) -> {
                            lightImg.setEnabled(true);
                            lightText.setEnabled(true);
                        })
                        .setOnCancelListener(dialog -> {
                            lightImg.setEnabled(true);
                            lightText.setEnabled(true);
                        })
                        .setMessage("点亮当前回答将替换原来的回答")
                        .show();
            }
        }));
    }

    private void onAnswerLikeClick() {
        setDelayAction(LoginGuard.withLoginCheck(getContext(), (o) -> {
            final CheckBox likeCheckBox = mHeaderView.findViewById(R.id.cb_like);
            final View likeView = mHeaderView.findViewById(R.id.ll_like);
            // Only the container is disabled, because the checkbox itself is already disabled.
            // doFinally re-enables it whether the request succeeds or fails.
            likeView.setEnabled(false);
            vm()
                    .likeAnswer()
                    .doFinally(() -> {
                        likeView.setEnabled(true);
                    })
                    .subscribe((response) -> {
                        // Like the light action, the checked state and toast come from the view
                        // model's answer info after likeAnswer completes.
                        final boolean isLiked = vm().getAnswerInfo().isLiked == 1;
                        likeCheckBox.setChecked(isLiked);
                        ToastUtil.showShortText(isLiked ? "点赞成功" : "取消点赞成功");
                    }, error -> {
                        ToastUtil.showShortText("请求失败");
                    });
        }));
    }


    private void doBinding(long answerId, long jumpCommentId) {
        // The comment model gets the view model as its comment action, so actions raised by
        // comment rows reach the same view model that owns the list.
        final CommentModel reportModel = new CommentModel(10, answerId, jumpCommentId);
        reportModel.setCommentAction(vm());
        final RecyclerViewBinding recyclerViewBinding = new RecyclerViewBinding.Builder()
                .setRecyclerView(mRecyclerView)
                .addHeaderView(mHeaderView, true)
                .addHeaderView(mCommentCountView, true)
                .addItemBinder(new AnswerCommentLabelItem(vm(), reportModel, false,
                        (delayAction) -> setDelayAction(LoginGuard.withLoginCheck(getContext(),
                                delayAction::run))))
                .setOnItemLongClickListener(null, (ListItemViewEventHandler<Comment>) (tag, position, item, data, view) -> {
                    new MenuDialog(getContext())
                            .addItems(MenuDialog.REPORT_ITEM)
                            .setItemClickListener((position1, text) -> PopupHelper
                                    .showItemDialog(getContext(), (position2, reason) -> {
                                        vm().reportComment((int) item.id, reason);
                                    })).show();
                })
                .setOnItemClickListener(null, (ListItemViewEventHandler<Comment>) (tag, position, item, data, view) -> {
                    // Scrolls the tapped comment into view before the reply editor opens. Its
                    // position also goes into the reply data. If the comment has no sender info,
                    // the name is empty and the editor hint ends up empty.
                    mRecyclerView.scrollToPosition(position);
                    showCommentReplyDialog(item.id, position,
                            item.fromUserInfo != null ? item.fromUserInfo.nickName : "");
                })
                .build();

        // The list starts out empty. The view model then fills "dataList", and the binding renders
        // those rows below the two headers.
        vm().bind("dataList", Collections.emptyList(), recyclerViewBinding);
        // Runs on each answer-detail change and redraws the whole header. The light controls are
        // hidden again whenever the answer's author is the current user, even if initViews showed
        // them for the asker.
        vm().bind("key_answer_detail", new StateObserver<AnswerInfo>() {
            @Override
            protected void onChanged(AnswerInfo it) {
                AvatarLoader.loadAvatar(mHeaderView.findViewById(R.id.iv_avatar), it.userInfo);
                ((NicknameGenderView) mHeaderView.findViewById(R.id.nickname_gender)).setNicknameAndGender(it.userInfo);
                ((TextView) mHeaderView.findViewById(R.id.tv_time)).setText(TimeFormatUtil.formatRelativeTime(it.createTime));
                ((TextView) mHeaderView.findViewById(R.id.tv_content)).setText(it.content);
                ((CheckBox) mHeaderView.findViewById(R.id.cb_like)).setChecked(it.isLiked == 1);

                final ImageView lightImg = mHeaderView.findViewById(R.id.iv_light);
                final TextView lightText = mHeaderView.findViewById(R.id.tv_light);
                lightImg.setImageTintList(ColorStateList.valueOf(getResources().getColor((it.isLight == 1 ? R.color.lighting_yellow : R.color.lighting_grey))));
                lightText.setText(it.isLight == 1 ? "已点亮" : "点亮");
                if (it.userInfo != null && it.userInfo.userId == UserManager.getInstance().getUserId()) {
                    mHeaderView.findViewById(R.id.iv_light).setVisibility(View.GONE);
                    mHeaderView.findViewById(R.id.tv_light).setVisibility(View.GONE);
                }
            }
        });
        vm().bind("key_comment_count", new StateObserver<Integer>() {
            @Override
            protected void onChanged(Integer commentCount) {
                // A positive count shows the row with the number appended, so 5 gives "全部回复 5". A
                // count of zero or less hides the row entirely.
                if (commentCount > 0) {
                    mCommentCountView.setVisibility(View.VISIBLE);
                    mCommentCountView.setText(String.format("全部回复 %d", commentCount));
                } else {
                    mCommentCountView.setVisibility(View.GONE);
                }
            }
        });
        vm().bind("key_like_count", new StateObserver<Integer>() {
            @Override
            protected void onChanged(Integer likeCount) {
                ((TextView) mHeaderView.findViewById(R.id.tv_like_count)).setText(String.valueOf(likeCount));
            }
        });
        // Reply requests raised by the view model, for example from a comment row, open the same
        // publish dialog as a local tap would.
        vm().bindVmEventHandler("vme_reply_comment",
                (VmEventHandler<PublishCommentViewModel.PublishCommentData>) data -> {
                    showPublishCommentDialog(data);
                });
        // Opens the author's profile from the view model's current answer info. This means the
        // answer details must have loaded before the tap.
        ViewUtils.setDebouncedClickListener(mHeaderView.findViewById(R.id.iv_avatar),
                (view) -> Navigator.openUserById(getContext(), vm().getAnswerInfo().userInfo.userId));
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // The sheet is anchored to the bottom and is as tall as the screen minus the status bar.
        // For example, a 2340 px screen with a 72 px status bar gives a height of 2268 px. The
        // content behind it is dimmed to 30%.
        lp.gravity = Gravity.BOTTOM;
        lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // Fill the screen below the status bar
        lp.height = ScreenUtils.getScreenHeight() - StatusBarUtils.getStatusBarHeight(getContext());
        lp.dimAmount = 0.3f;
        window.setAttributes(lp);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.layout_comment_of_answer;
    }

    @Override
    protected void onErrorViewShown(View errorView) {
        super.onErrorViewShown(errorView);
        // Replaces the error view's message and button label with text for this dialog. Tapping
        // the button reaches onErrorClick below.
        EmptyErrorViews.getErrorView(errorView).setText("发生异常,加载数据失败");
        EmptyErrorViews.getErrorButton(errorView).setText("重试");
    }

    @Override
    public void onErrorClick(View errorView) {
        super.onErrorClick(errorView);
        // Retry starts the same first-page load as onViewCreated.
        vm().refresh();
    }

    @Override
    public int getTheme() {
        return R.style.ArticleTagDialogStyle;
    }

    private void showAnswerReplyDialog() {
        showPublishCommentDialog(
                new PublishCommentViewModel.PublishCommentData(10,
                        vm().getAnswerId()));
    }

    private void showCommentReplyDialog(long replyCommentId, int replyCommentPosition, String replyToName) {
        showPublishCommentDialog(
                new PublishCommentViewModel.PublishCommentData(10,
                        vm().getAnswerId(), replyCommentId, replyToName, replyCommentPosition, null));
    }

    private void showPublishCommentDialog(PublishCommentViewModel.PublishCommentData data) {
        setDelayAction(LoginGuard.withLoginCheck(getContext(), (o) -> {
            // Only one reply editor may exist at a time. The field is cleared by the dismiss
            // listener, and only then can another editor open.
            if (mCommentDialog != null) {
                return;
            }
            mCommentDialog = PublishCommentDialog
                    .newInstance(18,
                            "answer",
                            vm().getAnswerId() + data.replyCommentId, TextUtils.isEmpty(data.replyToName) ? "" : "回复 " + data.replyToName,
                            true);
            // The editor gets providers rather than values, so it reads the view model and this
            // reply's data whenever it needs them.
            mCommentDialog.setCallbackProvider(() -> vm());
            mCommentDialog.setPublishCommentDataProvider(() -> data);
            mCommentDialog.showFragment(getFragmentManager());
            // The listener resets mCommentDialog when the editor closes, which releases the
            // single-editor guard above.
            mCommentDialog.setOnDismissListener(dialog -> mCommentDialog = null);
        }));
    }

    /**
     * Gives callers the answer info currently held by the view model, which stays null or stale
     * until the detail load completes.
     */
    public AnswerInfo getAnswerInfo() {
        return vm().getAnswerInfo();
    }
}
