/*
 * Abstract base view model for feed lists of ContentItem kept under the "dataList" binding key: it
 * turns row view events into navigation events, handles ban, report and row deletion, and keeps
 * one audio row in sync with the global player. The play callback, the play/pause handler and
 * tryToMatchPlayingItem share two fields, the tracked playable and its row; callbacks act only
 * when the reported playable matches the tracked one, and then push playing state and duration
 * into that row by index. The constructor registers with EventBus and the global play controller,
 * and onDestroy undoes both. Subclasses supply pageName, which tags every stat call here, and may
 * override the placeholder list, tag formatting and QA navigation.
 */
package com.draratro.android.module.home.viewmodel;

import android.annotation.SuppressLint;
import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.DeleteSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.au.callevex.PlayStatus;
import com.au.beldelix.collection.CollectionUtil;
import com.au.beldelix.scheduling.Asserts;
import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.report.ReportService;
import com.weltezo.android.util.ToastUtil;
import com.draratro.android.MainActivity;
import com.draratro.android.article.cache.ArticleWebViewManager;
import com.draratro.android.audio.AudioRoot;
import com.draratro.android.audio.pojo.AudioDetailPlayable;
import com.draratro.android.ban.BanManager;
import com.draratro.android.base.ListPageViewModel;
import com.draratro.android.http.Response;
import com.draratro.android.log.AppLogger;
import com.draratro.android.module.vote.event.VoteIdInfo;
import com.draratro.android.module.vote.pojo.VoteContentItem;
import com.draratro.android.player.IPlayable;
import com.draratro.android.player.PlayModel;
import com.draratro.android.player.global.GlobalPlayController;
import com.draratro.android.player.global.SingleItemPlayList;
import com.draratro.android.pojo.ArticleContentItem;
import com.draratro.android.pojo.AudioArticleContentItem;
import com.draratro.android.pojo.ContentItem;
import com.draratro.android.stat.ContentStat;
import com.melbelio.easylib.manager.ActivityManager;

import io.reactivex.functions.Consumer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Description: 文章列表的ViewModel
 */
public abstract class ArticleListViewModel extends ListPageViewModel<ContentItem> {
    public static final String COVER_1_URL = "cover_1_url";
    public static final String COVER_2_URL = "cover_2_url";
    public static final String COVER_3_URL = "cover_3_url";

    public static final String VM_EVENT_ITEM_NAV_TO_ARTICLE = "vm_event_item_nav_to_article";
    public static final String VM_EVENT_ITEM_NAV_ARTICLE_COMMENT =
            "vm_event_item_nav_article_comment";
    public static final String VM_EVENT_ITEM_NAV_TO_USER = "vm_event_item_nav_to_user";
    public static final String VM_EVENT_ITEM_NAV_TO_QUESTION_ANSWER =
            "vm_event_item_nav_to_question_answer";
    public static final String VM_EVENT_ITEM_NAV_TO_AUDIO_COURSE =
            "vm_event_item_nav_to_audio_course";
    public static final String VM_EVENT_ITEM_NAV_TO_AUDIO_ARTICLE =
            "vm_event_item_nav_to_audio_article";
    public static final String VM_EVENT_ITEM_NAV_TO_QA = "vm_event_item_nav_to_qa";
    public static final String VM_EVENT_ITEM_NAV_TO_VOTE = "vm_event_item_nav_to_vote";
    public static final String VM_EVENT_ITEM_NAV_TO_TAG = "vm_event_item_nav_to_tag";
    public static final String VM_EVENT_ITEM_NAV_TO_AD = "vm_event_item_nav_to_ad";
    public static final String VM_EVENT_ITEM_POPUP_REPORT_DIALOG =
            "vm_event_item_popup_report_dialog";

    public static final String VIEW_EVENT_CLICK_ITEM = "view_event_click_item";

    /**
     * Playable of the audio row this list is tracking; set together with
     * mCurrentPlayingContentItem by the play/pause handler and tryToMatchPlayingItem, and cleared
     * together with it by resetCurrentPlaying.
     */
    private AudioDetailPlayable mCurrentPlayable;
    /**
     * The row object holding mCurrentPlayable; its position is found again with indexOf on every
     * update rather than stored, so it stays correct after inserts or deletions.
     */
    private ContentItem mCurrentPlayingContentItem;
    /**
     * Listener added to the global player in the constructor; every playback event is cast to
     * AudioDetailPlayable and ignored unless it refers to the same audio as mCurrentPlayable.
     */
    private PlayModel.Callback<AudioDetailPlayable> mPlayCallback =
            new PlayModel.Callback() {
        @Override
        public void onLoadStart(IPlayable playable) {
            onLoadStartHandled((AudioDetailPlayable) playable);
        }

        @Override
        public void onLoadEnd(IPlayable playable) {
            onLoadEndHandled((AudioDetailPlayable) playable);
        }

        @Override
        public void onLoadError(IPlayable playable) {
            resetOnLoadError((AudioDetailPlayable) playable);
        }

        @Override
        public void onPlay(IPlayable playable) {
            updateStatusOnPlay((AudioDetailPlayable) playable);
        }

        @Override
        public void onPause(IPlayable playable) {
            updateStatusOnPause((AudioDetailPlayable) playable);
        }

        @Override
        public void onStop(IPlayable playable) {
            resetOnStop((AudioDetailPlayable) playable);
        }

        @Override
        public void onProgress(IPlayable playable) {
            updateDurationOnProgress((AudioDetailPlayable) playable);
        }

        @Override
        public void onPlayEnd(IPlayable playable) {
            resetOnPlayEnd((AudioDetailPlayable) playable);
        }

        @Override
        public void onKicked(@Nullable IPlayable playable) {
            resetOnKicked((AudioDetailPlayable) playable);
        }

        @Override
        public void onQueryInfo(PlayStatus status) {

        }

        @Override
        public void onAudioSessionId(int sessionId) {

        }

        public void updateStatusOnPause(AudioDetailPlayable playable) {
            if (AudioDetailPlayable.sameAudio(mCurrentPlayable, playable)) {
                updatePlayingStatus();
            }
        }

        // When nothing is tracked yet, for example because playback began on another screen, the
        // current list is searched for the row of the playing audio before the match check, so
        // that row can start showing its state.
        public void updateStatusOnPlay(AudioDetailPlayable playable) {
            if (mCurrentPlayable == null) {
                List<ContentItem> value = getValue("dataList");
                tryToMatchPlayingItem(value);
            }

            if (AudioDetailPlayable.sameAudio(mCurrentPlayable, playable)) {
                updatePlayingStatus();
            }
        }

        public void resetOnStop(AudioDetailPlayable playable) {
            if (AudioDetailPlayable.sameAudio(mCurrentPlayable, playable)) {
                resetCurrentPlaying();
            }
        }

        // Only the duration binding is refreshed on progress; the playing flag is left alone until
        // a play or pause event.
        public void updateDurationOnProgress(AudioDetailPlayable playable) {
            if (AudioDetailPlayable.sameAudio(mCurrentPlayable, playable)
                    && mCurrentPlayingContentItem != null) {
                List<ContentItem> dataList = getValue("dataList");
                int index = dataList.indexOf(mCurrentPlayingContentItem);
                updatePlayingDuration(index);
            }
        }

        public void resetOnPlayEnd(AudioDetailPlayable playable) {
            if (AudioDetailPlayable.sameAudio(mCurrentPlayable, playable)) {
                resetCurrentPlaying();
            }
        }

        public void resetOnLoadError(AudioDetailPlayable playable) {
            if (AudioDetailPlayable.sameAudio(mCurrentPlayable, playable)) {
                resetCurrentPlaying();
            }
        }

        public void resetOnKicked(@Nullable AudioDetailPlayable playable) {
            if (AudioDetailPlayable.sameAudio(mCurrentPlayable, playable)) {
                resetCurrentPlaying();
            }
        }

        public void onLoadStartHandled(AudioDetailPlayable playable) { }

        public void onLoadEndHandled(AudioDetailPlayable playable) { }
    };

    /**
     * The row is updated first, while both fields are still set, because updatePlayingStatus does
     * nothing once mCurrentPlayingContentItem is null.
     */
    private void resetCurrentPlaying() {
        updatePlayingStatus();
        mCurrentPlayable = null;
        mCurrentPlayingContentItem = null;
    }

    /**
     * Writes the playable's playing() result into the row's "audio_playing" binding, then its
     * duration. Any Throwable from the lookup or the binding update is logged at debug level and
     * swallowed, so a player callback never throws out of here.
     */
    private void updatePlayingStatus() {
        try {
            if (mCurrentPlayingContentItem != null) {
                List<ContentItem> list = getValue("dataList");
                int index = list.indexOf(mCurrentPlayingContentItem);
                setBindingValue("dataList", UpdateSingle.createUpdater(index, "audio_playing",
                        o -> mCurrentPlayable.playing()));
                updatePlayingDuration(index);

            }
        } catch (Throwable e) {
            AppLogger.d(Log.getStackTraceString(e));
        }
    }

    /**
     * The updater hands the whole playable to the "audio_duration" binding of the row at index.
     */
    private void updatePlayingDuration(int index) {
        setBindingValue("dataList", UpdateSingle.createUpdater(index, "audio_duration",
                o -> mCurrentPlayable));
    }

    public ArticleListViewModel(Application application) {
        super(application);
        // Both registrations here are paired with unregistrations in onDestroy; leaving either out
        // would keep this view model reachable after its screen is gone.
        EventBus.getDefault().register(this);
        registerViewEventHandlers();

        GlobalPlayController.getInstance().addCallback(mPlayCallback);
    }

    /**
     * Returns 0 when no list is bound yet instead of failing on null.
     */
    public int getCount() {
        List value = getBindingValue("dataList");
        return value != null ? value.size() : 0;
    }

    protected void registerViewEventHandlers() {
        bindListItemViewEventHandler(VIEW_EVENT_CLICK_ITEM,
                (ListItemViewEventHandler<ContentItem>) (view, position, value, eventName, extraValues) -> {
                    // Only rows with itemType 0 navigate; isPlaceHolder treats any other itemType
                    // as a placeholder row.
                    if (value.itemType() == 0) {
                        ContentStat.postClick(value, pageName());
                        // Each known contentType maps to one navigation event, e.g. contentType 7
                        // fires VM_EVENT_ITEM_NAV_TO_ARTICLE; type 9 goes through fireNavToQAEvent
                        // so subclasses can also use the position.
                        switch (value.contentType) {
                            case 7:
                                fireEvent(VM_EVENT_ITEM_NAV_TO_ARTICLE, value);
                                break;
                            case 10:
                                fireEvent(VM_EVENT_ITEM_NAV_TO_QUESTION_ANSWER, value);
                                break;
                            case 13:
                                fireEvent(VM_EVENT_ITEM_NAV_TO_AUDIO_ARTICLE, value);
                                break;
                            case 14:
                                fireEvent(VM_EVENT_ITEM_NAV_TO_AUDIO_COURSE, value);
                                break;
                            case 9:
                                fireNavToQAEvent(value, position);
                                break;
                            case 11:
                                fireEvent(VM_EVENT_ITEM_NAV_TO_VOTE, value);
                                break;
                            case 15:
                                fireEvent(VM_EVENT_ITEM_NAV_TO_AD, value);
                                break;
                            default:
                                // An unknown type trips the assertion and the user sees a short
                                // toast instead of a navigation.
                                Asserts.assertTrue(false, "不支持的卡片类型:" + value.contentType);
                                ToastUtil.showShortText("暂不支持该卡片的跳转");
                                break;
                        }
                    }
                });

        bindListItemViewEventHandler("view_event_avatar_click",
                (ListItemViewEventHandler<ContentItem>) (view, position, value, eventName, extraValues) -> {
                    ContentStat.userClick(value, pageName());
                    fireEvent(VM_EVENT_ITEM_NAV_TO_USER, value);
                });

        bindListItemViewEventHandler("view_event_play_pause_click",
                (ListItemViewEventHandler<ContentItem>) (view, position, item, eventName, extraValues) -> {
                    // Taps on rows that are not audio are ignored.
                    if (!item.isAudio()) {
                        return;
                    }

                    PlayModel<IPlayable> globalPlayModel =
                            GlobalPlayController.getInstance().getPlayModel();

                    // A different row is tapped when nothing is tracked or when postId or
                    // contentType differ from the tracked playable; any audio already tracked is
                    // released before the new row and its playable are adopted.
                    if (mCurrentPlayable == null
                            || item.postId() != mCurrentPlayable.getAudioPostId()
                            || item.contentType != mCurrentPlayable.getAudioBizType()) {
                        if (mCurrentPlayable != null) {
                            globalPlayModel.release();
                        }
                        mCurrentPlayingContentItem = item;
                        // Audio rows are expected to be AudioArticleContentItem, since the cast
                        // takes the playable from the row itself.
                        mCurrentPlayable = ((AudioArticleContentItem) item).getPlayable();
                    }

                    // The playback stat is posted only when the tap happens while the audio is not
                    // playing.
                    if (!mCurrentPlayable.playing()) {
                        ContentStat.audioPlayback(item, pageName());
                    }

                    GlobalPlayController.getInstance().getPlayModel().play2(mCurrentPlayable);

                    // 播放中时,设置它的播放列表
                    if (mCurrentPlayable.playing()) {
                        // The play list is set only when the audio is playing after the play2
                        // call, and it holds just this one playable.
                        GlobalPlayController.getInstance().setPlayList(
                                new SingleItemPlayList(mCurrentPlayable), MainActivity.class.getName());
                    }

                });

        bindListItemViewEventHandler("view_event_menu_click",
                (view, position, value, eventName, extraValues) ->
                        fireEvent(VM_EVENT_ITEM_POPUP_REPORT_DIALOG, value));
    }

    public void setPlaceHolderList() {
        setValue("dataList", getDefaultContentItemList());
    }

    protected void fireNavToQAEvent(ContentItem item, int position) {
        fireEvent(VM_EVENT_ITEM_NAV_TO_QA, item);
    }

    /**
     * Preloads web content for article rows in the inclusive range first..last, with last clamped
     * to the list size; e.g. first=3, last=9 on a list of 8 gives indexes 3 to 7. Only contentType
     * 7 rows are preloaded, and first must not be negative.
     */
    public void preLoadArticles(int first, int last) {
        List<ContentItem> dataList = getBindingValue("dataList");
        last = Math.min(last + 1, dataList.size());
        for (int i = first; i < last; i++) {
            ContentItem item = dataList.get(i);
            if (item.contentType() == 7) {
                ArticleWebViewManager.getInstance().preloadArticle(item.postId());
            }
        }
    }

    /**
     * 获取占位图数据
     */
    public List<ContentItem> getDefaultContentItemList() {
        return Collections.emptyList();
    }

    /**
     * 如果焦点项在当前列表中,无论是否播放中!
     *
     * @param dataList 当前列表
     * @return 如果匹配,返回true, 否则false
     */
    private boolean tryToMatchPlayingItem(List<ContentItem> dataList) {
        // The row is matched on postId and contentType against whatever the global player holds;
        // on a match the global playable is attached to the row, so the row and the player share
        // one object.
        IPlayable playable = GlobalPlayController.getInstance().getPlayModel().getCurrentPlayable();
        if (!(playable instanceof AudioDetailPlayable)) {
            return false;
        }

        AudioDetailPlayable audioPlayable = (AudioDetailPlayable) playable;
        long focusPostId = audioPlayable.getAudioPostId();
        int focusAudioTagType = audioPlayable.getAudioBizType();
        ContentItem foundItem =
                CollectionUtil.find(dataList, item -> item.postId() == focusPostId
                        && item.contentType == focusAudioTagType);

        if (foundItem != null) {
            mCurrentPlayingContentItem = foundItem;
            mCurrentPlayable = audioPlayable;
            ((AudioArticleContentItem) mCurrentPlayingContentItem).setPlayable(mCurrentPlayable);

            return true;
        }

        return false;
    }

    @Override
    protected void onRefreshList(List<ContentItem> result) {
        // The old row reference is dropped because the refreshed list holds new objects, while
        // mCurrentPlayable is kept so the same audio can be matched again below.
        super.onRefreshList(result);
        mCurrentPlayingContentItem = null;
        if (tryToMatchPlayingItem(result)) {
            updatePlayingStatus();
        }
    }

    /**
     * Negative indexes are ignored, which covers an indexOf miss from ban. When the deleted row is
     * the tracked one and the global player still holds the same audio, playback is stopped before
     * the row is removed.
     */
    protected void deleteContentItem(int index) {
        if (index < 0) {
            return;
        }

        if (mCurrentPlayingContentItem != null) {
            List<ContentItem> dataList = getValue("dataList");
            int focusIndex =
                    dataList.indexOf(mCurrentPlayingContentItem);
            if (focusIndex == index) {
                // 停止并抽离当前音频
                IPlayable playModel =
                        GlobalPlayController.getInstance().getPlayModel().getCurrentPlayable();
                if (mCurrentPlayable != null
                        && playModel instanceof AudioDetailPlayable
                        && AudioDetailPlayable.sameAudio(mCurrentPlayable,
                                (AudioDetailPlayable) playModel)) {

                    stopAudio();
                }
            }
        }

        // 删除item
        setBindingValue("dataList", DeleteSingle.deleteAt(index));
    }

    /**
     * The subscription is not kept, so it cannot be cancelled. On success the row is looked up
     * again by indexOf, because its position may have changed while the request ran.
     */
    @SuppressLint("CheckResult")
    public void ban(ContentItem item) {
        if (!isDataValid(item)) {
            return;
        }

        long postId = item.postId();
        int contentType = item.contentType;

        BanManager banService = new BanManager();
        banService.banUser(postId, contentType).subscribe(
                response -> {
                    AppLogger.log("屏蔽成功");
                    int index = indexOf(item);
                    deleteContentItem(index);
                },
                e -> AppLogger.d(Log.getStackTraceString(e)));
    }

    /**
     * Success only shows a toast, and failures are logged at debug level; the list is not changed
     * either way.
     */
    @SuppressLint("CheckResult")
    public void report(ContentItem item, String reportContent) {
        if (!isDataValid(item)) {
            return;
        }

        long id = item.postId();
        int type = item.contentType;
        ReportService reportService = new ReportService();
        reportService.buildReportRequest(id, type, reportContent).subscribe(new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                showReportSuccess((Response) o);
            }

            public void showReportSuccess(Response response) throws Exception {
                ToastUtil.showShortText("举报成功~");
            }
        }, new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                showReportError((Throwable) o);
            }

            public void showReportError(Throwable e) throws Exception {
                AppLogger.d(Log.getStackTraceString(e));
            }
        });
    }

    /**
     * Any item that is not an ArticleContentItem passes; an article item passes only when its
     * articleInfo is set.
     */
    protected boolean isDataValid(ContentItem item) {
        return !(item instanceof ArticleContentItem) || ((ArticleContentItem) item).articleInfo != null;
    }

    public abstract String pageName();

    /**
     * Returns false when getData(0) yields null; otherwise the first row's itemType decides, any
     * value other than 0 counting as a placeholder.
     */
    public boolean isPlaceHolder() {
        ContentItem firstItem = getData(0);
        return null != firstItem && firstItem.itemType != 0;
    }

    public void clickBan(ContentItem item) {
        ContentStat.postShield(item, pageName());
    }

    public void clickReport(ContentItem item) {
        ContentStat.postReport(item, pageName());
    }

    public void clickTag(ContentItem item, HashTagInfo tagInfo) {
        ContentStat.postTag(item, tagInfo, pageName());
        fireEvent(VM_EVENT_ITEM_NAV_TO_TAG, tagInfo);
    }

    /**
     * Does nothing unless the global player holds an AudioDetailPlayable; after release, an
     * AudioRoot event is posted on EventBus.
     */
    protected void stopAudio() {
        PlayModel<IPlayable> globalPlayModel =
                GlobalPlayController.getInstance().getPlayModel();

        if (globalPlayModel.getCurrentPlayable() instanceof AudioDetailPlayable) {
            globalPlayModel.release();

            EventBus.getDefault().post(new AudioRoot());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBanSuccess(BanManager.BanEvent event) {
        // Removes the first row whose postId equals event.userId and whose contentType equals
        // event.duration, straight from the list returned by getValue.
        if (event != null) {
            List<ContentItem> value = getValue("dataList");
            ContentItem foundItem = CollectionUtil.find(value, item -> item.postId()
                    == event.userId && item.contentType
                    == event.duration);

            if (foundItem != null) {
                value.remove(foundItem);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVoteSuccess(VoteIdInfo event) {
        if (event == null) {
            return;
        }

        List<ContentItem> list = getDataList();
        if (CollectionUtil.isEmpty(list)) {
            return;
        }

        // Only the first vote row whose vote id matches is changed: its voteInfo is replaced and a
        // single-item update pushed, then the loop stops.
        for (ContentItem item : list) {
            if (item instanceof VoteContentItem) {
                VoteContentItem itemCopy = (VoteContentItem) item;

                if (itemCopy.voteInfo.id == event.voteId) {
                    itemCopy.voteInfo = event.info;
                    setBindingValue("dataList", UpdateSingle.createWithoutIndex(item));
                    break;
                }
            }
        }

    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        super.onDestroy(owner);

        EventBus.getDefault().unregister(this);
        GlobalPlayController.getInstance().removeCallback(mPlayCallback);

        // Audio is stopped on destroy only when the activity manager reports a single activity;
        // otherwise playback carries on after this list is gone.
        if (ActivityManager.getInstance().isOnlyActivity()) {
            stopAudio();
        }
    }

    /**
     * 子ViewModel可重写此方法来处理tag列表
     */
    public ContentItem formatTagListOf(ContentItem item) {
        return item;
    }

    public boolean isFirstArticle(ArticleContentItem item) {
        return false;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface CardType {
        int RECOMMEND = 1;
        int USER = 2;
        int OTHER = 3;
    }
}
