/*
 * Runs the app's startup work. start reads the cached init config on the calling thread, then
 * queues three background jobs: fetching fresh init config from the server, refreshing the Nls
 * token when it is near expiry, and loading drafts plus any unfinished publish from disk. The jobs
 * share one thread pool that creates a thread whenever none is idle and lets idle threads end
 * after sixty seconds. Fresh config replaces the cached copy in AppGlobals and is saved under the
 * same preference key, so the next start reads it first.
 */
package com.weltezo.android.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.weltezo.android.polo.InitConfigData;
import com.weltezo.android.util.PreferenceUtils;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.edit.draft.ArticleDraftManager;
import com.draratro.android.edit.draft.ArticlePublishManager;
import com.draratro.android.edit.pojo.ArticlePublishInfo;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.ResponseTransformers;
import com.draratro.android.log.AppLogger;

import io.reactivex.functions.Consumer;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 管理App启动时后台需要执行的任务。
 */
public class LaunchTaskManager {
    private static LaunchTaskManager instance;
    private ExecutorService executor;

    private LaunchTaskManager() {
        // Core size 0, a maximum of Integer.MAX_VALUE and a SynchronousQueue mean a task never
        // waits in a queue. It is handed to an idle thread or a new one, so the startup jobs can
        // run in parallel.
        executor = new ThreadPoolExecutor(0,
                Integer.MAX_VALUE,
                60L,
                TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(),
                r -> newLaunchThread(r));
    }

    /**
     * Each pool thread gets the name Launch task, so they are easy to pick out in thread dumps.
     */
    private static Thread newLaunchThread(Runnable runnable) {
        return new Thread(runnable, "Launch task");
    }

    public static LaunchTaskManager getInstance() {
        if (instance == null) {
            instance = new LaunchTaskManager();
        }

        return instance;
    }

    /**
     * The cached config is applied before any job is queued, so AppGlobals already holds the saved
     * config, if there is one, when start returns. The server copy may replace it later.
     */
    public void start() {
        // 加载本地缓存的初始化配置数据
        loadLocalInitConfig();

        // 异步拉取后台初始化配置数据
        fetchInitConfig();

        // 异步认证Nls是否过期，是则重新获取。
        scheduleNlsTokenRefresh();

        // 加载草稿
        scheduleDraftLoad();
    }

    /**
     * 加载本地缓存的初始化配置数据
     */
    private void loadLocalInitConfig() {
        //加载本地缓存的初始化配置数据
        String initConfig = PreferenceUtils.getString2(AppGlobals.getAppContext(), "key_init_config_data");
        // When nothing is saved yet, as on a first install, AppGlobals is left untouched.
        if (!TextUtils.isEmpty(initConfig)) {
            try {
                Gson gson = new Gson();
                InitConfigData initConfigData = gson.fromJson(initConfig, InitConfigData.class);
                if (initConfigData != null) {
                    AppGlobals.setInitConfig(initConfigData);
                }
            } catch (Exception e) {
                AppLogger.debug("failed to load local init data: %s", e.getMessage());
            }
        }
    }

    /**
     * 异步拉取后台初始化配置数据
     */
    private void fetchInitConfig() {
        // Submits the same Runnable every time, so all retries share its retryCount.
        executor.execute(initConfigTask);
    }

    /**
     * 加载草稿
     */
    private void scheduleDraftLoad() {
        executor.execute(() -> loadDraftInfo());
    }

    private static void loadDraftInfo() {
        io.reactivex.Observable loadDraftInfoObservable = ArticleDraftManager.getInstance().loadDraftsFromDisk();
        // A null Observable ends the job here, so publish info is not loaded either.
        if (null == loadDraftInfoObservable) {
            AppLogger.debug("loadDraftInfoObservable is null");
            return;
        }

        AppLogger.debug("loadDraftInfoObservable is not null");
        //加载草稿信息同时，需要加载是否有正在发布的草稿，并且展示正在发布的草稿
        @SuppressLint("CheckResult") io.reactivex.Observable loadPublishInfoFromDiskObservable = ArticlePublishManager.getInstance().loadPublishInfoFromDisk();
        if (null == loadPublishInfoFromDiskObservable) {
            AppLogger.debug("loadPublishInfoFromDiskObservable is null");
            return;
        }

        AppLogger.debug("loadPublishInfoFromDiskObservable is not null");
        // The drafts are read in first: a leftover publish resumes from its draft.
        loadDraftInfoObservable.concatMap(drafts -> loadPublishInfoFromDiskObservable).subscribe((Consumer<List<ArticlePublishInfo>>) articlePublishInfos -> {
            if (null != articlePublishInfos && !articlePublishInfos.isEmpty()) {
                AppLogger.debug("loadPublishInfoFromDiskObservable success, size: %d", articlePublishInfos.size());
                for (ArticlePublishInfo articlePublishInfo : articlePublishInfos) {
                    AppLogger.debug("loadPublishInfoFromDiskObservable articlePublishInfo id: %s", articlePublishInfo.id);
                }
                // Leftover publishes are resumed only while a session exists; without one, nothing
                // is resumed here.
                if (UserManager.getInstance().isLoggedIn()) {
                    AppLogger.debug("already login, continue publish");
                    ArticlePublishManager.getInstance().resumeLeftoverPublish();
                }
            } else {
                AppLogger.debug("loadPublishInfoFromDiskObservable success, but list is empty");
            }
        }, (Consumer<Throwable>) throwable -> {
            AppLogger.error(Log.getStackTraceString(throwable));
        });
    }

    /**
     * 异步认证Nls是否过期，是则重新获取。
     */
    private void scheduleNlsTokenRefresh() {
        executor.execute(() -> refreshNlsToken());
    }

    private static void refreshNlsToken() {
        // Checks the locally stored token; fetchToken handles its own retries.
        if (NlsTokenManager.getInstance().isTokenExpired()) {
            // 重新获取Nls Token
            NlsTokenManager.getInstance().fetchToken();
        }
    }

    //region [ 从后台拉取最新的初始化配置数据 ] -----------------------------------

    private Runnable initConfigTask = new Runnable() {
        // Counts failures across the resubmitted task. Example: a failure at 0 retries and queues
        // again (count 1), a failure at 1 retries (count 2), and a failure at 2 gives up, so at
        // most three requests are made.
        int retryCount = 0;

        @SuppressLint("CheckResult")
        @Override
        public void run() {
            final Context context = AppGlobals.getAppContext();

            ApiClient.getInstance().getApiService().getInitConfigList().compose(ResponseTransformers.extractData()).subscribe(
                    new Consumer<InitConfigData>() {
                        @Override
                        public void accept(InitConfigData item) throws Exception {
                            // AppGlobals is updated first, then the JSON is saved under the same
                            // key that loadLocalInitConfig reads.
                            AppGlobals.setInitConfig(item);

                            // 把初始化配置数据写到磁盘，为下次加载做准备
                            Gson gson = new Gson();
                            String initConfig = gson.toJson(item);

                            PreferenceUtils.putString(context, "key_init_config_data", initConfig);
                        }
                    },
                    new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            if (retryCount < 2) {
                                AppLogger.error("Get init config error, retry");
                                // Puts the same task straight back on the pool, with no delay
                                // between attempts.
                                fetchInitConfig();
                                retryCount++;
                            } else {
                                AppLogger.error("Get init config error");

                                // Once retries run out, only this one stored setting is removed;
                                // the cached init config stays.
                                PreferenceUtils.remove(context, "key_shuoshuo_record_max_duration");
                            }
                        }
                    }
            );
        }
    };
    //endregion --------------------------------------------------------
}
