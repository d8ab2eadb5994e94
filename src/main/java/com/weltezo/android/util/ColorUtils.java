/*
 * Resolves a color resource against the application context through ContextCompat, so callers need
 * no Context of their own.
 */
package com.weltezo.android.util;

import android.content.Context;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

import com.draratro.android.app.AppGlobals;

/**
 * 颜色相关工具
 */
public class ColorUtils {
    /**
     * 获取颜色
     */
    public static int getColor(@ColorRes int colorId) {
        Context context=AppGlobals.getAppContext();
        return ContextCompat.getColor(context, colorId);
    }
}
