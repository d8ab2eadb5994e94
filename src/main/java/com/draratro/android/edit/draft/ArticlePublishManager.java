/*
 * Runs publishing of article and audio-article drafts and keeps each publish's progress across
 * restarts and account switches. publish checks a draft, records an ArticlePublishInfo in
 * publishInfoMap, saves it and hands the draft to an ArticlePublisher. That publisher's callbacks
 * feed the notify methods, which call per-draft and global listeners and, for some events, post an
 * EventBus PublishArticleEvent. Saved state has two parts: a JSON list of started publish ids in
 * preferences, keyed by the current user, and one JSON file per record in the article cache. On
 * login, loadAndResume reads these back, drops finished or unreadable records and republishes the
 * rest from their drafts; on logout, clear cancels running uploads and empties the in-memory
 * state.
 */
package com.draratro.android.edit.draft;

import android.text.TextUtils;
import android.util.Log;

import com.au.beldelix.collection.CollectionUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.manager.event.LoginEvent;
import com.weltezo.android.manager.event.LogoutEvent;
import com.weltezo.android.util.FileUtils;
import com.weltezo.android.util.PreferenceUtils;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.article.pojo.Article;
import com.draratro.android.audio.pojo.AudioDetail;
import com.draratro.android.edit.listener.OnArticlePublishListener;
import com.draratro.android.edit.pojo.ArticleDraftInfo;
import com.draratro.android.edit.pojo.ArticlePublishInfo;
import com.draratro.android.edit.pojo.AudioArticleDraftInfo;
import com.draratro.android.edit.pojo.BaseArticleDraftInfo;
import com.draratro.android.edit.pojo.BaseArticleInfo;
import com.draratro.android.edit.pojo.PublishArticleEvent;
import com.draratro.android.edit.publish.ArticlePublisher;
import com.draratro.android.log.AppLogger;
import com.draratro.android.pojo.AudioArticleInfo;
import com.draratro.android.publish.upload.FileUploader;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 文章发布管理
 */
public class ArticlePublishManager {

    /**
     * Key in listenerMap for listeners registered without an id; getListeners adds them for every
     * draft and does not look this key up a second time when it is passed as the id.
     */
    private static final Long globalKey = Long.MAX_VALUE;
    /**
     * Created on the first getInstance call; the constructor registers it with EventBus, so login
     * and logout events reach it only after that first call.
     */
    private static ArticlePublishManager instance;

    /**
     * Set to true once the result of loadPublishInfoFromDisk reaches the main thread, whether or
     * not any records survived.
     */
    private boolean loadedFromDisk;

    // 上次未完成的发布任务
    private List<ArticlePublishInfo> leftoverInfos = new ArrayList<>();
    // 存储发布信息, 以草稿id为key
    private Map<Long, ArticlePublishInfo> publishInfoMap = new HashMap<>();
    // 存储发布任务, HashMap
    private Map<Long, FileUploader> publishTaskMap = new HashMap<>();
    // 通过 gson 转为 json 存储到本地
    private Gson gson = new Gson();
    // 发布中的文章 id 列表
    private List<Long> publishIdList = new ArrayList<>();
    // 存储 监听器
    private Map<Long, CopyOnWriteArrayList<OnArticlePublishListener>> listenerMap = new HashMap<>();

    /**
     * 注册 EventBus 事件订阅
     */
    private ArticlePublishManager() {
        EventBus.getDefault().register(this);
    }

    public static ArticlePublishManager getInstance() {
        if (instance == null) {
            instance = new ArticlePublishManager();
        }

        return instance;
    }

    /**
     * Registers the listener under globalKey, so it hears events for every draft.
     */
    public boolean addListener(OnArticlePublishListener listener) {
        return addListener(globalKey, listener);
    }

    /**
     * 添加监听器
     */
    public boolean addListener(Long id, OnArticlePublishListener listener) {
        // Returns false only for null arguments; every other path returns true, including when the
        // listener was already present.
        if (id == null || listener == null) {
            return false;
        }

        if (listenerMap.containsKey(id)) {
            CopyOnWriteArrayList<OnArticlePublishListener> listeners = listenerMap.get(id);
            if (listeners == null) {
                new CopyOnWriteArrayList<>().add(listener);
            } else if (!listeners.contains(listener)) {
                // The contains check stops a listener being added twice under one id, but a
                // listener registered both globally and under a draft id still appears twice in
                // the result of getListeners.
                listeners.add(listener);
            }
        } else {
            CopyOnWriteArrayList<OnArticlePublishListener> listeners = new CopyOnWriteArrayList<>();
            listeners.add(listener);
            listenerMap.put(id, listeners);
        }

        return true;
    }

    /**
     * 移除
     */
    public boolean removeListener(OnArticlePublishListener listener) {
       return removeListener(globalKey, listener);
    }

    /**
     * 移除监听器
     */
    public boolean removeListener(Long id, OnArticlePublishListener listener) {
        // Gives true even when no list exists for the id or the listener was never added. Emptied
        // lists stay in listenerMap until removePublishInfo or clear drops the key.
        if (id == null || listener == null) {
            return false;
        }

        if (listenerMap.containsKey(id)) {
            CopyOnWriteArrayList<OnArticlePublishListener> listeners = listenerMap.get(id);
            if (listeners == null) {
                return true;
            } else if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }

        return true;
    }

    /**
     * 发布文章
     * @param data 草稿数据
     */
    public void publish(BaseArticleDraftInfo data) {
        // A null or invalid draft never reaches ArticlePublisher. A record is built (with a fresh
        // generateId id when data is null), given state 7, saved and reported with code -4. It is
        // not put in publishInfoMap, so retry cannot find it later.
        if (data == null || !data.isLegal()) {
            // 草稿数据为空或不合法，存储文章发布信息, 并触发发布失败回调
            ArticlePublishInfo pInfo = new ArticlePublishInfo(data == null ? generateId() : data.draftId);// 实例化新的信息
            pInfo.createTime = System.currentTimeMillis();// 设置创建时间
            pInfo.state = 7;
            if (data != null) {
                pInfo.bizType = data.bizType;
            }
            saveToDisk(pInfo);
            notifyFailure(pInfo, -4, "草稿数据为空或不合法");
            return;
        }

        ArticlePublishInfo articlePublishInfo = null;
        // 判断 Map 是否含有对应key
        if (publishInfoMap.containsKey(data.draftId)) {
            // 如果有则从map中取得对应的记录
            articlePublishInfo = publishInfoMap.get(data.draftId);
            // 如果记录为空或正在发布,则直接返回,不做任何新的操作
            if (articlePublishInfo == null || articlePublishInfo.isPublishing()) {
                // A key mapped to null, or a record that isPublishing, stops here, so calling
                // publish or retry while a draft is running never starts a second ArticlePublisher
                // for it.
                return;
            }
        }

        // 实例化文章发布信息
        if (articlePublishInfo == null) {
            // Only a first-time publish gets a new record; a draft already in the map reuses its
            // old record as it is, keeping its id, createTime and state.
            articlePublishInfo = new ArticlePublishInfo(data.draftId);
            articlePublishInfo.createTime = System.currentTimeMillis();
            articlePublishInfo.bizType = data.bizType;
        }
        // 将草稿id作为key,发布记录作为value
        publishInfoMap.put(data.draftId, articlePublishInfo);

        // 将发布信息记录到本地,以便被恢复使用
        saveToDisk(articlePublishInfo);

        // 实例化文章发布工具
        // 新建的草稿发布监听器将通知对应界面进行各状态的处理
        ArticlePublisher publisher = new ArticlePublisher(String.valueOf(articlePublishInfo.id), articlePublishInfo, data);
        // The anonymous listener captures publisher, so onStateChange can fetch that publisher's
        // uploader when the state reaches 2.
        publisher.setListener(new OnArticlePublishListener() {
            @Override
            public void onSuccess(final ArticlePublishInfo sendArticleInfo, Object articleInfo) {
                notifySuccess(sendArticleInfo, (BaseArticleInfo) articleInfo);
            }

            @Override
            public void onStart(final ArticlePublishInfo info) {
                // 文章发布信息状态置为正在发布
                info.state = 9;
                // 发文信息通知起始状态
                notifyStart(info);

                // 待发文章id
                if (!publishIdList.contains(info.id)) {
                    // The id enters publishIdList only here, so the saved preference list holds
                    // only publishes that have started. The id is written out by the next
                    // saveToDisk call, not at this point.
                    publishIdList.add(info.id);
                }
            }

            @Override
            public void onFailure(final ArticlePublishInfo info, int errorCode, String errorInfo) {
                notifyFailure(info, errorCode, errorInfo);
            }

            @Override
            public void onCancel(ArticlePublishInfo info) {
                notifyCancel(info);
            }

            @Override
            public void onProgress(ArticlePublishInfo info) {
                notifyProgress(info);
            }

            // The state is saved before listeners hear of it. An upload that starts (state 2) is
            // kept in publishTaskMap, so clear() can cancel it.
            @Override
            public void onStateChange(ArticlePublishInfo info) {
                if (info.state == 2) {
                    publishTaskMap.put(info.id, publisher.getUploadManager());
                }
                // 存到本地
                saveToDisk(info);
                notifyStateChange(info);
            }
        });

        // 发布操作
        publisher.publish();
    }

    /**
     * 发送失败信息
     * @param info 发布信息
     * @param errorCode 错误编码
     * @param errorInfo 错误信息
     */
    private void notifyFailure(final ArticlePublishInfo info, int errorCode, String errorInfo) {
        // 获得监听器
        List<OnArticlePublishListener> listeners = getListeners(info.draftId);
        // 监听器遍历发送失败信息回调
        if(!CollectionUtil.isEmpty(listeners)){
            // Global listeners run before draft-specific ones, in the order getListeners returns,
            // and null entries are skipped. The EventBus event follows one second later on the
            // main handler, and its article is built from the draft as it is at that moment.
            for (OnArticlePublishListener listener : listeners) {
                if(listener == null){
                    continue;
                }

                listener.onFailure(info, errorCode, errorInfo);
            }
        }

        // 延时1秒通过 EventBus 发送发布事件
        AppGlobals.getMainHandler().postDelayed(() -> postPublishEvent(info), 1000L);
    }

    /**
     * 通过 EventBus 发送发布事件
     * @param info 发布信息
     */
    private void postPublishEvent(ArticlePublishInfo info) {
        // buildArticleInfo can return null (no draft, no draft data, or a bizType other than 7 or
        // 13), so the event may carry a null article.
        EventBus.getDefault().post(new PublishArticleEvent(info.id, info, buildArticleInfo(info)));
    }

    /**
     * 通知起始
     */
    private void notifyStart(final ArticlePublishInfo info) {
        // 获得监听器
        List<OnArticlePublishListener> listeners = getListeners(info.draftId);
        // 监听器遍历通知起始
        if(!CollectionUtil.isEmpty(listeners)){
            for (OnArticlePublishListener listener : listeners) {
                if(listener == null){
                    continue;
                }

                listener.onStart(info);
            }
        }

        // 通过 EventBus 通知起始
        EventBus.getDefault().post(new PublishArticleEvent(info.id, info, buildArticleInfo(info)));
        // Runs after the listeners and the EventBus post. It asks ArticleDraftManager to clear its
        // last-edit entry when that entry matches this draft id.
        ArticleDraftManager.getInstance().clearLastEditIfMatches(info.draftId);
    }

    /**
     * Cancellation goes to listeners only; unlike failure, success, start and progress, no
     * EventBus event is posted.
     */
    private void notifyCancel(ArticlePublishInfo info) {
        List<OnArticlePublishListener> listeners = getListeners(info.draftId);
        if(!CollectionUtil.isEmpty(listeners)){
            for (OnArticlePublishListener listener : listeners) {
                if(listener == null){
                    continue;
                }

                listener.onCancel(info);
            }
        }
    }

    /**
     * Progress goes to listeners and then straight to EventBus with no delay, and the article is
     * rebuilt on every call.
     */
    private void notifyProgress(ArticlePublishInfo info) {
        List<OnArticlePublishListener> listeners = getListeners(info.draftId);
        if(!CollectionUtil.isEmpty(listeners)){
            for (OnArticlePublishListener listener : listeners) {
                if(listener == null){
                    continue;
                }

                listener.onProgress(info);
            }
        }

        EventBus.getDefault().post(new PublishArticleEvent(info.id, info, buildArticleInfo(info)));
    }

    /**
     * Reaches listeners only. By the time this runs, onStateChange has already started saving the
     * record.
     */
    private void notifyStateChange(ArticlePublishInfo info) {
        List<OnArticlePublishListener> listeners = getListeners(info.draftId);
        if(!CollectionUtil.isEmpty(listeners)){
            for (OnArticlePublishListener listener : listeners) {
                if(listener == null){
                    continue;
                }

                listener.onStateChange(info);
            }
        }
    }

    /**
     * Success passes on the article object that ArticlePublisher produced instead of calling
     * buildArticleInfo. Its EventBus event is delayed one second, like the failure event.
     */
    private void notifySuccess(ArticlePublishInfo info, BaseArticleInfo articleInfo) {
        List<OnArticlePublishListener> listeners = getListeners(info.draftId);
        if(!CollectionUtil.isEmpty(listeners)){
            for (OnArticlePublishListener listener : listeners) {
                if(listener == null){
                    continue;
                }

                listener.onSuccess(info, articleInfo);
            }
        }

        // 1秒后发成功消息
        AppGlobals.getMainHandler().postDelayed(() -> postSuccessEvent(info, articleInfo), 1000L);
    }

    /**
     * 发送发布文章成功事件
     */
    private static void postSuccessEvent(ArticlePublishInfo info, BaseArticleInfo articleInfo) {
        EventBus.getDefault().post(new PublishArticleEvent(info.id, info, articleInfo));
    }

    /**
     * 获得存储关键字
     */
    private String getStorageKey() {
        // Ids are stored per user: userId 42 reads and writes publish_id_list_42, while all
        // logged-out use shares publish_id_list_temp. The key is taken at call time, so a save
        // made after a user switch goes to the new user's entry.
        if(UserManager.getInstance().isLoggedIn()){
            return "publish_id_list_" + UserManager.getInstance().getUser().userId;
        } else {
            return "publish_id_list_temp";
        }
    }

    /**
     * 存储到本地
     */
    private void saveToDisk(final ArticlePublishInfo info) {
        // 存储到本地,将发布id列表保存到本地
        PreferenceUtils.putString(AppGlobals.getAppContext(), getStorageKey(), gson.toJson(publishIdList));

        // 异步保存上传信息
        Observable.create((ObservableOnSubscribe<Boolean>) emitter -> writeUploadFile(info, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> logSaveResult(info, result),
                        ArticlePublishManager::logError);
    }

    /**
     * 写文件
     */
    private void writeUploadFile(ArticlePublishInfo info, ObservableEmitter emitter) throws Exception {
        // saveToDisk first writes the whole publishIdList to preferences on the caller's thread,
        // then runs this on Schedulers.io. A missing file location goes to onError, which
        // saveToDisk sends to logError; otherwise the full record is written as JSON and the
        // boolean result reaches logSaveResult on the main thread.
        File file = ArticleCacheFiles.getInstance().getArticleUploadInfoFile(info.id);
        if (file == null) {
            emitter.onError(new RuntimeException("ArticleUploadFile no found"));
            return;
        }

        // 写文件结果
        boolean result = FileUtils.writeFile(file.getPath(), gson.toJson(info), false);
        emitter.onNext(result);
        emitter.onComplete();
    }

    /**
     * 记录保存结果
     */
    private static void logSaveResult(ArticlePublishInfo info, Boolean result) throws Exception {
        // result is the boolean returned by FileUtils.writeFile; only false is logged as an error,
        // together with the record id.
        if (result) {
            AppLogger.debug("Save article upload info to file success");
        } else {
            AppLogger.error("Save article upload info to file failure, id: " + info.id);
        }
    }

    /**
     * 记录错误信息
     */
    private static void logError(Throwable throwable) throws Exception {
        // Logs the full stack trace of any error from the write stream, such as a missing
        // upload-info file.
        AppLogger.error(Log.getStackTraceString(throwable));
    }

    /**
     * 从本地加载发布信息
     */
    public Observable<List<ArticlePublishInfo>> loadPublishInfoFromDisk() {
        // 获取键值,获取存储对象
        String articleInfoStr = PreferenceUtils.getStringOrDefault(AppGlobals.getAppContext(), getStorageKey(), "[]");
        // Here, and when the id list is empty, the method returns null instead of an Observable,
        // so callers must check for null. When the key is absent, the default "[]" goes through
        // parsing instead.
        if (TextUtils.isEmpty(articleInfoStr)) {
            publishIdList = new ArrayList<>();
            return null;
        }

        try {
            // json转Object
            Type listType = new TypeToken<List<Long>>() {}.getType();
            // A parse failure leaves an empty list, which leads to the cache-clearing branch
            // below.
            publishIdList = gson.fromJson(articleInfoStr, listType);
        } catch (Exception e) {
            publishIdList = new ArrayList<>();
        }

        // Observable 观察者模式
        if (!publishIdList.isEmpty()) {
            // Iterates a snapshot because the removals posted below change publishIdList while
            // this stream runs. Nothing is read until the caller subscribes.
            return Observable.fromIterable(new ArrayList<>(publishIdList))// 加入目标数据
                    .filter(new Predicate<Long>() {
                        @Override
                        public boolean test(Long aLong) throws Exception {
                            // 过滤符合的数据,判断发布文件是否存在
                            File file = ArticleCacheFiles.getInstance().getArticleUploadInfoFile(aLong);
                            // Ids whose info file is missing or empty are removed completely,
                            // including their temp dir and stored draft. With subscribeOn(io),
                            // this filter runs on an io thread; removal is posted to the main thread.
                            if (file != null && file.exists()) {
                                String articleInfoStr = FileUtils.readFileToString(file);
                                if (TextUtils.isEmpty(articleInfoStr)) {
                                    AppGlobals.getMainHandler().post(() -> removePublishInfo(aLong));// 删除对应的存储信息
                                    return false;
                                } else {
                                    return true;
                                }
                            } else {
                                AppGlobals.getMainHandler().post(() -> removePublishInfo(aLong));// 删除对应的存储信息
                                return false;
                            }
                        }
                    })
                    .map(new Function<Long, Object>() {
                        @Override
                        public Object apply(Long aLong) throws Exception {
                            // The result of readPublishInfo goes into an Object stream; the
                            // list-building map further down keeps only ArticlePublishInfo values.
                            return readPublishInfo(aLong);
                        }
                    })
                    .toList()
                    .map(new Function<List<Object>, List<ArticlePublishInfo>>() {
                        @Override
                        public List<ArticlePublishInfo> apply(List<Object> objects) throws Exception {
                            // Example: the objects [infoA, an empty Observable, infoB] become
                            // [infoA, infoB]. An id whose JSON failed to parse drops out here, but
                            // its file and preference entry are not removed.
                            List<ArticlePublishInfo> publishInfos = new ArrayList<>();
                            for (Object obj : objects) {
                                if (obj instanceof ArticlePublishInfo) {
                                    publishInfos.add((ArticlePublishInfo) obj);
                                }
                            }

                            return publishInfos;
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .toObservable()
                    .doOnNext(new Consumer<List<ArticlePublishInfo>>() {
                        @Override
                        public void accept(List<ArticlePublishInfo> articlePublishInfos) throws Exception {
                            AppLogger.info("load publish info from disk success");
                            // Runs on the main thread after observeOn, before the subscriber
                            // receives the same list.
                            loadedFromDisk = true;
                            if (articlePublishInfos == null || articlePublishInfos.isEmpty()) {
                                AppLogger.info("load publish info from disk success, but articlePublishInfos is null or empty");
                                // 检测到列表为空,则清除所有文章上传任务的缓存
                                ArticleCacheFiles.getInstance().clearTempDir();
                            } else {
                                List<ArticlePublishInfo> finishInfos = new ArrayList<>();
                                for (ArticlePublishInfo info : articlePublishInfos) {
                                    // Records in state 6 are treated as finished. They are taken
                                    // out of the list, and removePublishInfo deletes their id, map
                                    // entries, temp dir and stored draft.
                                    if (info.state == 6) {
                                        AppLogger.info("publish finish, delete: " + info.draftId);
                                        finishInfos.add(info);
                                        removePublishInfo(info.draftId);
                                    }
                                }
                                articlePublishInfos.removeAll(finishInfos);
                                // The survivors are appended to leftoverInfos, not swapped in. The
                                // subscriber gets this same list, already stripped of state 6
                                // entries, and resumeLeftoverPublish later consumes and empties
                                // leftoverInfos.
                                leftoverInfos.addAll(articlePublishInfos);
                            }
                        }
                    });
        } else {
            // An empty id list means no started publish is pending, so every cached upload
            // directory is deleted before returning null.
            AppLogger.info("publish list is empty, clear all article cache files");
            // 检测到列表为空,则清除所有文章上传任务的缓存
            ArticleCacheFiles.getInstance().clearTempDir();
            return null;
        }
    }

    /**
     * 读目标发布信息, 解析失败时返回空的 Observable
     */
    private Object readPublishInfo(Long id) throws Exception {
        // The file is looked up again by id; the filter has already confirmed that it exists and
        // is not empty.
        String articleInfoStr = FileUtils.readFileToString(ArticleCacheFiles.getInstance().getArticleUploadInfoFile(id));
        try {
            return gson.fromJson(articleInfoStr, ArticlePublishInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
            // Returning a value that is not an ArticlePublishInfo lets the stream go on instead of
            // failing; the list-building map then discards it.
            return Observable.empty();
        }
    }

    /**
     * 删除发布信息
     */
    private void removePublishInfo(Long id) {
        if (id == null) {
            return;
        }

        // Preferences are rewritten only when the id was in the list, so removing an unknown id
        // leaves the stored list untouched.
        if (publishIdList != null && publishIdList.contains(id)) {
            publishIdList.remove(id);
            PreferenceUtils.putString(AppGlobals.getAppContext(), getStorageKey(), gson.toJson(publishIdList));
        }

        // 三处删除
        publishInfoMap.remove(id);
        publishTaskMap.remove(id);
        listenerMap.remove(id);

        // 清除指定目录文件
        File dir = ArticleCacheFiles.getInstance().getTempDraftDir(id);
        // Also deletes the draft's temp directory and, below, the stored draft, so a removed
        // record can be neither resumed nor retried.
        if (dir != null) {
            FileUtils.deleteRecursively(dir);
        }

        // 清除草稿
        ArticleDraftManager.getInstance().removeDraft(id);
    }

    /**
     * 继续发布磁盘任务
     */
    public void resumeLeftoverPublish() {
        AppLogger.info("continuePublishTaskInDisk");
        if (leftoverInfos.isEmpty()) {
            AppLogger.info("continuePublishTaskInDisk, leaveOverPublishInfoList is null");
            return;
        }

        // Each leftover is republished from the draft stored under its id. Records without a draft
        // are skipped and dropped when the list is cleared below, though their files stay on disk.
        for (ArticlePublishInfo articlePublishInfo : leftoverInfos) {
            if (articlePublishInfo == null) {
                AppLogger.info("continuePublishTaskInDisk articlePublishInfo is null, continue");
                continue;
            }

            BaseArticleDraftInfo entity = ArticleDraftManager.getInstance().getDraft(articlePublishInfo.id);
            if (entity == null) {
                AppLogger.info("continuePublishTaskInDisk draftInfo is null: %d ,continue", articlePublishInfo.id);
                continue;
            }

            AppLogger.info("continuePublishTaskInDisk, publish: %d", articlePublishInfo.id);
            // When publishInfoMap has no record for this draft, publish makes a new one with the
            // current time instead of reusing the loaded leftover record.
            publish(entity);
        }

        // Cleared after the loop, so a second call does nothing until another load fills the list
        // again.
        leftoverInfos.clear();
    }

    /**
     * 获取全局及指定 id 的监听器
     */
    private CopyOnWriteArrayList<OnArticlePublishListener> getListeners(Long id) {
        // Gives null only when listenerMap has no keys at all. Otherwise it builds a new list,
        // possibly empty, so later add or remove calls don't change a list that is already being
        // iterated.
        if (listenerMap.isEmpty()) {
            return null;
        }

        CopyOnWriteArrayList<OnArticlePublishListener> notNullListeners = new CopyOnWriteArrayList<>();
        CopyOnWriteArrayList<OnArticlePublishListener> globalListeners = listenerMap.get(globalKey);
        if (globalListeners != null && !globalListeners.isEmpty()) {
            notNullListeners.addAll(globalListeners);
        }

        // Example: with listener G global and D under draft 5, getListeners(5) gives [G, D], while
        // getListeners(globalKey) or getListeners(null) gives [G].
        if (id != null && !globalKey.equals(id)) {
            if (listenerMap.containsKey(id)) {
                CopyOnWriteArrayList<OnArticlePublishListener> listeners = listenerMap.get(id);
                if (listeners != null && !listeners.isEmpty()) {
                    notNullListeners.addAll(listeners);
                }
            }
        }

        return notNullListeners;
    }

    /**
     * 构造基类文章信息实体, 有 文章、音频文章
     */
    public BaseArticleInfo buildArticleInfo(ArticlePublishInfo info) {
        if (info == null) {
            return null;
        }

        // 目标草稿信息
        BaseArticleDraftInfo draftInfo = ArticleDraftManager.getInstance().getDraft(info.draftId);
        // The article is rebuilt from the current draft on each call, so edits to the draft change
        // what later events carry, and a removed draft makes the result null.
        if (draftInfo == null || draftInfo.data == null) {
            return null;
        }

        // 根据类型分别构造对象
        if (draftInfo.bizType == 7) {
            // bizType 7 is cast to ArticleDraftInfo and 13 to AudioArticleDraftInfo; a draft whose
            // class doesn't match its bizType throws ClassCastException here.
            ArticleDraftInfo articleInfo = (ArticleDraftInfo) draftInfo;
            Article article = new Article();
            article.id = info.id;
            article.title = draftInfo.data.title;
            article.createTime = info.createTime;
            article.tagList = draftInfo.data.tags;
            // userInfo is whoever is logged in when the article is built.
            article.userInfo = UserManager.getInstance().getUser();
            article.content = articleInfo.data.content;

            return article;
        } else if (draftInfo.bizType == 13) {
            AudioArticleDraftInfo audioInfo = (AudioArticleDraftInfo) draftInfo;
            AudioDetail detail = new AudioDetail();
            detail.id = info.id;
            detail.title = draftInfo.data.title;
            detail.createTime = info.createTime;
            detail.tagList = draftInfo.data.tags;

            detail.userInfo = UserManager.getInstance().getUser();
            detail.coverUrl = audioInfo.data.coverUrl;
            detail.audioInfo = new AudioDetail.AudioInfo();
            // voiceUrl takes the draft's audioPath and duration takes audioDuration, both straight
            // from the draft data.
            detail.audioInfo.voiceUrl = audioInfo.data.audioPath;
            detail.audioInfo.duration = audioInfo.data.audioDuration;
            detail.bizType = 13;

            return detail;
        }

        // Any other bizType yields null.
        return null;
    }

    /**
     * 构造音频详情实体
     */
    public AudioDetail buildAudioDetail(AudioArticleInfo info) {
        // info and info.audioInfo must be non-null. Fields are copied one to one, bizType is set
        // to 13 and the current user becomes userInfo.
        AudioDetail result = new AudioDetail();
        result.id = info.id;
        result.title = info.title;
        result.keywords = info.keywords;
        result.audioInfo = new AudioDetail.AudioInfo();
        result.audioInfo.voiceUrl = info.audioInfo.voiceUrl;
        result.audioInfo.duration = info.audioInfo.duration;
        result.coverUrl = info.coverUrl;
        result.createTime = info.createTime;
        result.summary = info.summary;
        result.bizType = 13;

        result.userInfo = UserManager.getInstance().getUser();

        return result;
    }

    /**
     * 获得未完成的发布信息
     */
    public List<ArticlePublishInfo> getUnfinishedPublishInfos() {
        // Returns an immutable empty list when nothing is tracked; otherwise it builds a new list
        // of every non-null record whose state is not 6, in HashMap order.
        if (publishInfoMap == null || publishInfoMap.isEmpty()) {
            return Collections.emptyList();
        }

        List<ArticlePublishInfo> unfinishedInfos = new ArrayList<>();
        for (Map.Entry<Long, ArticlePublishInfo> entry : publishInfoMap.entrySet()) {
            ArticlePublishInfo info = entry.getValue();
            if (info != null && info.state != 6) {
                unfinishedInfos.add(info);
            }
        }

        return unfinishedInfos;
    }

    /**
     * 重发
     */
    public void retry(ArticlePublishInfo info) {
        // Passes info.id on as the key that the overload below looks up in publishInfoMap and
        // ArticleDraftManager.
        if (info == null) {
            AppLogger.info("retry, but articlePublishInfo is null");
            return;
        }
        retry(info.id);
    }

    /**
     * 重发
     */
    public void retry(Long draftId) {
        if (draftId == null) {
            AppLogger.info("retry, but id is null");
            return;
        }

        if (publishInfoMap == null || publishInfoMap.isEmpty()) {
            AppLogger.info("retry, id: %d, but mPublishArticleInfoMap is empty or null", draftId);
            return;
        }

        // 通过 id 获得待重发信息
        ArticlePublishInfo articlePublishInfo = publishInfoMap.get(draftId);

        // Only drafts that publish has already recorded in publishInfoMap can be retried; records
        // from the invalid-draft path are never there.
        if (articlePublishInfo == null) {
            AppLogger.info("retry, id: %d, but articlePublishInfo is null", draftId);
            return;
        }

        BaseArticleDraftInfo draftInfo = ArticleDraftManager.getInstance().getDraft(draftId);
        if (draftInfo == null) {
            AppLogger.info("retry, id: %d, but draftInfo is null", draftId);
            return;
        }

        // publish returns early if the record is still publishing, so retrying a running draft has
        // no effect.
        AppLogger.info("retry, id: %d", draftId);
        // 通过 id 获得对应草稿信息, 重发
        publish(draftInfo);
    }

    /**
     * 获得 id
     */
    public Long generateId() {
        // 取 (Integer.MIN_VALUE, 0] 内的随机数
        long tempId = (long) (Math.random() * Integer.MIN_VALUE);
        // Example: Math.random() = 0.25 gives 0.25 * -2147483648 = -536870912, and the cast
        // truncates toward zero; only 0.0 gives 0, which is rejected. The ids that come out are
        // negative int values widened to long.
        if (tempId == 0) {
            return generateId();
        }

        // Each collision recurses for a new random value until isIdUsed finds no match.
        if (isIdUsed(tempId)) {
            return generateId();
        }

        return tempId;
    }

    /**
     * id 是否已被占用
     */
    private boolean isIdUsed(Long id) {
        // Compares by long value against publishInfoMap keys, then leftover record ids, then the
        // draft ids from ArticleDraftManager; any match means the id is taken.
        if (id == null) {
            throw new IllegalArgumentException("Id can not be null");
        }

        if (publishInfoMap != null && !publishInfoMap.isEmpty()) {
            for (Long l : publishInfoMap.keySet()) {
                if (l == null) {
                    continue;
                }

                if (l.longValue() == id.longValue()) {
                    return true;
                }
            }
        }

        if (leftoverInfos != null && !leftoverInfos.isEmpty()) {
            for (ArticlePublishInfo info : leftoverInfos) {
                if (info != null && id.equals(info.id)) {
                    return true;
                }
            }
        }

        List<Long> draftIds = ArticleDraftManager.getInstance().getDraftIds();
        if (draftIds != null && !draftIds.isEmpty()) {
            return draftIds.contains(id);
        }

        return false;
    }

    /**
     * 清除所有发布任务和监听器
     */
    public void clear() {
        // Works in memory only: preferences and record files are kept, so a later loadAndResume
        // for the same user can find these publishes again.
        if (leftoverInfos != null && !leftoverInfos.isEmpty()) {
            leftoverInfos.clear();
        }

        if (!publishIdList.isEmpty()) {
            publishIdList.clear();
        }

        if (!publishInfoMap.isEmpty()) {
            for (Map.Entry<Long, ArticlePublishInfo> entry : publishInfoMap.entrySet()) {
                ArticlePublishInfo info = entry.getValue();
                if (info == null) {
                    continue;
                }

                // Uploaders are cancelled only for records in state 2. They must be looked up
                // before publishTaskMap is cleared below.
                if (info.state == 2) {
                    FileUploader task = publishTaskMap.get(info.id);
                    if (task != null) {
                        // 取消上传中的上传任务
                        task.cancel();
                    }
                }
            }
        }

        // 三处map清除
        publishInfoMap.clear();
        publishTaskMap.clear();
        // Every registered listener, global ones included, is dropped and gets no further
        // callbacks until it registers again.
        listenerMap.clear();
    }

    /**
     * 加载并恢复发布
     */
    public void loadAndResume() {
        if (!UserManager.getInstance().isLoggedIn()) {
            return;
        }

        Observable<List<ArticlePublishInfo>> loadPublishInfoFromDiskObservable = loadPublishInfoFromDisk();
        // Null means the stored id list was empty or unreadable, so there is nothing to subscribe
        // to.
        if (loadPublishInfoFromDiskObservable == null) {
            AppLogger.info("loadPublishInfoFromDiskObservable is null");
            return;
        }

        loadPublishInfoFromDiskObservable.subscribe(new Consumer<List<ArticlePublishInfo>>() {
            @Override
            public void accept(List<ArticlePublishInfo> articlePublishInfos) throws Exception {
                if (articlePublishInfos == null || articlePublishInfos.isEmpty()) {
                    AppLogger.info("loadPublishInfoFromDiskObservable success, but list is empty");
                    return;
                }
                AppLogger.info("loadPublishInfoFromDiskObservable success, size: %d", articlePublishInfos.size());
                for (ArticlePublishInfo articlePublishInfo : articlePublishInfos) {
                    AppLogger.info("loadPublishInfoFromDiskObservable articlePublishInfo id: %d", articlePublishInfo.id);
                }

                // Login is checked again because the load finishes asynchronously and the user may
                // have logged out in the meantime.
                if (UserManager.getInstance().isLoggedIn()) {
                    AppLogger.info("already login, continue publish");
                    resumeLeftoverPublish();
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                AppLogger.error(Log.getStackTraceString(throwable));
            }
        });
    }

    /**
     * 用户登录事件监听
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserLogin(LoginEvent event) {
        // Delivered on the main thread; loadAndResume starts there, and the file reads inside the
        // stream run on io.
        AppLogger.info("onUserLogin");
        loadAndResume();
    }

    /**
     * 用户注销事件监听
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserLogout(LogoutEvent event) {
        // Logout cancels uploads in state 2 and clears in-memory state, but does not delete the
        // stored records.
        AppLogger.info("onUserLogout");
        clear();
    }
}
