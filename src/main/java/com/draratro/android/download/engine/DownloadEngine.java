package com.draratro.android.download.engine;

import com.draratro.android.download.DownloadTask;

/**
 * Runs the download tasks that DownloadManager2 hands to it.
 */
public interface DownloadEngine {

    void startTask(DownloadTask task);

    void pauseTask(DownloadTask task);

    void stopTask(DownloadTask task);
}
