package com.au.beldelix.thread;

import android.os.Handler;
import android.os.Looper;

public final class ThreadUtils {
    private static volatile Handler sMainHandler;

    private ThreadUtils() {
    }

    /**
     * Creates the main-thread handler up front. runOnMainThread creates it on first use otherwise.
     */
    public static void init() {
        getMainHandler();
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Always posts, also when called on the main thread, so the task runs after the caller
     * returns.
     */
    public static void runOnMainThread(Runnable task) {
        getMainHandler().post(task);
    }

    private static Handler getMainHandler() {
        if (sMainHandler == null) {
            synchronized (ThreadUtils.class) {
                if (sMainHandler == null) {
                    sMainHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return sMainHandler;
    }
}
