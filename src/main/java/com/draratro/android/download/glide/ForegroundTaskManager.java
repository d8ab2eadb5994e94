/*
 * Schedules download tasks while the app is in the foreground: startTask hands a GlideDownloadTask
 * to the inherited addTask and, only when that returns true, logs the task and calls the inherited
 * scheduleTasks.
 */
package com.draratro.android.download.glide;

import androidx.annotation.MainThread;

import com.draratro.android.download.DownloadTask;
import com.draratro.android.download.ForegroundDetector;
import com.draratro.android.log.AppLogger;

/**
 * 在前台下载文件的调度器。
 */
class ForegroundTaskManager extends DownloadTaskScheduler {

    public ForegroundTaskManager(ForegroundDetector foregroundDetector) {
        super(foregroundDetector);
    }

    @Override
    public void onAppForeground() {
        //从后台到前台，之前被暂停的任务不自动启动。
    }

    @Override
    public void onAppBackground() {
    }

    @MainThread
    @Override
    public void startTask(DownloadTask task) {
        // A DownloadTask that is not a GlideDownloadTask throws ClassCastException here; when
        // addTask returns false, nothing is logged or scheduled.
        if (!addTask((GlideDownloadTask) task)) {
            return;
        }
        AppLogger.info("发起下载任务:" + task.toString());
        scheduleTasks();
    }

    @Override
    public void pauseTask(DownloadTask task) {

    }

    @Override
    public void stopTask(DownloadTask task) {

    }
}
