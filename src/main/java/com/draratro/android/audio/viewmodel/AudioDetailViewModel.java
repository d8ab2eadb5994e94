/*
 * Backs an audio article detail page. It loads the article and its first comment page together,
 * pushes article fields into named binding values, and drives the shared global player for this
 * audio. The first-page load merges the article request with the comment request. Only the comment
 * list reaches the list model, while the article goes to a consumer that fills bindings and may
 * start playback. Like, report, ban and comment actions change the cached AudioDetail and the
 * bound list in place. An inner PlayCallback registered on GlobalPlayController copies play state
 * and progress into bindings. EventBus registration in the constructor is undone, with the player
 * callback and kept subscriptions, in onClearBindings.
 */
package com.draratro.android.audio.viewmodel;

import android.app.Application;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.InsertSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.PrependSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;

import com.au.callevex.PlayStatus;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.module.share.ShareInfoFactory;
import com.weltezo.android.polo.ShareInfo;
import com.weltezo.android.polo.event.ShareEvent;
import com.weltezo.android.report.ReportService;
import com.weltezo.android.util.TimeFormatUtil;
import com.draratro.android.MainActivity;
import com.draratro.android.ban.BanManager;
import com.draratro.android.article.model.CommentModel;
import com.draratro.android.article.pojo.Comment;
import com.draratro.android.article.pojo.EditDraft;
import com.draratro.android.article.viewmodel.PublishCommentViewModel;
import com.draratro.android.audio.AudioRoot;
import com.draratro.android.audio.pojo.AudioDetail;
import com.draratro.android.audio.pojo.AudioDetailPlayable;
import com.draratro.android.base.ListPageModel;
import com.draratro.android.base.ListPageViewModel;
import com.draratro.android.edit.pojo.PublishArticleEvent;
import com.draratro.android.exception.ResourceNotFoundException;
import com.draratro.android.follow.FollowEvent;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.ListData;
import com.draratro.android.http.Response;
import com.draratro.android.http.ResponseTransformers;
import com.draratro.android.manager.ContentLoader;
import com.draratro.android.player.IPlayable;
import com.draratro.android.player.PlayModel;
import com.draratro.android.player.global.GlobalPlayController;
import com.draratro.android.player.global.SingleItemPlayList;
import com.draratro.android.stat.Stat;
import com.draratro.android.utils.DisplayTextUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;

/**
 * Acts as both the comment row action handler and the publish-comment callback, so comment likes,
 * replies, reports and publish results all arrive here and become dataList updates or view events.
 */
public class AudioDetailViewModel extends ListPageViewModel<Comment>
        implements CommentModel.CommentAction, PublishCommentViewModel.Callback {

    /**
     * Source-only marker for the two article kinds. The chosen value picks the detail and like
     * endpoints and the draft names, and it is sent as qe_type in stats.
     */
    @IntDef({AudioArticleType.NORMAL, AudioArticleType.COURSE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface AudioArticleType {
        int NORMAL = 13;
        int COURSE = 14;
    }

    /**
     * k_* names are binding keys the view observes, vme_* names are events this class fires to the
     * view, and ve_* names are view events it handles.
     */
    public static final String VME_AUDIO_ARTICLE_LOADED = "vme_audio_article_loaded";
    public static final String KEY_USER_ID = "k_user_id";
    public static final String KEY_TITLE = "k_title";
    public static final String KEY_HIDDEN_TITLE = "k_hidden_title";
    public static final String KEY_DESCRIPTION = "k_desc";
    public static final String KEY_AVATAR = "k_avatar";
    public static final String KEY_COVER = "k_cover";
    public static final String KEY_USER = "k_user";
    public static final String KEY_TIME = "k_time";
    public static final String KEY_FOLLOW_STATUS = "k_follow_status";
    public static final String KEY_TAG_LIST = "k_tag_list";
    public static final String KEY_AUDIO_DURATION_TEXT = "k_audio_duration";
    public static final String KEY_AUDIO_DURATION_IMAGE = "k_audio_duration_image";
    public static final String KEY_LIKE_STATE = "k_like_state";
    public static final String KEY_LIKE_COUNT = "k_like_count";
    public static final String KEY_COMMENT_COUNT = "k_comment_count";
    public static final String KEY_SHARE_COUNT = "k_share_count";

    public static final String VE_AVATAR_CLICKED = "ve_avatar_clicked";

    public static final String VME_PUBLISH_COMMENT_SUCCEEDED = "vme_pub_comment_finished";
    public static final String VME_PUBLISH_COMMENT_FAILED = "vme_pub_comment_failed";
    public static final String VME_REPLY_COMMENT = "vme_reply_comment";
    public static final String VME_NAV_TO_USER_PAGE = "vme_nav_to_user_page";
    public static final String VME_PREPARE_TO_REPORT_COMMENT = "vme_prepare_to_report_comment";
    public static final String VME_OPERATION_RESULT = "vme_operation_result";
    public static final String VME_COMMENT_LIST_LOADED = "vme_comment_list_loaded";
    public static final String VME_FAILED_TO_LOAD_COMMENT_LIST = "vme_failed_to_load_comment_list";
    public static final String VME_BANDED = "vme_banded";
    public static final String VME_PUBLISH_AUDIO_ARTICLE_FINISH = "vme_publish_audio_article_start";

    public static final String VE_PLAY_OR_PAUSE_AUDIO = "ve_play_or_pause_audio";
    public static final String VME_AUDIO_PLAY_STATE_CHANGED = "vme_audio_play_state_changed";
    public static final String KEY_SUB_COMMENT_LIST = "k_sub_comment_list";
    public static final String KEY_AUDIO_PLAY_PROGRESS_TEXT = "k_audio_play_progress";
    public static final String KEY_AUDIO_PLAY_PROGRESS_IMAGE = "k_audio_play_progress_image";

    /**
     * A value of zero or less makes loadPage emit an empty comment list instead of calling the
     * API. onArticlePublishing replaces it with the published id.
     */
    private long mAudioDetailId;
    /**
     * Set only through setAudioDetailIdAndJumpCommentId. Every check here compares with NORMAL, so
     * any other value is handled as a course article.
     */
    @AudioArticleType
    private int mAudioArticleType;

    /**
     * Either preset through setAudioDetail, which lets the first page skip the detail request, or
     * filled by the detail consumer. Its like, comment and share counters are changed locally and
     * pushed back into bindings.
     */
    private AudioDetail mAudioDetail;
    /**
     * Sent along with every comment page request.
     */
    private long mJumpCommentId;
    /**
     * Set while a like request is in flight, so likeAudioDetail drops further taps until that
     * request succeeds or fails.
     */
    private boolean mHasPendingLikeAction;
    /**
     * Becomes true only when the detail request fails with ResourceNotFoundException; the page
     * reads it through isAudioDetailDeleted.
     */
    private boolean mIsAudioDetailDeleted;

    /**
     * Holds the like, report and ban subscriptions. Entries are not removed when they finish; all
     * of them are disposed together in onClearBindings.
     */
    private List<Disposable> mDisposableList = new ArrayList<>();

    /**
     * Created on the first call to model() and reused afterwards.
     */
    private ListPageModel<Comment> mCommentListPageModel;

    /**
     * A single instance, so the object added to GlobalPlayController in several places is the same
     * one removed in onClearBindings.
     */
    private PlayCallback mAudioDetailPlayCallback = new PlayCallback();

    /**
     * True when the latest play/pause tap on this page paused this audio, and reset by a resume
     * tap. onDestroy reads it to decide whether to post AudioRoot.
     */
    private boolean mClickPauseOnThisPage;

    /**
     * The EventBus registration made here is matched by the unregister in onClearBindings, not in
     * onDestroy.
     */
    public AudioDetailViewModel(@NonNull Application application) {
        super(application);

        EventBus.getDefault().register(this);

        // Reads userInfo at tap time, so the event carries the author of whatever detail is cached
        // then.
        bindViewEventHandler(VE_AVATAR_CLICKED, (view, value) -> fireEvent(VME_NAV_TO_USER_PAGE, mAudioDetail.userInfo));
        bindViewEventHandler(VE_PLAY_OR_PAUSE_AUDIO, (view, value) -> {
            // 切换声音源或暂停、播放
            // 判断当前播放的音频，是否即为音频详情
            PlayModel<IPlayable> playModel = GlobalPlayController.getInstance().getPlayModel();
            // curPlayable may be null or belong to other content. The check below matches only an
            // AudioDetailPlayable with this detail's id and bizType.
            IPlayable curPlayable = playModel.getCurrentPlayable();
            boolean lastPlayedAudioDetailIsCurAudioDetail = isLastPlayedAudioSameAsCurrentAudioDetail(curPlayable);
            if (lastPlayedAudioDetailIsCurAudioDetail) {
                // 是同一个音频
                boolean isPlaying = playModel.isPlaying();
                if (isPlaying) {
                    // 若同一音频，且正在播放，则暂停
                    playModel.pause2();

                    // 标记在当前页面点击了暂停，页面销毁时据此处理
                    mClickPauseOnThisPage = true;
                }
                else {
                    // 若同一音视频，且处于非播放状态，则继续播放
                    GlobalPlayController.getInstance().addCallback(mAudioDetailPlayCallback);

                    mClickPauseOnThisPage = false;
                }

                // Resume path: progress() is treated as a percentage, so the seek position is
                // duration * progress / 100. For example, a duration of 200000 at progress 25.0
                // gives seekTime 50000.
                if (!isPlaying) {
                    double playProgress = curPlayable.progress();
                    long seekTime = (long) (curPlayable.duration() * playProgress / 100);

                    // play2 runs before seekTo, so the seek applies to the playable that was just
                    // restarted.
                    playModel.play2(curPlayable);

                    // 设置播放进度
                    playModel.seekTo(seekTime);
                }
            }
            else {
                // Another audio, or none, is current. The play list is replaced with this detail
                // and playback starts from the beginning.
                playCurrentAudio(playModel);
            }

            // Checked after the actions above, so the stat is sent only when the tap left audio
            // playing, not when it paused it.
            if (playModel.isPlaying()) {
                Stat.controlHit("audio_detail", "audio_playback")
                        .put("qe_type", mAudioArticleType)
                        .put("qe_post_id", mAudioDetailId)
                        .send2();
            }

            // 通知页面同步播放状态
            fireEvent(VME_AUDIO_PLAY_STATE_CHANGED, playModel.isPlaying());
        });

        // Goes through postSafe, like the other deferred binding updates here, so the list binding
        // starts as an empty list rather than no value.
        postSafe(() -> setBindingValue("dataList", Collections.emptyList()));
    }

    /**
     * Builds a playable from the cached detail and makes it the only item of the global play list,
     * registered under MainActivity's class name. It then starts the playable and attaches the
     * progress callback. It reads audioInfo, userInfo, title and coverUrl from mAudioDetail, so
     * the detail must be loaded.
     */
    private AudioDetailPlayable playCurrentAudio(PlayModel playModel) {
        // 切换声音源
        AudioDetailPlayable audioDetailPlayable = new AudioDetailPlayable(
                mAudioDetail.audioInfo.voiceUrl,
                mAudioDetail.title,
                AudioDetail.audioName(mAudioDetail));
        audioDetailPlayable.setNickName(mAudioDetail.userInfo.nickName);
        audioDetailPlayable.setCoverUrl(mAudioDetail.coverUrl);
        audioDetailPlayable.setAudioDetail(mAudioDetail);

        // 设置播放列表为当前的音频
        GlobalPlayController.getInstance()
                .setPlayList(new SingleItemPlayList(audioDetailPlayable),
                        MainActivity.class.getName());

        playModel.play2(audioDetailPlayable);

        // 注册播放监听
        GlobalPlayController.getInstance().addCallback(mAudioDetailPlayCallback);

        // 通知页面播放按钮状态，页面同步播放状态
        fireEvent(VME_AUDIO_PLAY_STATE_CHANGED, true);

        return audioDetailPlayable;
    }

    /**
     * Lazily creates the comment list model. Its loadPage also fetches or reapplies the article
     * whenever page 1 is loaded.
     */
    @Override
    protected ListPageModel<Comment> model() {
        if (mCommentListPageModel == null) {
            mCommentListPageModel = new ListPageModel<Comment>() {
                @Override
                protected Observable<ListData<Comment>> loadPage(final int page, final int pageSize) {
                    Observable<ListData<Comment>> apiObservable;

                    // Without a positive id, an empty ListData with a non-null header is emitted,
                    // so the later steps that read header.total still get a value.
                    if (mAudioDetailId > 0) {
                        apiObservable = ApiClient.getInstance().getApiService()
                                .getCommentList(mAudioArticleType, mAudioDetailId, mJumpCommentId, page, pageSize)
                                .subscribeOn(Schedulers.io())
                                .compose(ResponseTransformers.extractData());
                    }
                    else {
                        ListData<Comment> emptyData = new ListData<>();
                        emptyData.header = new ListData.ListHeader();
                        emptyData.list = Collections.emptyList();

                        apiObservable = Observable.just(emptyData);
                    }

                    // Pages above 1 carry only comments. The article step below runs for page 1,
                    // including every reload of page 1.
                    if (page > 1) {
                        return apiObservable;
                    }

                    // 获取评论列表的同时，也获取文章内容
                    // 仅在第一页触发
                    Consumer<AudioDetail> audioDetailConsumer = createAudioDetailConsumer();

                    // Raw Observable, so the detail source and the comment source can share one
                    // mergeArray. The filter below separates their items again.
                    Observable audioDetailSource;
                    // A preset or already loaded detail is replayed through the same consumer, so
                    // bindings and player sync run again without a network call.
                    if (mAudioDetail != null) {
                        audioDetailSource = Observable.just(mAudioDetail)
                                .doOnNext(audioDetailConsumer);
                    }
                    else {

                        // Any type other than NORMAL uses the course endpoint.
                        if (mAudioArticleType == AudioArticleType.NORMAL) {
                            audioDetailSource = ApiClient.getInstance().getApiService()
                                    .getNormalAudioDetail(mAudioDetailId);
                        }
                        else {
                            audioDetailSource = ApiClient.getInstance().getApiService()
                                    .getCourseAudioDetail(mAudioDetailId);
                        }

                        // observeOn comes before the consumer, so the bindings are set and the
                        // player is touched on the main thread.
                        audioDetailSource = audioDetailSource.subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .compose(ResponseTransformers.extractData())
                                .doOnNext(audioDetailConsumer)
                                .doOnError(new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) throws Exception {
                                        // Only a not-found failure marks the article deleted. The
                                        // error still travels through the merged stream and fails
                                        // the page load.
                                        if (throwable instanceof ResourceNotFoundException) {
                                            mIsAudioDetailDeleted = true;
                                        }
                                    }
                                });
                    }

                    // mergeArray subscribes to both sources at once, so the two requests run in
                    // parallel. An error from either one ends the merged stream.
                    Observable<ListData<Comment>> accompanyArticleDetail = Observable
                            .mergeArray(new ObservableSource[]{audioDetailSource, apiObservable})
                            .filter(new Predicate<Object>() {
                                @Override
                                public boolean test(Object o) throws Exception {
                                    // Drops the AudioDetail item, leaving only the comment
                                    // ListData for the list model.
                                    return o instanceof ListData;
                                }
                            })
                            .flatMap(new Function<Object, Observable<ListData<Comment>>>() {
                                @Override
                                public Observable<ListData<Comment>> apply(Object o)
                                        throws Exception {
                                    // Only casts the remaining item back to ListData<Comment> and
                                    // re-emits it unchanged.
                                    return Observable.just((ListData<Comment>) o);
                                }
                            })
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnNext(new Consumer<ListData<Comment>>() {
                                @Override
                                public void accept(ListData<Comment> commentListData)
                                        throws Exception {
                                    // The count refresh and the loaded event run only for page 1,
                                    // not for later pages.
                                    if (page == 1) {
                                        // 获取到评论列表，立即更新评论数，不需等待数据绑定
                                        postSafe(() -> {
                                            // The count is header.total, raised to the list size
                                            // if the list is larger. For example, total 3 with 5
                                            // items gives 5, and total 20 with 10 items stays 20.
                                            int commentCount = commentListData.header != null ? commentListData.header.total : 0;
                                            if (commentListData != null && commentListData.list != null) {
                                                commentCount = Math.max(commentCount, commentListData.list.size());
                                            }
                                            // Has no effect if mAudioDetail is still null when
                                            // this posted block runs.
                                            updateCommentCount(commentCount);
                                            final boolean hasComment = commentCount > 0;
                                            // hasComment is true for any count above zero. The
                                            // event is posted again, after the count update.
                                            postSafe(() -> fireEvent(VME_COMMENT_LIST_LOADED, hasComment));
                                        });
                                    }
                                }
                            })
                            .doOnError(new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    // Only a failed first page fires the load-failed event; errors
                                    // on later pages go only to the list model.
                                    if(page == 1) {
                                        postSafe(() -> fireEvent(VME_FAILED_TO_LOAD_COMMENT_LIST));
                                    }
                                }
                            });


                    return accompanyArticleDetail ;
                }
            };
        }

        return mCommentListPageModel;
    }

    /**
     * The returned consumer caches the detail and pushes each displayed field into its binding. It
     * then syncs with the global player and fires VME_AUDIO_ARTICLE_LOADED last.
     */
    @NotNull
    private Consumer<AudioDetail> createAudioDetailConsumer() {
        return audioDetail -> {
            mAudioDetail = audioDetail;

            setBindingValue(KEY_USER_ID, audioDetail.userInfo.userId);
            setBindingValue(KEY_TITLE, audioDetail.title);
            setBindingValue(KEY_HIDDEN_TITLE, audioDetail.title);
            setBindingValue(KEY_DESCRIPTION, audioDetail.description);
            setBindingValue(KEY_AVATAR, audioDetail.userInfo);
            setBindingValue(KEY_COVER, audioDetail.coverUrl);
            setBindingValue(KEY_USER, audioDetail.userInfo);
            CharSequence timeText = DisplayTextUtils.timeAndUser(audioDetail.createTime, audioDetail.userInfo);
            setBindingValue(KEY_TIME, timeText);
            setBindingValue(KEY_FOLLOW_STATUS, audioDetail.userInfo.followStatus);
            setBindingValue(KEY_TAG_LIST, audioDetail.tagList);

            // The total is prefixed with "/" so the view can place it after the progress text.
            setBindingValue(KEY_AUDIO_DURATION_TEXT, "/" + TimeFormatUtil.formatMinutesSeconds(audioDetail.audioInfo.duration));
            setBindingValue(KEY_AUDIO_DURATION_IMAGE, audioDetail.audioInfo.duration);

            // Shown as liked only for a logged-in user whose isLiked flag is exactly 1.
            setBindingValue(KEY_LIKE_STATE, UserManager.getInstance().isLoggedIn() && audioDetail.isLiked == 1);
            setBindingValue(KEY_LIKE_COUNT, audioDetail.likeCount);
            // The detail's own count goes in here. The first comment page later overwrites it with
            // its derived count.
            setBindingValue(KEY_COMMENT_COUNT, audioDetail.commentCount);
            setBindingValue(KEY_SHARE_COUNT, audioDetail.shareCount);

            PlayModel<IPlayable> audioPlayModel = GlobalPlayController.getInstance().getPlayModel();
            IPlayable lastAudioPlayable = audioPlayModel.getCurrentPlayable();

            // Same audio is already current: progress is restored either way, and the callback and
            // playing state are restored only if it is playing.
            if ((lastAudioPlayable instanceof AudioDetailPlayable)
                    && isLastPlayedAudioSameAsCurrentAudioDetail(lastAudioPlayable)) {
                AudioDetailPlayable audioDetailPlayable = (AudioDetailPlayable) lastAudioPlayable;
                // 上次播放的音频即为这次的音频
                if (audioPlayModel.isPlaying()) {
                    // 正在播放，则恢复播放进度的显示
                    GlobalPlayController.getInstance().addCallback(mAudioDetailPlayCallback);

                    // 启动播放态
                    fireEvent(VME_AUDIO_PLAY_STATE_CHANGED, true);
                }

                // 恢复音频播放进度
                updateAudioPlayingProgressWithPlayable(audioDetailPlayable);
            }
            else {
                // Another audio is current but idle, or nothing is current: the player switches to
                // this detail and starts it. Audio that is already playing is left alone.
                if (!audioPlayModel.isPlaying()) {
                    // 更改播放源
                    playCurrentAudio(audioPlayModel);
                }
            }

            fireEvent(VME_AUDIO_ARTICLE_LOADED, audioDetail);
        };
    }

    /**
     * Overwrites both the cached count and the bound count. Ignored until the detail is loaded.
     */
    private void updateCommentCount(int commentCount) {
        if (mAudioDetail != null) {
            mAudioDetail.commentCount = commentCount;
            setBindingValue(KEY_COMMENT_COUNT, commentCount);
        }
    }

    /**
     * Adds one for each published comment or reply; for example 4 becomes 5.
     */
    private void incrementCommentCount() {
        if (mAudioDetail != null) {
            mAudioDetail.commentCount++;
            setBindingValue(KEY_COMMENT_COUNT, mAudioDetail.commentCount);
        }
    }

    /**
     * Must be set before the first page load to take effect there. loadPage then reuses it instead
     * of requesting the detail.
     */
    public void setAudioDetail(AudioDetail articleDetail) {
        mAudioDetail = articleDetail;
    }

    /**
     * loadPage reads all three values, so this needs to run before the first page is loaded.
     */
    public void setAudioDetailIdAndJumpCommentId(long articleId, long jumpCommentId, int audioArticleType) {
        mAudioDetailId = articleId;
        mJumpCommentId = jumpCommentId;
        mAudioArticleType = audioArticleType;
    }

    /**
     * Valid means loaded with a positive id.
     */
    public boolean isAudioDetailValid() {
        return mAudioDetail != null && mAudioDetail.id > 0;
    }

    /**
     * Compares the author id with the logged-in user's id. Returns false while the detail or its
     * userInfo is missing.
     */
    public boolean isMyAudioArticle() {
        return mAudioDetail != null
                && mAudioDetail.userInfo != null
                && mAudioDetail.userInfo.userId == UserManager.getInstance().getUserId();
    }

    public long getAudioDetailId() {
        return mAudioDetailId;
    }

    public int getAudioArticleType() {
        return mAudioArticleType;
    }

    /**
     * Returns null until the detail is loaded.
     */
    public ShareInfo createArticleShareInfo() {
        return mAudioDetail != null ? ShareInfoFactory.fromAudio(mAudioDetail) : null;
    }

    /**
     * This method and statCommentClick send the same qe_type and qe_post_id pair, differing only
     * in the control name.
     */
    public void statShareClick() {
        Stat.controlHit("audio_detail", "audio_share")
                .put("qe_type", mAudioArticleType)
                .put("qe_post_id", mAudioDetailId)
                .send2();
    }

    public void statCommentClick() {
        Stat.controlHit("audio_detail", "audio_comment")
                .put("qe_type", mAudioArticleType)
                .put("qe_post_id", mAudioDetailId)
                .send2();
    }

    /**
     * Returns false when nothing is sent. That happens with no detail yet, where the like binding
     * is still set so the view follows the tap, or while a request is pending. The flag changes
     * before the request; the count changes only when the request succeeds.
     */
    public boolean likeAudioDetail(boolean isLike) {
        if (mAudioDetail == null) {
            setBindingValue(KEY_LIKE_STATE, isLike);
            return false;
        }

        // 避免重复提交
        if (mHasPendingLikeAction) {
            return false;
        }

        Stat.controlHit("audio_detail", "audio_like")
                .put("qe_type", mAudioArticleType)
                .put("qe_post_id", mAudioDetailId)
                .send2();
        mHasPendingLikeAction = true;

        // Optimistic flag update. The error handler sets it to the opposite value.
        mAudioDetail.isLiked = isLike ? 1 : 0;

        Observable<Response> likeResponse;
        // The server receives 1 for a like and -1 for an unlike.
        if (mAudioArticleType == AudioArticleType.NORMAL) {
            likeResponse = ApiClient.getInstance().getApiService()
                    .likeNormalAudioDetail(mAudioDetail.id, isLike ? 1 : -1);
        }
        else {
            likeResponse = ApiClient.getInstance().getApiService()
                    .likeCourseAudioDetail(mAudioDetail.id, isLike ? 1 : -1);
        }

        // The subscription is kept so onClearBindings can dispose it. Both handlers run on the
        // main thread.
        mDisposableList.add(likeResponse
                .compose(ResponseTransformers.checkSuccess())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                            mHasPendingLikeAction = false;
                            mAudioDetail.isLiked = isLike ? 1 : 0;
                            // The count moves by one in the chosen direction. For example, 10
                            // becomes 11 on a like and 9 on an unlike.
                            mAudioDetail.likeCount += (isLike ? 1 : -1);
                            setBindingValue(KEY_LIKE_COUNT, mAudioDetail.likeCount);
                            setBindingValue(KEY_LIKE_STATE, isLike);
                        },
                        throwable -> {
                            mHasPendingLikeAction = false;

                            // 反转赞的状态
                            mAudioDetail.isLiked = isLike ? 0 : 1;
                            setBindingValue(KEY_LIKE_STATE, mAudioDetail.isLiked == 1);
                            fireEvent(VME_OPERATION_RESULT, "出错了，请稍后重试");
                        }));

        return true;
    }

    /**
     * Reports the article with its own bizType and the current id, reading bizType from
     * mAudioDetail.
     */
    public void reportArticle(String reason) {
        report(mAudioDetail.bizType, mAudioDetailId, reason);
    }

    /**
     * Comments are always reported with the fixed bizType 8, whatever the article type.
     */
    public void reportComment(long articleId, String reason) {
        report(8, articleId, reason);
    }

    /**
     * Shared by article and comment reports. The view learns the outcome only through a
     * VME_OPERATION_RESULT message.
     */
    private void report(int bizType, long id, String reason) {
        ReportService reportService = new ReportService();
        mDisposableList.add(reportService.buildReportRequest(id, bizType, reason)
                .subscribe(response -> {
                            fireEvent(VME_OPERATION_RESULT, "举报成功");
                        },
                        throwable ->
                                fireEvent(VME_OPERATION_RESULT, "出错了，请稍后重试")));
    }

    /**
     * Bans by article id and bizType. On success the view gets a message and VME_BANDED. If the
     * global player holds this audio, it is released and AudioRoot is posted.
     */
    public void ban() {
        BanManager banManager = new BanManager();
        mDisposableList.add(banManager.banUser(mAudioDetailId, mAudioDetail.bizType)
                .subscribe(response -> {
                    fireEvent(VME_OPERATION_RESULT, "屏蔽成功");
                    fireEvent(VME_BANDED);

                    PlayModel<IPlayable> audioPlayModel = GlobalPlayController.getInstance().getPlayModel();
                    IPlayable curPlayable = audioPlayModel.getCurrentPlayable();
                    if (isLastPlayedAudioSameAsCurrentAudioDetail(curPlayable)) {
                        // 停止该音频的播放
                        audioPlayModel.release();
                        EventBus.getDefault().post(new AudioRoot());
                    }
                }, throwable -> fireEvent(VME_OPERATION_RESULT, "出错了，请稍后重试")));
    }

    /**
     * Undoes the constructor's EventBus registration, detaches the player callback and disposes
     * every kept subscription.
     */
    @Override
    protected void onClearBindings() {
        GlobalPlayController.getInstance().removeCallback(mAudioDetailPlayCallback);

        EventBus.getDefault().unregister(this);

        for (Disposable disposable : mDisposableList) {
            disposable.dispose();
        }
    }

    /**
     * A replyCommentId other than -1 marks a reply to an existing comment; -1 marks a top-level
     * comment.
     */
    @Override
    public void onPublishCommentSucceeded(PublishCommentViewModel.PublishCommentData requestBody, Comment newComment) {
        if (requestBody.replyCommentId != -1L) {
            // 二级回复

            Stat.customHit("audio_detail", "comment_suc")
                    .put("qe_type", mAudioArticleType)
                    .put("qe_post_id", mAudioDetailId)
                    .put("qe_comment_id", requestBody.replyCommentId)
                    .send2();

            // 清理原回复的草稿
            EditDraft.DEFAULT_DRAFT_ENGINE.deleteDraftAsync(getSubCommentDraftName(), requestBody.replyCommentId);

            // With a parent comment, the reply is inserted at requestBody.sourceType inside the
            // parent row's sub-comment list.
            if (requestBody.replyComment != null) {
                // Position of the parent in the bound top-level list. indexOf uses Comment
                // equality and gives -1 when the parent is absent.
                int parentPosition = getParentCommentPosition(requestBody.replyComment);
                setBindingValue("dataList", UpdateSingle.createUpdater(parentPosition,
                        KEY_SUB_COMMENT_LIST,
                        binding -> InsertSingle.create(requestBody.sourceType, newComment)));
            } else {
                // Without a parent, requestBody.sourceType is the replied-to top-level row. The
                // reply goes first both in its model list, which is created if null, and in the
                // bound sub list.
                setBindingValue("dataList", UpdateSingle.createUpdater(
                        requestBody.sourceType,
                        KEY_SUB_COMMENT_LIST,
                        (Comment parentComment) -> {
                            if (parentComment.subCommentList == null) {
                                parentComment.subCommentList = new ArrayList<>();
                            }

                            // Inserting into the model list keeps the parent's data in step with
                            // the row added to the bound sub list.
                            parentComment.subCommentList.add(0, newComment);
                            return PrependSingle.create(newComment);
                        }));
            }
        } else {
            // 一级评论

            Stat.customHit("audio_detail", "comment_suc")
                    .put("qe_type", mAudioArticleType)
                    .put("qe_post_id", mAudioDetailId)
                    .send2();

            // 清理一级评论草稿
            EditDraft.DEFAULT_DRAFT_ENGINE.deleteDraftAsync(getCommentDraftName(), mAudioDetailId);

            // New top-level comments appear first in the list.
            setBindingValue("dataList", PrependSingle.create(newComment));
        }

        // Runs for both replies and top-level comments, so the count includes replies.
        incrementCommentCount();

        fireEvent(VME_PUBLISH_COMMENT_SUCCEEDED);
    }

    /**
     * Looks up the parent in the current dataList binding. A null list or a missing parent gives
     * -1.
     */
    private int getParentCommentPosition(Comment parentComment) {
        List<Comment> commentList = (List<Comment>) getBindingValue("dataList");
        return commentList != null ? commentList.indexOf(parentComment) : -1;
    }

    /**
     * Top-level drafts use these names keyed by article id; reply drafts use the names below keyed
     * by the replied comment id.
     */
    public String getCommentDraftName() {
        return mAudioArticleType == AudioArticleType.NORMAL ? "audio_article" : "course_article";
    }

    public String getSubCommentDraftName() {
        return mAudioArticleType == AudioArticleType.NORMAL ? "audio_article_comment" : "course_article_comment";
    }

    @Override
    public void onPublishCommentFailed(PublishCommentViewModel.PublishCommentData data) {
        // The event fires even for null data. A draft is saved only when data is present, using
        // the same name and key that a later success deletes.
        fireEvent(VME_PUBLISH_COMMENT_FAILED, data);
        if (data != null) {
            if (data.replyCommentId != -1L) {
                // 二级回复

                EditDraft.DEFAULT_DRAFT_ENGINE.saveDraftAsync(getSubCommentDraftName(), data.replyCommentId, data.content);
            }
            else {
                // 一级评论
                EditDraft.DEFAULT_DRAFT_ENGINE.saveDraftAsync(getCommentDraftName(), mAudioDetailId, data.content);
            }
        }
    }

    @Override
    public void onLikeComment(Comment comment, int position, Comment parentComment) {
        // With the parent found, the comment at position inside that parent's sub list is
        // replaced. A null or unknown parent instead treats position as a top-level index.
        int parentPosition = getParentCommentPosition(parentComment);
        if (parentPosition != -1) {
            setBindingValue("dataList", UpdateSingle.createUpdater(
                    parentPosition,
                    KEY_SUB_COMMENT_LIST,
                    parentCommentBinding -> UpdateSingle.createValueAt(position, comment)));
        }
        else {
            setBindingValue("dataList", UpdateSingle.createValueAt(position, comment));
        }
    }

    @Override
    public void onPrepareToReplyToComment(Comment userOfCurrentComment, int position, Comment parentComment) {
        // Packs the reply target: the comment's id, its author nickname, its position and its
        // parent. onPublishCommentSucceeded later uses these to place the reply.
        fireEvent(VME_REPLY_COMMENT, new PublishCommentViewModel.PublishCommentData(
                mAudioArticleType,
                mAudioDetailId,
                userOfCurrentComment.id,
                userOfCurrentComment.fromUserInfo.nickName,
                position,
                parentComment));
    }

    @Override
    public void onPrepareToReportComment(Comment comment) {
        fireEvent(VME_PREPARE_TO_REPORT_COMMENT, comment);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFollowStatusUpdate(FollowEvent event) {
        // Applies follow changes posted from elsewhere, but only those for this article's author.
        if (event != null && mAudioDetail != null && event.userId == mAudioDetail.userInfo.userId) {
            mAudioDetail.userInfo.followStatus = event.status;
            setBindingValue(KEY_FOLLOW_STATUS, mAudioDetail.userInfo.followStatus);
        }
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        super.onDestroy(owner);

        // On leaving, AudioRoot is posted only if the user paused here and the player still holds
        // this audio. The bizType check reads mAudioDetail.
        if (mClickPauseOnThisPage) {
            // 只有在本页点击了暂停的，退出时才处理
            IPlayable curPlayable = GlobalPlayController.getInstance().getPlayModel().getCurrentPlayable();
            if (curPlayable instanceof AudioDetailPlayable) {
                AudioDetailPlayable audioDetailPlayable = (AudioDetailPlayable) curPlayable;
                if (audioDetailPlayable.getAudioPostId() == mAudioDetailId
                        && audioDetailPlayable.getAudioBizType() == mAudioDetail.bizType) {
                    EventBus.getDefault().post(new AudioRoot());
                }
            }
        }

    }

    private boolean isLastPlayedAudioSameAsCurrentAudioDetail(IPlayable play) {
        // A match needs an AudioDetailPlayable whose post id and bizType both equal the loaded
        // detail's. It is false for null, for other playable types and before the detail loads.
        return (play instanceof AudioDetailPlayable)
                && (mAudioDetail != null
                && (((AudioDetailPlayable)play).getAudioPostId() == mAudioDetail.id)
                && (((AudioDetailPlayable)play).getAudioBizType() == mAudioDetail.bizType));
    }

    /**
     * Forwards player callbacks to handlers after narrowing the playable to AudioDetailPlayable,
     * or null for other types. The shared helpers below ignore any audio that is not this detail.
     */
    private class PlayCallback implements PlayModel.Callback
    {

        @Override
        public void onAudioSessionId(int sessionId) {
            //do nothing
        }

        @Override
        public void onPause(IPlayable playable) {
            handlePause(asAudioDetailPlayable(playable));
        }

        @Override
        public void onPlay(IPlayable playable) {
            handlePlay(asAudioDetailPlayable(playable));
        }

        @Override
        public void onStop(IPlayable playable) {
            handleStop(asAudioDetailPlayable(playable));
        }

        @Override
        public void onQueryInfo(PlayStatus playStatus) {
            //do nothing
        }

        @Override
        public void onPlayEnd(IPlayable playable) {
            handlePlayEnd(asAudioDetailPlayable(playable));
        }

        @Override
        public void onProgress(IPlayable playable) {
            handleProgress(asAudioDetailPlayable(playable));
        }

        @Override
        public void onKicked(IPlayable playable) {
            handleKicked(asAudioDetailPlayable(playable));
        }

        @Override
        public void onLoadStart(IPlayable playable) {
            handleLoadStart(asAudioDetailPlayable(playable));
        }

        @Override
        public void onLoadEnd(IPlayable playable) {
            handleLoadEnd(asAudioDetailPlayable(playable));
        }

        @Override
        public void onLoadError(IPlayable playable) {
            handleLoadError(asAudioDetailPlayable(playable));
        }

        private AudioDetailPlayable asAudioDetailPlayable(IPlayable playable) {
            return playable instanceof AudioDetailPlayable ? (AudioDetailPlayable) playable : null;
        }

        /**
         * Pause, play, stop and end each refresh progress and play state; progress ticks refresh
         * progress only.
         */
        public void handlePause(AudioDetailPlayable play) {
            updateAudioPlayingProgressWithPlayable(play);

            notifyPlayStateChanged(play);
        }

        public void handlePlay(AudioDetailPlayable play) {
            updateAudioPlayingProgressWithPlayable(play);

            notifyPlayStateChanged(play);
        }

        public void handleStop(AudioDetailPlayable play) {
            // 更新进度
            updateAudioPlayingProgressWithPlayable(play);

            notifyPlayStateChanged(play);
        }

        public void handlePlayEnd(AudioDetailPlayable play) {
            updateAudioPlayingProgressWithPlayable(play);

            notifyPlayStateChanged(play);
        }

        public void handleProgress(AudioDetailPlayable play) {
            updateAudioPlayingProgressWithPlayable(play);
        }

        private void notifyPlayStateChanged(AudioDetailPlayable playable) {
            // Fires the player's current isPlaying value rather than a value implied by the
            // callback, and only for this detail's audio.
            PlayModel<IPlayable> audioPlayModel = GlobalPlayController.getInstance().getPlayModel();
            boolean lastAudioPlayIsCurDetail = isLastPlayedAudioSameAsCurrentAudioDetail(playable);
            if (lastAudioPlayIsCurDetail) {
                fireEvent(VME_AUDIO_PLAY_STATE_CHANGED, audioPlayModel.isPlaying());
            }
        }

        public void handleKicked(AudioDetailPlayable play) {
            if (play == null || play.getAudioPostId() != mAudioDetailId || play.getAudioBizType() != mAudioDetail.bizType) {
                return;
            }
        }

        public void handleLoadStart(AudioDetailPlayable play) {}

        public void handleLoadEnd(AudioDetailPlayable play) {}

        public void handleLoadError(AudioDetailPlayable play) {}
    }

    public boolean isAudioDetailDeleted() {
        return mIsAudioDetailDeleted;
    }

    /**
     * Turns percent progress into elapsed time; for example, duration 180000 at progress 50.0
     * gives 90000. The duration bindings are also refreshed from the playable, replacing the
     * values taken from the detail.
     */
    private void updateAudioPlayingProgressWithPlayable(AudioDetailPlayable play) {
        if (!isLastPlayedAudioSameAsCurrentAudioDetail(play)) {
            return;
        }

        double progress = play.progress();
        long playTimeInMs = (long) (play.duration() * progress / 100);

        setBindingValue(KEY_AUDIO_DURATION_TEXT, "/" + TimeFormatUtil.formatMinutesSeconds(play.duration()));
        setBindingValue(KEY_AUDIO_DURATION_IMAGE, play.duration());
        setBindingValue(KEY_AUDIO_PLAY_PROGRESS_TEXT, TimeFormatUtil.formatMinutesSeconds(playTimeInMs));
        setBindingValue(KEY_AUDIO_PLAY_PROGRESS_IMAGE, playTimeInMs);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onArticlePublishing(PublishArticleEvent event) {
        // Matched against the local id. After a successful publish the id is replaced, so later
        // events must carry the new one.
        if (event.localArticleId != mAudioDetailId) {
            // 只关心当前文章的发布状态
            return;
        }
        int state = event.articlePublishInfo.state;
        switch (state) {
            // Branch 6 fires the success message and adopts the server's id, while branch 7 fires
            // the failure message; both fire VME_PUBLISH_AUDIO_ARTICLE_FINISH.
            case 6:
                PlayModel<IPlayable> audioPlayModel = GlobalPlayController.getInstance().getPlayModel();
                IPlayable curPlayable = audioPlayModel.getCurrentPlayable();
                if (curPlayable != null && isLastPlayedAudioSameAsCurrentAudioDetail(curPlayable)) {
                    AudioDetailPlayable audioDetailPlayable = (AudioDetailPlayable) curPlayable;
                    // 正在播放的即为当前音频
                    audioDetailPlayable.setAudioDetail(mAudioDetail);
                    audioDetailPlayable.setAudioPostId(event.article.id);
                }

                // Both the field and the cached detail switch to the server id, so later loads,
                // likes, stats and reports use it.
                mAudioDetailId = event.article.id;
                mAudioDetail.id = event.article.id;

                fireEvent(VME_OPERATION_RESULT, "发布成功");
                fireEvent(VME_PUBLISH_AUDIO_ARTICLE_FINISH, event.article);

                break;
            case 7:
                fireEvent(VME_OPERATION_RESULT, "发布失败");
                fireEvent(VME_PUBLISH_AUDIO_ARTICLE_FINISH, event.article);
                break;
            default:
                // Do nothing
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShareSucceeded(ShareEvent event) {
        // Only a result of 1 for this article's type and id raises the share count, by one per
        // event.
        if (event.result != 1
                || event.bizType != mAudioArticleType
                || mAudioDetail == null
                || event.bizId != mAudioDetailId) {
            return;
        }

        // 更新分享数
        mAudioDetail.shareCount++;
        setBindingValue(KEY_SHARE_COUNT, mAudioDetail.shareCount);
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        // Skipped while no positive article id is set.
        if (mAudioDetailId > 0) {
            ContentLoader.getInstance().loadContent(mAudioArticleType, mAudioDetailId, 0, 0f);
        }
    }
}
