/*
 * Shows one vote inside a sliding detail list, with the vote itself, its author, and a comment
 * list below it. onViewCreated resolves a vote id, asks VoteDetailViewModel to load it, and builds
 * a content view that the RecyclerViewBinding places as the list header above comment rows. Data
 * flows from the view model to the screen through keyed bindings such as "dataList" and
 * "k_follow_status", and through named "vme_" events handled in bindHandlers. User actions go back
 * through vm() calls, and many of them are first wrapped in LoginGuard.withLoginCheck and deferred
 * with setDelayAction. The literal type 11 is used for comments, stats, the publish dialog and
 * isSameData.
 */
package com.draratro.android.module.vote.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.weltezo.android.report.PopupHelper;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.module.share.ShareActivity;
import com.weltezo.android.polo.User;
import com.weltezo.android.util.AvatarLoader;
import com.weltezo.android.util.DeepLinkRouter;
import com.weltezo.android.util.EmptyErrorViews;
import com.weltezo.android.util.LoginGuard;
import com.weltezo.android.util.Navigator;
import com.weltezo.android.util.TimeFormatUtil;
import com.weltezo.android.util.ToastUtil;
import com.weltezo.android.widget.IdentityImageView;
import com.draratro.android.R;
import com.draratro.android.article.model.CommentModel;
import com.draratro.android.article.pojo.Comment;
import com.draratro.android.article.view.PublishCommentDialog;
import com.draratro.android.article.viewmodel.PublishCommentViewModel;
import com.draratro.android.module.vote.binding.VoteCommentBinding;
import com.draratro.android.module.vote.listener.OnVoteResultListener;
import com.draratro.android.module.vote.pojo.VoteContentItem;
import com.draratro.android.module.vote.pojo.VoteInfo;
import com.draratro.android.module.vote.viewmodel.VoteDetailViewModel;
import com.draratro.android.pojo.ContentItem;
import com.draratro.android.popup.MenuDialog;
import com.draratro.android.slidelist.BaseDetailFragment;
import com.draratro.android.stat.PageName;
import com.draratro.android.stat.Stat;
import com.draratro.android.widget.FollowButton;
import com.draratro.android.widget.NewVoteView;
import com.draratro.android.widget.NicknameGenderView;
import com.draratro.android.widget.VoteView;
import com.melbelio.easylib.base.vm.StateObserver;

import java.util.Collections;
import java.util.Map;

@PageName("vote_detail")
public class VoteDetailFragment extends BaseDetailFragment<VoteDetailViewModel> {
    /**
     * Argument key for a long vote id. initData reads it first, and isSameData compares against
     * it.
     */
    public static final String ARG_VOTE_ID = "arg_vote_id";
    /**
     * Argument key for a parcelable VoteInfo. Only its id is used, and only when ARG_VOTE_ID is
     * absent.
     */
    public static final String ARG_VOTE_INFO = "arg_vote_info";
    /**
     * Query parameter read from a deep-link uri, used as the last fallback for the id.
     */
    public static final String URI_VOTE_ID = "id";

    /**
     * A value of 0 means no vote was resolved. In that case initData shows the empty view instead
     * of calling vm().init.
     */
    private long mVoteId = 0;
    private VoteView mVoteView;
    private NewVoteView mNewVoteView;

    private TextView mTvCommentLabel;
    private View mRootView;
    private PublishCommentDialog mPublishCommentDialog;
    private View mVoteHeader;

    /**
     * Both vote widgets get this same listener, so a vote cast in either layout reaches the same
     * view model callbacks.
     */
    private OnVoteResultListener myOnVoteResultListener = new OnVoteResultListener() {
        @Override
        public void onSuccess(VoteInfo voteInfo) {
            vm().onVoteSuccess(voteInfo);
        }

        @Override
        public void onFailure() {
            vm().onVoteFailure();
        }
    };

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_vote_detail;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRootView = view;
        // The vote id is read first, so the comment model built in initView carries it.
        initData(getArgumentsSafe(), mUriData);
        initView();
    }

    @Override
    public void onHandleNewIntent(Intent intent) {
        // Resolves the id again using the new intent's uri. If the arguments carry an id, it still
        // takes precedence over the uri.
        super.onHandleNewIntent(intent);
        initData(getArgumentsSafe(), intent.getData());
    }

    /**
     * Precedence is ARG_VOTE_ID, then ARG_VOTE_INFO, then the uri "id" parameter. mVoteId is
     * reset first, so an id from an earlier call never hides a new uri. If no source yields an
     * id, 0 remains and the empty view is shown instead of loading.
     */
    private void initData(Bundle argumentsSafe, Uri uri) {
        mVoteId = 0;
        if (argumentsSafe != null) {
            if (argumentsSafe.containsKey(ARG_VOTE_ID)) {
                mVoteId = argumentsSafe.getLong(ARG_VOTE_ID, 0);
            } else if (argumentsSafe.containsKey(ARG_VOTE_INFO)) {
                VoteInfo voteInfo = argumentsSafe.getParcelable(ARG_VOTE_INFO);
                if (voteInfo != null) {
                    mVoteId = voteInfo.id;
                }
            }
        }

        // The uri fallback runs when there are no arguments, when ARG_VOTE_ID held 0, or when the
        // VoteInfo was null. The default passed here is 0L.
        if (mVoteId == 0) {
            mVoteId = DeepLinkRouter.getLongParam(uri, URI_VOTE_ID, 0L);
        }
        if (mVoteId == 0) {
            getViewDelegate().showEmpty();
        } else {
            // init is always called before refresh. onErrorClick later calls only refresh and
            // relies on the id set here.
            vm().init(mVoteId);
            vm().refresh();
        }
    }

    @Override
    public void setHeaderView(View headerView) {
        super.setHeaderView(headerView);
        // mHeaderView is assigned by the base class call above, so the title is set only when a
        // header was supplied.
        if (mHeaderView != null) {
            TextView textView = mHeaderView.findViewById(R.id.tv_title_main);
            textView.setText("投票详情");
        }
    }

    private void initView() {
        // Inflated against the RecyclerView but not attached to it, because
        // createCommentListBinding adds this view to the list as its header.
        View contentView = getLayoutInflater().inflate(R.layout.qx_layout_vote_detail_content, mRecyclerView, false);
        bindViews(contentView);
        // The 11 here matches the type literal sent in stats and passed to PublishCommentDialog.
        // The id comes from mVoteId as it stands at this moment.
        CommentModel commentModel = new CommentModel(11, mVoteId, 0);
        // Sets the view model as the comment model's action target, so comment actions reach vm().
        commentModel.setCommentAction(vm());
        createCommentListBinding(contentView, commentModel);
        bindHandlers(contentView, commentModel);

        mVoteView = contentView.findViewById(R.id.vote_view);
        mVoteView.setPageName("vote_detail");

        mNewVoteView = contentView.findViewById(R.id.new_vote_view);
        mNewVoteView.setPageName("vote_detail");

        mVoteHeader = contentView.findViewById(R.id.header);
        // Header taps are forwarded to the view model rather than handled here.
        mVoteHeader.setOnClickListener(v -> {
            vm().onHeaderClick();
        });
        mTvCommentLabel = contentView.findViewById(R.id.tv_label_latest_comments);
        // The same listener is set on both widgets. Only one of them is made visible once the vote
        // loads.
        mVoteView.setOnVoteResultListener(myOnVoteResultListener);
        mNewVoteView.setOnVoteResultListener(myOnVoteResultListener);
    }

    private void bindViews(View contentView) {
        vm().bind("k_comment_count", new ValueBinding<TextView, Integer>(mTvCommentLabel, (label, commentCnt) -> {
                }))
                .bind("k_follow_status", new ValueBinding<>(contentView.findViewById(R.id.tv_follow), (FollowButton button, Integer followStatus) -> {
                    // A status of 0 forces the button visible. Any other value only updates the
                    // status and leaves visibility to the k_user_id binding and the load handler.
                    FollowButton followBtn = contentView.findViewById(R.id.tv_follow);
                    if (followStatus == 0) {
                        followBtn.setVisibility(View.VISIBLE);
                    }
                    followBtn.setStatus(followStatus);
                }))
                .bind("k_user_id", new ValueBinding<>(contentView.findViewById(R.id.tv_follow), (FollowButton followBtn, Long userId) -> {
                    // Follow actions go through LoginGuard.withLoginCheck and are handed to
                    // setDelayAction instead of running directly.
                    followBtn.setFollowContext(action -> setDelayAction(LoginGuard.withLoginCheck(getContext(), (loginSuccess -> action.run()))), userId);
                    // Once the user follows, the button becomes disabled.
                    followBtn.disableAfterFollowed(true);
                    // Hidden when the vote belongs to the current user.
                    followBtn.setVisibility(vm().isMe()? View.GONE: View.VISIBLE);
                }));

        // Writes the count into the footer's tv_share through setShareCount, which looks the view
        // up again on every change.
        vm().bind("k_share_count", new StateObserver<Integer>() {
            @Override
            protected void onChanged(Integer shareCount) {
                setShareCount(shareCount);
            }
        });
    }

    @Override
    protected boolean canShowMoreButton() {
        // The more button is never offered before the vote has loaded. After that, it is offered
        // only for other users' votes.
        if (vm().getVoteInfo() == null) {
            return false;
        }
        return !vm().isMe();
    }

    @Override
    protected void onReportReasonClick(String reason) {
        vm().reportVote(reason);
    }

    @Override
    protected void onPrepareCommentClick() {
        // The stat hit is sent before the login check, so it is recorded whatever the login
        // outcome.
        Stat.controlHit("vote_detail", "vote_comment").put("qe_post_id", mVoteId).put("qe_type", 11).send2();
        // Passing null opens the dialog as a top-level comment on the vote, not as a reply.
        setDelayAction(LoginGuard.withLoginCheck(getContext(), action -> showPublishCommentDialog(null)));
    }

    @Override
    protected void onFooterShareClick() {
        // The view model is notified first. Then the share screen opens with info the view model
        // builds.
        vm().onShareClick();
        ShareActivity.openShareActivity(getContext(), vm().createVoteShareInfo(), true);
    }

    private void createCommentListBinding(View contentView, CommentModel commentModel) {
        // Comment rows render below contentView, which sits at adapter position 0. Taps prepare a
        // reply behind a login check, and long presses prepare a report.
        RecyclerViewBinding binding = new RecyclerViewBinding.Builder()
                .setRecyclerView(mRecyclerView)
                .addHeaderView(contentView, true)
                .addItemBinder(new VoteCommentBinding(vm(), commentModel, false, action -> setDelayAction(LoginGuard.withLoginCheck(getContext(), loginSuccess -> action.run(loginSuccess)))))
                .setOnItemClickListener(null, (ListItemViewEventHandler<Comment>) (s, position, comment, target, event) -> {
                    // The login callback ignores its flag and always calls prepareReply with the
                    // tapped comment and its position.
                    setDelayAction(LoginGuard.withLoginCheck(getContext(), loginSuccess -> commentModel.prepareReply(comment, position, null)));
                })
                .setOnItemLongClickListener(null, (ListItemViewEventHandler<Comment>) (s, position, comment, target, event) -> {
                    commentModel.prepareReport(comment);
                })
                .build();
        // The list starts empty. Later "dataList" values from the view model replace it.
        vm().bind("dataList", Collections.emptyList(), binding);
    }

    private void bindHandlers(View rootView, CommentModel commentModel) {
        vm()
                .bindVmEventHandler("vme_reply_comment", (VmEventHandler<PublishCommentViewModel.PublishCommentData>) publishCommentData -> showPublishCommentDialog(publishCommentData))
                .bindVmEventHandler("vme_pub_comment_finished", result -> {
                    Toast.makeText(getContext(), "发表评论成功", Toast.LENGTH_SHORT).show();
                    // Hides the loading and no-comments markers, then scrolls to position 1, which
                    // is the first comment row just below the content header at 0.
                    rootView.findViewById(R.id.pb_loading).setVisibility(View.GONE);
                    rootView.findViewById(R.id.tv_no_comments).setVisibility(View.GONE);
                    mRecyclerView.scrollToPosition(1);
                })
                .bindVmEventHandler("vme_pub_comment_failed", (VmEventHandler<PublishCommentViewModel.PublishCommentData>) publishCommentData -> Toast.makeText(getContext(), "发表评论失败", Toast.LENGTH_SHORT).show())
                .bindVmEventHandler("vme_prepare_to_report_comment", (VmEventHandler<Comment>) comment -> showReportCommentDialog(comment))
                .bindVmEventHandler("vme_operation_result", result -> ToastUtil.showShortText(result.toString()))
                .bindVmEventHandler("vme_nav_to_user_page", (VmEventHandler<User>) user -> Navigator.openUser(getContext(), user))
                .bindVmEventHandler("vme_vote_detail_loaded", (VmEventHandler<VoteInfo>) voteInfo -> {
                    // The more button is set up again here because canShowMoreButton returns false
                    // until getVoteInfo is non-null.
                    initMoreButton();
                    getViewDelegate().showContent();
                    // The follow button is visible only when the author is not yet followed
                    // (status 0) and is not the current user.
                    rootView.findViewById(R.id.tv_follow).setVisibility(voteInfo.userInfo.followStatus == 0 && !vm().isMe()? View.VISIBLE: View.GONE);
                    // More than two options use VoteView with the author header, and two or fewer
                    // use NewVoteView with the header hidden. For example, 3 options go to
                    // VoteView and 2 go to NewVoteView.
                    if (voteInfo.optionList.size() > 2) {
                        mVoteView.setData(voteInfo);
                        mVoteView.setVisibility(View.VISIBLE);
                        mVoteHeader.setVisibility(View.VISIBLE);
                        mNewVoteView.setVisibility(View.GONE);

                        NicknameGenderView nicknameGenderView = rootView.findViewById(R.id.nickname_gender);
                        IdentityImageView avatarView = rootView.findViewById(R.id.avatar);
                        TextView timeView = rootView.findViewById(R.id.time);

                        AvatarLoader.loadAvatar(avatarView, voteInfo.userInfo);
                        nicknameGenderView.setNicknameAndGender(voteInfo.userInfo);

                        FollowButton followButton = rootView.findViewById(R.id.tv_follow);
                        followButton.disableAfterFollowed(true);
                        followButton.setFollowContext(action -> setDelayAction(LoginGuard.withLoginCheck(getContext(), (loginSuccess -> action.run()))), voteInfo.userInfo.userId);
                        // This checks ownership through UserManager's id. The button is shown only
                        // for another user's vote that is not yet followed.
                        if (voteInfo.userInfo.userId != UserManager.getInstance().getUserId() && voteInfo.userInfo.followStatus == 0) {
                            followButton.setVisibility(View.VISIBLE);
                            followButton.setStatus(voteInfo.userInfo.followStatus);
                        }
                        // The creation time is shown in relative form.
                        timeView.setText(TimeFormatUtil.formatRelativeTime(voteInfo.createTime));
                    } else {
                        mNewVoteView.setData(voteInfo);
                        mNewVoteView.setVisibility(View.VISIBLE);
                        mVoteView.setVisibility(View.GONE);
                        mVoteHeader.setVisibility(View.GONE);
                    }
                })
                .bindVmEventHandler("vme_failed_to_load_comment_list", (VmEventHandler<Boolean>) aBoolean -> {
                    // A failed comment load shows the same no-comments text as an empty result.
                    rootView.findViewById(R.id.pb_loading).setVisibility(View.GONE);
                    rootView.findViewById(R.id.tv_no_comments).setVisibility(View.VISIBLE);
                })
                .bindVmEventHandler("vme_comment_list_loaded", (VmEventHandler<Boolean>) hasNew -> {
                    rootView.findViewById(R.id.pb_loading).setVisibility(View.GONE);
                    // When hasNew is true, the no-comments text is hidden. When it is false, the
                    // text is shown.
                    rootView.findViewById(R.id.tv_no_comments).setVisibility(hasNew ? View.GONE : View.VISIBLE);
                })
        ;
    }

    private void setShareCount(int count) {
        if (getFooterView() != null) {
            TextView tvShare = getFooterView().findViewById(R.id.tv_share);
            if (tvShare != null) {
                // Appends the count only when it is positive. For 5 the label gets "5", and for 0
                // the label stands alone.
                tvShare.setText("分享" + (count > 0 ? String.valueOf(count) : ""));
            }
        }
    }

    @Override
    public void onPageSelected(ContentItem contentItem, boolean uiInited) {
        super.onPageSelected(contentItem, uiInited);
        // Each time this page becomes selected, the share count and the more button are applied
        // again.
        setShareCount(vm().getShareCount());
        initMoreButton();
    }

    private void showReportCommentDialog(Comment comment) {
        final MenuDialog menuDialog = new MenuDialog(getContext());
        menuDialog.addItems(MenuDialog.REPORT_ITEM);
        menuDialog.setItemClickListener((i, item) -> {
            // Only index 0 opens the reason picker. The chosen reason name is reported along with
            // the comment's id.
            if (i == 0) {//点击了举报
                PopupHelper.showItemDialog(getContext(), (position1, name) -> vm().reportComment(comment.id, name));
            }
        }).show();
    }

    private void showPublishCommentDialog(PublishCommentViewModel.PublishCommentData data) {
        long bizId;
        final String statPage;
        // With no data, the target is the vote id under stat page "vote". With reply data, the
        // target is the replied comment id under "vote_comment", and the hint names the person
        // being replied to.
        if (data == null) {
            bizId = vm().getVoteId();
            statPage = "vote";
        } else {
            bizId = data.replyCommentId;
            statPage = "vote_comment";
        }
        mPublishCommentDialog = PublishCommentDialog.newInstance(11, statPage, bizId, data != null ? ("回复" + data.replyToName) : null, true);
        // For a top-level comment, each call builds a fresh PublishCommentData for the vote. A
        // reply returns the captured data unchanged.
        mPublishCommentDialog.setPublishCommentDataProvider(() -> data == null ? new PublishCommentViewModel.PublishCommentData(11, vm().getVoteId()) : data);
        // The view model receives the dialog's publish callbacks.
        mPublishCommentDialog.setCallbackProvider(() -> vm());
        mPublishCommentDialog.showFragment(getChildFragmentManager());
    }

    @Override
    protected Map<String, String> statPageShowPublicParams() {
        Map<String, String> params = super.statPageShowPublicParams();
        // Adds the vote id and type 11 to the base class's page-show parameters.
        params.put("qe_post_id", String.valueOf(vm().getVoteId()));
        params.put("qe_type", String.valueOf(11));
        return params;
    }

    @Override
    protected void onErrorViewShown(View errorView) {
        // A deleted vote gets a message and no retry button. Any other failure shows a retry
        // button that leads to onErrorClick.
        if (vm().isVoteDetailDeleted()) {
            EmptyErrorViews.getErrorView(errorView).setText("投票已被删除");
            EmptyErrorViews.getErrorButton(errorView).setVisibility(View.GONE);
        } else {
            EmptyErrorViews.getErrorView(errorView).setText("加载失败");
            EmptyErrorViews.getErrorButton(errorView).setText("重试");
        }
    }

    @Override
    public void onErrorClick(View errorView) {
        // refresh reuses the id that was passed to vm().init earlier.
        vm().refresh();
    }

    @Override
    protected void onEmptyViewShown(View emptyView) {
        super.onEmptyViewShown(emptyView);
        EmptyErrorViews.getEmptyInfoView(emptyView).setText("没有找到对应的资源");
        // Sets the info text and hides the separate empty-view element.
        EmptyErrorViews.getEmptyView(emptyView).setVisibility(View.GONE);
    }

    @Override
    public void setArgumentFromItemData(ContentItem contentItem, int position, boolean isSingleMode) {
        // Items that are not votes leave the arguments untouched.
        if (!(contentItem instanceof VoteContentItem)) {
            return;
        }
        VoteContentItem voteContentItem = (VoteContentItem) contentItem;
        Bundle arguments = getArgumentsSafe();
        arguments.putLong(ARG_VOTE_ID, voteContentItem.postId());
        // A negative position is not stored, so any earlier position stays in the bundle.
        if (position >= 0) {
            arguments.putInt("extra_position_in_list", position);
        }
        arguments.putBoolean("extra_single_mode", isSingleMode);
        setArguments(arguments);
    }

    @Override
    public boolean isSameData(ContentItem contentItem) {
        // Matches when the content type is 11 and the item's vote id equals ARG_VOTE_ID. The -1
        // default keeps a fragment without that key from matching ids other than -1.
        return contentItem != null &&
                contentItem.contentType == 11 &&
                ((VoteContentItem) contentItem).voteInfo.id == getArgumentsSafe().getLong(ARG_VOTE_ID, -1);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
