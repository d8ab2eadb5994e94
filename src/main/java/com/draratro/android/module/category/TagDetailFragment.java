/*
 * Shows a tag's detail page: an article list under a header, a cover image that moves and
 * stretches with scrolling, and a title bar that fades in as the header scrolls away. The
 * HashTagInfo in the arguments gives the view model its tag id before the base class loads, so
 * only the title is known at first. When the "detail" binding fires, the header's ViewStub is
 * inflated once with either the activity or the normal layout. An ITagStyle then fills the header
 * and works out the title-bar alpha on each scroll. The header switch and the top-bar switch both
 * go through switchHotLatestRefresh and are rolled back if it refuses. mSwitching marks a
 * switch-driven refresh so that the loading-state observer plays the progress-bar animation and
 * then clears the flag.
 */
package com.draratro.android.module.category;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.core.content.ContextCompat;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;

import com.au.beldelix.collection.CollectionUtil;
import com.bumptech.glide.Glide;
import com.weltezo.android.component.DefaultLoadingStateHandler;
import com.weltezo.android.component.SmartRefreshComponent;
import com.weltezo.android.module.share.ShareActivity;
import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.polo.ShareInfo;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.Navigator;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.ViewUtils;
import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.base.ListPageViewModel;
import com.draratro.android.log.AppLogger;
import com.draratro.android.module.base.ArticleListWithHeadLineImgFragment;
import com.draratro.android.module.home.view.EditEntryDialogFragment;
import com.draratro.android.pojo.TagDetail;
import com.draratro.android.stat.PageName;
import com.draratro.android.stat.Stat;
import com.draratro.android.widget.CustomSwitch;
import com.draratro.android.widget.OverlayImgContainer;
import com.draratro.android.widget.DraraTroRefreshHeader;
import com.statusbar.utils.FragmentActivityUtils;
import com.melbelio.easylib.base.vm.StateObserver;
import com.melbelio.easylib.widget.SpaceItemDecoration;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 话题详情
 */
@PageName("category_detail")
public class TagDetailFragment extends ArticleListWithHeadLineImgFragment<TagDetailViewModel> {

    /**
     * Key under which the arguments bundle carries the HashTagInfo that doInit reads.
     */
    public static final String EXTRA_TAG_INFO = "extra_tag_info";
    private View mDetailHeaderView;
    private TextView mTvDescTitle, mTvDescContent, mTvCount;
    private OverlayImgContainer mAvatarContainer;
    private CustomSwitch mSwitchHotLatest;
    /**
     * Strategy for the current header layout; the detail binding sets it, or the scroll handler
     * lazily falls back to the normal style if no detail has arrived yet.
     */
    private ITagStyle mITagStyle;
    /**
     * Set when a switch change starts a refresh on an empty list and cleared by the loading-state
     * observer on a finishing state; while it is set, further switch changes are refused.
     */
    private boolean mSwitching;
    private ProgressBar mLoadingBar;
    private CustomSwitch mSwitchHotLatestAtTop;
    private TextView mTvCountAtTop;
    private View mViewTitleBar;
    private ImageView mIvBack;
    private ImageView mIvCover;
    private TextView mTvTitle;
    private ImageView mIvShare;
    private View mLayoutSwitchContainer;
    private ImageView mIvCommentEditEntry;
    private View mActivityEditEntry;
    private ImageView mIvActivityEditEntry;
    private TextView mTvActivityEditEntry;
    private HashTagInfo mTag;
    private ViewStub mHeaderViewStub;
    /**
     * Set only by the activity style's bindData; showEditEntry reads it to choose which write
     * entry is visible.
     */
    private boolean isActivity;
    private WebView mWvDesContent;
    private EditEntryDialogFragment mEditEntryDialog;


    @Override
    protected void initPageData() {
        // doInit runs before super so the view model already holds the tag id when the base class
        // starts its initial load.
        doInit();
        super.initPageData();
    }

    /**
     * Reloads the page for a new tag in place; a null or empty bundle is ignored and the current
     * content stays.
     */
    public void updateArguments(Bundle bundle) {
        if (bundle == null || bundle.isEmpty()) {
            return;
        }
        setArguments(bundle);
        doInit();
        // The pull-to-refresh gesture is off only for the duration of the refresh call, the same
        // pattern switchHotLatestRefresh uses.
        mSmartRefreshLayout.setEnableRefresh(false);
        vm().refresh();
        mSmartRefreshLayout.setEnableRefresh(true);
    }

    private void doInit() {
        Bundle bundle = getArgumentsSafe();
        HashTagInfo tagInfo = bundle.getParcelable(EXTRA_TAG_INFO);
        if (tagInfo != null) {
            mTag = tagInfo;
            // The view model takes an int id, so the tag's id is cast down here.
            vm().setTagId((int) mTag.id);
            // Only the title can be filled from the arguments; everything else waits for the
            // detail response.
            initStaticData(mTag);
        }
    }

    @Override
    protected Map<String, String> statPageShowPublicParams() {
        // Besides adding the tag id to the page-show params, this hands the tag name and id to the
        // edit-entry dialog as its stat args, but only once the dialog has been created.
        Map<String, String> map = super.statPageShowPublicParams();
        if (mTag != null) {
            map.put("qe_tag_id", String.valueOf(mTag.id));
            Map<String, String> dialogStatArgs = new HashMap<>();
            dialogStatArgs.put("qe_tag", mTag.name);
            dialogStatArgs.put("qe_tag_id", mTag.id + "");
            if (mEditEntryDialog != null) {
                mEditEntryDialog.setStatArgs(dialogStatArgs);
            }
        }
        return map;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_tag_detail;
    }

    /**
     * Inflates the header once and caches it, matching the parent's width and wrapping its content
     * height; the inner ViewStub is kept so the detail binding can choose the layout later.
     */
    protected View createRecyclerViewHeader(Context ctx) {
        if (mDetailHeaderView == null) {
            mDetailHeaderView = LayoutInflater.from(ctx).inflate(R.layout.header_tag_detail, null, false);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -2);
            mDetailHeaderView.setLayoutParams(layoutParams);
            mHeaderViewStub = mDetailHeaderView.findViewById(R.id.view_stub);
        }
        return mDetailHeaderView;
    }

    @Override
    protected void inflateBottomHeader(View bottomHeader) {
        // no bottom header
    }

    /**
     * A ViewStub removes itself when inflated, so the field is cleared and later detail updates
     * keep whichever layout was chosen first.
     */
    protected void inflateRecyclerViewHeader(boolean isActivity) {
        if (mHeaderViewStub != null) {
            int resId = isActivity ? R.layout.header_activity_tag_detail : R.layout.header_normal_tag_detail;
            mHeaderViewStub.setLayoutResource(resId);
            mHeaderViewStub.inflate();
            mHeaderViewStub = null;
        }
    }

    @Override
    protected void initView(View rootView) {
        super.initView(rootView);
        new SmartRefreshComponent(mSmartRefreshLayout, getViewDelegate(), vm())
                .bindLoadingStateHandler(new DefaultLoadingStateHandler());
        // Creates the cached header that doRecyclerViewBinding, the scroll handlers and both
        // styles read from mDetailHeaderView.
        createRecyclerViewHeader(getActivity());
        // The status bar starts in non-light mode over the cover; the scroll handler switches it
        // once the title bar is more than half opaque.
        FragmentActivityUtils.trySetLightStatusBar(getActivity(), false);
        mViewTitleBar = rootView.findViewById(R.id.fl_title_bar);
        mIvBack = rootView.findViewById(R.id.iv_back);
        mTvTitle = rootView.findViewById(R.id.tv_title);
        mIvCover = rootView.findViewById(R.id.iv_cover);
        mSwitchHotLatestAtTop = rootView.findViewById(R.id.s_hot_latest_at_top);
        mIvShare = rootView.findViewById(R.id.iv_share);
        mTvCountAtTop = rootView.findViewById(R.id.tv_desc_count_at_top);
        mLayoutSwitchContainer = rootView.findViewById(R.id.layout_switch_container);
        mLoadingBar = rootView.findViewById(R.id.pb_loading);
        // Title, top switch and top count start fully transparent; the scroll handlers fade them
        // in.
        mTvTitle.setAlpha(0);
        mSwitchHotLatestAtTop.setAlpha(0);
        mTvCountAtTop.setAlpha(0);
        mIvCommentEditEntry = rootView.findViewById(R.id.iv_comment_write_entry);
        mActivityEditEntry = rootView.findViewById(R.id.ll_activity_write_entry);
        mIvActivityEditEntry = rootView.findViewById(R.id.iv_activity_write_entry);
        mTvActivityEditEntry = rootView.findViewById(R.id.tv_activity_write_entry);

        // edit entry
        ViewUtils.setDebouncedClickListener(mIvCommentEditEntry, v -> {
            showEditEntryDialog();
        });
        ViewUtils.setDebouncedClickListener(mActivityEditEntry, v -> {
            showEditEntryDialog();
        });
        ViewUtils.setDebouncedClickListener(rootView.findViewById(R.id.write_story), v -> {
            // 7, 9, 11 and 13 are the only types openEditActivity handles; any other value opens
            // nothing and sends no stat event.
            openEditActivity(7);
        });
        ViewUtils.setDebouncedClickListener(rootView.findViewById(R.id.ask_question), v -> {
            openEditActivity(9);
        });
        ViewUtils.setDebouncedClickListener(rootView.findViewById(R.id.vote), v -> {
            openEditActivity(11);
        });
        ViewUtils.setDebouncedClickListener(rootView.findViewById(R.id.tell_article), v -> {
            openEditActivity(13);
        });
        // ~ edit entry


        ViewUtils.setDebouncedClickListener(mIvShare, v -> {
            // Sharing does nothing until the view model can supply share info.
            ShareInfo shareInfo = vm().getShareInfo();
            if (shareInfo != null) {
                ShareActivity.openShareActivity(getContext(), shareInfo);
            }
        });
        initEditEntryDialog();
    }

    private void initEditEntryDialog() {
        if (mEditEntryDialog == null) {
            mEditEntryDialog = EditEntryDialogFragment.newInstance();
            mEditEntryDialog.setCurrentPageName("category_detail");
        }
    }

    private void showEditEntryDialog() {
        if (mEditEntryDialog == null) {
            return;
        }
        // Keeps rapid taps from showing the dialog a second time.
        if (!mEditEntryDialog.isShowing()) {
            mEditEntryDialog.show(getChildFragmentManager(), "EditEntry");
        }
    }

    @Override
    protected void doRecyclerViewBinding(RecyclerViewBinding.Builder builder) {
        super.doRecyclerViewBinding(builder);
        // Every item gets a 6dp gap except position 0 while the header exists, so the header sits
        // flush against the first article.
        int space = ScreenUtils.dpToPx(6);
        SpaceItemDecoration decoration = new SpaceItemDecoration(
                ContextCompat.getColor(AppGlobals.getAppContext(), R.color.default_background1), 8,
                (outRect, itemPosition, parent) -> {
                    if (mDetailHeaderView != null && itemPosition == 0) {
                        return 0;
                    }
                    return space;
                });
        decoration.decorateLastOne(true);
        mRecyclerView.addItemDecoration(decoration);
        // The header passed here is the one cached by createRecyclerViewHeader during initView.
        builder.addHeaderView(mDetailHeaderView, true);
    }

    @Override
    protected ProgressBar getProgressBar() {
        return mLoadingBar;
    }

    @Override
    protected void onRecyclerViewScrollYUpdate(int scrollY) {
        super.onRecyclerViewScrollYUpdate(scrollY);
        // Before layout the header height is 0, so no fade or tint is applied.
        int height = mDetailHeaderView.getHeight();
        if (height > 0) {
            if (mITagStyle == null) {
                mITagStyle = createNormalTagStyle();
            }
            // The style returns a title-bar alpha between 0 and 1; for example, with the normal
            // style, a 600px header and scrollY 300 give 0.5, so the icons are tinted halfway
            // between windowBackground and black and the status bar stays non-light until alpha
            // passes 0.5.
            float alpha = mITagStyle.onRecyclerViewScrollYUpdate(height, scrollY);
            int colorWhite = getResources().getColor(R.color.windowBackground);
            mTvTitle.setAlpha(alpha);
            ColorStateList colorStateList = ColorStateList.valueOf(DrawableUtils.evaluateColor(colorWhite, Color.BLACK,
                    alpha));
            mIvBack.setImageTintList(colorStateList);
            mIvShare.setImageTintList(colorStateList);
            // The cover moves up by the same distance the list has scrolled.
            mIvCover.setTranslationY(-scrollY);
            FragmentActivityUtils.trySetLightStatusBar(getActivity(), alpha > 0.5f);
        }
    }

    @Override
    protected void onSmartRefreshScrollYUpdate(int scrollY) {
        super.onSmartRefreshScrollYUpdate(scrollY);
        AppLogger.debug("height = %d,scrollY = %d", mDetailHeaderView.getHeight(), scrollY);
        if (scrollY < 0) {
            // A negative scrollY is a pull-down overscroll; the cover grows by the pulled fraction
            // of its own height, capped at double size. For example, a 400px cover pulled 100px
            // gives scale 0.25, so it is drawn at 1.25x from a pivot at its top centre.
            float scale = Math.min(1.0f, -scrollY / (float) mIvCover.getHeight());
            mIvCover.setPivotX(mIvCover.getWidth() / 2);
            mIvCover.setPivotY(0);
            mIvCover.setScaleX(1 + scale);
            mIvCover.setScaleY(1 + scale);
        }
    }

    private void showEditEntry() {
        // Activity tags show the labelled write entry and other tags show the icon entry.
        if (isActivity) {
            mActivityEditEntry.setVisibility(View.VISIBLE);
            mIvCommentEditEntry.setVisibility(View.GONE);
        } else {
            mActivityEditEntry.setVisibility(View.GONE);
            mIvCommentEditEntry.setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected void doBinding() {
        super.doBinding();
        vm().bind("detail", new StateObserver<TagDetail>() {
            @Override
            protected void onChanged(TagDetail detail) {
                if (detail == null) {
                    return;
                }
                // If the arguments carried no tag, one is built from the detail so that the
                // editors and stat events still get an id and name.
                if (mTag == null) {
                    mTag = new HashTagInfo();
                }
                mTag.id = detail.tagId;
                mTag.name = detail.name;
                AppLogger.debug("tag detail " + detail);
                // Only the first detail actually inflates the header; later calls find the stub
                // already cleared.
                inflateRecyclerViewHeader(detail.isActivity == 1);
                if (detail.isActivity == 1) {
                    mITagStyle = createActivityTagStyle();
                } else {
                    mITagStyle = createNormalTagStyle();
                }
                mITagStyle.initUI(detail);
                mITagStyle.bindData(detail);
                showEditEntry();
                // Covers of normal tags get the black_30_p tint and activity covers are left
                // untinted.
                mIvCover.setImageTintList(ColorStateList.valueOf(detail.isActivity == 1 ? Color.TRANSPARENT :
                        getResources().getColor(R.color.black_30_p)));
                Glide.with(mIvCover)
                        .load(detail.coverUrl)
                        .placeholder(R.drawable.bg_user_mask)
                        .into(mIvCover);
                mTvCountAtTop.setText(String.format(Locale.CHINA, "%d 人发布了动态", detail.authorCount));
                mTvTitle.setText(detail.name);
            }
        });

        vm().bind("switchLoadingState", new StateObserver<ListPageViewModel.State>() {
            @Override
            protected void onChanged(ListPageViewModel.State state) {
                // Every branch acts only while mSwitching is set, so ordinary pull-to-refresh and
                // paging leave the progress bar alone.
                switch (state) {
                    case STATE_INIT_REFRESHING:
                    case STATE_DOWN_REFRESHING: {
                        if (mSwitching) {
                            // The bar is set to 20 before the refreshing animation starts.
                            getProgressBar().setProgress(20);
                            DraraTroRefreshHeader.animateRefreshing(getProgressBar());
                        }
                    }
                    break;
                    case STATE_SUCCESS:
                        // On success with data, the list jumps to position 1, the first article
                        // after the header. The case then falls through into the finishing
                        // animation shared with the other end states.
                        if (mSwitching && vm().getCount() > 0) {
                            setRecyclerViewScrollY(0);
                            mRecyclerView.scrollToPosition(1);
                        }
                    case STATE_NO_DATA:
                    case STATE_NO_MORE_DATA:
                    case STATE_ERROR:
                    case STATE_REFRESH_ERROR: {
                        // 判断是否需要切换动画
                        if (mSwitching) {
                            DraraTroRefreshHeader.animateRefreshFinished(getProgressBar(), new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    DraraTroRefreshHeader.hideRefresh(getProgressBar());
                                }
                            });
                            // Clearing the flag here is what lets the switches accept changes
                            // again.
                            mSwitching = false;
                        }
                    }
                    break;
                }
            }
        });
        // If the tag fails to load, the write entry is still shown; with isActivity still false,
        // that is the icon entry.
        vm().bindVmEventHandler("vm_event_load_tag_failed", data -> showEditEntry());
        // The view model receives the inverse of the switch state, so an unchecked switch asks for
        // hot. If the change is accepted it is mirrored to the header switch; otherwise the top
        // switch is set back.
        mSwitchHotLatestAtTop.setOnCheckChangedListener((checked, byUser) -> {
            // 通知下方的更多switch同步
            if (switchHotLatestRefresh(!checked)) {
                if (mSwitchHotLatest != null) {
                    mSwitchHotLatest.setChecked(checked, false);
                }
            } else {
                mSwitchHotLatestAtTop.setChecked(!checked, false);
            }
        });
        mIvBack.setOnClickListener(v -> getActivity().onBackPressed());
    }

    /**
     * Returns true if the sort change is accepted. It refuses while a request is pending, while a
     * switch refresh runs, or when setSelectHot returns false. On an empty list it starts a
     * refresh flagged by mSwitching; with items it only scrolls back to the top.
     */
    private boolean switchHotLatestRefresh(boolean checked) {
        // 网络正在加载,则 无效
        if (vm().model().hasPendingRequest() || mSwitching) {
            return false;
        }
        if (vm().setSelectHot(checked)) {
            if (vm().getCount() == 0) {
                // 手动触发刷新，禁用下拉刷新手势
                mSmartRefreshLayout.setEnableRefresh(false);
                mSwitching = true;
                vm().refresh();
                mSmartRefreshLayout.setEnableRefresh(true);
            } else {
                mRecyclerView.scrollToPosition(0);
                setRecyclerViewScrollY(0);
            }
            return true;
        }
        return false;
    }


    private void initStaticData(HashTagInfo tagInfo) {
        mTvTitle.setText(tagInfo.name);
    }

    @Override
    protected void navigateToTagDetail(HashTagInfo target) {
        // Tapping a link to the tag already shown does nothing.
        if (target == null || target.id == mTag.id) {
            return;
        }
        super.navigateToTagDetail(target);
    }

    @Override
    @LayoutRes
    protected int getContentLayoutResId() {
        return View.NO_ID;
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes the open edit-entry dialog and consumes the event.
        if (mEditEntryDialog != null && mEditEntryDialog.isShowing()) {
            mEditEntryDialog.dismiss();
            return true;
        }
        return super.onBackPressed();
    }

    private void openEditActivity(int editTagType) {
        // Anonymous posting is offered only when the detail has loaded and allows it; the question
        // and vote editors do not take the flag.
        boolean supportAnonymous = vm().getTagDetail() != null && vm().getTagDetail().supportAnonymous();
        String editEntryEvent = null;
        switch (editTagType) {
            case 7:
                editEntryEvent = "post_edit";
                Navigator.openArticleEditorWithAnonymous(getContext(), mTag, supportAnonymous);
                break;
            case 9:
                editEntryEvent = "qa_edit";
                Navigator.openQuestionEditor(getContext(), mTag);
                break;
            case 11:
                editEntryEvent = "vote_edit";
                Navigator.openVoteEditorWithTag(getContext(), mTag);
                break;
            case 13:
                editEntryEvent = "audio_edit";
                Navigator.openAudioArticleWithTag(getContext(), mTag, supportAnonymous);
                break;
        }
        sendEditEntryStatEvent(editEntryEvent);
    }

    private void sendEditEntryStatEvent(String editEntryEvent) {
        // Edit types with no matching case leave the event null, so no stat hit is sent.
        if (TextUtils.isEmpty(editEntryEvent)) {
            return;
        }
        Stat.controlHit("category_detail", editEntryEvent)
                .put("qe_tag", mTag.name)
                .put("qe_tag_id", mTag.id)
                .send2();
    }

    /**
     * The normal style binds a text header with name, author count, avatars, description and the
     * inline hot/latest switch.
     */
    private ITagStyle createNormalTagStyle() {
        return new ITagStyle() {
            @Override
            public void initUI(TagDetail detail) {
                mTvDescTitle = mDetailHeaderView.findViewById(R.id.tv_desc_title);
                mTvDescContent = mDetailHeaderView.findViewById(R.id.tv_desc_content);
                mTvCount = mDetailHeaderView.findViewById(R.id.tv_desc_count);
                mAvatarContainer = mDetailHeaderView.findViewById(R.id.fl_avatar_container);
                mSwitchHotLatest = mDetailHeaderView.findViewById(R.id.s_hot_latest);
            }

            @Override
            public void bindData(TagDetail detail) {
                mTvDescTitle.setText(detail.name);
                mTvCount.setText(String.format(Locale.CHINA, "%d 人发布了动态", detail.authorCount));
                mAvatarContainer.setImageUris(detail.authorAvatarUrls);
                mTvDescContent.setText(detail.description);
                mSwitchHotLatest.setOnCheckChangedListener((checked, byUser) -> {
                    handleSwitchChanged(checked, byUser);
                });
            }

            private void handleSwitchChanged(boolean checked, boolean byUser) {
                // vm尝试刷新
                if (switchHotLatestRefresh(!checked)) {
                    // 通知顶部的switch同步
                    mSwitchHotLatestAtTop.setChecked(checked, false);
                } else {
                    // 回弹
                    mSwitchHotLatest.setChecked(!checked, false);
                }
            }

            @Override
            public float onRecyclerViewScrollYUpdate(int headerHeight, int scrollY) {
                // The top switch, the top count and the white bar background fade in over the last
                // 64dp before the header scrolls away. For example, with an 800px header, a 192px
                // threshold and scrollY 700, they reach (700-608)/192 ≈ 0.48, while the returned
                // title alpha is 700/800 = 0.875.
                int threshold = ScreenUtils.dpToPx(64);
                if (scrollY < headerHeight - threshold) {
                    mSwitchHotLatestAtTop.setAlpha(0);
                    mTvCountAtTop.setAlpha(0);
                    mLayoutSwitchContainer.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    float alpha = Math.min((scrollY - (headerHeight - threshold)) / (float) threshold, 1);
                    mSwitchHotLatestAtTop.setAlpha(alpha);
                    mTvCountAtTop.setAlpha(alpha);
                    mLayoutSwitchContainer.setBackgroundColor(DrawableUtils.evaluateColor(Color.TRANSPARENT,
                            Color.WHITE, alpha));
                }
                return Math.min(scrollY / (float) headerHeight, 1);
            }
        };
    }

    /**
     * The activity style uses a fixed-height cover, an HTML description and a labelled write entry
     * configured by the server.
     */
    private ITagStyle createActivityTagStyle() {
        return new ITagStyle() {
            @Override
            public void initUI(TagDetail detail) {
                // 活动的封面是固定高度的
                ViewGroup.LayoutParams layoutParams = mIvCover.getLayoutParams();
                // Activity covers are fixed at 210dp, which the activity fade distance below also
                // uses.
                layoutParams.height = ScreenUtils.dpToPx(210);
                mIvCover.setLayoutParams(layoutParams);
            }

            @Override
            public void bindData(TagDetail detail) {
                TagDetail.ExtConfig extConfig = detail.getExtConfig();
                if (extConfig != null) {
                    if (TextUtils.isEmpty(extConfig.addButtonIcon)) {
                        mIvActivityEditEntry.setVisibility(View.GONE);
                    } else {
                        mIvActivityEditEntry.setVisibility(View.VISIBLE);
                        Glide.with(mIvActivityEditEntry)
                                .load(extConfig.addButtonIcon)
                                .placeholder(R.drawable.ic_activity_write_entry)
                                .into(mIvActivityEditEntry);
                    }

                    if (!TextUtils.isEmpty(extConfig.addButtonText)) {
                        mTvActivityEditEntry.setText(extConfig.addButtonText);
                    }

                }
                isActivity = true;
                // The dialog is limited to the business types the activity supports.
                if (mEditEntryDialog != null) {
                    mEditEntryDialog.setSupportBizType(detail.bizTypes);
                }
                // When exactly one type is supported, tapping the entry opens that editor
                // directly, replacing the dialog listener set in initView; otherwise the filtered
                // dialog is still used.
                if (!CollectionUtil.isEmpty(detail.bizTypes) && detail.bizTypes.size() == 1) {
                    int editType = detail.bizTypes.get(0);
                    mActivityEditEntry.setOnClickListener(v -> {
                        onEditEntryClick(editType, v);
                    });
                }
                mWvDesContent = mDetailHeaderView.findViewById(R.id.wv_desc_content);
                // The description is an HTML template whose {{count}} is replaced by contentCount;
                // for example "<p>{{count}} posts</p>" with a count of 12 becomes "<p>12
                // posts</p>", loaded with no base URL.
                String h5Content = detail.description.replace("{{count}}", String.valueOf(detail.contentCount));
                AppLogger.debug("h5Content = %s", h5Content);
                mWvDesContent.loadDataWithBaseURL(null,
                        h5Content,
                        "text/html", "UTF-8", null);
            }

            private void onEditEntryClick(int editType, View v) {
                openEditActivity(editType);
            }

            @Override
            public float onRecyclerViewScrollYUpdate(int headerHeight, int scrollY) {
                // The fade runs over the fixed 210dp cover height whatever the header's height,
                // and the top switch is never revealed for activity tags.
                return Math.min(scrollY / (float) ScreenUtils.dpToPx(210), 1);
            }
        };
    }

    /**
     * Each header layout gets one strategy: initUI after inflation, then bindData with the same
     * detail, then a scroll callback returning the title-bar alpha, which is capped at 1.
     */
    public interface ITagStyle {

        void initUI(TagDetail detail);

        void bindData(TagDetail detail);

        float onRecyclerViewScrollYUpdate(int headerHeight, int scrollY);
    }

}
