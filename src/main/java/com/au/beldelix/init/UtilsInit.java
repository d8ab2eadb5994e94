package com.au.beldelix.init;

import com.au.beldelix.thread.ThreadUtils;

/**
 * Start-up of the utility library, called once from Application.onCreate.
 */
public final class UtilsInit {
    private UtilsInit() {
    }

    public static void init() {
        ThreadUtils.init();
    }
}
