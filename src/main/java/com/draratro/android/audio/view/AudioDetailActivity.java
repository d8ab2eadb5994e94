/*
 * Shows the detail page for one audio article: it works out the article id, type and an optional
 * comment to jump to, gives them to the view model, and builds one RecyclerView whose header is
 * the article content and whose rows are comments. It takes these values from a parcelable
 * AudioDetail, from intent extras, or from the intent's data Uri, in that order. Values the view
 * model publishes under string keys reach the views through the bindings made in bindViews and
 * createCommentListBinding. Named view-model events handled in bindHandlers drive toasts, loading
 * and empty states, the follow, share and more buttons, and the keyword bubbles. A scroll listener
 * turns the transparent header bar white once the content scrolls under it, and refresh runs only
 * after every binding and handler is registered.
 */
package com.draratro.android.audio.view;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import antonkozyriatskyi.circularprogressindicator.CircularProgressIndicator;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.binding.ViewBindings;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;
import cn.uc.android.lib.valuebinding.event.view.ViewEventWrappers;

import com.bumptech.glide.Glide;
import com.common.statusbar.StatusBarHelper;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.weltezo.android.component.SmartRefreshComponent;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.module.share.ShareActivity;
import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.polo.User;
import com.weltezo.android.report.PopupHelper;
import com.weltezo.android.util.CommonUtils;
import com.weltezo.android.util.ColorUtils;
import com.weltezo.android.util.DialogUtils;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.EmptyErrorViews;
import com.weltezo.android.util.LoginGuard;
import com.weltezo.android.util.Navigator;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.ToastUtil;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.valuebinding.UserAvatarBinding;
import com.weltezo.android.widget.SimpleParticleView;
import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.article.model.CommentModel;
import com.draratro.android.article.pojo.Comment;
import com.draratro.android.article.view.CommentItem;
import com.draratro.android.article.view.PublishCommentDialog;
import com.draratro.android.article.viewmodel.PublishCommentViewModel;
import com.draratro.android.audio.pojo.AudioDetail;
import com.draratro.android.audio.viewmodel.AudioDetailViewModel;
import com.draratro.android.base.WeltezoBaseActivity;
import com.draratro.android.popup.MenuDialog;
import com.draratro.android.popup.PopupItem;
import com.draratro.android.popup.SimplePopupWindow;
import com.draratro.android.stat.PageName;
import com.draratro.android.widget.FollowButton;
import com.draratro.android.widget.NicknameGenderView;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The page name given here is the one the stat layer reports, and statPageShowPublicParams adds
 * the article id and type to it.
 */
@PageName("audio_detail")
public class AudioDetailActivity extends WeltezoBaseActivity<AudioDetailViewModel> {

    /**
     * Each EXTRA_ key is used both as an intent extra name and as a query parameter name on the
     * intent's data Uri.
     */
    public static final String EXTRA_AUDIO_DETAIL_ID = "id";

    public static final String EXTRA_AUDIO_ARTICLE_TYPE = "type";

    /**
     * Comment to scroll to after the comment list loads; a value of 0 or less means no jump.
     */
    public static final String EXTRA_JUMP_COMMENT_ID = "jumpCommentId";

    /**
     * Parcelable AudioDetail; when it is present it takes priority over the id and type extras.
     */
    public static final String EXTRA_AUDIO_DETAIL = "audioDetail";

    /**
     * Single list for the whole page: adapter position 0 is the detail header view and comments
     * follow it.
     */
    private RecyclerView mRvList;

    /**
     * Animated keyword bubbles, filled once the article loads and paused, resumed or stopped in
     * step with the activity lifecycle.
     */
    private SimpleParticleView mSimpleParticleView;

    /**
     * The layout has its own header (layout_header, iv_back, iv_more), so the base class's default
     * header is turned off.
     */
    @Override
    protected boolean showDefaultHeaderView() {
        return false;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The header starts transparent over the cover, so the status bar starts in its non-light
        // mode; the scroll listener toggles it later.
        StatusBarHelper.setLightStatusBar(this, false);

        // Zero is the "not found" value for all three, and the Uri fallback below tests for it.
        long audioDetailId = 0;
        long jumpCommentId = 0;
        int audioDetailType = 0;

        final AudioDetail audioDetail = getIntent().getParcelableExtra(EXTRA_AUDIO_DETAIL);
        if (audioDetail != null) {
            audioDetailId = audioDetail.id;
            audioDetailType = audioDetail.bizType;

            // With a parcelable detail the jump comment id stays 0, so this path never scrolls to
            // a comment.
            vm().setAudioDetail(audioDetail);
        } else {
            audioDetailId = getIntent().getLongExtra(EXTRA_AUDIO_DETAIL_ID, 0L);
            jumpCommentId = getIntent().getLongExtra(EXTRA_JUMP_COMMENT_ID, 0L);
            audioDetailType = getIntent().getIntExtra(EXTRA_AUDIO_ARTICLE_TYPE, 0);

            // An id of 0 means the extras held nothing, so the id, type and jump id are read from
            // the deep-link Uri instead.
            if (audioDetailId == 0) {
                try {
                    Uri uri = getIntent().getData();
                    audioDetailId = CommonUtils.getLongParam(uri, EXTRA_AUDIO_DETAIL_ID);
                    audioDetailType = CommonUtils.getIntParam(uri, EXTRA_AUDIO_ARTICLE_TYPE);
                    jumpCommentId = CommonUtils.getLongParam(uri, EXTRA_JUMP_COMMENT_ID);
                    // Writing the parsed jump id back into the intent is what lets the
                    // vme_comment_list_loaded handler read it later from the extras.
                    getIntent().putExtra(EXTRA_JUMP_COMMENT_ID, jumpCommentId);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
        // The view model needs these ids before refresh runs at the end of onCreate.
        vm().setAudioDetailIdAndJumpCommentId(audioDetailId, jumpCommentId, audioDetailType);

        mRvList = findViewById(R.id.rv_list);
        // Item animations are turned off, so comment rows inserted or changed by the binding do
        // not animate.
        mRvList.setItemAnimator(null);
        mRvList.setLayoutManager(new LinearLayoutManager(this));
        mRvList.setHasFixedSize(true);
        mRvList.setVisibility(View.VISIBLE);

        // Inflated against mRvList only for its layout params and not attached; the comment
        // binding adds it as the list header.
        final View detailHeaderView =
            getLayoutInflater().inflate(R.layout.qx_layout_audio_detail_content, mRvList, false);
        bindViews(detailHeaderView);

        // The comment model gets the same type, id and jump id, and the view model serves as its
        // comment action.
        final CommentModel commentModel = new CommentModel(audioDetailType, audioDetailId, jumpCommentId);
        commentModel.setCommentAction(vm());
        createCommentListBinding(detailHeaderView, commentModel);
        bindHandlers(detailHeaderView, commentModel);
        setListeners();
        setupHeaderBarFadeIn(detailHeaderView);

        setupSimpleParticleViewForKeywords();

        // Runs last, so every value and event it produces already has a binding or handler.
        vm().refresh();

        // A tap on the header bar scrolls the list back to the top.
        ViewUtils.setScrollToTopOnClick(findViewById(R.id.layout_header), mRvList);
    }

    private void setupSimpleParticleViewForKeywords() {
        // Side padding for keyword bubbles, in pixels for the current screen density.
        final int DP_6 = ScreenUtils.dpToPx(6);
        mSimpleParticleView = findViewById(R.id.simple_particle_view);
        // Bubble views are reused when one is passed in, and a new layout_bubble is inflated only
        // when convertView is null.
        mSimpleParticleView.setParticleItemViewBinder((SimpleParticleView.ParticleItemViewBinder<String>) (convertView, v) -> {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.layout_bubble, mSimpleParticleView, false);
            }

            // Keywords of up to 3 characters get no side padding; a 4-character keyword gets 6dp
            // on the left and right.
            if (v.length() <= 3) {
                convertView.setPadding(0, 0, 0, 0);
            } else {
                convertView.setPadding(DP_6, 0, DP_6, 0);
            }
            ((TextView)convertView).setText(v);
            return convertView;
        });
    }

    /**
     * Only views from the activity layout and the header view change here; the list's scroll
     * position drives it.
     */
    private void setupHeaderBarFadeIn(View detailHeaderView) {
        final View viewCoverMask = findViewById(R.id.view_cover_mask);
        final View layoutHeader = findViewById(R.id.layout_header);
        final TextView tvHeaderBarTitle = findViewById(R.id.tv_header_bar_title);
        final ImageButton ivBack = findViewById(R.id.iv_back);
        final ImageButton ivMore = findViewById(R.id.iv_more);
        final View viewDivider = findViewById(R.id.view_header_divider);

        View layoutContent = detailHeaderView.findViewById(R.id.layout_content);

        mRvList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // The sum is the layout_content top measured from the list top; with a header top
                // of -120 and a content top of 100 it is -20, so the bar background shows.
                boolean showHeaderBarBg = detailHeaderView.getTop() + layoutContent.getTop() < 0;

                // The title's visibility serves as the current state, so each branch runs once per
                // crossing and not on every scroll event.
                if (showHeaderBarBg && tvHeaderBarTitle.getVisibility() == View.GONE) {
                    viewCoverMask.setBackgroundColor(Color.WHITE);
                    layoutHeader.setBackgroundColor(Color.WHITE);
                    tvHeaderBarTitle.setVisibility(View.VISIBLE);
                    viewDivider.setVisibility(View.VISIBLE);
                    int color = ColorUtils.getColor(R.color.default_text2);
                    ivBack.setColorFilter(color);
                    ivMore.setColorFilter(color);
                    // Fades the header and mask from alpha 0 to 1 over 200 ms. The reverse branch
                    // does not animate; it only sets the backgrounds to transparent.
                    ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
                    animator.setDuration(200);
                    animator.addUpdateListener((a) -> {
                        float fraction = a.getAnimatedFraction();
                        layoutHeader.setAlpha(fraction);
                        viewCoverMask.setAlpha(fraction);
                    });
                    animator.start();

                    // A white bar needs dark status-bar icons, so light mode is turned on here and
                    // off in the reverse branch.
                    StatusBarHelper.setLightStatusBar(AudioDetailActivity.this, true);
                } else if (!showHeaderBarBg && tvHeaderBarTitle.getVisibility() == View.VISIBLE) {
                    viewCoverMask.setBackgroundColor(Color.TRANSPARENT);
                    layoutHeader.setBackgroundColor(Color.TRANSPARENT);
                    tvHeaderBarTitle.setVisibility(View.GONE);
                    viewDivider.setVisibility(View.GONE);
                    ivBack.setColorFilter(null);
                    ivMore.setColorFilter(null);

                    StatusBarHelper.setLightStatusBar(AudioDetailActivity.this, false);
                }
            }
        });
    }

    /**
     * Each bindVmEventHandler links an event name the view model raises to UI work, and each
     * bindViewEvent sends a debounced click on a header view to the view model under that name.
     */
    private void bindHandlers(final View detailHeaderView, CommentModel commentModel) {
        vm()
            .bindVmEventHandler("vme_reply_comment",
                (VmEventHandler<PublishCommentViewModel.PublishCommentData>)
                    this::showPublishCommentDialog)

            .bindVmEventHandler("vme_pub_comment_finished",
                data -> {
                    // A published comment means the list is no longer empty, so the spinner and
                    // the no-comments text are both hidden.
                    Toast.makeText(this, "发表评论成功", Toast.LENGTH_SHORT).show();
                    detailHeaderView.findViewById(R.id.pb_loading).setVisibility(View.GONE);
                    detailHeaderView.findViewById(R.id.tv_no_comments).setVisibility(View.GONE);
                })
            .bindVmEventHandler("vme_pub_comment_failed",
                (VmEventHandler<PublishCommentViewModel.PublishCommentData>)
                    data -> Toast.makeText(this, "发表评论失败", Toast.LENGTH_SHORT).show())
            .bindVmEventHandler("vme_prepare_to_report_comment",
                (VmEventHandler<Comment>)
                    AudioDetailActivity.this::showReportCommentDialog)
            .bindViewEvent("ve_play_or_pause_audio",
                detailHeaderView.findViewById(R.id.iv_play_or_pause),
                ViewEventWrappers.debouncedClick)
            .bindViewEvent("ve_avatar_clicked",
                detailHeaderView.findViewById(R.id.iv_avatar_icon),
                ViewEventWrappers.debouncedClick)
            .bindVmEventHandler("vme_operation_result",
                (result -> ToastUtil.showShortText(result.toString())))
            .bindVmEventHandler("vme_audio_play_state_changed",
                (VmEventHandler<Boolean>)
                    playing -> detailHeaderView.findViewById(R.id.iv_play_or_pause).setSelected(playing))
            .bindVmEventHandler("vme_nav_to_user_page",
                (VmEventHandler<User>) user -> Navigator.openUser(this, user))
            .bindVmEventHandler("vme_banded", v -> {
                // The page closes on this event.
                this.finish();
            })
            .bindVmEventHandler("vme_publish_audio_article_start",
                (VmEventHandler<AudioDetail>) audioDetail -> {
                    // Anonymous articles cannot be shared; the same check runs again when the
                    // article loads.
                    if (audioDetail.isAnonymous == 1) {
                        findViewById(R.id.tv_share).setEnabled(false);
                    }
                })
            .bindVmEventHandler("vme_audio_article_loaded",
                (VmEventHandler<AudioDetail>)
                    (audioDetail) -> {
                        // Swaps the loading or error view for the content once the article
                        // arrives.
                        getViewDelegate().showContent();
                        // The follow button shows only when the follow status is 0 and the article
                        // is not the viewer's own.
                        detailHeaderView.findViewById(R.id.tv_follow)
                                .setVisibility((audioDetail.userInfo.followStatus == 0 && !AudioDetailActivity.this.vm().isMyAudioArticle())
                                        ? View.VISIBLE : View.GONE);
                        // The more menu (report and ban) appears only when the article type is 13
                        // and the logged-in user is not the author.
                        if (AudioDetailActivity.this.vm().getAudioArticleType() == 13
                                && UserManager.getInstance().getUserId() != audioDetail.userInfo.userId) {
                            findViewById(R.id.iv_more).setVisibility(View.VISIBLE);
                        }

                        if(audioDetail.keywords != null && !audioDetail.keywords.isEmpty()){
                            // At most 3 bubbles animate at once; 5 keywords give 3, while 2
                            // keywords give 2.
                            mSimpleParticleView.setMaxConcurrentAnimatingItem(Math.min(3, audioDetail.keywords.size()));
                            mSimpleParticleView.setDataList(audioDetail.keywords);
                        }
                        if (audioDetail.isAnonymous == 1) {
                            findViewById(R.id.tv_share).setEnabled(false);
                        }
                    })
            .bindVmEventHandler("vme_failed_to_load_comment_list",
                (VmEventHandler<Boolean>)
                    (isFirstPage) -> {
                        // On failure the spinner is hidden and the no-comments text is shown.
                        detailHeaderView.findViewById(R.id.pb_loading).setVisibility(View.GONE);
                        detailHeaderView.findViewById(R.id.tv_no_comments).setVisibility(View.VISIBLE);
                    })
            .bindVmEventHandler("vme_comment_list_loaded",
                (VmEventHandler<Boolean>)
                    (isFirstPage) -> {
                        detailHeaderView.findViewById(R.id.pb_loading).setVisibility(View.GONE);
                        // The empty text is hidden when the flag is true and shown when it is
                        // false.
                        detailHeaderView.findViewById(R.id.tv_no_comments)
                                .setVisibility(isFirstPage ? View.GONE : View.VISIBLE);

                        // The jump id is read back from the intent, where onCreate stored it for
                        // the deep-link path.
                        long jumpCommentId = getIntent().getLongExtra(EXTRA_JUMP_COMMENT_ID, 0L);
                        if (jumpCommentId > 0) {
                            // The extra is reset to 0 after 200 ms, so later list loads read 0 and
                            // do not jump again.
                            AppGlobals.getMainHandler().postDelayed(() -> {
                                getIntent().putExtra(EXTRA_JUMP_COMMENT_ID, 0);
                            }, 200L);

                            // The comment model is activated only when there is a comment to jump
                            // to.
                            commentModel.setActive(true);
                        }
                    });
    }

    /**
     * The comment list is fed from the view model's "dataList" key, and SmartRefreshComponent
     * drives the loading states.
     */
    @SuppressWarnings("unchecked")
    private void createCommentListBinding(View detailHeaderView, CommentModel commentModel) {

        SmartRefreshLayout swipeRefreshLayout = findViewById(R.id.refresh_layout);

        // Pull-to-refresh and load-more are both turned off on the layout; the states below only
        // finish or stop its animations.
        swipeRefreshLayout.setEnableRefresh(false);
        swipeRefreshLayout.setEnableLoadMore(false);
        swipeRefreshLayout.setEnableLoadMoreWhenContentNotFull(false);

        new SmartRefreshComponent(swipeRefreshLayout,
            getViewDelegate(),
            vm())
                .bindLoadingStateHandler((state, refreshLayout, viewDelegate) -> {
                    // Each handled case returns a boolean to the component; STATE_ERROR and any
                    // state not listed return false.
                    switch (state) {
                    case STATE_NO_DATA:
                        // The animation that is running is ended at once, and load-more stays off
                        // when there is no data.
                        if (refreshLayout.getState() == RefreshState.Refreshing) {
                            refreshLayout.finishRefresh(0);
                        } else if (refreshLayout.getState() == RefreshState.Loading) {
                            refreshLayout.finishLoadMore(0);
                        }
                        refreshLayout.setEnableLoadMore(false);
                        return true;
                    case STATE_DOWN_REFRESHING:
                    case STATE_INIT_REFRESHING:
                        // The first load and a pull-down refresh both show the full-page loading
                        // view.
                        getViewDelegate().showLoading();
                        return true;
                    // Any refresh is ended, and the layout is marked as having no more data.
                    case STATE_NO_MORE_DATA:
                        refreshLayout.finishRefresh(0);
                        refreshLayout.setNoMoreData(true);
                        refreshLayout.finishLoadMoreWithNoMoreData();
                        return true;
                    case STATE_ERROR:
                        refreshLayout.finishLoadMore(0);
                        refreshLayout.finishRefresh(0);
                        refreshLayout.setEnableLoadMore(false);
                        return false;
                    }

                    return false;
                });


        // The detail view is added as the header, so the first comment sits at adapter position 1,
        // which scrollToCommentSection relies on.
        RecyclerViewBinding binding = new RecyclerViewBinding.Builder()
                .setRecyclerView(mRvList)
                .addHeaderView(detailHeaderView, true)
                .addItemBinder(new CommentItem(commentModel, false, runnable -> {
                    // The row's runnable receives hasLogin from the login guard.
                    setDelayAction(
                            LoginGuard.withLoginCheck(this,
                                    hasLogin -> runnable.run(hasLogin)));
                }))
                .setOnItemClickListener(null, (ListItemViewEventHandler<Comment>)
                        (eventName, position, bean, source, extra) ->
                        setDelayAction(
                                LoginGuard.withLoginCheck(this,
                                        hasLogin -> commentModel.prepareReply(bean, position, null))))
                .setOnItemLongClickListener(null, (ListItemViewEventHandler<Comment>)
                        (eventName, position, bean, source, extra) -> commentModel.prepareReport(bean))
                .build();

        // The list starts empty, and later values under "dataList" replace its contents.
        vm().bind("dataList",
                Collections.emptyList(),
                binding);
    }

    /**
     * Links each view-model key to one view; keys for text views use ViewBindings.bindView and the
     * rest supply their own setters.
     */
    private void bindViews(final View detailHeaderView) {
        vm()
            .bind("k_title", ViewBindings.bindView(detailHeaderView.findViewById(R.id.tv_title)))
            .bind("k_hidden_title",
                ViewBindings.bindView(findViewById(R.id.tv_header_bar_title)))
            .bind("k_avatar",
                new UserAvatarBinding(detailHeaderView.findViewById(R.id.iv_avatar_icon)))
            .bind("k_user",
                new ValueBinding<>(detailHeaderView.findViewById(R.id.nickname_gender),
                    (NicknameGenderView view, User value) -> view.setNicknameAndGender(value)))
            .bind("k_time", ViewBindings.bindView(detailHeaderView.findViewById(R.id.tv_time)))
            .bind("k_desc", new ValueBinding<>(detailHeaderView.findViewById(R.id.tv_desc),
                null, null, (TextView view, String value) -> {
                    // An empty or null description hides the view.
                    if (TextUtils.isEmpty(value)) {
                        view.setVisibility(View.GONE);
                    } else {
                        view.setText(value);
                    }
                }))
            .bind("k_tag_list", new ValueBinding<>(
                createTagListBinding(detailHeaderView.findViewById(R.id.rv_tag_list)),
                null, null,
                (RecyclerViewBinding viewBinding, List<HashTagInfo> value) -> {
                    // An empty or null tag list hides the tag RecyclerView.
                    if (value == null || value.isEmpty()) {
                        viewBinding.getTarget().setVisibility(View.GONE);
                    } else {
                        viewBinding.setValue(value);
                    }
                }))
            .bind("k_audio_duration",
                ViewBindings.bindView(detailHeaderView.findViewById(R.id.tv_audio_duration)))
            .bind("k_audio_play_progress",
                ViewBindings.bindView(detailHeaderView.findViewById(R.id.tv_audio_progress)))
            .bind("k_comment_count",
                new ValueBinding<>(findViewById(R.id.tv_comment_count),
                    (TextView view, Integer value) ->
                        view.setText("评论" + (value > 0 ? String.valueOf(value) : ""))))
            .bind("k_share_count",
                new ValueBinding<>(findViewById(R.id.tv_share),
                    (TextView view, Integer value) ->
                        view.setText("分享" + (value > 0 ? String.valueOf(value) : ""))))
            .bind("k_like_count",
                new ValueBinding<>(findViewById(R.id.cb_like_count),
                    (CheckBox view, Integer value) ->
                        view.setText("喜欢" + (value > 0 ? String.valueOf(value) : ""))))
            .bind("k_like_state",
                new ValueBinding<>(findViewById(R.id.cb_like_count), CheckBox::setChecked))
            .bind("k_follow_status",
                new ValueBinding<>(detailHeaderView.findViewById(R.id.tv_follow),
                    (FollowButton view, Integer value) -> {
                        // Status 0 (not followed) shows the button and keeps it enabled after a
                        // follow; any other status makes it disable itself after following.
                        if (value == 0) {
                            view.setVisibility(View.VISIBLE);
                            view.disableAfterFollowed(false);
                        } else {
                            view.disableAfterFollowed(true);
                        }
                        view.setStatus(value);
                    }))
            .bind("k_user_id",
                new ValueBinding<>(detailHeaderView.findViewById(R.id.tv_follow),
                    (FollowButton view, Long userId) -> {
                        // The follow action runs through the login check; then the button's
                        // visibility is set again from whether the article is the viewer's own.
                        view.setFollowContext(
                            runnable -> setDelayAction(
                                LoginGuard.withLoginCheck(this,
                                    hasLogin -> runnable.run())),
                            userId);
                        view.disableAfterFollowed(true);
                        view.setVisibility((vm().isMyAudioArticle()) ? View.GONE : View.VISIBLE);
                    }))
            .bind("k_audio_duration_image",
                new ValueBinding<>(detailHeaderView.findViewById(R.id.view_audio_playing_progress),
                    null, null,
                    (CircularProgressIndicator view, Long value) ->
                        view.setMaxProgress(value)))
            .bind("k_audio_play_progress_image",
                new ValueBinding<>(detailHeaderView.findViewById(R.id.view_audio_playing_progress),
                    null, null,
                    (CircularProgressIndicator view, Long value) ->
                        view.setCurrentProgress(value)))
            .bind("k_cover",
                new ValueBinding<>(findViewById(R.id.iv_cover),
                    null, null, (ImageView view, String value) ->
                        Glide.with(view)
                            .load(value)
                            .placeholder(R.drawable.bg_user_mask)
                            .into(view)));
    }

    /**
     * Tags lay out in rows that wrap, and each item inflates qx_layout_tag.
     */
    private RecyclerViewBinding createTagListBinding(RecyclerView rvTagList) {
        return new RecyclerViewBinding.Builder()
                .setLayoutManager(new FlexboxLayoutManager(this, FlexDirection.ROW, FlexWrap.WRAP))
                .setRecyclerView(rvTagList)
                .setOnItemClickListener(null, (ListItemViewEventHandler<HashTagInfo>) (eventName, position, bean, source, extra) -> {
                    // A tag opens its detail page only when its id is positive.
                    if (bean.id > 0) {
                        Navigator.openTagDetail(this, bean);
                    }
                })
                .addItemBinding(R.layout.qx_layout_tag,
                        (itemView, itemDataBinding) ->
                            ((TextView) itemDataBinding.forBinding(R.id.tv_tag).getTarget())
                                .setTextColor(getResources().getColor(R.color.secondary2)),
                        (RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding itemDataBinding, HashTagInfo data, int position) -> {
                            itemDataBinding.setData(R.id.tv_tag, "#" + data.name + "\u3000");
                        })
                .build();
    }

    /**
     * Click handlers for the bottom bar and the header bar buttons.
     */
    private void setListeners() {
        // Rounded background with a 16dp radius for the comment input placeholder.
        Drawable drawable = DrawableUtils.createSolidDrawable(getResources().getColor(R.color.default_background1),
                ScreenUtils.dpToPx(16));

        TextView tvPrepareComment = findViewById(R.id.tv_prepare_comment);
        tvPrepareComment.setBackground(drawable);

        ViewUtils.setDebouncedClickListener(tvPrepareComment,
                (v) -> {
                    // Does nothing until a valid article is loaded.
                    if (!vm().isAudioDetailValid()) {
                        return;
                    }
                    vm().statCommentClick();
                    // Scrolls to the comments first, then opens the comment dialog only after the
                    // login check passes.
                    scrollToCommentSection();
                    setDelayAction(
                            LoginGuard.withLoginCheck(this,
                                    hasLogin -> showPublishCommentDialog(null)));
                });

        CheckBox cbLikeCount = findViewById(R.id.cb_like_count);
        cbLikeCount.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // isPressed limits this to changes made by the user's touch, not setChecked calls from
            // the k_like_state binding or from the reverts below.
            if (buttonView.isPressed()) {
                // A logged-out user's tick is undone at once, before the login flow starts.
                if (!UserManager.getInstance().isLoggedIn()) {
                    cbLikeCount.setChecked(false);
                }

                setDelayAction(
                        LoginGuard.withLoginCheck(this,
                                (hasLogin) -> {
                                    // The box reverts when the article is invalid or
                                    // likeAudioDetail returns false.
                                    if (!vm().isAudioDetailValid() || !vm().likeAudioDetail(isChecked)) {
                                        cbLikeCount.setChecked(!isChecked);
                                    }
                                }));
            }
        });

        ViewUtils.setDebouncedClickListener(findViewById(R.id.tv_comment_count), (v) -> scrollToCommentSection());

        ViewUtils.setDebouncedClickListener(findViewById(R.id.iv_more), (v) -> {
            // Menu positions: 0 opens the report reason dialog, and 1 asks to confirm before
            // calling ban.
            PopupItem items[] = new PopupItem[]{
                new PopupItem<>(getString(R.string.report), null),
                new PopupItem<>(getString(R.string.ban), null),
            };
            SimplePopupWindow menu = new SimplePopupWindow(this, items);
            menu.setItemClickListener((position, item) -> {
                switch (position) {
                    case 0:
                        PopupHelper.showItemDialog(this, (which, reason) -> {
                            vm().reportArticle(reason);
                        });
                        break;
                    case 1:
                        DialogUtils.createBuilder(this)
                                .setMessage("屏蔽故事？")
                                .setOnConfirmListener((dialog, which) -> {
                                    vm().ban();
                                })
                                .create()
                                .show();
                        break;
                    default:
                        break;
                }
            });
            menu.showAt(v);
        });

        // Sharing is ignored until the article is valid; the anonymous handlers disable this view.
        findViewById(R.id.tv_share).setOnClickListener((v) -> {
            if (!vm().isAudioDetailValid()) {
                return;
            }
            vm().statShareClick();
            ShareActivity.openShareActivity(this, vm().createArticleShareInfo(), true);
        });

        findViewById(R.id.iv_back).setOnClickListener(v -> finish());
    }

    /**
     * A null value means a new top-level comment on the article; otherwise the value describes the
     * comment being replied to.
     */
    private void showPublishCommentDialog(PublishCommentViewModel.PublishCommentData data) {

        String sourceType;
        long sourceCategoryId;
        if (data == null) {
            // The source type and id name what is being commented on: the article itself, or the
            // replied-to comment when replying.
            sourceType = vm().getAudioArticleType() == 13
                ? "audio_article" : "course_article";
            sourceCategoryId = vm().getAudioDetailId();
        } else {
            sourceType = vm().getAudioArticleType() == 13
                ? "audio_article_comment" : "course_article_comment";
            sourceCategoryId = data.replyCommentId;
        }

        // The first argument is fixed at 13 whatever the article type; the hint text is set only
        // when replying.
        PublishCommentDialog dialog = PublishCommentDialog.newInstance(
            13,
            sourceType,
            sourceCategoryId,
            data != null ? ("回复" + data.replyToName) : null);

        // For a new comment the data is built from the current article type and id when the dialog
        // asks for it, not when the dialog is created.
        dialog.setPublishCommentDataProvider(() -> {
            if (data == null) {
                return new PublishCommentViewModel.PublishCommentData(
                    vm().getAudioArticleType(),
                    vm().getAudioDetailId());
            }

            return data;
        });
        // The view model receives the dialog's callbacks, which is where the publish-finished and
        // publish-failed events come from.
        dialog.setCallbackProvider(() -> vm());
        dialog.showFragment(getSupportFragmentManager());
    }

    private void showReportCommentDialog(Comment bean) {
        new MenuDialog(this)
            .addItems(MenuDialog.REPORT_ITEM)
            .setItemClickListener((position, menuItem) -> {
                // Only the first menu item, report, is handled; it reports the comment's id with
                // the chosen reason.
                if (position == 0) {
                    PopupHelper.showItemDialog(this, (which, item) -> {
                        vm().reportComment(bean.id, item);
                    });
                }
            })
            .show();
    }

    /**
     * Puts the first comment just below the header bar. With a header 1500 tall, a top of -300 and
     * a bar 150 tall, it scrolls by 1050.
     */
    private void scrollToCommentSection() {
        if (((LinearLayoutManager) mRvList.getLayoutManager()).findFirstVisibleItemPosition() == 0) {
            View v = mRvList.getChildAt(0);
            mRvList.smoothScrollBy(0, v.getHeight() + v.getTop() - findViewById(R.id.layout_header).getHeight());
        } else {
            // When the header is off screen, the list jumps to the first comment and then scrolls
            // back by the bar height so the bar does not cover it.
            mRvList.scrollToPosition(1);
            mRvList.smoothScrollBy(0, -findViewById(R.id.layout_header).getHeight());
        }
    }

    @Override
    protected int getLayoutResID() {
        // Activity layout; the detail header is inflated separately in onCreate.
        return R.layout.qx_activity_audio_detail_container;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The bubble animation runs only while the activity is in the foreground.
        mSimpleParticleView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A pause that ends the activity also stops the bubbles for good.
        mSimpleParticleView.pause();

        if(isFinishing()){
            mSimpleParticleView.stop();
        }
    }

    @Override
    protected Map<String, String> statPageShowPublicParams() {
        // Page-show stats also carry the article id and type from the view model.
        Map<String, String> map = super.statPageShowPublicParams();
        map.put("qe_post_id", String.valueOf(vm().getAudioDetailId()));
        map.put("qe_type", String.valueOf(vm().getAudioArticleType()));
        return map;
    }

    @Override
    protected void onErrorViewShown(View errorView) {
        // A deleted article gets its own icon and message and no retry button; any other error
        // shows a retry button.
        if (vm().isAudioDetailDeleted()) {
            EmptyErrorViews.getErrorIconView(errorView).setImageResource(R.drawable.user_article_list_empty);
            EmptyErrorViews.getErrorView(errorView).setText("故事已被删除");
            EmptyErrorViews.getErrorButton(errorView).setVisibility(View.GONE);
        } else {
            EmptyErrorViews.getErrorView(errorView).setText("加载失败");
            EmptyErrorViews.getErrorButton(errorView).setText("重试");
        }

        ((ImageView) findViewById(R.id.iv_back)).setColorFilter(ColorUtils.getColor(R.color.default_text2));
        // The error view has no cover behind it, so the back icon is tinted dark and the header is
        // made white to stay visible.
        findViewById(R.id.layout_header).setBackgroundColor(Color.WHITE);
    }

    @Override
    public void onErrorClick(View errorView) {
        ((ImageView) findViewById(R.id.iv_back)).setColorFilter(Color.WHITE);
        // Retrying puts back the white back icon and the transparent header before loading again.
        findViewById(R.id.layout_header).setBackgroundColor(Color.TRANSPARENT);
        vm().refresh();
    }
}
