/*
 * Shows one shuoshuo post as a fragment page. The post arrives as a Parcelable argument and is
 * handed to ShuoshuoDetailVM. initStaticData draws its fixed fields once: avatar, name, title,
 * first hashtag and emotion text. Changing state comes through Binding callbacks: upload state,
 * audio progress, like and comment counts, barrages, lyrics and the background URL. create starts
 * decoding a cover bitmap off the main thread, and that drawable is preferred over a Glide network
 * load of the cover. A hosting pager drives the page through onPageSelected, onPageUnselected and
 * isSameData, which can swap in a different post without recreating the view.
 */
package com.weltezo.android.shuoshuo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.au.beldelix.collection.CollectionUtil;
import com.au.vm.Binding;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.weltezo.android.discover.EmotionText;
import com.weltezo.android.lib.lrc.Lyric;
import com.weltezo.android.lib.lrc.LyricView;
import com.weltezo.android.polo.Barrage;
import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.polo.ShuoshuoInfo;
import com.weltezo.android.util.LoginGuard;
import com.weltezo.android.util.AvatarLoader;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.cache.ImageCacheUtils;
import com.weltezo.android.util.Navigator;
import com.weltezo.android.widget.AnimatedSpectrumView;
import com.weltezo.android.widget.BarrageLayout;
import com.weltezo.android.widget.BubbleView;
import com.weltezo.android.widget.FlashAnimationView;
import com.weltezo.android.widget.text.CountView;
import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.base.WeltezoBaseFragment;
import com.draratro.android.log.AppLogger;
import com.draratro.android.stat.PageName;
import com.melbelio.easylib.functions.DelayedAction;
import com.ut.mini.UTAnalytics;

import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

@PageName("speak_detail")
public class ShuoshuoDetailFragment extends WeltezoBaseFragment<ShuoshuoDetailVM> {

    /**
     * Argument key for the post; onPageSelected overwrites the stored value, so later reads
     * through getArgumentsSafe see the current post.
     */
    public static final String KEY_SHUOSHUO_INFO = "key_shuoshuo_info";
    /**
     * When true, onHashTagClick still sends its click event but does not open the tag detail page.
     */
    private static final String KEY_IN_HASH_TAG_LIST = "key_in_hashtag_list";

    private CountView mLikeNumView;
    private TextView mTvLike;
    private ImageView mIvLike;
    private TextView mTvComment;
    private CountView mCommentNumView;
    private ImageView mIvComment;
    private TextView mTvUserName;
    private TextView mTvTitle;
    private TextView mTvHashTag;
    private LinearLayout mLlHashTag;
    private ImageView mIvAvatar;
    private ProgressBar mPbAudio;
    private ProgressBar mPbAudioBg;
    private ImageView mIvPlayPauseRetry;
    private ImageView mIvDetailBg;
    private AnimatedSpectrumView mAnimatedSpectrumView;
    private LyricView mLyricView;
    private ViewGroup mPlayPauseRetryLayout;
    private BarrageLayout mBarrageLayout;
    private TextView mTvUploadDesc;
    private BubbleView mBubbleView;
    /**
     * Built once in initView around the like icon; showGuide type 1 starts it and starts
     * mLikeFlashView when its animator ends.
     */
    private LikeAnimator mLikeAnimator;
    /**
     * Replaced on every like action that runs; the previous instance is cancelled first, so an
     * earlier pop animation is stopped before a new one starts.
     */
    private PopLikeAnimator mPopLikeAnimator;
    private FlashAnimationView mLikeFlashView;
    /**
     * Cover decoded by preloadLocalBgImageBitmap. While it is non-null, setBgImage(String) skips
     * the Glide load. onPageSelected clears it only when the new post's background URL differs.
     */
    private Drawable mPreloadCoverDrawable;
    private CoverLoadedListener mCoverLoadedListener;
    /**
     * Pending cover-preload subscription. It becomes null once the preload delivers, fails or is
     * disposed in onDestroy. setBgImage(String) starts no Glide load while it is non-null.
     */
    private Disposable mPreloadDisposable;

    // 默认的评论指令信号
    private int mCommentCmd = 0;
    /**
     * Set together with mCommentCmd by setInitialCommentData; -1 means onPageInit opens no comment
     * panel, and onPageInit resets both values after using them.
     */
    private int mCommentId = -1;

    /**
     * Stores the post and hashtag-list flag in the arguments bundle, which the framework restores
     * with the fragment. The cover preload starts here, before any view exists.
     */
    public static ShuoshuoDetailFragment create(ShuoshuoInfo data, boolean isInHashTagList) {
        ShuoshuoDetailFragment ret = new ShuoshuoDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_SHUOSHUO_INFO, data);
        bundle.putBoolean(KEY_IN_HASH_TAG_LIST, isInHashTagList);
        ret.setArguments(bundle);
        // If the decode finishes before onCreateView, setBgImage(Drawable) returns false because
        // mIvDetailBg is still null; initStaticData then applies mPreloadCoverDrawable once the
        // views exist.
        ret.preloadLocalBgImageBitmap(data);
        return ret;
    }

    /**
     * The listener is told each time a cover is shown, whether from the preloaded drawable or from
     * a finished Glide load.
     */
    public void setCoverLoadedListener(CoverLoadedListener listener) {
        mCoverLoadedListener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        AppLogger.info("onCreate,%s", this);
        super.onCreate(savedInstanceState);
    }

    /**
     * Only takes effect if called before onPageInit runs, since that is where the stored command
     * and comment id are consumed.
     */
    public void setInitialCommentData(int cmd, int commentId) {
        mCommentCmd = cmd;
        mCommentId = commentId;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shuoshuo_detail, container, false);
        initView(view);
        // initView must run first because initStaticData writes into the views it finds. doBinding
        // runs after setData has given the view model its post.
        ShuoshuoInfo data = getArgumentsSafe().getParcelable(KEY_SHUOSHUO_INFO);
        if (data != null) {
            vm().setData(data);
            initStaticData(data);
        }
        doBinding(view);
        return view;
    }

    private void initView(View view) {
        mTvLike = view.findViewById(R.id.tv_like);
        mLikeNumView = view.findViewById(R.id.cv_like_num);
        mIvLike = view.findViewById(R.id.iv_like);
        mLikeFlashView = view.findViewById(R.id.flash_like_circle);
        mLikeFlashView.setInterpolator(new DecelerateInterpolator());
        DrawableUtils.applyDefaultCornerRadius(mIvLike);
        mLikeAnimator = new LikeAnimator(mIvLike);

        mTvComment = view.findViewById(R.id.tv_comment);
        mCommentNumView = view.findViewById(R.id.cv_comment_num);
        mIvComment = view.findViewById(R.id.iv_comment);
        DrawableUtils.applyDefaultCornerRadius(mIvComment);

        mTvUserName = view.findViewById(R.id.tv_user_name);
        float cr = ScreenUtils.dpToPx(12);
        DrawableUtils.applyCornerRadii(mTvUserName, new float[]{cr, cr, cr, cr});

        mTvTitle = view.findViewById(R.id.tv_shuoshuo_title);
        mTvHashTag = view.findViewById(R.id.tv_hash_tag);
        mLlHashTag = view.findViewById(R.id.ll_hash_tag);
        mIvAvatar = view.findViewById(R.id.iv_avatar);
        mPbAudio = view.findViewById(R.id.pb_audio);
        mPbAudioBg = view.findViewById(R.id.pb_audio_bg);

        mIvPlayPauseRetry = view.findViewById(R.id.iv_play_pause_retry);
        mIvDetailBg = view.findViewById(R.id.iv_detail_bg);
        mAnimatedSpectrumView = view.findViewById(R.id.view_animated_spectrum);

        mLyricView = view.findViewById(R.id.lyric_view);

        mBubbleView = view.findViewById(R.id.bubble_view);
        mBubbleView.setBubbleScale(2);

        mBarrageLayout = view.findViewById(R.id.barrage_layout);
        mPlayPauseRetryLayout = view.findViewById(R.id.fl_play_pause);
        mTvUploadDesc = view.findViewById(R.id.tv_upload_desc);
        // Vertical gradient from fully transparent at the top to the black_40_p colour at the
        // bottom, laid behind the bottom bar.
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x00000000, getResources().getColor(R.color.black_40_p)});
        view.findViewById(R.id.ll_bottom).setBackground(drawable);

        mBarrageLayout.setBarrageClickListener(this::onBarrageClick);

        mAnimatedSpectrumView.setMinBarHeight(ScreenUtils.dpToPx(2));

        // Text size is 16 times the display density plus 0.5, e.g. 48.5 px at density 3. Normal
        // lines are white at alpha 0x80, and the highlighted line is opaque white.
        mLyricView.configurePaints((normalPaint, highlightPaint) -> {
            normalPaint.setColor(0x80FFFFFF);
            normalPaint.setTextSize(16 * getResources().getDisplayMetrics().density + 0.5f);
            highlightPaint.setColor(0xFFFFFFFF);
            highlightPaint.setTextSize(16 * getResources().getDisplayMetrics().density + 0.5f);
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the fragment resumes while not visible but its view is still attached to a window, it
        // removes itself through its fragment manager.
        if (!isVisible() && getView() != null && getView().getWindowToken() != null) {
            getFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    @Override
    public void onDestroy() {
        // Disposing keeps the preload's success or error callback from running after the fragment
        // is destroyed and touching its fields and views.
        if (mPreloadDisposable != null) {
            mPreloadDisposable.dispose();
            mPreloadDisposable = null;
        }
        super.onDestroy();
    }

    /**
     * Fills the views that no Binding updates. Called from onCreateView, and again by
     * onPageSelected when a different post is set.
     */
    private void initStaticData(ShuoshuoInfo data) {
        AvatarLoader.loadAvatar(mIvAvatar, data.userInfo);
        // Falls back to "###" when the post carries no user info.
        mTvUserName.setText("＠ " + ((data.userInfo != null ? data.userInfo.getNickName() : "###")));
        mTvTitle.setText(data.title());
        // If reading the first hashtag's name throws for any reason, the hashtag row is hidden
        // instead of the page failing.
        try {
            mTvHashTag.setText(CollectionUtil.first(data.hashTagInfo).name);
            mLlHashTag.setVisibility(View.VISIBLE);
        } catch (Throwable e) {
            mLlHashTag.setVisibility(View.GONE);
        }
        mTvLike.setText(EmotionText.getText(data.emotionId));
        // Applies a cover that was decoded before the views existed; see create.
        if (mPreloadCoverDrawable != null) {
            setBgImage(mPreloadCoverDrawable);
        }

        if (mBarrageLayout != null) {
            mBarrageLayout.cancelAnim(); // 停止弹幕动画
        }
    }

    /**
     * 预加载封面数据
     */
    private void preloadLocalBgImageBitmap(ShuoshuoInfo data) {
        // Decodes the cached cover, scaled to the screen size, on the computation scheduler and
        // delivers it on the main thread. RxJava 2 turns a null result from fromCallable into an
        // error, so a cache miss also ends in the error branch. There the Glide path is tried, but
        // only once the background view exists.
        mPreloadDisposable = io.reactivex.Observable
                .fromCallable((Callable<Bitmap>) () -> ImageCacheUtils.loadScaledBitmap(AppGlobals.getAppContext(), data.bgImgUrl, ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight()))
                .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(bitmap -> {
                    mPreloadCoverDrawable = new BitmapDrawable(bitmap);
                    setBgImage(mPreloadCoverDrawable);
                    mPreloadDisposable = null;
                }, throwable -> {
                    // Cleared before the fallback call, because setBgImage(String) starts Glide
                    // only while no preload is pending.
                    mPreloadDisposable = null;
                    throwable.printStackTrace();
                    if (mIvDetailBg != null) {
                        setBgImage(data.bgImgUrl);
                    }
                });
    }

    private void doBinding(View view) {
        // Wires view-model properties and clicks to the handlers below; both the play/pause area
        // and the whole root toggle playback through the view model.
        new Binding(view)
                .bindProperty(vm().mUploadState, this::updateUploadState)
                .bindProperty(vm().mProgress, progress -> mPbAudio.setProgress(progress))
                .bindProperty(vm().mLikeNum, likeNum -> onNumChanged(likeNum, mTvLike, mLikeNumView))
                .bindProperty(vm().mCommentNum, commentNum -> onNumChanged(commentNum, mTvComment, mCommentNumView))
                .bindProperty(vm().mBarrage, this::onPresentBarrage)
                .bindProperty(vm().mSubtitle, this::onSubtitleLoaded)
                .bindProperty(vm().mBgImgUrl, this::setBgImage)
                .bindClick(mPlayPauseRetryLayout, vm()::onPlayPauseClick)
                .bindClick(R.id.ll_hash_tag, this::onClick)
                .bindClick(mIvLike, this::onClick)
                .bindClick(mIvComment, this::onClick)
                .bindClick(mIvAvatar, this::onClick)
                .bindClick(mTvUserName, this::onClick)
                .bindClick(R.id.ll_detail_root, vm()::onPlayPauseClick);
    }

    /**
     * Shows the CountView instead of the text label when count is above zero. A change of exactly
     * one goes to calculateChangeNum with the signed delta; any other change is set directly. For
     * example, 5 to 6 passes +1, and 5 to 9 calls setCount(9). At zero or below the label shows
     * again and the CountView keeps its old count.
     */
    private void onNumChanged(int count, TextView v1, CountView v2) {
        boolean isUsingNum = count > 0;
        if (isUsingNum) {
            v1.setVisibility(View.GONE);
            v2.setVisibility(View.VISIBLE);
            int n = Math.abs(v2.getCount() - count);
            if (n == 1) {
                v2.calculateChangeNum(count - v2.getCount());
            } else {
                v2.setCount(count);
            }
        } else {
            v1.setVisibility(View.VISIBLE);
            v2.setVisibility(View.GONE);
        }
    }

    private void onSubtitleLoaded(Lyric data) {
        mLyricView.setLyric(data);
    }

    /**
     * Null values are ignored; the layout is also told whether the view model reports this barrage
     * as the last one.
     */
    private void onPresentBarrage(Barrage barrage) {
        if (barrage == null) {
            return;
        }
        AppLogger.debug("present %s", barrage);
        mBarrageLayout.addBarrage(barrage, vm().isLastBarrage(barrage));
    }

    /**
     * Logs the tap with the barrage's comment id, then opens the comment panel as a reply coming
     * from a barrage.
     */
    private void onBarrageClick(Barrage barrage) {
        if (barrage != null) {
            vm().controlHit("barrage_click")
                    .param("qe_comment_id", barrage.commentId)
                    .send();
            showCommentPanel(1, barrage.commentId, true, true);
        }
    }

    /**
     * 0 is the playable state, with the play/pause selector and both progress bars. 1 hides the
     * button but keeps its space (INVISIBLE) and shows the uploading text. 2 gives the button area
     * the red theme background and a retry icon, hides the progress bars and shows the failure
     * text. Any other value leaves the views unchanged.
     */
    private void updateUploadState(int state) {
        switch (state) {
            case 0:
                mPlayPauseRetryLayout.setBackgroundColor(Color.TRANSPARENT);
                mIvPlayPauseRetry.setVisibility(View.VISIBLE);
                mIvPlayPauseRetry.setImageResource(R.drawable.selector_play_or_pause);
                mPbAudioBg.setVisibility(View.VISIBLE);
                mPbAudio.setVisibility(View.VISIBLE);
                mTvUploadDesc.setVisibility(View.GONE);
                break;
            case 1:
                mPlayPauseRetryLayout.setBackgroundColor(Color.TRANSPARENT);
                mIvPlayPauseRetry.setVisibility(View.INVISIBLE);
                mPbAudioBg.setVisibility(View.VISIBLE);
                mPbAudio.setVisibility(View.VISIBLE);
                mTvUploadDesc.setVisibility(View.VISIBLE);
                mTvUploadDesc.setText("上传中...");
                break;
            case 2:
                mPlayPauseRetryLayout.setBackgroundResource(R.color.themecolor_red);
                DrawableUtils.applyDefaultCornerRadius(mPlayPauseRetryLayout);
                mIvPlayPauseRetry.setVisibility(View.VISIBLE);
                mIvPlayPauseRetry.setImageResource(R.drawable.ic_retry);
                mPbAudioBg.setVisibility(View.INVISIBLE);
                mPbAudio.setVisibility(View.INVISIBLE);
                mTvUploadDesc.setVisibility(View.VISIBLE);
                mTvUploadDesc.setText("上传失败");
                break;
            default:
                break;
        }
    }

    /**
     * Returns false without notifying the listener when called before initView has found the
     * background view, as happens when the preload finishes first.
     */
    private boolean setBgImage(Drawable drawable) {
        if (mIvDetailBg == null) {
            return false;
        }
        AppLogger.debug("setBgImage use cache:" + vm().mShuoshuoInfo.publishId);
        mIvDetailBg.setImageDrawable(drawable);
        if (mCoverLoadedListener != null) {
            mCoverLoadedListener.onLoaded();
        }

        return true;
    }

    /**
     * Serves both as the mBgImgUrl binding handler and as the preload's error fallback. It does
     * nothing for an empty URL, once a preloaded drawable exists, or while the preload is still
     * pending. Glide therefore fetches only after the local decode has failed, or after
     * onPageSelected dropped the drawable for a new URL.
     */
    private void setBgImage(String url) {
        if (TextUtils.isEmpty(url) || mPreloadCoverDrawable != null) {
            return;
        }
        if (mPreloadDisposable == null) {
            AppLogger.debug("setBgImage by loading:" + vm().mShuoshuoInfo.publishId);
            // Glide cross-fades over 200 ms. Both listener callbacks return false, so Glide still
            // puts the image into mIvDetailBg itself. Only a successful load notifies
            // mCoverLoadedListener.
            com.bumptech.glide.Glide.with(getActivity())
                    .asDrawable()
                    .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(200))
                    .listener(new RequestListener() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                            return onCoverReady((Drawable) resource, model, target, dataSource, isFirstResource);
                        }

                        public boolean onCoverReady(Drawable resource, Object model, Target<Drawable> target,
                                                    DataSource dataSource, boolean isFirstResource) {
                            AppLogger.info("setBgImage:onResourceReady," + dataSource + ", " + vm().mShuoshuoInfo.publishId + ", url:" + url);
                            notifyCoverLoaded();
                            return false;
                        }

                        private void notifyCoverLoaded() {
                            if (mCoverLoadedListener != null) {
                                mCoverLoadedListener.onLoaded();
                            }
                        }
                    })
                    .load(url)
                    .into(mIvDetailBg);
        }
    }

    /**
     * Like, comment and avatar or name taps are ignored while the post is missing or deleted; the
     * hashtag tap is handled regardless.
     */
    void onClick(View v) {
        if (vm().mShuoshuoInfo != null && !vm().mShuoshuoInfo.isDeleted()) {
            if (v == mIvLike) {
                onLikeClick(v);
            } else if (v == mIvComment) {
                onCommentClick(v);
            } else if (v == mIvAvatar || v == mTvUserName) {
                onAvatarClick(v);
            }
        }

        if (v == mLlHashTag) {
            onHashTagClick(v);
        }
    }

    /**
     * The topic click event is sent on every tap, but navigation also needs a first hashtag and a
     * page not opened from a hashtag list.
     */
    void onHashTagClick(View v) {
        HashTagInfo hashTagInfo = CollectionUtil.first(vm().mShuoshuoInfo.hashTagInfo);
        vm().controlHit("topic_click")
                .send();
        if (hashTagInfo != null && !getArgumentsSafe().getBoolean(KEY_IN_HASH_TAG_LIST, false)) {
            Navigator.openTagDetail(getContext(), hashTagInfo);
        }
    }

    /**
     * Without user info nothing is logged and no profile is opened.
     */
    void onAvatarClick(Object v) {
        if (vm().mShuoshuoInfo.userInfo == null) {
            return;
        }
        vm().controlHit("user_click")
                .param("qe_others_id", vm().mShuoshuoInfo.userInfo.userId)
                .send();
        Navigator.openUserById(getContext(), vm().mShuoshuoInfo.userInfo.userId);
    }

    /**
     * Haptic feedback and the panel controller call happen at once. The view-model like and the
     * pop animation run inside the action wrapped by LoginGuard.withLoginCheck, which is handed to
     * setDelayAction.
     */
    void onLikeClick(Object v) {
        getView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        SpeakPanelController.getInstance().onLikeClick();
        setDelayAction(LoginGuard.withLoginCheck(getContext(), new DelayedAction() {
            @Override
            public void run(boolean isExecuted) {
                vm().onLikeClick(v);
                if (mPopLikeAnimator != null) {
                    mPopLikeAnimator.cancel();
                }
                mPopLikeAnimator = new PopLikeAnimator(mBarrageLayout, mIvLike);
                mPopLikeAnimator.start();
            }
        }));
    }

    /**
     * Type 1 plays the like-icon animation and starts the flash ring when it ends; type 2 shows a
     * popup anchored to the comment icon. Other types, a null animator or a missing activity do
     * nothing.
     */
    private void showGuide(int type) {
        switch (type) {

            case 1:
                if (mLikeAnimator == null) {
                    break;
                }
                Animator animator = mLikeAnimator.start();
                if (animator == null) {
                    break;
                }
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mLikeFlashView.start();
                    }
                });
                break;
            case 2:
                if (getActivity() == null) {
                    break;
                }
                new GuidePopup(getActivity(), "给TA点回应吧~").show(mIvComment);
                break;
        }
    }

    /**
     * A pending command of 2 is passed on as 1; the comment id passed is -1, the same value
     * mCommentId uses for none.
     */
    void onCommentClick(Object v) {
        SpeakPanelController.getInstance().onCommentClick();
        vm().controlHit("speak_reply").send();
        showCommentPanel(mCommentCmd == 2 ? 1 : mCommentCmd, -1, false, false);
    }

    private void showCommentPanel(int headCommentId, int commentId, boolean isReplyComment, boolean isBarrage) {
        SpeakPanelController.getInstance().showPanel(false);
    }

    private void setWaveFormState(int state) {
    }

    private void playOrPauseLyric(int state) {
    }

    private void updatePlayPauseRetryIcon(int state) {
    }

    private void updateBarrageState(int state) {
    }

    /**
     * Opens the comment panel once for a comment set through setInitialCommentData, treating any
     * non-zero command as a reply. Both fields are then reset, so a later onPageInit does not open
     * it again.
     */
    @Override
    protected void onPageInit() {
        super.onPageInit();
        if (mCommentId != -1) {
            showCommentPanel(mCommentCmd, mCommentId, mCommentCmd != 0, false);
            mCommentCmd = 0;
            mCommentId = -1;
        }
    }

    public void onPageUnselected() {
        vm().onPageUnselected();
    }

    /**
     * Compares posts only by publishId; false when either post is null.
     */
    public boolean isSameData(ShuoshuoInfo data) {
        ShuoshuoInfo oldData = getArgumentsSafe().getParcelable(KEY_SHUOSHUO_INFO);
        return data != null && oldData != null &&
                oldData.publishId == data.publishId;
    }

    /**
     * For a different post, the preloaded cover is kept only when the background URL is unchanged,
     * compared ignoring case. The new post replaces the argument, so later isSameData calls
     * compare against it. Static views and view-model data are refreshed only on a change, but
     * onPageSelected is forwarded to the view model every time.
     */
    public void onPageSelected(ShuoshuoInfo data) {
        boolean isDataChanged = false;
        ShuoshuoInfo oldData = getArgumentsSafe().getParcelable(KEY_SHUOSHUO_INFO);
        if (!isSameData(data)) {
            isDataChanged = true;
            if (oldData == null || oldData.bgImageUrl() == null || !oldData.bgImageUrl().equalsIgnoreCase(data.bgImageUrl())) {
                mPreloadCoverDrawable = null;
            }
            getArgumentsSafe().putParcelable(KEY_SHUOSHUO_INFO, data);
        }
        if (vm() != null) {
            if (isDataChanged) {
                initStaticData(data);
                vm().setData(data);
            }
            vm().onPageSelected();
        }
    }

    /**
     * Implemented by the host to learn when this page's cover has been shown.
     */
    public interface CoverLoadedListener {
        void onLoaded();
    }

    /**
     * Adds the post id as a page property for UT analytics when the view model holds a post;
     * otherwise an empty map is sent.
     */
    @Override
    public void onPageShow() {
        super.onPageShow();
        Map<String, String> map = new HashMap<>();
        if (vm().mShuoshuoInfo != null) {
            map.put("qe_speak_id", String.valueOf(vm().mShuoshuoInfo.publishId));
        }
        UTAnalytics.getInstance().getDefaultTracker().updatePageProperties(getActivity(), map);
    }
}
