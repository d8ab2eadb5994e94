package com.au.beldelix.scheduling;

import android.util.Log;

/**
 * Development-time checks. While enabled, a failed check throws an AssertionError and report
 * logs the throwable. While disabled (the default, and in release builds) both do nothing and the
 * caller carries on.
 */
public final class Asserts {
    private static final String TAG = "Asserts";

    private static volatile boolean sEnabled = false;

    private Asserts() {
    }

    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    public static void assertTrue(boolean condition) {
        assertTrue(condition, null);
    }

    public static void assertTrue(boolean condition, String message) {
        if (!condition && sEnabled) {
            throw message == null ? new AssertionError() : new AssertionError(message);
        }
    }

    public static void assertTrueWithMessage(boolean condition, String message) {
        assertTrue(condition, message);
    }

    public static void assertState(boolean condition) {
        assertTrue(condition, "Illegal state");
    }

    public static void check(boolean condition) {
        assertTrue(condition, null);
    }

    public static void check(boolean condition, String message) {
        assertTrue(condition, message);
    }

    public static void checkTrue(boolean condition, String message) {
        assertTrue(condition, message);
    }

    /**
     * For errors the caller has caught and handles itself, so it never throws.
     */
    public static void report(Throwable error) {
        if (sEnabled) {
            Log.w(TAG, "reported", error);
        }
    }
}
