/*
 * Small helpers: random alphanumeric strings and ints from one shared SecureRandom, UTF-8 decoding
 * that maps null to an empty string, plain-text clipboard copy, and numeric URI query parameters
 * that default to 0 when absent.
 */
package com.weltezo.android.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * 通用方法工具类
 */
public class CommonUtils {

    private final static SecureRandom random = new SecureRandom();

    public static String randomString(int len) {
        // Each of the len characters is drawn uniformly from these 62 digits and letters. A len of
        // 0 gives an empty string, while a negative len makes the StringBuilder constructor throw.
        final String choice = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        StringBuilder builder = new StringBuilder(len);
        for (int index = 0; index < len; index++) {
            builder.append(choice.charAt(random.nextInt(choice.length())));
        }
        return builder.toString();
    }

    public static int nextRandomInt(int bound) {
        // bound must be positive, or nextInt throws IllegalArgumentException.
        return random.nextInt(bound);
    }

    public static String bytesToUtf8(@Nullable byte[] content) {
        return null == content ? "" : new String(content, StandardCharsets.UTF_8);
    }

    public static void copyToClipboard(Context context, String content) {
        ClipData clipData = ClipData.newPlainText("", content);
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setPrimaryClip(clipData);
    }

    public static long getLongParam(Uri uri, String key) {
        String sLong = uri.getQueryParameter(key);
        // An absent key gives 0, but a present value that is not a valid number, including an
        // empty one, throws NumberFormatException. DeepLinkRouter's parameter readers catch that
        // case instead.
        return sLong != null ? Long.parseLong(sLong) : 0;
    }

    public static int getIntParam(Uri uri, String key) {
        String sInt = uri.getQueryParameter(key);
        return sInt != null ? Integer.parseInt(sInt) : 0;
    }
}
