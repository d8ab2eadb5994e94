/*
 * Stores a list of Parcelables in a Bundle as one Parcelable array under a key, and reads it back
 * as a list.
 */
package com.weltezo.android.util;

import android.os.Bundle;
import android.os.Parcelable;

import com.au.beldelix.collection.CollectionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 使用 bundle 传递多个可序列化对象。
 */

public class ParcelableBundleUtils {

    public static <T extends Parcelable> Bundle putParcelableList(Bundle bundle, String argsName, List<T> list) {
        // A null bundle is returned as it is. A null or empty list writes nothing, so the key
        // stays absent or keeps whatever value it already had.
        if (bundle == null) return bundle;
        if (!CollectionUtil.isEmpty((Collection) list)) {
            Parcelable[] arrays = new Parcelable[list.size()];
            list.toArray(arrays);
            bundle.putParcelableArray(argsName, arrays);
        }
        return bundle;
    }

    public static <T extends Parcelable> List<T> getParcelableList(Bundle bundle, String argsName) {
        List<T> list = new ArrayList<>();
        // A null bundle or a missing key gives an empty list, never null.
        if (bundle == null) return list;
        Parcelable[] parcelables = bundle.getParcelableArray(argsName);
        if (parcelables != null) {
            for (Parcelable parcelable : parcelables) {
                // Each element is cast without a check, so an element of the wrong type only fails
                // later, where the caller uses it as T.
                list.add((T) parcelable);
            }
        }
        return list;
    }
}
