/*
 * Shows one question's detail page: a single RecyclerView carries the question content header, a
 * divider, a no-answers hint and then the answer rows, all driven by QuestionViewModel keys and
 * events. initData reads the question id and optional jump ids from the arguments or the deep-link
 * Uri. The view model's load events then consume those jump ids, either opening an answer's
 * comments dialog or asking for a highlight. The title bar switches between a main title and a
 * question title as the list scrolls. Footer and title texts are filled both by observers and
 * again whenever the page is selected.
 */
package com.draratro.android.question.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.binding.ViewBindings;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.au.beldelix.scheduling.Asserts;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.weltezo.android.module.share.ShareActivity;
import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.polo.User;
import com.weltezo.android.report.PopupHelper;
import com.weltezo.android.util.DeepLinkRouter;
import com.weltezo.android.util.EmptyErrorViews;
import com.weltezo.android.util.LoginGuard;
import com.weltezo.android.util.Navigator;
import com.weltezo.android.util.ToastUtil;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.valuebinding.UserAvatarBinding;
import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.pojo.AnswerInfo;
import com.draratro.android.pojo.ContentItem;
import com.draratro.android.pojo.QuestionContentItem;
import com.draratro.android.pojo.QuestionInfo;
import com.draratro.android.popup.MenuDialog;
import com.draratro.android.qa.CardGradient;
import com.draratro.android.question.viewmodel.QuestionViewModel;
import com.draratro.android.slidelist.BaseDetailFragment;
import com.draratro.android.stat.PageName;
import com.draratro.android.stat.Stat;
import com.draratro.android.widget.NicknameGenderView;
import com.melbelio.easylib.base.vm.StateObserver;

import java.util.Collections;
import java.util.Map;

@PageName("qa_detail")
public class QuestionFragment extends BaseDetailFragment<QuestionViewModel> {

    /**
     * 表示问题 ID 的 key
     * type: long
     */
    public static final String EXTRA_QUESTION_ID = "extra_question_id";
    /**
     * 表示问题主题色的 key
     * type: int
     */
    public static final String EXTRA_THEME = "extra_theme";

    /**
     * 表示跳转答案 ID 的 key
     * type: long
     */
    public static final String EXTRA_JUMP_ANSWER_ID = "extra_jump_answer_id";
    /**
     * 表示跳转评论 ID 的 key
     * type: long
     */
    public static final String EXTRA_JUMP_ANSWER_COMMENT_ID = "extra_jump_answer_comment_id";

    /**
     * True from the start of the fade-out to the end of the fade-in in switchTitles; showMainTitle
     * does nothing while it is set, so scroll callbacks can't start overlapping switches.
     */
    private boolean mTitleAnimating;

    // 跳转回答相关
    private long mJumpAnswerId;
    /**
     * With both jump ids above 0, the comments dialog opens scrolled to that comment once the
     * question loads. With only an answer id, the view model highlights that answer once answers
     * load. Each path resets the ids to 0 so a later load doesn't jump again.
     */
    private long mJumpAnswerCommentId;

    /**
     * Number of header views placed before the list data, used to turn a list size into an adapter
     * position.
     */
    private int mRvHeaderViewCount;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_question_detail;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final LayoutInflater inflater = getLayoutInflater();
        // Inflated with the RecyclerView as parent but not attached, so it gets RecyclerView
        // layout params; it is added below as the first header.
        final View questionContentHeaderView = inflater.inflate(R.layout.qx_layout_question_content, mRecyclerView, false);
        // Each key ties a view model value to a view inside the question header; the two answer
        // counts are formatted with %d, so a value of 5 renders as "5" followed by the suffix.
        vm().
                bind("k_question_content", ViewBindings.bindView(questionContentHeaderView.findViewById(R.id.tv_question_content)))
                .bind("k_avatar", new UserAvatarBinding(questionContentHeaderView.findViewById(R.id.iv_avatar)))
                .bind("k_user", new ValueBinding<>(questionContentHeaderView.findViewById(R.id.nickname_gender), (NicknameGenderView v, User info) -> v.setNicknameAndGender(info)))
                .bind("k_time", ViewBindings.bindView(questionContentHeaderView.findViewById(R.id.tv_time)))
                .bind("k_tag_list", createTagListBinding(questionContentHeaderView.findViewById(R.id.rv_tag_list)))
                .bind("k_female_answer_num", new ValueBinding<>(questionContentHeaderView.findViewById(R.id.tv_female_num), (TextView v, Integer data) -> v.setText(String.format("%d 回答", data))))
                .bind("k_male_answer_num",  new ValueBinding<>(questionContentHeaderView.findViewById(R.id.tv_male_num), (TextView v, Integer data) -> v.setText(String.format("%d 回答", data))));

        // These targets live in the header and footer views supplied by the base class, which can
        // be absent, so observers are used and each setter checks for null before writing.
        vm().bind("k_answer_hint", new StateObserver<String>() {
            @Override
            protected void onChanged(String data) {
                setAnswerHint(data);
            }
        });

        vm().bind("k_share_count", new StateObserver<Integer>() {
            @Override
            protected void onChanged(Integer data) {
                setShareCount(data);
            }
        });
        vm().bind("k_title", new StateObserver<String>() {
            @Override
            protected void onChanged(String data) {
                setTitleTextOnHeaderView(R.id.tv_title_secondary, data);
            }
        });
        vm().bind("k_answer_count", new StateObserver<String>() {
            @Override
            protected void onChanged(String data) {
                setTitleTextOnHeaderView(R.id.tv_subtitle, data);
            }
        });

        // Full-width divider only 1 pixel high, added as the second header.
        View divider = new View(getContext());
        divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

        View noAnswerHintHeaderView = inflater.inflate(R.layout.qx_layout_no_answers, mRecyclerView, false);
        final View noAnswerHintTextView = noAnswerHintHeaderView.findViewById(R.id.tv_no_answers);

        // Must match the three addHeaderView calls below; scrolling after publishing an answer
        // relies on it.
        mRvHeaderViewCount = 3;

        final QuestionFragment self = this;
        // AnswerLabelItem claims the AnswerInfo rows whose presentType isn't TYPE_NORMAL.
        // AnswerItem gets a callback that wraps its actions in a login check and stores them as
        // the delay action.
        RecyclerViewBinding answerId = new RecyclerViewBinding.Builder()
                .setRecyclerView(mRecyclerView)
                .addHeaderView(questionContentHeaderView, true) // 问题内容
                .addHeaderView(divider, true)
                .addHeaderView(noAnswerHintHeaderView, true)
                .addItemBinder(new AnswerLabelItem())
                .addItemBinder(new AnswerItem(vm(), action -> setDelayAction(LoginGuard.withLoginCheck(self.getContext(), loggedIn -> action.run(loggedIn)))))
                .setOnItemLongClickListener(null, (ListItemViewEventHandler<AnswerInfo>) (clsName, itemInfo, data, v, childView) -> {
                    // Long press offers a single report entry; picking a reason reports this
                    // answer's id through the view model.
                    new MenuDialog(self.getContext())
                            .addItems(MenuDialog.REPORT_ITEM)
                            .setItemClickListener((index, record) -> PopupHelper.showItemDialog(self.getContext(), (i, reason) -> {
                                self.vm().reportAnswer(data.id, reason);
                            }))
                            .show();
                })
                .setOnItemClickListener(null, new ListItemViewEventHandler<AnswerInfo>() {

                    // Kept so a second tap can remove the comments opening before it runs.
                    private Runnable pendingClickAction;
                    private long lastClickTime;
                    private long lastClickAnswerId;

                    @Override
                    public void onListItemViewEvent(String clsName, int itemInfo, AnswerInfo data, Object v, Object childView) {
                        onAnswerItemClicked(clsName, itemInfo, data, v, childView);
                    }

                    // Single tap versus double tap. The first tap schedules the comment dialog 300
                    // ms later. A tap within 300 ms of the previous one on the same answer cancels it and toggles the
                    // like instead. Taps at 1000 and 1200 ms like the answer. Taps at 1000 and
                    // 1400 ms open comments at 1300 ms and schedule another opening.
                    void onAnswerItemClicked(String clsName, int itemInfo, AnswerInfo data, Object v, Object childView) {
                        // Rows without data or with id 0 are ignored and leave the tap state
                        // untouched.
                        if (data == null || data.id == 0) {
                            return;
                        }

                        final long now = SystemClock.elapsedRealtime();
                        final long interval = now - lastClickTime;
                        if (interval < 300 && data.id == lastClickAnswerId) {
                            // Cancels the scheduled comments opening so a double tap only likes.
                            AppGlobals.removeMainCallbacks(pendingClickAction);
                            pendingClickAction = null;
                            // The like runs through the login check; likeAnswer gets true when
                            // isLiked is 0, so a double tap toggles the current state.
                            self.setDelayAction(
                                    LoginGuard.withLoginCheck(self.getContext(), loggedIn -> likeAnswerAfterDoubleTap(data, itemInfo, loggedIn)));
                        } else {
                            pendingClickAction = () -> showAnswerComments(data);
                            AppGlobals.runOnMainThreadDelayed(pendingClickAction, 300);
                        }
                        // Updated on every tap, so each tap within 300 ms of the one before it
                        // on the same answer counts as a double tap.
                        lastClickTime = now;
                        lastClickAnswerId = data.id;
                    }

                    private void likeAnswerAfterDoubleTap(AnswerInfo data, int itemInfo, boolean loggedIn) {
                        vm().likeAnswer(0 == data.isLiked, data, itemInfo);
                    }

                    private void showAnswerComments(AnswerInfo answerInfo) {
                        self.showCommentsOfAnswer(answerInfo.id, 0);
                    }
                }, false)
                .build();
        // Answers start as an empty list until the view model supplies data.
        vm().bind("dataList", Collections.emptyList(), answerId);

        // The same Bundle instance is captured by the handlers below, so the answers handler can
        // clear the jump answer id in the arguments themselves.
        final Bundle data = getArgumentsSafe();
        vm().bindVmEventHandler("vme_load_question_succeeded", (VmEventHandler<QuestionInfo>) info -> {
            initMoreButton();

            // A positive theme from the arguments picks a fixed gradient; without one the gradient
            // is chosen at random by the asker's gender, so each load can pick a different
            // background.
            final int theme = data.getInt(EXTRA_THEME, 0);
            final int cardBgResId = theme > 0 ? CardGradient.getBackgroundRes(theme) : CardGradient.randomBackgroundForGender(info.userInfo.gender);

            questionContentHeaderView.findViewById(R.id.layout_content_container)
                    .setBackground(self.getResources().getDrawable(cardBgResId));

            // post 到 RecyclerView 后再显示内容
            mRecyclerView.post(() -> getViewDelegate().showContent());

            // 跳转到某条答案的评论
            if (mJumpAnswerCommentId > 0 && mJumpAnswerId > 0) {
                // Opening the dialog here needs the loaded question, since it reads the asker id
                // and light answer id from it.
                showCommentsOfAnswer(mJumpAnswerId, mJumpAnswerCommentId);
                // Cleared so another load event doesn't open the dialog again.
                mJumpAnswerId = mJumpAnswerCommentId = 0;
            }
        }).bindVmEventHandler("vme_pub_answer_finished", (VmEventHandler<Integer>) answerInfoListSize -> {
            ToastUtil.showShortText("发布回答成功");
            noAnswerHintTextView.setVisibility(View.GONE);

            // Skips the three headers: a reported size of 4 scrolls to position 7.
            mRecyclerView.scrollToPosition(answerInfoListSize + mRvHeaderViewCount);
        }).bindVmEventHandler("vme_pub_answer_failed", (VmEventHandler<String>) errMsg -> {
            ToastUtil.showShortText("发布回答失败");
        }).bindVmEventHandler("vme_load_answers_succeeded", (VmEventHandler<Boolean>) hasAnswers -> {
            // The hint is only shown here; the publish-success handler is what hides it.
            if (!hasAnswers) {
                noAnswerHintTextView.setVisibility(View.VISIBLE);
            }

            final long jumpAnswerId = mJumpAnswerId;
            final long jumpAnswerCommentId = mJumpAnswerCommentId;
            // Only the answer-only jump is handled here; when a comment id is also present, the
            // question-load handler owns the jump.
            if (jumpAnswerId > 0 && jumpAnswerCommentId <= 0) {
                // 需要跳转到某个答案（未同时给出回答评论的 id），消耗掉 extra 信息
                data.putLong(EXTRA_JUMP_ANSWER_ID, 0);
                mJumpAnswerId = 0;

                vm().setShouldHighlightJumpInfo(true);
            }
        }).bindVmEventHandler("vme_operation_result", (VmEventHandler<Object>) msg -> {
            ToastUtil.showShortText(msg.toString());
        });

        // 打开用户详情页点击事件
        ViewUtils.setDebouncedClickListener(questionContentHeaderView.findViewById(R.id.iv_avatar), v -> {
            // Opens the asker's profile; the debounced listener ignores rapid repeat taps.
            Navigator.openUser(self.getContext(), self.vm().getQuestionInfo().userInfo);
        });

        // initData runs last so every binding and event handler is in place before the view model
        // starts loading.
        registerSwitchingTitleByRecyclerViewScroll();
        initData(getArgumentsSafe(), mUriData);
    }

    @Override
    protected Map<String, String> statPageShowPublicParams() {
        Map<String, String> map = super.statPageShowPublicParams();
        // The value 9 matches the contentType checked in isSameData and the qe_type sent with the
        // answer events.
        map.put("qe_post_id", String.valueOf(vm().getQuestionId()));
        map.put("qe_type", String.valueOf(9));
        return map;
    }

    @Override
    protected boolean canShowMoreButton() {
        final QuestionInfo qi = vm().getQuestionInfo();
        // Before the question loads there is no owner to check, so the more button stays hidden;
        // it is also hidden on the user's own question.
        if (null == qi) {
            return false;
        }

        // 屏蔽本人操作
        return !vm().isMyQuestion();
    }

    @Override
    public void setHeaderView(View headerView) {
        super.setHeaderView(headerView);
        // Sets the fixed main title text once a header view is supplied.
        if (mHeaderView != null) {
            ((TextView) getHeaderView().findViewById(R.id.tv_title_main)).setText("问题详情");
        }
    }

    @Override
    public void setFooterView(View footerView) {
        super.setFooterView(footerView);
        final View footerLayout = mFooterView;
    }

    private void registerSwitchingTitleByRecyclerViewScroll() {
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (getHeaderView() == null) {
                    return;
                }
                // Assumes the list uses a LinearLayoutManager; the cast fails otherwise.
                final LinearLayoutManager lm = ((LinearLayoutManager) mRecyclerView.getLayoutManager());
                final int firstVisibleitem = lm.findFirstVisibleItemPosition();

                // Position 0 means the question content header is still in view, so the main title
                // shows; any later position shows the question title. NO_POSITION (-1), as on an
                // empty list, changes nothing.
                if (firstVisibleitem > 0) {
                    showMainTitle(false);
                } else if (firstVisibleitem == 0) {
                    showMainTitle(true);
                }
            }
        });
    }

    private void showMainTitle(boolean isShow) {
        if (getHeaderView() == null) {
            return;
        }

        // The visibility checks make repeated scroll callbacks a no-op: switching only happens
        // when the wanted title isn't already showing.
        if (!mTitleAnimating) {
            final ViewGroup subTitleLayout = getHeaderView().findViewById(R.id.layout_title);
            final TextView mainTitle = getHeaderView().findViewById(R.id.tv_title_main);
            if (isShow && subTitleLayout.getVisibility() == View.VISIBLE) {
                switchTitles(mainTitle, subTitleLayout);
            } else if (!isShow && subTitleLayout.getVisibility() != View.VISIBLE) {
                switchTitles(subTitleLayout, mainTitle);
            }
        }
    }

    private void switchTitles(View viewToShow, View viewToHide) {
        // Fades the old title to alpha 0, sets it GONE, then makes the new title visible and fades
        // it to alpha 1.
        viewToHide.animate()
                .withStartAction(() -> mTitleAnimating = true)
                .withEndAction(() -> {
                    viewToHide.setVisibility(View.GONE);

                    viewToShow.animate()
                            .withStartAction(() -> viewToShow.setVisibility(View.VISIBLE))
                            .withEndAction(() -> mTitleAnimating = false)
                            .alpha(1);
                })
                .alpha(0);
    }

    private void initData(Bundle args, Uri routeParams) {
        // Without arguments nothing is loaded.
        if (args == null) {
            Asserts.check(false);
            return;
        }
        // Arguments win; the Uri is only read when the argument is 0. For example, no argument id
        // and a Uri id of 42 give 42.
        long questionId = args.getLong(EXTRA_QUESTION_ID, 0);
        if (questionId == 0) {
            questionId = DeepLinkRouter.getLongParam(routeParams, "id", 0);
        }

        mJumpAnswerId = args.getLong(EXTRA_JUMP_ANSWER_ID, 0);
        if (mJumpAnswerId == 0) {
            mJumpAnswerId = DeepLinkRouter.getLongParam(routeParams, "jumpAnswerId", 0);
        }

        mJumpAnswerCommentId = args.getLong(EXTRA_JUMP_ANSWER_COMMENT_ID, 0);
        if (mJumpAnswerCommentId == 0) {
            mJumpAnswerCommentId = DeepLinkRouter.getLongParam(routeParams, "jumpAnswerCommentId", 0);
        }

        vm().setQuestionId(questionId);

        // The view model only gets the jump id for an answer-only jump, matching the check in the
        // answers-loaded handler.
        if (mJumpAnswerId > 0 && mJumpAnswerCommentId <= 0) {
            vm().setJumpId(mJumpAnswerId);
        }

        // Called after the question and jump ids are set, so the load uses them.
        vm().initData();
    }

    @Override
    public void onHandleNewIntent(Intent intent) {
        super.onHandleNewIntent(intent);
        // Reloads with the new intent's extras and Uri, replacing the current question and jump
        // ids.
        initData(intent.getExtras(), intent.getData());
    }

    private void setTitleTextOnHeaderView(int viewId, String text) {
        // Empty text is ignored, so an empty value never blanks a title that is already shown.
        if (getHeaderView() == null || TextUtils.isEmpty(text)) {
            return;
        }

        final TextView tv = getHeaderView().findViewById(viewId);
        if (tv == null) {
            return;
        }
        tv.setText(text);
    }

    private void setAnswerHint(String input) {
        if (getFooterView() == null) {
            return;
        }

        final TextView tv = getFooterView().findViewById(R.id.tv_prepare_answer);
        if (tv == null) {
            return;
        }
        tv.setText(input);
    }

    private void setShareCount(int shareCount) {
        if (getFooterView() == null) {
            return;
        }

        final TextView tv = getFooterView().findViewById(R.id.tv_share);
        if (tv == null) {
            return;
        }
        // The count is appended only when positive: 12 gives the label followed by "12", while 0
        // gives the bare label.
        tv.setText("分享" + (shareCount > 0 ? String.valueOf(shareCount) : ""));
    }

    @Override
    public void onPageShow() {
        super.onPageShow();
        vm().onPageShow();
    }

    @Override
    public void onPageHide() {
        super.onPageHide();
        vm().onPageHide();
    }

    @Override
    public void onPageSelected(ContentItem contentItem, boolean isInitSelection) {
        super.onPageSelected(contentItem, isInitSelection);

        // Pushes the view model's current values into the header and footer directly, instead of
        // waiting for the observers to fire.
        setTitleTextOnHeaderView(R.id.tv_title_secondary, vm().getTitle());
        setTitleTextOnHeaderView(R.id.tv_subtitle, vm().getAnswerCountDesc());
        setAnswerHint(vm().getAnswerHint());
        setShareCount(vm().getShareCount());

        showMainTitle(true);
        initMoreButton();
    }

    @Override
    protected void onPrepareCommentClick() {
        // Ignores the tap until the question has loaded.
        if (!vm().isQuestionLoaded()) {
            return;
        }

        vm().statAnswerInputBoxClick();

        final QuestionFragment self = this;
        // After the login check, the user either gets the publish dialog or, when answering isn't
        // allowed, the restriction text as a toast if it is non-empty.
        setDelayAction(LoginGuard.withLoginCheck(self.getContext(), loggedIn -> {
            if (self.vm().canIAnswerQuestion()) {
                self.showPublishAnswerDialog();
            } else {
                final String tip = self.vm().getRestrictionToastText();
                if (!TextUtils.isEmpty(tip)) {
                    ToastUtil.showShortText(tip);
                }
            }
        }));
    }

    @Override
    protected void onFooterShareClick() {
        if (!vm().isQuestionLoaded()) {
            return;
        }

        vm().statShareClick();

        // Like the comment click, sharing waits until the question has loaded.
        ShareActivity.openShareActivity(getContext(), vm().createQuestionShareInfo(), true);
    }

    @Override
    protected void onReportReasonClick(String reason) {
        vm().reportQuestion(reason);
    }

    private RecyclerViewBinding createTagListBinding(RecyclerView recyclerView) {
        final QuestionFragment self = this;
        // Tags flow in wrapping rows; each is shown with a leading "#" and a trailing ideographic
        // space, and only tags with a positive id open the tag detail page.
        return new RecyclerViewBinding.Builder()
                .setLayoutManager(new FlexboxLayoutManager(recyclerView.getContext(), FlexDirection.ROW, FlexWrap.WRAP))
                .setRecyclerView(recyclerView)
                .setOnItemClickListener(null, (ListItemViewEventHandler<HashTagInfo>) (clsName, position, info, v, childView) -> {
                    if (info.id > 0) {
                        Navigator.openTagDetail(self.getContext(), info);
                    }
                })
                .addItemBinding(R.layout.qx_layout_tag, null, (RecyclerView rv, RecyclerViewBinding.ItemDataBinding b, HashTagInfo data, int pos) -> b.setData(R.id.tv_tag, "#" + data.name + "\u3000"))
                .build();
    }

    /**
     * 显示发布回答的弹窗
     */
    private void showPublishAnswerDialog() {
        // The enter and cancel events carry the same question id, target and type, so they can be
        // paired.
        Stat.customHit("qa_detail", "enter_answer")
                .put("qe_post_id", vm().getQuestionId())
                .property("reply_target", "question")
                .put("qe_type", 9)
                .send2();

        final QuestionFragment self = this;
        PublishAnswerDialog dialog = PublishAnswerDialog.newInstance("question", vm().getQuestionId());
        // The dialog reaches the view model through this provider.
        dialog.setCallbackProvider(() -> self.vm());
        dialog.setOnCancelListener(dialogInterface -> {
            Stat.customHit("qa_detail", "cancel_answer")
                    .put("qe_post_id", self.vm().getQuestionId())
                    .property("reply_target", "question")
                    .put("qe_type", 9)
                    .send2();
        });
        dialog.showFragment(getFragmentManager());
    }

    /**
     * 查看某个答案的评论
     */
    private void showCommentsOfAnswer(long answerId, long scrollToId) {
        // Without a fragment manager, for example when the fragment isn't attached, nothing is
        // shown.
        final FragmentManager manager = getFragmentManager();
        if (manager == null) {
            return;
        }
        // Reads the loaded question's asker id and light answer id, so it expects the question to
        // have loaded.
        final CommentsOfAnswerDialogFragment fragment = CommentsOfAnswerDialogFragment
                .newInstance(vm().getQuestionId(),
                        vm().getQuestionInfo().userInfo.userId,
                        answerId,
                        vm().getQuestionInfo().lightAnswerId,
                        scrollToId);
        fragment.show(manager, "commentsOfAnswerDialog");
        final QuestionFragment self = this;
        // When the dialog closes, its AnswerInfo is handed back to the view model so the list
        // reflects what happened in the dialog.
        fragment.setOnDismissListener(f -> {
            AnswerInfo ai = ((CommentsOfAnswerDialogFragment) f).getAnswerInfo();
            self.vm().applyInteractionStatus(ai);
        });
    }

    @Override
    public void setArgumentFromItemData(ContentItem contentItem, int position, boolean isSingleMode) {
        // Only QuestionContentItem carries a question; other content items leave the arguments
        // unchanged.
        if (!(contentItem instanceof QuestionContentItem)) {
            return;
        }
        QuestionContentItem qci = (QuestionContentItem) contentItem;
        Bundle argumentsSafe = getArgumentsSafe();
        argumentsSafe.putLong(QuestionFragment.EXTRA_QUESTION_ID, qci.questionInfo.id);
        argumentsSafe.putInt(QuestionFragment.EXTRA_THEME, qci.mMainColorTheme);
        if (position >= 0) {
            // A negative position is not stored.
            argumentsSafe.putInt("extra_position_in_list", position);
        }
        argumentsSafe.putBoolean("extra_single_mode", isSingleMode);
        setArguments(argumentsSafe);
    }

    @Override
    public boolean isSameData(ContentItem contentItem) {
        // Matches only items of content type 9 whose question id equals the stored one; the -1
        // default keeps a missing stored id from matching.
        return contentItem != null && contentItem.contentType == 9 &&
                ((QuestionContentItem) contentItem).questionInfo.id == getArgumentsSafe().getLong(QuestionFragment.EXTRA_QUESTION_ID, -1);
    }

    @Override
    protected void onErrorViewShown(View errorView) {
        // A deleted question gets its own icon and text, and the retry button is hidden because
        // retrying can't help; other failures keep the button with retry text.
        if (vm().isQuestionDeleted()) {
            EmptyErrorViews.getErrorIconView(errorView).setImageResource(R.drawable.user_article_list_empty);
            EmptyErrorViews.getErrorView(errorView).setText("问题已被删除");
            EmptyErrorViews.getErrorButton(errorView).setVisibility(View.GONE);
        } else {
            EmptyErrorViews.getErrorView(errorView).setText("加载失败");
            EmptyErrorViews.getErrorButton(errorView).setText("重试");
        }
    }

    @Override
    public void onErrorClick(View v) {
        // Retry reloads through the view model.
        vm().refresh();
    }
}
