/*
 * Counts rapid clicks, each under 600 ms after the previous one, and runs the action once a run
 * reaches six such gaps.
 */
package com.weltezo.android.throttle;

import android.os.SystemClock;

import com.melbelio.easylib.functions.Action;

public class ClickGuard {

    private int clickCount = 0;			// 点击计数器 - 统计连续快速点击

    private long lastClickTime;

    public void handleClick(Action action) {
        long now = SystemClock.uptimeMillis();
        long interval = now - lastClickTime;
        lastClickTime = now;

        if (interval < 600) {
            clickCount++;
            // Exactly six, so the seventh rapid click fires it; later rapid clicks don't until a
            // slow gap resets.
            if (6 == clickCount) {
                action.run();
            }
        } else {
            clickCount = 0;
        }
    }

}
