/*
 * Process-wide singleton that keys download tasks by URL and starts each one on one of three
 * engines, chosen by the task's type. addTask claims the URL atomically and attaches a listener
 * that frees the URL on success or failure. It then picks the engine, stores it on the task and
 * starts the task. A paused or stopped task keeps its URL entry, so a new task for the same URL is
 * ignored until the first one succeeds or fails.
 */
package com.draratro.android.download;

import com.draratro.android.download.engine.DownloadEngine;
import com.draratro.android.download.engine.DownloadEngineFactory;
import com.draratro.android.download.glide.GlideEngineFactory;
import com.draratro.android.log.AppLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadManager2 {
    /**
     * Supplies the three engine kinds, each created on first use.
     */
    private DownloadEngineFactory engineFactory = new GlideEngineFactory();
    /**
     * Keyed by URL. An entry is removed when its task succeeds or fails.
     */
    private Map<String, DownloadTask> tasks = new ConcurrentHashMap<>();
    private DownloadEngine foregroundEngine;
    private DownloadEngine backgroundEngine;
    private DownloadEngine keepAliveEngine;
    private static ForegroundDetector foregroundDetector;

    /**
     * The holder class is loaded on the first getInstance call. Class initialization makes
     * creating the singleton thread-safe.
     */
    private static class InstanceHolder {
        private static DownloadManager2 INSTANCE = new DownloadManager2();
    }

    public static DownloadManager2 getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private boolean hasTask(String url) {
        return tasks.containsKey(url);
    }

    public void addTask(DownloadTask task) {
        if (task == null || hasTask(task.getUrl())) {
            return;
        }
        // hasTask is only a quick early exit. putIfAbsent performs the atomic claim, so when two
        // threads add the same URL, only one of them continues.
        if (tasks.putIfAbsent(task.getUrl(), task) != null) {
            return;
        }
        AppLogger.debug("\u6dfb\u52a0\u4e0b\u8f7d\u4efb\u52a1\u5230Manager");

        // Attached before the engine starts so that the end is seen. On success or failure this
        // listener detaches itself and frees the URL for new tasks.
        task.addListener(new ThrottledDownloadListener() {
            // Progress is ignored; the method is required because the base class declares it
            // abstract.
            @Override
            public void onThrottledProgress(DownloadTask task, float percent) {
            }

            @Override
            public void onTaskSuccess(DownloadTask task) {
                super.onTaskSuccess(task);
                // Detaching during dispatch is allowed because a composite listener iterates over
                // a copy-on-write snapshot.
                task.removeListener(this);
                tasks.remove(task.getUrl());
                AppLogger.info("\u4e0b\u8f7d\u6210\u529f,\u4eceManager\u79fb\u9664\u4efb\u52a1");
            }

            @Override
            public void onTaskFailed(DownloadTask task, Throwable e) {
                super.onTaskFailed(task, e);
                task.removeListener(this);
                tasks.remove(task.getUrl());
            }
        });
        // The engine is stored on the task before startTask runs.
        DownloadEngine engine = selectEngine(task);
        task.setEngine(engine);
        engine.startTask(task);
    }

    // 0: 前台, 1: 后台, 2: 保活
    private DownloadEngine selectEngine(DownloadTask task) {
        // Any type value other than 0, 1 or 2 yields null.
        return task.getType() == 1 ?
                getBackgroundEngine() :
                task.getType() == 2 ?
                        getKeepAliveEngine() :
                        task.getType() == 0 ? getForegroundEngine() : null;
    }

    /**
     * All three getters are synchronized on the manager, so concurrent first calls create only one
     * engine each.
     */
    private synchronized DownloadEngine getForegroundEngine() {
        if (foregroundEngine == null) {
            foregroundEngine = engineFactory.createForegroundEngine(foregroundDetector);
        }
        return foregroundEngine;
    }

    private synchronized DownloadEngine getBackgroundEngine() {
        if (backgroundEngine == null) {
            backgroundEngine = engineFactory.createBackgroundEngine(foregroundDetector);
        }
        return backgroundEngine;
    }

    private synchronized DownloadEngine getKeepAliveEngine() {
        if (keepAliveEngine == null) {
            keepAliveEngine = engineFactory.createKeepAliveEngine(foregroundDetector);
        }
        return keepAliveEngine;
    }
}
