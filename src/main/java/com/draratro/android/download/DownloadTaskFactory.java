/*
 * Builds a DownloadTask from the builder's fields; DownloadTasks uses a GlideTaskFactory
 * implementation.
 */
package com.draratro.android.download;

public interface DownloadTaskFactory {
    DownloadTask create(String url, String savePath, int type, boolean resumable, DownloadListener listener);
}
