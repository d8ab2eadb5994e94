// Stand-in for an internal switch of the UT analytics SDK (not served) that the app turns on at
// start, under the short names the app's code uses. What it switches is not known; the stand-in
// only records that it was turned on.
package com.alibaba.analytics.a.a;

public class c {

    private static final c instance = new c();
    private volatile boolean on;

    public static c a() {
        return instance;
    }

    public void b() {
        on = true;
    }
}
