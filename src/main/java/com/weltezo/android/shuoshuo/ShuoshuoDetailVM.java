/*
 * Drives the detail page for one shuoshuo item, exposing its like count, comment count, background
 * image, parsed subtitle, upload state and current barrage as Property fields for the view to
 * bind. setData must be called first, because the click, page and event handlers all read
 * mShuoshuoInfo. For items that are not uploads, setData loads barrage pages through
 * BarrageListModel and hands them to a BarrageScheduler, which calls present back for each
 * barrage. Every subscription goes into one CompositeDisposable. The constructor registers on
 * EventBus, and onDestroy unregisters, disposes the subscriptions and unbinds each property.
 */
package com.weltezo.android.shuoshuo;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import com.au.beldelix.check.Preconditions;
import com.au.beldelix.collection.CollectionUtil;
import com.au.vm.Property;
import com.weltezo.android.lib.lrc.Lyric;
import com.weltezo.android.lib.lrc.LrcParser;
import com.weltezo.android.model.BarrageListModel;
import com.weltezo.android.polo.Barrage;
import com.weltezo.android.polo.ShuoshuoComment;
import com.weltezo.android.polo.ShuoshuoInfo;
import com.weltezo.android.shuoshuo.event.DeleteShuoshuoEvent;
import com.weltezo.android.util.ToastUtil;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.ListData;
import com.draratro.android.http.Response;
import com.draratro.android.log.AppLogger;
import com.draratro.android.stat.StatEventBuilder;
import com.melbelio.easylib.base.vm.BaseViewModel;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements BarragePresenter so the scheduler built with this instance can hand each due barrage
 * back to present.
 */
public class ShuoshuoDetailVM extends BaseViewModel implements BarrageScheduler.BarragePresenter {
    public static final int UPLOAD_STATE_FAILED = 2;
    public static final int UPLOAD_STATE_NONE = 0;
    public static final int UPLOAD_STATE_UPLOADING = 1;
    private static final int PAUSE_BY_KICKED = 1;
    private static final int PAUSE_BY_MANUALLY = 0;
    private boolean mCurrentPageSelected;
    /**
     * The starting value -1 matches neither PAUSE_BY_MANUALLY (0) nor PAUSE_BY_KICKED (1).
     */
    private int mPauseReason = -1;
    private BarrageScheduler mBarrageScheduler = new BarrageScheduler(this);
    private BarrageListModel mBarrageListModel = new BarrageListModel();
    /**
     * Every async load, like request and subtitle parse is added here, so a single dispose in
     * onDestroy cancels them together.
     */
    private final CompositeDisposable mDisposables = new CompositeDisposable();

    ShuoshuoInfo mShuoshuoInfo;

    Property<Integer> mUploadState = new Property<>(UPLOAD_STATE_NONE);
    Property<Integer> mProgress = new Property<>(0);
    Property<Integer> mLikeNum = new Property<>(0);
    Property<Integer> mCommentNum = new Property<>(0);
    Property<Barrage> mBarrage = new Property<>(null);
    Property<String> mBgImgUrl = new Property<>(null);
    Property<Lyric> mSubtitle = new Property<>(null);

    private int myLastReplyType;
    private ShuoshuoComment myLastReplyComment;

    public ShuoshuoDetailVM(Application application) {
        super(application);
        EventBus.getDefault().register(this);
    }

    public void setData(ShuoshuoInfo shuoshuoInfo) {
        mShuoshuoInfo = shuoshuoInfo;
        Preconditions.checkArgument(mShuoshuoInfo != null);

        // An item still uploading only switches to the uploading state; barrage loading by
        // publishId happens only for ordinary items.
        if (mShuoshuoInfo instanceof UploadShuoshuoInfo) {
            registerUploadListener(((UploadShuoshuoInfo) mShuoshuoInfo));

            mUploadState.set(UPLOAD_STATE_UPLOADING);
        } else {
            mUploadState.set(UPLOAD_STATE_NONE);



            mBarrageListModel.setPublishId(shuoshuoInfo.publishId);
            // The first barrage page is delivered on the main thread and queued to the scheduler;
            // load errors are swallowed by the empty handler.
            mDisposables.add(mBarrageListModel.load().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(listDataConsumer(), e -> {
            }));
        }

        // Negative counts are clamped, e.g. a likeNum of -1 shows as 0.
        mLikeNum.set(Math.max(0, shuoshuoInfo.likeNum));
        mCommentNum.set(Math.max(0, shuoshuoInfo.replyNum));

        //清除之前播放位置的弹幕。
        mBarrage.set(null);


        mBgImgUrl.set(mShuoshuoInfo.bgImageUrl());


        if (!TextUtils.isEmpty(shuoshuoInfo.subtitle)) {
            // Parsing runs on the io scheduler and the result is set on the main thread; a parse
            // error sets the subtitle to null instead of keeping the previous item's lines.
            mDisposables.add(io.reactivex.Observable.fromCallable((Callable<Lyric>) () -> new LrcParser().parse(shuoshuoInfo.subtitle, true))
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(lines -> mSubtitle.set(lines), e -> mSubtitle.set(null)));
        } else {
            mSubtitle.set(null);
        }

    }

    /**
     * Shared by load and loadMore, so every page goes into the same scheduler queue; pages that
     * CollectionUtil reports empty are skipped.
     */
    private Consumer<ListData<Barrage>> listDataConsumer() {
        return listData -> {
            if (!CollectionUtil.isEmpty(listData.list))
                mBarrageScheduler.enqueue(listData.list);
        };
    }

    /**
     * Called both by the scheduler and by onCommentPanelHide for the user's own reply, so both
     * paths publish through mBarrage.
     */
    @Override
    public void present(Barrage barrage) {
        AppLogger.info("ShuoshuoDetail present barrage, comment id:%d", barrage.commentId);

        mBarrage.set(barrage);


        //预载更多的弹幕到缓冲队列。
        if (mBarrageScheduler.isLastShown() && mBarrageListModel.hasMore()) {
            mDisposables.add(mBarrageListModel.loadMore().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(listDataConsumer(), e -> {
            }));
        }
    }

    /**
     * True only when the given barrage is the scheduler's current one.
     */
    boolean isLastBarrage(Barrage barrage) {
        return mBarrageScheduler.isCurrent(barrage);
    }

    private void registerUploadListener(UploadShuoshuoInfo uploadShuoshuoInfo) {
    }

    private void handleUploadFailed() {
        mUploadState.set(UPLOAD_STATE_FAILED);
    }

    void onPlayPauseClick(Object obj) {
    }

    void onLikeClick(Object obj) {
        //只能喜欢一次。
        if (!mShuoshuoInfo.isLiked()) {
            controlHit("speak_like").send();

            mDisposables.add(likeShuoshuo(mShuoshuoInfo.publishId, 1).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(response -> {
                if (response.isOK()) {
                    mShuoshuoInfo.updateLikeStatus(true);
                    // Adds one to the displayed count, e.g. 12 becomes 13, without reloading the
                    // item.
                    mLikeNum.set(mLikeNum.get() + 1);
                } else {
                    ToastUtil.showShortText(response.fullErrorMsg());
                }
            }, e2 -> {
                ToastUtil.showShortText("发生未知错误:" + e2.getMessage());
            }));
        }
    }

    /**
     * The action value is sent as given (onLikeClick passes 1), and the request is subscribed on
     * the io scheduler.
     */
    public io.reactivex.Observable<Response> likeShuoshuo(int sid, int action) {
        return ApiClient.getInstance().getApiService().likeShuoshuo(sid, action).subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    void onCommentPanelHide() {
        resumePlayingAutomatically();

        // The stored reply is shown once as a barrage marked mine with its reply type, then
        // cleared so a later panel hide does not show it again.
        if (myLastReplyComment != null) {
            Barrage barrage = Barrage.fromShuoshuoComment(myLastReplyComment);
            barrage.mine = true;
            barrage.replyType = myLastReplyType;

            present(barrage);
            myLastReplyComment = null;
        }

    }

    /**
     * Keeps the reply until the comment panel hides, and counts it right away on both the item and
     * the displayed comment number.
     */
    void setMyLastReplyComment(ShuoshuoComment myLastReplyComment, int replyType) {
        this.myLastReplyComment = myLastReplyComment;
        this.myLastReplyType = replyType;

        mShuoshuoInfo.replyNum++;
        mCommentNum.set(mCommentNum.get() + 1);
    }

    /**
     * 页面被选中时调用。
     */
    public void onPageSelected() {
        mCurrentPageSelected = true;

        AppLogger.info("ShuoshuoDetail,onPageSelected,start to play %d, %s", mShuoshuoInfo.publishId, this);


        //该说说已经被删除，使用提示窗提示一下。
        if (mShuoshuoInfo != null && mShuoshuoInfo.isDeleted()) {
            ToastUtil.showShortText("该说说已被删除.");
            return;
        }

    }

    public void onPageUnselected() {
        mCurrentPageSelected = false;
    }

    /**
     * Does nothing unless the page is selected, and only shows the deleted toast for removed
     * items.
     */
    private void resumePlayingAutomatically() {
        if (!mCurrentPageSelected) {
            return;
        }

        if (mShuoshuoInfo.isDeleted()) {
            ToastUtil.showShortText("该说说已被删除.");
            return;
        }

    }

    private void seekToPreviousPos(int progressValue) {
        // Values outside 0 to 100 reset to 0, e.g. 150 becomes 0 while 100 is kept.
        if (progressValue < 0 || progressValue > 100) progressValue = 0;

        mProgress.set(progressValue);

        AppLogger.debug("seek to progress:%d", progressValue);
    }

    /**
     * Runs on the main thread; only a matching publishId marks this item deleted, which later page
     * selection and resume then report.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteShuoshuo(DeleteShuoshuoEvent deleteShuoshuoEvent) {
        if (deleteShuoshuoEvent.publishId == mShuoshuoInfo.publishId) {
            mShuoshuoInfo.isDeleted = 1;
        }
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        super.onDestroy(owner);

        // Disposing first stops pending callbacks from setting properties that are about to be
        // unbound.
        mDisposables.dispose();

        EventBus.getDefault().unregister(this);

        mLikeNum.unbindAll();
        mCommentNum.unbindAll();
        mBarrage.unbindAll();
        mBgImgUrl.unbindAll();
        mUploadState.unbindAll();
        mProgress.unbindAll();
        mSubtitle.unbindAll();
    }

    /**
     * Every event carries the speak id; the topic id is added only when hashTagId is not -1.
     */
    StatEventBuilder.StatBuilder controlHit(@NonNull String eventName) {
        StatEventBuilder.StatBuilder statBuilder = StatEventBuilder.create("speak_detail", eventName)
                .param("qe_speak_id", mShuoshuoInfo.publishId);

        if (mShuoshuoInfo.hashTagId() != -1)
            statBuilder.param("qe_topic_id", mShuoshuoInfo.hashTagId());

        return statBuilder;
    }

}
