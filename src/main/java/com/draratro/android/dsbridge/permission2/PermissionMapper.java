/*
 * Turns a JSON array of bridge permission names into Android system permission arrays.
 * toPermissionMap asks toSystemPermissions about each entry and gives up on the whole map if any
 * entry is unknown or is not a string.
 */
package com.draratro.android.dsbridge.permission2;

import android.Manifest;
import android.text.TextUtils;

import com.draratro.android.dsbridge.constant.PermissionConstant.PERMISSION;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class PermissionMapper {

    /**
     * Returns null for a null or empty array and for any failure. For example, ["QX_LOCATION"]
     * gives {QX_LOCATION: [ACCESS_FINE_LOCATION]}.
     */
    public static Map<String, String[]> toPermissionMap(JSONArray jsonArray) {
        if (jsonArray == null || jsonArray.length() == 0) {
            return null;
        }

        Map<String, String[]> map = new HashMap<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                // An entry that is not a String throws ClassCastException here, which the catch
                // below turns into a null result.
                String permission = (String) jsonArray.get(i);
                String[] permissions = toSystemPermissions(permission);
                if (permissions == null) {
                    throw new Exception("Convert To System permission error");
                }
                // A repeated name simply overwrites the same key.
                map.put(permission, permissions);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return map;
    }

    public static String[] toSystemPermissions(String qxPermission) {
        // This check also keeps null out of the string switch, which would throw
        // NullPointerException.
        if (TextUtils.isEmpty(qxPermission)) {
            return null;
        }
        switch (qxPermission) {
            case PERMISSION.LOCATION:
                return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
            case PERMISSION.WRITE_EXTERNAL_STORAGE:
                return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        return null;
    }

}
