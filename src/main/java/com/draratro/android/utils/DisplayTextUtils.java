/*
 * Builds short display strings for feed items. Each string joins a relative time with either the
 * author's description or the content-type label. A null item or user gives an empty string or an
 * empty part rather than an exception.
 */
package com.draratro.android.utils;

import com.weltezo.android.polo.User;
import com.weltezo.android.util.StringUtils;
import com.weltezo.android.util.TimeFormatUtil;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.pojo.ContentItem;

public class DisplayTextUtils {

    /**
     * Each id takes one value in debug builds and a different one otherwise, as chosen by
     * AppGlobals.isDebug().
     */
    public static final long VARIANT_ID_A = AppGlobals.isDebug() ? 302002L : 148033L;
    public static final long VARIANT_ID_B = AppGlobals.isDebug() ? 334257L : 172003L;

    public static String authorInfo(ContentItem feed) {
        if (feed == null) {
            return "";
        }

        return userDescription(feed.userInfo);
    }

    public static String userDescription(User user) {
        if (user == null) {
            return "";
        }
        // A missing description becomes an empty string instead of null.
        return StringUtils.nullToEmpty(user.desc);
    }

    public static String timeAndUser(long createTime, User user) {
        // The two parts are joined with a middle dot. With a null user the result is the time
        // followed by a bare dot.
        return String.format("%s·%s", TimeFormatUtil.formatRelativeTime(createTime), userDescription(user));
    }

    public static String timeAndAuthor(ContentItem feed) {
        if (feed == null) {
            return "";
        }
        // Same layout as timeAndUser, but the user is taken from the item's userInfo.
        return String.format("%s·%s", TimeFormatUtil.formatRelativeTime(feed.createTime()), authorInfo(feed));
    }

    public static String timeAndContentType(ContentItem feed) {
        if (feed == null) {
            return "";
        }

        // The two parts are joined with a space. For ids without a label in ContentTypes, only the
        // time and a trailing space remain.
        return String.format("%s %s", TimeFormatUtil.formatRelativeTime(feed.createTime()), ContentTypes.typeName(feed.contentType));
    }

    public static String timeAndType(long createTime, int contentType) {
        return String.format("%s %s", TimeFormatUtil.formatRelativeTime(createTime), ContentTypes.typeName(contentType));
    }
}
