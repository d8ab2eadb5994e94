package com.au.beldelix.scheduling;

import android.content.Context;

/**
 * Holds the application context for code that has no context of its own.
 */
public final class ContextHolder {
    private static volatile Context sContext;

    private ContextHolder() {
    }

    /**
     * Keeps the application context of the given context, never an activity.
     */
    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}
