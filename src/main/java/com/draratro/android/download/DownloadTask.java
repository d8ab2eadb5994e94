/*
 * Describes one download: its URL, save path, type, resume flag and listener. Its type selects the
 * engine in DownloadManager2, which also fills in the engine field. The listener slot holds
 * nothing, a single listener, or a CompositeDownloadListener once a second listener is added.
 * start submits the task to the manager.
 */
package com.draratro.android.download;

import com.draratro.android.download.engine.DownloadEngine;

/**
 * 描述下载任务
 */
public class DownloadTask {
    private String url;
    private String savePath;
    private int type;
    private boolean allowResume;
    /**
     * Assigned by DownloadManager2 through setEngine just before the engine starts the task.
     */
    protected DownloadEngine engine;

    /**
     * Can be null, a single listener, or a CompositeDownloadListener.
     */
    private DownloadListener listener;

    public DownloadTask(String url, String savePath, int type, boolean allowResume, DownloadListener listener) {
        this.url = url;
        this.savePath = savePath;
        this.type = type;
        this.allowResume = allowResume;
        this.listener = listener;
    }

    public void setEngine(DownloadEngine engine) {
        this.engine = engine;
    }

    public String getUrl() {
        return url;
    }

    public String getSavePath() {
        return savePath;
    }

    public int getType() {
        return type;
    }

    public DownloadListener getListener() {
        return listener;
    }

    /**
     * Replaces every listener held so far.
     */
    public DownloadTask setListener(DownloadListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Hands the task to DownloadManager2, which starts it unless its URL is already held.
     */
    public DownloadTask start() {
        DownloadManager2.getInstance().addTask(this);
        return this;
    }

    public void addListener(DownloadListener listener) {
        if (listener == null) {
            return;
        }
        // The first listener is stored directly. The second one triggers a wrap, with the new
        // listener placed first and the old one added after it. For example, adding A, then B,
        // then C gives the order [B, A, C].
        if (this.listener == null) {
            this.listener = listener;
        } else {
            if (this.listener instanceof CompositeDownloadListener) {
                ((CompositeDownloadListener) this.listener).addListener(listener);
            } else {
                CompositeDownloadListener composite = new CompositeDownloadListener(listener);
                composite.addListener(this.listener);
                this.listener = composite;
            }
        }

    }

    public void removeListener(DownloadListener listener) {
        // Removing the listener that fills the slot empties it. Otherwise the listener is removed
        // from the composite, which stays in place even if it becomes empty. If the slot holds a
        // different single listener, nothing happens.
        if (this.listener == null || listener == this.listener) {
            this.listener = null;
            return;
        }
        if (this.listener instanceof CompositeDownloadListener) {
            ((CompositeDownloadListener) this.listener).removeListener(listener);
        }
    }

    @Override
    public String toString() {
        // Only the URL and save path are printed.
        return "Url:" + url
                + ", SaveTo:" + savePath;
    }
}
