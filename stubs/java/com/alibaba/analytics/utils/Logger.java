// Stand-in for the UT analytics SDK's logger (not served): writes key/value log lines through the
// LogAdapter the app sets; without one it writes nothing.
package com.alibaba.analytics.utils;

import com.ut.mini.internal.LogAdapter;

public class Logger {

    private static volatile LogAdapter adapter;

    /** Sets the log adapter. */
    public static void a(LogAdapter logAdapter) {
        adapter = logAdapter;
    }

    /** Logs key/value pairs: c(tag, k1, v1, k2, v2, ...). */
    public static void c(String tag, Object... keyValues) {
        LogAdapter logAdapter = adapter;
        if (logAdapter == null) {
            return;
        }
        StringBuilder message = new StringBuilder();
        for (int i = 0; keyValues != null && i < keyValues.length; i += 2) {
            if (message.length() > 0) message.append(", ");
            message.append(keyValues[i]);
            if (i + 1 < keyValues.length) message.append('=').append(keyValues[i + 1]);
        }
        logAdapter.d(tag, message.toString());
    }
}
