// Stand-in for ExoPlayer 2.9/2.10 (the API generation the app is written against is not served by any registry).
package com.google.android.exoplayer2.util;

public final class Assertions {

    private Assertions() {
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
