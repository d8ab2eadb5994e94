/*
 * Base listener that filters progress before it reaches onThrottledProgress. It drops any value
 * that is not higher than the last one seen, and forwards at most one update per interval (500 ms
 * by default). A value of exactly 100 always passes the time check. Pause and stop re-send the
 * last recorded percent, so a value held back by the throttle is still delivered. The other
 * callbacks are empty for subclasses to override.
 */
package com.draratro.android.download;

import android.os.SystemClock;

/**
 * 节流对象，指定下载进度通知频率
 */
public abstract class ThrottledDownloadListener implements DownloadListener {
    /**
     * The highest percent recorded so far; it starts at 0.
     */
    private float lastProgress;
    /**
     * Measured with elapsedRealtime and starting at 0, so the first rising update is almost always
     * forwarded.
     */
    private long lastNotifyTime;
    private long intervalMs;

    public ThrottledDownloadListener() {
        this(500);
    }

    public ThrottledDownloadListener(long notifyIntervalMs) {
        this.intervalMs = notifyIntervalMs;
    }

    @Override
    public void onTaskStart(DownloadTask task) {
    }

    @Override
    public void onTaskPaused(DownloadTask task) {
        // Sent only when some progress has been recorded.
        if (lastProgress > 0) {
            onThrottledProgress(task, lastProgress);
        }
    }

    @Override
    public void onTaskStop(DownloadTask task) {
        if (lastProgress > 0) {
            onThrottledProgress(task, lastProgress);
        }
    }

    @Override
    public void onTaskSuccess(DownloadTask task) {

    }

    @Override
    public void onTaskFailed(DownloadTask task, Throwable e) {

    }

    @Override
    public final void onProgress(DownloadTask task, float percent) {
        // For example, with a last value of 40, updates of 40 or 39 are dropped and 41 is
        // accepted.
        if (lastProgress >= percent) {
            return;//丢弃不大于上次进度的更新
        }
        lastProgress = percent;
        long now = SystemClock.elapsedRealtime();
        // With a 500 ms interval and a last notification at t=1000, an update of 60 at t=1300 is
        // recorded but not sent. An update of 61 at t=1501 is sent.
        if (now - lastNotifyTime > intervalMs || percent == 100) {
            lastNotifyTime = now;
            onThrottledProgress(task, percent);
        }
    }

    public abstract void onThrottledProgress(DownloadTask task, float percent);
}
