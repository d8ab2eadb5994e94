package com.draratro.android.log;

import android.util.Log;

import java.util.Arrays;
import java.util.IllegalFormatException;

/**
 * App-wide log facade over android.util.Log, all under one tag. A message with arguments is a
 * String.format pattern; a message without arguments is logged as it is, so a literal '%' in it
 * is safe.
 */
public class AppLogger {
    private static final String TAG = "Draratro";

    private AppLogger() {
    }

    public static void log(String msg, Object... args) {
        Log.v(TAG, format(msg, args));
    }

    public static void d(String msg, Object... args) {
        Log.d(TAG, format(msg, args));
    }

    public static void debug(String msg, Object... args) {
        Log.d(TAG, format(msg, args));
    }

    public static void info(String msg, Object... args) {
        Log.i(TAG, format(msg, args));
    }

    public static void warn(String msg, Object... args) {
        Log.w(TAG, format(msg, args));
    }

    public static void error(String msg, Object... args) {
        Log.e(TAG, format(msg, args));
    }

    public static void logError(String msg, Object... args) {
        Log.e(TAG, format(msg, args));
    }

    public static void errorWithTag(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /**
     * A pattern that does not match its arguments is logged unformatted with the arguments
     * appended, so a bad log line never throws.
     */
    private static String format(String msg, Object... args) {
        if (args == null || args.length == 0) {
            return String.valueOf(msg);
        }
        try {
            return String.format(String.valueOf(msg), args);
        } catch (IllegalFormatException e) {
            return msg + " " + Arrays.toString(args);
        }
    }
}
