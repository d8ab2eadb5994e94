/*
 * Holds one app key, picked when the class loads according to whether the build is a debug build.
 */
package com.weltezo.android.manager;

import com.draratro.android.app.AppGlobals;

public class AppKeys {
    public static final String appKey = AppGlobals.isDebug() ? "YOUR_DEBUG_APP_KEY" : "YOUR_RELEASE_APP_KEY";
}
