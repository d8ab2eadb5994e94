/*
 * Static entry point for downloads. newBuilder collects the URL, save path, type and listener, and
 * the shared factory turns them into a task. create only builds the task, while build also submits
 * it to DownloadManager2 right away. The type starts out as 2.
 */
package com.draratro.android.download;

import androidx.annotation.NonNull;

import com.draratro.android.download.glide.GlideTaskFactory;

public class DownloadTasks {

    /**
     * This factory is shared by every builder.
     */
    private static DownloadTaskFactory factory = new GlideTaskFactory();

    public static Builder newBuilder(@NonNull String url) {
        return new Builder(url);
    }

    public static class Builder {
        private String url;
        private String savePath;
        // 2: 保活下载
        private int type = 2;
        private boolean resumable;
        private DownloadListener listener;

        public Builder(@NonNull String url) {
            this.url = url;
        }

        public Builder setSavePath(@NonNull String path) {
            this.savePath = path;
            return this;
        }

        public Builder useKeepAlive() {
            this.type = 2;
            return this;
        }

        public Builder setListener(@NonNull DownloadListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Creates the task without starting it; DownloadTask.start starts it.
         */
        public DownloadTask create() {
            return factory.create(url, savePath, type, resumable, listener);
        }

        /**
         * The task is submitted immediately. Calling start on the returned task afterwards is
         * ignored while its URL is still held by the manager.
         */
        public DownloadTask build() {
            DownloadTask task = factory.create(url, savePath, type, resumable, listener);
            DownloadManager2.getInstance().addTask(task);
            return task;
        }
    }

}
