/*
 * Reports the distribution channel name that PackerNg reads from the installed package, keeping a
 * non-empty result in a static field for later calls. Non-release builds always get "release". A
 * read error gives "unknown" and an empty result gives "null". Neither of those is cached, so the
 * next call reads the package again.
 */
package com.weltezo.android.util;

import android.text.TextUtils;

import com.draratro.android.app.AppGlobals;
import com.draratro.android.log.AppLogger;

import java.io.IOException;

/**
 * 渠道相关工具类
 */
public class ChannelUtils {

    private static String cachedChannel;

    /**
     * 获取多渠道打包信息
     */
    public static String getChannel() {

        if (!AppGlobals.isRelease()) {
            return "release";
        }

        if (!TextUtils.isEmpty(cachedChannel)) {
            return cachedChannel;
        }

        String market;

        try {
            market = com.mcxiaoke.packer.helper.PackerNg.getChannelOrThrow(AppGlobals.getAppContext());
            if (!TextUtils.isEmpty(market)) {
                cachedChannel = market;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            market = "unknown";
        }

        if (TextUtils.isEmpty(market)) {
            market = "null";
        }

        AppLogger.debug("market = %s,", market);

        return market;
    }
}
