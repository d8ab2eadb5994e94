/*
 * Reads and writes single typed values in one private SharedPreferences file named by prefsName.
 * Every call looks the file up again through the context, and every writer commits at once and
 * returns whether the write reached storage.
 */
package com.weltezo.android.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreference工具类。
 *
 */
public class PreferenceUtils {

    /**
     * Public and mutable: assigning it sends every later read and write to another file, while
     * values already saved stay in the old one.
     */
    public static String prefsName = "weltezo";

    /**
     * 将String类型的值键值对保存到sharedpreferences中。
     */
    public static boolean putString(Context context, String key, String value){
        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        // commit writes synchronously, so the caller waits for the disk write and gets its success
        // as the return value, unlike with apply.
        return editor.commit();
    }

    /**
     * 获取String类型的值，key不存在时返回null。
     */
    public static String getString2(Context context, String key){
        return getStringOrDefault(context, key, null);
    }

    public static String getStringOrDefault(Context context, String key, String defaultValue) {
        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // A key stored under another type makes the getter throw ClassCastException instead of
        // returning the default. The same holds for the int, long and boolean readers.
        return settings.getString(key, defaultValue);
    }

    /**
     * 将Integer类型的值键值对保存到sharedpreferences中。
     */
    public static boolean putInt(Context context, String key, int value){
        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        return editor.commit();
    }

    /**
     * 获取Integer类型的值，key不存在时返回-1。
     */
    public static int getInt2(Context context, String key){
        // A stored -1 cannot be told apart from a missing key through this reader; getIntOrDefault
        // with another default can.
        return getIntOrDefault(context, key, -1);
    }

    /**
     * 将value++保存
     */
    public static void incrementInt(Context context, String key) {
        // A missing key counts from 0, so the first call stores 1. The commit result from putInt
        // is dropped.
        int count = getIntOrDefault(context, key, 0);
        putInt(context, key, ++count);
    }

    /**
     * 当key不存在时返回默认值。
     */
    public static int getIntOrDefault(Context context, String key, int defaultValue) {
        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return settings.getInt(key, defaultValue);
    }

    /**
     * 将Long类型的值键值对保存到sharedpreferences中。
     */
    public static boolean putLong(Context context, String key, long value) {
        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, value);
        return editor.commit();
    }

    /**
     * 当key不存在时返回默认值。
     */
    public static long getLongOrDefault(Context context, String key, long defaultValue) {
        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // A value saved with putInt is read here as another type, so it throws rather than being
        // widened to long.
        return settings.getLong(key, defaultValue);
    }

    /**
     * 将boolean类型的值键值对保存到sharedpreferences中。
     */
    public static boolean putBoolean(Context context, String key, boolean value){
        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }

    /**
     * 获取boolean类型的值，key不存在时返回false。
     */
    public static boolean getBoolean2(Context context, String key){
        // As with getInt2, a stored false and a missing key read the same.
        return getBooleanOrDefault(context, key, false);
    }

    /**
     * 当key不存在时返回默认值。
     */
    public static boolean getBooleanOrDefault(Context context, String key, boolean defaultValue) {
        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return settings.getBoolean(key, defaultValue);
    }

    /**
     * 清除此key
     */
    public static boolean remove(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        // Removing a key that is not present still runs a commit.
        return editor.commit();
    }
}
