/*
 * Declares static native operations over a Context, a string name, keys and HashMap values; every
 * public method is static synchronized, so those calls hold the class lock and run one at a time.
 */
package com.mobile.auth.gatewayauth.bridge;

import android.content.Context;

import java.util.HashMap;

// Method bodies are implemented in the native library loaded below.
public final class CacheStore {
    static {
        System.loadLibrary("alicomphonenumberauthsdk-release_alijtca_plus");
    }

    public static synchronized native HashMap<String, Object> b(Context context);

    public static synchronized native void a(Context context, HashMap<String, Object> update, String taskId);

    /**
     * Unlike the public methods, these two generic helpers are not synchronized and take no class
     * lock themselves.
     */
    private static native  <T> void b(Context context, String name, String key, T value);

    private static native  <T> T a(Context context, String name, String key, T defValue);

    public static synchronized native void c(Context context);

    public static synchronized native void a(Context context);

    public static synchronized native HashMap<String, Object> a(Context context, String name);
}
