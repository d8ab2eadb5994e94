// Stand-in for an internal switch of the app-monitor part of the UT analytics SDK (not served),
// under the short name the app's code uses. What it switches is not known; the stand-in only
// records that it was turned on.
package com.alibaba.mtl.appmonitor;

public class a {

    private static volatile boolean on;

    public static void a() {
        on = true;
    }
}
