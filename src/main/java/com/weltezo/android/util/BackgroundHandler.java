/*
 * Runs posted tasks one at a time on a HandlerThread started in the constructor; each task is
 * wrapped so that a thrown Exception is printed instead of ending the thread.
 */
package com.weltezo.android.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class BackgroundHandler {
    private HandlerThread workerThread;
    private Handler handler;

    public BackgroundHandler(String threadName) {
        workerThread = new HandlerThread(threadName);
        workerThread.start();
        // HandlerThread.getLooper waits until the started thread has prepared its looper, so the
        // Handler is bound before the constructor returns.
        handler = new Handler(workerThread.getLooper());
    }

    public void post(Runnable runnable) {
        handler.post(() -> runSafely(runnable));
    }

    private static void runSafely(Runnable runnable) {
        try {
            runnable.run();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void quit() {
        if (workerThread != null) {
            // quitSafely still runs messages that are already due, but drops later delayed ones
            // and refuses new posts.
            workerThread.quitSafely();
        }
    }

    public Looper getLooper() {
        return workerThread.getLooper();
    }
}
