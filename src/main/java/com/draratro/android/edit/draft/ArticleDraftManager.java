/*
 * Keeps article drafts in memory: draftMap is keyed by id, and draftIdList is ordered most recent
 * first. The id list is stored as JSON in preferences under "edit_draft_id_list", and each draft
 * is written as JSON to its draft.cache file through ArticleCacheFiles. saveDraft updates memory
 * and the id list at once, then writes the file on a single-thread scheduler. loadDraftsFromDisk
 * rebuilds both collections and removes ids whose files are missing or empty. draftMap starts
 * empty, so getDraft and the last-edit getters find only drafts that were loaded or saved since
 * then.
 */
package com.draratro.android.edit.draft;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weltezo.android.util.FileUtils;
import com.weltezo.android.util.PreferenceUtils;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.edit.pojo.ArticleDraftInfo;
import com.draratro.android.edit.pojo.AudioArticleDraftInfo;
import com.draratro.android.edit.pojo.BaseArticleDraftInfo;
import com.draratro.android.log.AppLogger;

import io.reactivex.ObservableEmitter;
import io.reactivex.Scheduler;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArticleDraftManager {

    private static ArticleDraftManager instance;
    /**
     * Value stored in the last-edit preferences to mean "no draft". Readers compare against it by
     * long value, so an id equal to 10000 reads as none.
     */
    private static final Long NO_DRAFT_ID = 10000L;

    /**
     * A single thread runs draft file writes one at a time, in submission order. A later save of a
     * draft therefore lands after an earlier one.
     */
    private static final Scheduler DRAFT_WRITE_SCHEDULER =
            io.reactivex.schedulers.Schedulers.from(Executors.newSingleThreadExecutor());

    private Map<Long, BaseArticleDraftInfo> draftMap = new HashMap<>();
    private List<Long> draftIdList = new ArrayList<>();

    private Gson gson = new Gson();

    private ArticleDraftManager(){

    }

    public static ArticleDraftManager getInstance() {
        if (instance == null) {
            instance = new ArticleDraftManager();
        }
        return instance;
    }

    /**
     * Moves the id to the front of the list. For example, [3,5,7] with a save of 5 gives [5,3,7].
     * Because draftId is a Long, remove(Object) is called rather than remove(int index). The call
     * returns false when the info or its id is null.
     */
    public boolean saveDraft(BaseArticleDraftInfo draftInfo) {
        if (draftInfo != null && draftInfo.draftId != null) {
            draftIdList.remove(draftInfo.draftId);
            draftIdList.add(0, draftInfo.draftId);
            draftMap.put(draftInfo.draftId, draftInfo);
            persistDraftAsync(draftInfo);
            return true;
        }
        return false;
    }

    /**
     * Answers from memory only and never reads the disk.
     */
    public BaseArticleDraftInfo getDraft(Long draftId) {
        if (draftId == null) {
            return null;
        }
        if (draftMap.isEmpty() || !draftMap.containsKey(draftId)) {
            return null;
        }
        return draftMap.get(draftId);
    }

    /**
     * Reads the id that updateLastEditId stored for bizType 7 and looks it up in draftMap. The
     * result is null when no id is stored or the draft is not in memory.
     */
    public ArticleDraftInfo getLastEditArticleDraft() {
        Long lastEditDraft = PreferenceUtils.getLongOrDefault(
                AppGlobals.getAppContext(), "last_edit_draft_id", NO_DRAFT_ID);
        if (lastEditDraft.longValue() == NO_DRAFT_ID.longValue()) {
            return null;
        }
        return (ArticleDraftInfo) draftMap.get(lastEditDraft);
    }

    /**
     * Same as getLastEditArticleDraft, but for the bizType 13 key.
     */
    public AudioArticleDraftInfo getLastEditAudioDraft() {
        Long lastEditDraft = PreferenceUtils.getLongOrDefault(AppGlobals.getAppContext(),
                "last_edit_audio_article_draft_id", NO_DRAFT_ID);
        if (lastEditDraft.longValue() == NO_DRAFT_ID.longValue()) {
            return null;
        }
        return (AudioArticleDraftInfo) draftMap.get(lastEditDraft);
    }


    /**
     * Returns null when the stored text is empty or the parsed list has no ids. Otherwise it
     * returns a cold Observable that does nothing until subscribed. The Observable filters and
     * reads files on the io scheduler, then fills draftMap on the main thread through toDraftList.
     */
    public Observable<List<BaseArticleDraftInfo>> loadDraftsFromDisk() {
        AppLogger.info("loadDraftInfoFromDisk");
        String content = PreferenceUtils.getStringOrDefault(
                AppGlobals.getAppContext(), "edit_draft_id_list", "[]");
        if (TextUtils.isEmpty(content)) {
            draftIdList = new ArrayList<>();
            return null;
        }

        try {
            // Malformed JSON falls back to an empty list, which makes this method return null.
            draftIdList = gson.fromJson(content, new TypeToken<List<Long>>() {}.getType());
        } catch (Exception e) {
            draftIdList = new ArrayList<>();
        }

        if (!draftIdList.isEmpty()) {
            // 遍历副本，过滤时会从 draftIdList 中移除无效草稿
            return Observable.fromIterable(new ArrayList<>(draftIdList))
                    .filter((Predicate<Long>) draftId -> {
                        // getDraftFile creates an empty file when none exists, so a missing draft
                        // ends up in the empty-content branch and is removed.
                        File file = ArticleCacheFiles.getInstance().getDraftFile(draftId);
                        if (file != null && file.exists()) {
                            if (TextUtils.isEmpty(FileUtils.readFileToString(file))) {
                                // The removal is posted to the main thread, so draftIdList,
                                // draftMap and the stored id list change there and not on the io
                                // thread.
                                io.reactivex.android.schedulers.AndroidSchedulers.mainThread()
                                        .scheduleDirect(() -> removeDraft(draftId));
                                return false;
                            } else {
                                return true;
                            }
                        } else {
                            io.reactivex.android.schedulers.AndroidSchedulers.mainThread()
                                    .scheduleDirect(() -> removeDraft(draftId));
                            return false;
                        }
                    })
                    .map(this::readDraftFromFile)
                    .toList()
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .map((Function<List<Object>, List<BaseArticleDraftInfo>>) this::toDraftList)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .toObservable();
        }
        return null;
    }

    /**
     * Runs on the main thread. Drafts returned here are also registered in draftMap under their
     * own draftId.
     */
    private List<BaseArticleDraftInfo> toDraftList(List<Object> list) throws Exception {
        List<BaseArticleDraftInfo> draftList = new ArrayList<>();
        // 只保留解析成功的草稿
        for (Object o : list) {
            if (o instanceof BaseArticleDraftInfo) {
                BaseArticleDraftInfo draftInfo = (BaseArticleDraftInfo) o;
                draftList.add(draftInfo);
                // A draft whose JSON has no bizType reads as 0 and is treated as type 7, the type
                // updateLastEditId links to "last_edit_draft_id".
                if (draftInfo.bizType == 0) {
                    draftInfo.bizType = 7;
                }
                draftMap.put(draftInfo.draftId, draftInfo);
            }
        }
        return draftList;
    }

    /**
     * Files that fail to parse are logged, and the Observable.empty() marker is returned instead
     * of throwing, so one bad draft does not end the whole load.
     */
    private Object readDraftFromFile(Long draftId) throws Exception {
        File draftFile = ArticleCacheFiles.getInstance().getDraftFile(draftId);
        String content = FileUtils.readFileToString(draftFile);
        try {
            return gson.fromJson(content, BaseArticleDraftInfo.class);
        } catch (Exception ex) {
            ex.printStackTrace();
            return Observable.empty();
        }
    }

    /**
     * The id list is written to preferences at once on the caller's thread. Only the draft file
     * write is deferred. The result or error is logged on the main thread.
     */
    private void persistDraftAsync(BaseArticleDraftInfo draftInfo) {
        PreferenceUtils.putString(AppGlobals.getAppContext(), "edit_draft_id_list",
                gson.toJson(draftIdList));
        Observable.create((ObservableOnSubscribe<Boolean>) emitter -> writeDraftFile(draftInfo, emitter))
                .subscribeOn(DRAFT_WRITE_SCHEDULER)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(b -> logSaveResult(draftInfo, b), ArticleDraftManager::logError);
    }

    /**
     * Emits the boolean from writeFile. When no draft file can be obtained, it signals an error,
     * which logError records.
     */
    private void writeDraftFile(BaseArticleDraftInfo draftInfo, ObservableEmitter emitter)
            throws Exception {
        File file = ArticleCacheFiles.getInstance().getDraftFile(draftInfo.draftId);
        if (file == null) {
            emitter.onError(new RuntimeException("DraftInfoFile no found"));
            return;
        }

        emitter.onNext(FileUtils.writeFile(file.getPath(), gson.toJson(draftInfo), false));
        emitter.onComplete();
    }


    private static void logSaveResult(BaseArticleDraftInfo draftInfo, Boolean success) throws
            Exception {
        if (success) {
            AppLogger.debug("Save draft info to file success");
        } else {
            AppLogger.error("Save draft info to file failure, id: " + draftInfo.draftId);
        }
    }

    private static void logError(Throwable throwable) throws Exception {
        AppLogger.error(Log.getStackTraceString(throwable));
    }

    /**
     * Stores the front of draftIdList, not info.draftId, so it must be called after
     * saveDraft(info) has moved that id to the front. An empty list throws
     * IndexOutOfBoundsException. bizType 7 sets the article key, 13 sets the audio key, and any
     * other type changes nothing.
     */
    public void updateLastEditId(BaseArticleDraftInfo info) {
        if (info.bizType == 7) {
            PreferenceUtils.putLong(AppGlobals.getAppContext(), "last_edit_draft_id",
                    draftIdList.get(0));
        } else if (info.bizType == 13) {
            PreferenceUtils.putLong(AppGlobals.getAppContext(),
                    "last_edit_audio_article_draft_id", draftIdList.get(0));
        }
    }

    /**
     * Built from draftMap keys, so the order is HashMap order, not recency. Only drafts in memory
     * are listed.
     */
    public List<Long> getDraftIds() {
        List<Long> list = new ArrayList<>();
        for (Long id : draftMap.keySet()) {
            list.add(id);
        }
        return list;
    }

    /**
     * The stored id list is rewritten only when the id was in it. getArticleDraftDir creates the
     * folder if it is missing before the folder is deleted. The last-edit ids are left alone;
     * clearLastEditIfMatches resets those.
     */
    public void removeDraft(Long draftId) {
        if (draftId == null) {
            return;
        }
        if (draftIdList.contains(draftId)) {
            draftIdList.remove(draftId);
            PreferenceUtils.putString(AppGlobals.getAppContext(), "edit_draft_id_list",
                    gson.toJson(draftIdList));
        }
        draftMap.remove(draftId);
        File dirToDelete = ArticleCacheFiles.getInstance().getArticleDraftDir(draftId);
        if (dirToDelete != null) {
            FileUtils.deleteRecursively(dirToDelete);
        }
    }

    /**
     * Checks the article key and the audio key independently and resets each one that equals id
     * back to NO_DRAFT_ID.
     */
    public void clearLastEditIfMatches(Long id) {
        if (id == null) {
            return;
        }
        Long lastEditDraft = PreferenceUtils.getLongOrDefault(
                AppGlobals.getAppContext(), "last_edit_draft_id", NO_DRAFT_ID);
        if (id.longValue() == lastEditDraft.longValue()) {
            PreferenceUtils.putLong(AppGlobals.getAppContext(), "last_edit_draft_id",
                            NO_DRAFT_ID);
        }
        Long lastAudioArticle = PreferenceUtils.getLongOrDefault(
                AppGlobals.getAppContext(), "last_edit_audio_article_draft_id", NO_DRAFT_ID);
        if (id.longValue() == lastAudioArticle.longValue()) {
            PreferenceUtils.putLong(AppGlobals.getAppContext(),
                    "last_edit_audio_article_draft_id", NO_DRAFT_ID);
        }
    }

    /**
     * The outer pattern finds spans starting at "<img", and the inner pattern collects every src
     * value inside each span. For example, <img src="a.png"> gives a.png, and <img src=b.png
     * alt=x> gives b.png, since the value stops at a quote, '>' or whitespace. The inner search is
     * case-sensitive, so only lowercase src attributes are collected.
     */
    public List<String> extractImageSrcs(String articleContent) {
        List<String> srcs = new ArrayList<>();
        Pattern pattern = Pattern.compile("(<img.*src\\s*=\\s*(.*?)[^>]*?>)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(articleContent);
        while (matcher.find()) {
            Pattern pattern2 = Pattern.compile("src\\s*=\\s*\"?(.*?)(\"|>|\\s+)");
            Matcher matcher2 = pattern2.matcher(matcher.group());
            while (matcher2.find()) {
                srcs.add(matcher2.group(1));
            }
        }
        return srcs;
    }
}
