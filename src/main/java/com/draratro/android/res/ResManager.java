/*
 * Keeps downloadable web resource packs in step with the server's resource configuration, and
 * tells callers where each page's HTML lives. requestUpdate is guarded by a failure back-off and a
 * one-round lock; it fetches the configuration, and handleResponse starts one updater for each
 * config whose stored version differs. Each WebResConfigUpdater downloads its packs through
 * ResPackDownloader, which checks the MD5, unzips under files/res and stores the pack's id and
 * HTML path in preferences. Updaters report back through listener callbacks, and the one whose
 * removal empties the tracked list closes the round, saving the new snapshot id only if every
 * updater succeeded. The static path and id getters read those stored values and fall back to
 * bundled assets.
 */
package com.draratro.android.res;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.au.beldelix.collection.CollectionUtil;
import com.weltezo.android.util.FileUtils;
import com.weltezo.android.util.PreferenceUtils;
import com.weltezo.android.util.ToastUtil;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.download.DownloadTask;
import com.draratro.android.download.DownloadTasks;
import com.draratro.android.download.ThrottledDownloadListener;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.ResponseTransformers;
import com.draratro.android.log.AppLogger;
import com.draratro.android.pojo.BasicResConfig;
import com.draratro.android.pojo.ResConfigResponse;
import com.draratro.android.pojo.WebResConfig;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;

/**
 * 资源管理类
 *
 */
public class ResManager {

    /**
     * Updaters started in the current round that have not reported yet; the round ends when this
     * list becomes empty. It is a synchronized list because removals come from download and
     * verification callbacks.
     */
    private final List<ResConfigUpdater> updaters = Collections.synchronizedList(new ArrayList<ResConfigUpdater>());
    // 本轮更新中是否所有资源都更新成功，只有全部成功才保存新的snapshotId
    private boolean allSucceeded = true;

    /**
     * Set by tryLock and cleared by unlock. While it is set, requestUpdate starts no new round.
     */
    private boolean processing;
    private Context context;
    /**
     * Id of the last configuration that was fully applied. It is compared with the server's id to
     * decide whether anything changed.
     */
    private String snapshotId;

    /**
     * Count of consecutive failed rounds, and the elapsedRealtime of the latest one. Both live
     * only in memory, so a new process starts with no back-off.
     */
    private int failCount;
    private long lastFailTime;
    private void recordFailure() {
        ++failCount;
        AppLogger.warn("failed times:%d", failCount);
        lastFailTime = SystemClock.elapsedRealtime();
    }
    /**
     * Called only when a whole round has succeeded.
     */
    private void resetFailures() {
        failCount = 0;
        lastFailTime = 0;
    }

    /**
     * Holder idiom: the JVM creates the single instance the first time getInstance is called,
     * under class-initialisation locking.
     */
    private static class InstanceHolder {
        private static ResManager instance = new ResManager();
    }

    public static ResManager getInstance() { return InstanceHolder.instance; }
    /**
     * With nothing stored, the built-in default is used, so a server that reports that same id
     * triggers no update.
     */
    private ResManager() {
        context = AppGlobals.getAppContext();
        // 加载已保存的snapshotId，没有则使用默认值
        snapshotId = PreferenceUtils.getStringOrDefault(context, "res_snapshot_id", "1565861233000");
        AppLogger.info("current snapshotId:%s", snapshotId);
    }

    public String getSnapshotId() {
        return snapshotId;
    }

    /**
     * Version last applied for a key, read from res_config_<key>_version. The web resource key
     * falls back to a built-in constant and every other key to -1. For example, an unseen key with
     * server version 3 differs from -1, so it gets updated.
     */
    private long getSavedVersion(String key) {
        long defaultValue = -1L;
        if ("web_resource_update_info".equalsIgnoreCase(key)) {
            // 如果是关于web资源的v版本号，使用内置的初始v版本号
            try {
                defaultValue = Long.valueOf("1565861233000");
            } catch (Throwable ignored) {}
        }
        String keyVersion = String.format("res_config_%s_version", key);
        return PreferenceUtils.getLongOrDefault(context, keyVersion, defaultValue);
    }

    /**
     * 向服务端请求并更新资源
     */
    public synchronized void requestUpdate() {
        // 如果资源更新失败，应该进行延时更新请求
        long minDelay = 0;
        // Back-off by failure count: a failCount of 2 gives 900000 ms, so a call 600000 ms after
        // the last failure returns early. Four or more failures give Long.MAX_VALUE, which any
        // elapsed time stays below, so every later call returns here.
        switch (failCount) {
            case 0:
                minDelay = 0;
                break;
            case 1:
                minDelay = 5 * 60 * 1000;
                break;
            case 2:
                minDelay =  15 * 60 * 1000;
                break;
            case 3:
                minDelay = 60 * 60 * 1000;
                break;
            default:
                minDelay = Long.MAX_VALUE;
        }
        if (minDelay > 0 && SystemClock.elapsedRealtime() - lastFailTime < minDelay) {
            AppLogger.warn("count down updating cause by failed %d times", failCount);
            return ;
        }

        // Only one round runs at a time; a call made while a round is running is dropped, not
        // queued.
        if (!tryLock()) return ;

        AppLogger.info("request resource configs,current snapshotId:%s", snapshotId);
        // Every outcome path below must end in unlock, or processing stays set and every later
        // call is dropped at tryLock.
        ApiClient.getInstance().getApiService().
                reqResourceConfigs()
                .compose(ResponseTransformers.extractData())
                .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<ResConfigResponse>() {
                    @Override
                    public void accept(ResConfigResponse response) throws Exception {
                        handleResponse(response);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        handleError(e);
                    }
                });
    }

    /**
     * Each early return unlocks. Otherwise the round stays locked until the last tracked updater
     * reports, or until startup leaves no updater tracked.
     */
    private void handleResponse(ResConfigResponse response) throws Exception {
        // A null server id counts as different and falls through to the checks below.
        if (snapshotId.equalsIgnoreCase(response.snapshotId)) {
            // 与当前snapshotId相同，说明不需要更新
            AppLogger.debug("Same snapshotId with server response");
            unlock();
            return ;
        }

        if (CollectionUtil.isEmpty(response.configList)) {
            AppLogger.warn("Invalid response data from server, config list is empty");
            unlock();
            return ;
        }
        List<ResConfigUpdater> resConfigUpdaters = new ArrayList<>();
        for (BasicResConfig config : response.configList) {
            // TextUtils.isEmpty also catches null, which the string switch in createUpdater could
            // not take.
            if (TextUtils.isEmpty(config.key)) continue;

            // 本地资源已经与服务器的最近版本相一致，则不更新本地资源
            long saveVersion = getSavedVersion(config.key);
            if (config.version == saveVersion) {
                continue;
            }
            // The listener closes over response, so whichever callback finishes the round can
            // store that response's snapshot id.
            ResConfigUpdater updater = createUpdater(config, new ResConfigUpdateListener() {
                @Override
                public void onSuccess(ResConfigUpdater updater, BasicResConfig config) {
                    // Only the callback whose removal empties the list closes the round. If
                    // handleError has already cleared the list, the removal fails and a late
                    // callback does nothing.
                    if (removeLast(updater)) {
                        // updaters是空的说明所有资源更新完毕了，要记录新的snapshotId
                        if (allSucceeded) {
                            // 如果没有某个更新失败，且最后一个updater更新成功了，那么失败信息都清空
                            resetFailures();
                            // The snapshot id is saved only when every updater succeeded.
                            // Otherwise the next round compares against the old id again, and
                            // skips configs whose versions were already saved.
                            saveSnapshotId(response.snapshotId);
                        } else recordFailure();
                        unlock();
                    }
                }

                @Override
                public void onFailed(ResConfigUpdater updater, BasicResConfig config) {
                    // Set before the removal, so a later success callback that closes the round
                    // sees that this updater failed.
                    allSucceeded = false;
                    if (removeLast(updater)) {
                        recordFailure();
                        unlock();
                    }
                }
            });
            // Keys with no updater type are skipped, and their versions are never saved.
            if (updater == null) continue;

            resConfigUpdaters.add(updater);
        }
        // Nothing to update, for example because all versions already match. The round unlocks
        // without saving the snapshot id, so the same response is compared again next time.
        if (CollectionUtil.isEmpty(resConfigUpdaters)) {
            unlock();
            return ;
        }
        // Every updater is tracked before any starts, so an early callback cannot find the list
        // empty while others are still to start.
        updaters.addAll(resConfigUpdaters);
        for (ResConfigUpdater updater : resConfigUpdaters) {
            // update() returns false when it started no download. Such updaters never call back,
            // so they are dropped again and must not hold the round open. If that leaves nothing
            // tracked, no callback will ever unlock.
            if (!updater.update() && removeLast(updater)) {
                unlock();
            }
        }
    }

    /**
     * A failed config request does not call recordFailure, so it adds nothing to the back-off.
     */
    private void handleError(Throwable e) throws Exception {
        e.printStackTrace();
        // 一旦请求出现异常，认为即使尚有未完成的workload这里也可以被解锁了
        updaters.clear();
        unlock();
    }

    /**
     * Removes the updater and tells, as one step, whether this removal emptied the list.
     */
    private boolean removeLast(ResConfigUpdater updater) {
        // Collections.synchronizedList locks on itself, so holding its monitor keeps any other
        // list call from running between remove and isEmpty.
        synchronized (updaters) {
            return updaters.remove(updater) && updaters.isEmpty();
        }
    }

    /**
     * Updates both the in-memory id and the res_snapshot_id preference that the constructor reads.
     */
    private void saveSnapshotId(String snapshotId) {
        AppLogger.info("save snapshotId:%s", snapshotId);
        this.snapshotId = snapshotId;
        PreferenceUtils.putString(context, "res_snapshot_id", this.snapshotId);
    }

    /**
     * Synchronized on the manager, so two concurrent callers cannot both see processing as false.
     */
    private synchronized boolean tryLock() {
        if (!processing) {
            AppLogger.info("lock processing");
            processing = true;
            return true;
        }
        return false;
    }

    /**
     * Also resets allSucceeded, so the next round starts with no failure recorded.
     */
    private synchronized void unlock() {
        processing = false;
        allSucceeded = true;
        AppLogger.info("unlock processing");
    }

    /**
     * Only the web resource key maps to an updater. Any other key returns null, and handleResponse
     * skips it.
     */
    private ResConfigUpdater createUpdater(BasicResConfig config, final ResConfigUpdateListener listener) {
        switch (config.key) {
            case "web_resource_update_info":
                return new WebResConfigUpdater(config, listener);
            default:
                return null;
        }
    }

    // web资源更新相关代码

    private interface ResConfigUpdater {
        /**
         * 更新资源
         * @return 返回是否开始更新分发包
         */
        boolean update();
    }

    /**
     * Receives the single report an updater makes when its pending count reaches zero.
     */
    private interface ResConfigUpdateListener {
        void onSuccess(ResConfigUpdater updater, BasicResConfig config);
        void onFailed(ResConfigUpdater updater, BasicResConfig config);
    }

    /**
     * Applies one web resource config: it starts a download for each changed item and, once all
     * have reported, saves the config version and tells the listener. It is also the listener that
     * each ResPackDownloader reports to.
     */
    private static class WebResConfigUpdater extends ThrottledDownloadListener implements ResConfigUpdater {

        private BasicResConfig config;
        /**
         * Tasks started by update().
         */
        private List<DownloadTask> tasks = Collections.synchronizedList(new ArrayList<DownloadTask>());
        /**
         * Tasks started and not yet reported back, plus one while update() is still starting
         * them. Whoever brings it to zero makes the single success or failure report.
         */
        private int pending;
        /**
         * Cleared by any failed task; it decides which of the two reports is made.
         */
        private boolean succeeded = true;
        private ResConfigUpdateListener listener;

        public WebResConfigUpdater(BasicResConfig config, ResConfigUpdateListener listener) {
            this.config = config;
            this.listener = listener;
        }

        /**
         * item is not used; every downloader reports back to this updater.
         */
        private ResPackDownloader createTask(WebResConfig.Item item) {
            return new ResPackDownloader(this);
        }

        @Override
        public boolean update() {
            boolean processed = false;
            // A config of any other type starts nothing and returns false without touching
            // pending.
            if (!(config instanceof WebResConfig)) return processed;

            WebResConfig webResConfig = (WebResConfig) config;
            Context context = AppGlobals.getAppContext();
            // Held until every task has been started, so an early report waits for the rest.
            holdOne();
            for (WebResConfig.Item item : webResConfig.value) {
                if (TextUtils.isEmpty(item.downloadUrl)) continue;
                // Names that would resolve outside files/download or files/res, for example ones
                // containing .., are rejected before any download path is built from them.
                if (TextUtils.isEmpty(item.name)
                        || !isWithin(new File(context.getFilesDir(), "download"), item.name + ".zip")
                        || !isWithin(new File(context.getFilesDir(), "res"), item.name + "_" + item.webResourceID)) {
                    AppLogger.warn("Invalid resource name:%s", item.name);
                    continue;
                }
                // The pack with this id is already installed, so nothing is downloaded. For
                // example, with nothing stored for qx_edit_page the id is 40, so an item with id
                // 40 is skipped.
                if (getWebResId(item.name) == item.webResourceID) continue;
                // 只对下载地址不为空且和本地资源的webResourceID不等的资源更新
                holdOne();
                // The hold is taken before the download starts, because the task's callback may
                // run before this loop moves on.
                DownloadTask task = createTask(item).download(item);
                tasks.add(task);
                processed = true;
            }
            // Releases the hold taken above. If every started task has already reported, the
            // report is made here.
            if (finishOne() && processed) {
                report();
            }
            // If no task was started, pending simply returns to zero and nothing is reported; the
            // false return makes ResManager drop this updater.
            return processed;
        }

        private synchronized void holdOne() {
            pending++;
        }

        /**
         * Returns true only for the call that takes pending from 1 to 0. It is synchronized so two
         * callbacks cannot both see zero.
         */
        private synchronized boolean finishOne() {
            return --pending == 0;
        }

        @Override
        public void onTaskSuccess(DownloadTask task) {
            tasks.remove(task);
            if (finishOne()) {
                report();
            }
        }

        /**
         * Saving the version here makes getSavedVersion match in the next round, so this config is
         * skipped even when the snapshot id was not saved.
         */
        private void report() {
            if (succeeded) {
                String keyVersion = String.format("res_config_%s_version", config.key);
                PreferenceUtils.putLong(AppGlobals.getAppContext(), keyVersion, config.version);
                AppLogger.info("save config version of %s as %d", config.key, config.version);
                listener.onSuccess(WebResConfigUpdater.this, config);
            } else {
                listener.onFailed(WebResConfigUpdater.this, config);
            }
        }

        @Override
        public void onTaskFailed(DownloadTask task, Throwable e) {
            // Reports failure directly once pending reaches zero, which is the same outcome
            // report() gives after succeeded has been cleared.
            tasks.remove(task);
            succeeded = false;
            if (finishOne()) {
                listener.onFailed(WebResConfigUpdater.this, config);
            }
        }

        @Override
        public void onThrottledProgress(DownloadTask task, float percent) {}
    }

    /**
     * Resolves both paths canonically, collapsing .. and links, then requires the child to lie
     * strictly below base. Appending the separator also rejects a sibling such as res2 when base
     * is res. Any IOException counts as outside.
     */
    private static boolean isWithin(File base, String child) {
        try {
            String basePath = base.getCanonicalPath();
            String childPath = new File(base, child).getCanonicalPath();
            return childPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Installed pack id for a name, read from web_res_id_<name>. The two named pages fall back to
     * built-in ids, and any other name falls back to -1.
     */
    private static int getWebResId(String name) {
        int defaultId = -1;
        try {
            switch (name) {
                case "qx_edit_page":
                    defaultId = Integer.valueOf("40");
                    break;
                case "qx_detail_page":
                    defaultId = Integer.valueOf("46");
                    break;
            }
        } catch (Throwable ignored) {
        }
        String key = String.format("web_res_id_%s", name);
        return PreferenceUtils.getIntOrDefault(AppGlobals.getAppContext(), key, defaultId);
    }

    public static String getEditPagePath() {
        return getResPath("qx_edit_page", "index");
    }
    public static String getDetailPagePath() {
        return getResPath("qx_detail_page", "article");
    }
    /**
     * Unlike getWebResId, there is no built-in fallback: with nothing stored, the default 0 gives
     * an empty string.
     */
    public static String getDetailPageId() {
        String key = String.format("web_res_id_%s", "qx_detail_page");
        int id = PreferenceUtils.getIntOrDefault(AppGlobals.getAppContext(), key, 0);
        return id > 0 ? String.valueOf(id) : "";
    }

    private static String getResPath(String name, String defFileName) {
        String key = String.format("web_res_path_%s", name);
        String defPath = String.format("file:///android_asset/%s/%s.html", name, defFileName);
        String path = PreferenceUtils.getStringOrDefault(AppGlobals.getAppContext(), key, defPath);
        AppLogger.info("%s res id:%d, file path:%s", name, getWebResId(name), path);
        return path;
    }

    /**
     * 资源分发包下载器
     */
    private static class ResPackDownloader {

        /**
         * The owning updater, told of each task's final outcome after verification.
         */
        ThrottledDownloadListener listener;

        public ResPackDownloader(ThrottledDownloadListener listener) {
            this.listener = listener;
        }

        /**
         * Creates files/download if it is missing. Each pack is saved there as <name>.zip.
         */
        protected String getDownloadDir() {
            File dir = new File(AppGlobals.getAppContext().getFilesDir(), "download");
            FileUtils.ensureDirectory(dir);
            return dir.getAbsolutePath();
        }

        private String getZipPath(WebResConfig.Item item) {
            return new File(getDownloadDir(), item.name + ".zip").getAbsolutePath();
        }

        /**
         * Prefers index.html, and otherwise takes the first top-level .html file that listFiles
         * returns, in no defined order. Subfolders are not searched, and an empty string means no
         * entry was found.
         */
        private String findHtmlEntry(final String unzipDir) {
            File indexFile = new File(unzipDir, "index.html");
            if (indexFile.exists()) {
                return indexFile.getAbsolutePath();
            }
            File[] files = new File(unzipDir).listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return isHtmlFile(dir, name);
                }
            });
            return (files != null && files.length > 0) ? files[0].getAbsolutePath() : "";
        }

        /**
         * Case-sensitive suffix match; dir is not used.
         */
        private static boolean isHtmlFile(File dir, String name) {
            return name.endsWith(".html");
        }

        /**
         * Unzips into files/res/<name>_<id>, so each id gets its own directory. Any failure is
         * logged, and an empty string is returned instead of an exception.
         */
        private String unpackResource(String name, int id, String srcPath) {
            try {
                File dstDir = new File(AppGlobals.getAppContext().getFilesDir(), "res/"+ name + "_" + id);
                if (!isWithin(new File(AppGlobals.getAppContext().getFilesDir(), "res"), name + "_" + id)) {
                    throw new IOException("Invalid resource name: " + name);
                }
                FileUtils.unzip(new File(srcPath), dstDir);
                return dstDir.getAbsolutePath();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return "";
        }

        /**
         * Stores the id and path only when an HTML entry exists; otherwise getWebResId and
         * getResPath keep returning the previous pack.
         */
        private void saveResource(String name, int id, String unzipDir) {
            String htmlPath = findHtmlEntry(unzipDir);
            if (!TextUtils.isEmpty(htmlPath)) {
                // 存储web资源id和资源路径
                Context context = AppGlobals.getAppContext();
                PreferenceUtils.putInt(context, String.format("web_res_id_%s", name), id);
                PreferenceUtils.putString(context, String.format("web_res_path_%s", name), "file://" + htmlPath);
            } else {
                AppLogger.warn("Invalid res file:%s, html file doesn't exist.", unzipDir);
            }
        }

        /**
         * The task is started before it is returned. Its listener runs the MD5 check and the
         * unpack, then passes one final outcome on to the updater.
         */
        public DownloadTask download(final WebResConfig.Item item) {
            AppLogger.info("download resource pack,url:%s", item.downloadUrl);
            DownloadTask task = DownloadTasks.newBuilder(item.downloadUrl)
                    .setSavePath(getZipPath(item))
                    .create()
                    .setListener(new ThrottledDownloadListener() {
                        @Override
                        public void onTaskSuccess(final DownloadTask task) {
                            super.onTaskSuccess(task);
                            // 在后台线程中校验并解压下载的文件
                            Observable.fromCallable(new Callable<Boolean>() {
                                        @Override
                                        public Boolean call() throws Exception {
                                            return verifyAndUnpack(task, item);
                                        }
                                    })
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(Schedulers.io())
                                    .subscribe(new Consumer<Boolean>() {
                                        @Override
                                        public void accept(Boolean verified) throws Exception {
                                            onVerified(item, task, verified);
                                        }
                                    }, new Consumer<Throwable>() {
                                        @Override
                                        public void accept(Throwable e) throws Exception {
                                            onVerifyFailed(task, e);
                                        }
                                    });
                        }

                        // Catches every Throwable, for example one from a null item.md5, and
                        // returns false instead, so the failure still reaches the updater through
                        // onVerified.
                        private Boolean verifyAndUnpack(DownloadTask task, WebResConfig.Item item) throws Exception {
                            boolean verified = false;
                            try {
                                String md5 = FileUtils.getMd5(new File(task.getSavePath()));
                                if (item.md5.equalsIgnoreCase(md5)) {
                                    // md5校验通过，那么先解压文件
                                    AppLogger.info("unzip download resource pack of %s", item.name);
                                    String unzipDir = unpackResource(item.name, item.webResourceID, task.getSavePath());
                                    AppLogger.info("update resource pack of %s, id:%d", item.name, item.webResourceID);
                                    saveResource(item.name, item.webResourceID, unzipDir);
                                    // 删除zipPath
                                    FileUtils.deleteRecursively(task.getSavePath());
                                    // Success needs both a non-empty unzip directory and an HTML
                                    // entry inside it.
                                    verified = !TextUtils.isEmpty(unzipDir) && !TextUtils.isEmpty(findHtmlEntry(unzipDir));
                                } else {
                                    AppLogger.warn("md5 doesn't match, url:" + item.downloadUrl + ", expected:" + item.md5 + ", actual:" + md5);
                                    // These toasts appear only in non-release builds.
                                    if (!AppGlobals.isRelease()) {
                                        ToastUtil.showShortText(String.format("更新资源失败:%s,md5不匹配,查log", item.name));
                                    }
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                                if (!AppGlobals.isRelease()) {
                                    ToastUtil.showShortText(String.format("更新资源发生异常:%s,查log", item.name));
                                }
                            }
                            return verified;
                        }

                        private void onVerified(WebResConfig.Item item, DownloadTask task, Boolean verified) throws Exception {
                            if (verified) {
                                if (!AppGlobals.isRelease()) {
                                    ToastUtil.showShortText(String.format("更新资源:%s,id:%d", item.name, item.webResourceID));
                                }
                                // The event is posted before the updater hears of the success, so
                                // subscribers may see the new pack while the round is still open.
                                EventBus.getDefault().post(new ResUpdateEvent(item.name));
                                ResPackDownloader.this.listener.onTaskSuccess(task);
                            } else {
                                // A false result is passed on with a null Throwable.
                                ResPackDownloader.this.listener.onTaskFailed(task, null);
                            }
                        }

                        // Errors raised in the Rx chain count as task failures.
                        private void onVerifyFailed(DownloadTask task, Throwable e) throws Exception {
                            ResPackDownloader.this.listener.onTaskFailed(task, e);
                        }

                        @Override
                        public void onTaskFailed(DownloadTask task, Throwable e) {
                            super.onTaskFailed(task, e);
                            if (!AppGlobals.isRelease()) {
                                ToastUtil.showShortText(String.format("资源下载失败:%s", item.name));
                            }
                            ResPackDownloader.this.listener.onTaskFailed(task, e);
                        }

                        @Override
                        public void onThrottledProgress(DownloadTask task, float percent) {}
                    })
                    .start();
            return task;
        }
    }
}
