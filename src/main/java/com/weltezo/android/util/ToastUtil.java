/*
 * Shows toasts from any thread while keeping at most one on screen: each public method either runs
 * its work directly on the main looper or hands it to AppGlobals.runOnMainThread, and the private
 * show methods cancel the previous toast held in the shared static field before creating the next
 * one.
 */
package com.weltezo.android.util;

import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.MainThread;
import androidx.annotation.StringRes;

import com.draratro.android.app.AppGlobals;

public class ToastUtil {
    private static Toast toast;

    private static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    @MainThread
    private static void showToastRes(@StringRes int resId, int duration) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(AppGlobals.getAppContext(), resId, duration);
        toast.show();
    }

    @MainThread
    private static void showToastText(String text, int duration) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(AppGlobals.getAppContext(), text, duration);
        toast.show();
    }

    public static void showShortText(String text) {
        // Text that is empty after trimming shows nothing; resource ids in showShortRes get no
        // such check.
        if (isBlank(text)) {
            return;
        }
        Runnable command = () -> showShortTextNow(text);
        // When already on the main looper, the toast is shown synchronously instead of being
        // queued.
        if (isMainThread()) {
            command.run();
        } else {
            AppGlobals.runOnMainThread(command);
        }
    }
    private static void showShortTextNow(String text) {
        showToastText(text, Toast.LENGTH_SHORT);
    }

    public static void showShortRes(@StringRes int resId) {
        Runnable command = () -> showShortResNow(resId);
        if (isMainThread()) {
            command.run();
        } else {
            AppGlobals.runOnMainThread(command);
        }
    }
    private static void showShortResNow(@StringRes int resId) {
        showToastRes(resId, Toast.LENGTH_SHORT);
    }

    public static void showLongText(String text) {
        if (isBlank(text)) {
            return;
        }
        Runnable command = () -> showLongTextNow(text);
        if (isMainThread()) {
            command.run();
        } else {
            AppGlobals.runOnMainThread(command);
        }
    }

    private static void showLongTextNow(String text) {
        showToastText(text, Toast.LENGTH_LONG);
    }

    private static boolean isBlank(String s) {
        if (s != null) {
            return TextUtils.isEmpty(s.trim());
        }
        return false;
    }
}
