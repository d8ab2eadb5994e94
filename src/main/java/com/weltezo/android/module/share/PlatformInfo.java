/*
 * A plain data holder for one share target: the social platform, the drawable shown for it and its
 * display title. ShareViewModel builds a fixed list of these, and PlatformItemBinder draws them.
 */
package com.weltezo.android.module.share;

import androidx.annotation.DrawableRes;

import com.weltezo.android.manager.social.Platform;

public class PlatformInfo {
    /**
     * 平台
     */
    public Platform platform;
    /**
     * The drawable resource id that PlatformItemBinder puts into the row's icon view.
     */
    @DrawableRes
    public int iconResId;
    /**
     * 标题
     */
    public String title;

    public PlatformInfo(Platform platform, @DrawableRes int iconResId, String title) {
        this.platform = platform;
        this.iconResId = iconResId;
        this.title = title;
    }

    @Override
    public String toString() {
        return "PlatformInfo{" +
                "mPlatform=" + platform +
                ", mPlatformTitle='" + title + '\'' +
                '}';
    }
}
