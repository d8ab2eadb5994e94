/*
 * Runs a command line synchronously through native code; an exit code of 0 counts as success, and
 * the elapsed time and the command are logged either way.
 */
package com.weltezo.android.thirdpart.ffmpeg;

import android.os.SystemClock;
import android.util.Log;

public class FFMpeg {

    public static boolean execute(String cmdline) {
        long ts = SystemClock.elapsedRealtime();
        boolean success = false;
        int ret = nativeExec(cmdline);
        // Measured with elapsedRealtime so that wall-clock changes during a long run do not skew
        // the logged duration.
        ts = SystemClock.elapsedRealtime() - ts;
        if (ret == 0) {
            success = true;
            Log.i("VOICE-APP", "ts:" + ts + ", cmd:" + cmdline);
        } else {
            Log.w("VOICE-APP", "ts:" + ts + ", cmd:" + cmdline);
        }
        return success;
    }

    private static native int nativeExec(String cmdline);
}
