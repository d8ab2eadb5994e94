/*
 * Creates every download task as a GlideDownloadTask, passing the URL, save path, type, resumable
 * flag and listener through unchanged.
 */
package com.draratro.android.download.glide;

import com.draratro.android.download.DownloadListener;
import com.draratro.android.download.DownloadTask;
import com.draratro.android.download.DownloadTaskFactory;

public class GlideTaskFactory implements DownloadTaskFactory {

    @Override
    public DownloadTask create(String url, String savePath, int type, boolean resumable, DownloadListener listener) {
        return new GlideDownloadTask(url, savePath, type, resumable, listener);
    }
}
