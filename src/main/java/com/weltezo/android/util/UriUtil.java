/*
 * Uri helpers that rewrite one query parameter and turn a File into a content or file Uri
 * depending on API level.
 */
package com.weltezo.android.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.draratro.android.app.AppGlobals;

import java.io.File;
import java.util.Set;

public class UriUtil {
    public static Uri replaceQueryParameter (Uri uri, String paramKey, String paramValue) {
        Set<String> names = uri.getQueryParameterNames();
        // Rebuilds the query from scratch: each distinct name is added back once with its first
        // value, so a paramKey that is not present is not added and repeated keys collapse to one.
        Uri.Builder builder = uri.buildUpon().clearQuery();
        for (String name: names) {
            builder.appendQueryParameter(name,
                    name.equals(paramKey) ? paramValue : uri.getQueryParameter(name));
        }
        return builder.build();
    }

    public static Uri getFileUri(File file) {
        Uri uri;
        // From API 23 up, the authority is the package name plus ".provider", which must match a
        // FileProvider declared in the manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Context context = AppGlobals.getAppContext();
            uri = FileProvider.getUriForFile(context,
                    context.getPackageName() + ".provider",
                    file);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }
}
