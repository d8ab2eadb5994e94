// Stand-in for the UT analytics SDK (not served): writes the SDK's own log lines to logcat.
package com.ut.mini.internal;

import android.util.Log;

public class LogAdapter {

    public void d(String tag, String message) {
        Log.d(tag == null ? "UT" : tag, message);
    }
}
