package com.draratro.android.download.glide;

import com.bumptech.glide.Glide;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.download.DownloadListener;
import com.draratro.android.download.DownloadTask;
import com.draratro.android.log.AppLogger;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Fetches the URL through Glide's disk cache on a worker thread and copies the file to the save
 * path. Listeners are told on the main thread.
 */
public class GlideDownloadTask extends DownloadTask {

    public GlideDownloadTask(String url, String savePath, int type, boolean allowResume, DownloadListener listener) {
        super(url, savePath, type, allowResume, listener);
    }

    /**
     * onEnd runs on the main thread after the listener has heard of success or failure.
     */
    void download(final Runnable onEnd) {
        notifyListener(l -> l.onTaskStart(this));
        new Thread(() -> {
            try {
                File cached = Glide.with(AppGlobals.getAppContext()).downloadOnly().load(getUrl()).submit().get();
                File target = new File(getSavePath());
                File parent = target.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                Files.copy(cached.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                AppGlobals.runOnMainThread(() -> {
                    notifyListener(l -> l.onProgress(this, 100));
                    notifyListener(l -> l.onTaskSuccess(this));
                    onEnd.run();
                });
            } catch (Throwable e) {
                AppLogger.warn("download failed:%s, %s", getUrl(), e);
                AppGlobals.runOnMainThread(() -> {
                    notifyListener(l -> l.onTaskFailed(this, e));
                    onEnd.run();
                });
            }
        }, "GlideDownloadTask").start();
    }

    private void notifyListener(ListenerCall call) {
        DownloadListener listener = getListener();
        if (listener != null) {
            call.call(listener);
        }
    }

    private interface ListenerCall {
        void call(DownloadListener listener);
    }
}
