/*
 * Counts down on the main thread. start posts a task that compares elapsedRealtime with a fixed
 * end time on each run. While time remains, it reposts itself after the interval and reports the
 * remaining millis through onTick. Once the end time has passed it calls onFinish, and if cancel
 * has been called it calls onCancel. The end time is set in the constructor, not in start, so time
 * spent before start counts against the total; addTime moves that end time later.
 */
package com.draratro.android.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * 基于主线程Handler和elapsedRealtime的倒计时器
 */
public class CustomCountdownTimer {
    private final long countdownInterval;

    private Handler handler = new Handler(Looper.getMainLooper());

    private TimerTickListener listener;

    private long totalMillis;
    /**
     * Deadline on the elapsedRealtime clock, which keeps counting through deep sleep and is not
     * affected by wall-clock changes.
     */
    private long endTimeMillis;

    private CountdownTask task;

    private boolean cancelled = false;

    public CustomCountdownTimer(long totalMillis, long interval, TimerTickListener listener) {
        this.totalMillis = totalMillis;
        this.endTimeMillis = SystemClock.elapsedRealtime() + this.totalMillis;

        this.countdownInterval = interval;
        this.listener = listener;
    }

    public synchronized void start() {
        cancelled = false;
        task = new CountdownTask();
        handler.post(task);
    }

    public final synchronized void cancel() {
        cancelled = true;
        if (task == null) return;
        // If the task has not run yet or has already stopped, nothing is removed. A task that is
        // still posted sees cancelled when it runs and reports onCancel itself.
        if (task.running == false) return;
        handler.removeCallbacks(task);

        if (listener != null) {
            listener.onCancel();
        }
    }

    public void addTime(long addMillis) {
        this.endTimeMillis += addMillis;
        this.totalMillis += addMillis;
    }

    private class CountdownTask implements Runnable {
        public boolean running = false;

        @Override
        public void run() {
            long curTime = SystemClock.elapsedRealtime();
            long remaining = endTimeMillis - curTime;
            if (cancelled) {
                running = false;
                listener.onCancel();
            } else if (remaining <= 0) {
                running = false;
                listener.onFinish();
            } else {
                running = true;
                // The task reposts itself before calling onTick, so a listener that calls cancel
                // inside onTick still removes this repost.
                handler.postDelayed(this, countdownInterval);
                listener.onTick(remaining);
            }
        }
    }

    public interface TimerTickListener {
        void onTick(long remainingMillis);

        void onFinish();

        void onCancel();
    }
}
