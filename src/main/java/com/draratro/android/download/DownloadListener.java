/*
 * Callbacks for a download task's lifecycle stages and for its progress, given as a float percent.
 */
package com.draratro.android.download;

/**
 * 下载任务重要阶段使用Listener来通知外部调用者
 */
public interface DownloadListener {

    void onTaskStart(DownloadTask task);

    void onTaskPaused(DownloadTask task);

    void onTaskStop(DownloadTask task);

    void onTaskSuccess(DownloadTask task);

    void onTaskFailed(DownloadTask task, Throwable e);

    void onProgress(DownloadTask task, float percent);
}
