/*
 * Declares static native conversions between strings, byte arrays, string maps and a URL; only the
 * two String-to-String overloads are public, and the other seven are private to this class.
 */
package com.mobile.auth.gatewayauth.bridge;

import java.net.URL;
import java.util.Map;

// Method bodies are implemented in the native library loaded below.
public final class Codec {

    static {
        System.loadLibrary("alicomphonenumberauthsdk-release_alijtca_plus");
    }

    private static native byte[] b(byte[] textBytes);

    private static native String a(byte[] textBytes);

    public static native String a(String text);

    public static native String b(String text);

    private static native byte[] a(String converted, String key);

    private static native boolean d(String key);

    private static native Map<String, String> c(String data);

    private static native String a(Map<String, String> dict, String secret, String value);

    private static native String a(URL url, Map<String, String> params);
}
