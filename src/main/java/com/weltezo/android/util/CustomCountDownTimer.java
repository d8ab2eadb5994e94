/*
 * Counts down to a deadline on SystemClock.elapsedRealtime by having a task re-post itself on the
 * main-thread Handler every interval, reporting the remaining milliseconds and then onFinish or
 * onCancel. The deadline is fixed in the constructor, not in start(), so time before start()
 * counts against it. extendTime moves the deadline later, and cancel() sets a flag that the task
 * checks on each run.
 */
package com.weltezo.android.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class CustomCountDownTimer {

    private final long interval;
    private long millisInFuture;
    private TimerTickListener listener;
    private long stopTime;
    private Handler handler = new Handler(Looper.getMainLooper());
    private TickTask task;
    private boolean cancelled = false;


    public CustomCountDownTimer(long millisInFuture, long interval, TimerTickListener listener) {
        this.millisInFuture = millisInFuture;
        stopTime = SystemClock.elapsedRealtime() + this.millisInFuture;
        this.interval = interval;
        this.listener = listener;
    }

    public synchronized void start() {
        cancelled = false;
        task = new TickTask();
        handler.post(task);
    }

    public final synchronized void cancel() {
        cancelled = true;
        if (task == null) return;
        if (!task.running) return;
        handler.removeCallbacks(task);
        // This runs only after a tick has re-posted the task; a task posted but not yet run
        // returns above, then reports onCancel itself when it sees the flag.
        if (listener != null) listener.onCancel();
    }

    private class TickTask implements Runnable {
        public boolean running = false;

        @Override
        public void run() {
            // Remaining time comes from the deadline on every run, so a late tick reports the true
            // remainder instead of drifting.
            final long millisLeft = stopTime - SystemClock.elapsedRealtime();

            if (cancelled) {
                running = false;
                listener.onCancel();
            } else if (millisLeft <= 0) {
                running = false;
                listener.onFinish();
            } else {
                running = true;
                // 先执行下一次
                handler.postDelayed(this, interval);
                listener.onTick(millisLeft);
            }
        }
    }


    public void extendTime(long mills) {
        stopTime += mills;
        millisInFuture += mills;
    }

    public interface TimerTickListener {
        void onTick(long millis);

        void onFinish();

        void onCancel();
    }
}
