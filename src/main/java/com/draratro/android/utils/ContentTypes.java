/*
 * Maps content-type ids to Chinese action labels for display, and builds one comma-separated
 * string of all known type ids.
 */
package com.draratro.android.utils;

import android.util.SparseArray;

import java.util.Arrays;
import java.util.List;

public class ContentTypes {

    /**
     * Six of the fourteen ids in allTypeIdList have a label here. typeName gives an empty string
     * for the other eight and for any unknown id.
     */
    private static SparseArray<String> TYPE_NAMES = new SparseArray<String>();

    static {
        TYPE_NAMES.put(7, "发布了故事");
        TYPE_NAMES.put(11, "发起了投票");
        TYPE_NAMES.put(9, "发布了问题");
        TYPE_NAMES.put(10, "回答了问题");
        TYPE_NAMES.put(13, "发布了心情");
        TYPE_NAMES.put(14, "发布了课程");
    }

    private static List<Integer> allTypeIdList() {
        Integer[] types = {
                7, 9, 11,
                12, 13,
                14, 8, 10,
                15, 16, 17,
                18, 19, 21
        };
        // The array order is kept as written, not sorted, so the joined string starts
        // "7,9,11,12,...".
        return Arrays.asList(types);
    }

    public static String typeName(int contentType) {
        return TYPE_NAMES.get(contentType, "");
    }

    private static String joinIds(List<Integer> ids) {
        StringBuilder sb = new StringBuilder();
        for (Integer id : ids) {
            sb.append(id).append(",");
        }
        // Cuts the comma after the last id, so ids 7 and 9 become "7,9".
        return sb.substring(0, sb.length() - 1);
    }

    public static String allTypeIds() {
        return joinIds(allTypeIdList());
    }
}
