package com.draratro.android.download.glide;

import androidx.annotation.MainThread;

import com.draratro.android.download.ForegroundDetector;
import com.draratro.android.download.engine.DownloadEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the tasks of one engine: added tasks wait until scheduleTasks starts them, and leave the
 * scheduler when their download ends.
 */
abstract class DownloadTaskScheduler implements DownloadEngine {
    protected final ForegroundDetector foregroundDetector;
    private final List<GlideDownloadTask> waitingTasks = new ArrayList<>();
    private final List<GlideDownloadTask> runningTasks = new ArrayList<>();

    DownloadTaskScheduler(ForegroundDetector foregroundDetector) {
        this.foregroundDetector = foregroundDetector;
    }

    public abstract void onAppForeground();

    public abstract void onAppBackground();

    /**
     * Returns false when the task is already waiting or running.
     */
    @MainThread
    protected boolean addTask(GlideDownloadTask task) {
        if (waitingTasks.contains(task) || runningTasks.contains(task)) {
            return false;
        }
        waitingTasks.add(task);
        return true;
    }

    @MainThread
    protected void scheduleTasks() {
        while (!waitingTasks.isEmpty()) {
            GlideDownloadTask task = waitingTasks.remove(0);
            runningTasks.add(task);
            task.download(() -> runningTasks.remove(task));
        }
    }
}
