/*
 * Reads hashtag and anonymous-posting options from an Intent. Extras are read first, and then any
 * data Uri replaces them. getHashTagInfo and isAnonymousSupported both follow that order.
 * parseHashTagUri builds a HashTagInfo only when the Uri carries both a nonzero tagId and a
 * non-empty tagName.
 */
package com.draratro.android.edit;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.util.DeepLinkRouter;

public class HashTagIntentUtil {
    /**
     * 解析话题信息
     */
    public static HashTagInfo getHashTagInfo(Intent intent) {
        if (intent == null) {
            return null;
        }

        HashTagInfo tagInfo = null;
        if (intent.getExtras() != null) {
            tagInfo = intent.getParcelableExtra("extra_tag_info");
        }

        // Uri 中的参数优先
        Uri uri = intent.getData();
        // Once a Uri is present its result wins outright. A Uri without tag parameters gives null
        // even when the extras held a tag.
        if (uri != null) {
            tagInfo = parseHashTagUri(uri);
        }

        return tagInfo;
    }

    /**
     * @return 是否支持匿名
     */
    public static boolean isAnonymousSupported(Intent intent) {
        if (intent == null) {
            return false;
        }
        boolean isSupport = false;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            isSupport = extras.getBoolean("extra_support_anonymous");
        }

        // Uri 中的参数优先
        Uri uri = intent.getData();
        // A missing "anonymous" parameter reads as 0, so a Uri without it turns off support
        // granted by the extras. Only the value 1 enables it.
        if (uri != null) {
            int anonymous = DeepLinkRouter.getIntParam(uri, "anonymous", 0);
            isSupport = anonymous == 1;
        }

        return isSupport;
    }

    private static HashTagInfo parseHashTagUri(@NonNull Uri uri) {
        long tagId = DeepLinkRouter.getLongParam(uri, "tagId", 0L);
        String tagName = DeepLinkRouter.getStringParam(uri, "tagName", "");
        // For example, tagId=5 with tagName="" gives null, and so does tagName="news" with no
        // tagId.
        if (tagId != 0 && !TextUtils.isEmpty(tagName)) {
            HashTagInfo hashTagInfo = new HashTagInfo();
            hashTagInfo.id = tagId;
            hashTagInfo.name = tagName;
            return hashTagInfo;
        }
        return null;
    }
}
